/*
 * Lets the user edit five calibration values taken from MainActivity.getFactors(), check each
 * against a fixed range, and hand them back through MainActivity.setFactors(). onCreate loads the
 * array and fills five text fields from indices 0 to 4. The save button and the Save menu item
 * both run checkFactors, which leaves the parsed numbers in the int_ fields. Both then copy those
 * numbers into the same indices and call setFactors, but only the menu path closes the screen. The
 * Back menu item and the Back key show a not-saved message and write nothing.
 */
package ru.draletra.termopress3;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class OfficeParamsEEPROMActivity extends Activity {

  // Min/Max interior temperature offset
  private static final int MIN_BIAS_ROOM = 35;
  /**
   * Each MIN/MAX pair is inclusive: checkFactors rejects only values below MIN or above MAX, so
   * here both 35 and 65 pass.
   */
  private static final int MAX_BIAS_ROOM = 65;

  // Min/Max exterior temperature offset
  private static final int MIN_BIAS_COUPLE = 0;
  private static final int MAX_BIAS_COUPLE = 250;

  // Min/Max factor KFC
  private static final int MIN_KFC = 179;
  private static final int MAX_KFC = 900;

  // Min/Max значения при настройке давления
  private static final int MIN_PRESS_AT_2_ATM = 1;
  private static final int MAX_PRESS_AT_2_ATM = 1023;
  private static final int MIN_PRESS_AT_6_ATM = 1;
  private static final int MAX_PRESS_AT_6_ATM = 1023;

  // Menu item IDs
  private static final int IDM_SAVE = 101;
  private static final int IDM_BACK = 102;

  private ActionBar ab;

  private int overheat;
  /**
   * Index order is room offset, couple offset, KFC, 6 atm pressure, 2 atm pressure. The field is
   * static, so every instance of this activity shares it; onCreate replaces it with whatever
   * MainActivity.getFactors() returns.
   */
  private static int[] factors = new int[5];

  private Button btn;

  private EditText et_room_offset, et_couple_offset, et_kfc,
      et_press_at_6_atm, et_press_at_2_atm;
  /**
   * checkFactors sets all five on every call, even when it fails, so the save paths read them only
   * after it returns true.
   */
  private int int_room_offset, int_couple_offset, int_kfc,
      int_press_at_6_atm, int_press_at_2_atm;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.office_params_eeprom);
    getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    // Title
    ab = getActionBar();
    ab.setTitle(R.string.office_eeprom);

    ab.setBackgroundDrawable(new ColorDrawable(0xff0099cc));

    // Текущие значения настроек
    factors = MainActivity.getFactors();

    btn = (Button) findViewById(R.id.btn_save_eeprom);
    btn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // When validation fails, nothing is written and no message is shown; the focus left by
        // checkFactors marks the bad field. Unlike the menu Save, a successful save here keeps the
        // screen open.
        if (checkFactors()) {
          factors[0] = int_room_offset;
          factors[1] = int_couple_offset;
          factors[2] = int_kfc;
          factors[3] = int_press_at_6_atm;
          factors[4] = int_press_at_2_atm;
          MainActivity.setFactors(factors);
          Toast.makeText(getApplicationContext(), R.string.params_data_saved,
              Toast.LENGTH_SHORT).show();
        }
      }
    });

    // Fields are tied to factors by index, not by view ID: this one shows factors[0] and is
    // checked as the room offset, 35 to 65.
    et_room_offset = (EditText) findViewById(R.id.office_params_eeprom_1_couple_offset);
    et_room_offset.setText(Integer.toString(factors[0]));

    et_couple_offset = (EditText) findViewById(R.id.office_params_eeprom_2_vacuum_offset);
    et_couple_offset.setText(Integer.toString(factors[1]));

    et_kfc = (EditText) findViewById(R.id.office_params_eeprom_3_couple1_coeff);
    et_kfc.setText(Integer.toString(factors[2]));

    // Index 3 holds the 6 atm value and index 4 the 2 atm value, the reverse of the order in which
    // the constants are declared.
    et_press_at_6_atm = (EditText) findViewById(R.id.office_params_eeprom_4_couple2_coeff);
    et_press_at_6_atm.setText(Integer.toString(factors[3]));

    et_press_at_2_atm = (EditText) findViewById(R.id.office_params_eeprom_5_closing_pulses);
    et_press_at_2_atm.setText(Integer.toString(factors[4]));

  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

  }

  /**
   * Parses all five fields and checks each against its range; every field is checked even after
   * one fails, so focus ends on the last failing field. An empty field becomes 0, which fails
   * every range except the couple offset (0..250). Non-numeric or overflowing text becomes -1,
   * which fails every range.
   */
  private boolean checkFactors() {
    boolean isOk = true;
    String s;

    s = et_room_offset.getText().toString();
    if (s.length() > 0) {
      int_room_offset = parseFactor(s);
    } else {
      int_room_offset = 0;
    }
    // Example: text "70" parses to 70, above 65, so isOk turns false and focus moves here. The
    // later fields are still checked and may take the focus.
    if (int_room_offset < MIN_BIAS_ROOM
        || int_room_offset > MAX_BIAS_ROOM) {
      isOk = false;
      et_room_offset.requestFocus();
    }

    s = et_couple_offset.getText().toString();
    if (s.length() > 0) {
      int_couple_offset = parseFactor(s);
    } else {
      int_couple_offset = 0;
    }
    if (int_couple_offset < MIN_BIAS_COUPLE
        || int_couple_offset > MAX_BIAS_COUPLE) {
      isOk = false;
      et_couple_offset.requestFocus();
    }

    s = et_kfc.getText().toString();
    if (s.length() > 0) {
      int_kfc = parseFactor(s);
    } else {
      int_kfc = 0;
    }
    if (int_kfc < MIN_KFC || int_kfc > MAX_KFC) {
      isOk = false;
      et_kfc.requestFocus();
    }

    s = et_press_at_6_atm.getText().toString();
    if (s.length() > 0) {
      int_press_at_6_atm = parseFactor(s);
    } else {
      int_press_at_6_atm = 0;
    }
    if (int_press_at_6_atm < MIN_PRESS_AT_6_ATM || int_press_at_6_atm > MAX_PRESS_AT_6_ATM) {
      isOk = false;
      et_press_at_6_atm.requestFocus();
    }

    s = et_press_at_2_atm.getText().toString();
    if (s.length() > 0) {
      int_press_at_2_atm = parseFactor(s);
    } else {
      int_press_at_2_atm = 0;
    }
    if (int_press_at_2_atm < MIN_PRESS_AT_2_ATM || int_press_at_2_atm > MAX_PRESS_AT_2_ATM) {
      isOk = false;
      et_press_at_2_atm.requestFocus();
    }

    return isOk;
  }

  /**
   * Integer.parseInt accepts a leading sign, so "+40" gives 40 and passes the room range, while
   * "-5" gives -5 and fails like any value below a minimum.
   */
  private static int parseFactor(String s) {
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  /*
   * Activity menu
   * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(Menu.NONE, IDM_SAVE, Menu.NONE, R.string.menu_save).setIcon(
        android.R.drawable.ic_menu_save);
    menu.add(Menu.NONE, IDM_BACK, Menu.NONE, R.string.menu_back).setIcon(
        android.R.drawable.ic_menu_revert);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean isTrue = true;
    switch (item.getItemId()) {
    case IDM_SAVE:
      // Runs the same validate-and-copy steps as the save button, but on success the screen also
      // closes; on failure it stays open with focus on the bad field.
      if (checkFactors()) {
        factors[0] = int_room_offset;
        factors[1] = int_couple_offset;
        factors[2] = int_kfc;
        factors[3] = int_press_at_6_atm;
        factors[4] = int_press_at_2_atm;
        MainActivity.setFactors(factors);
        Toast.makeText(this, R.string.params_data_saved,
            Toast.LENGTH_SHORT).show();
        finish();
      }

      break;
    // Closes without calling setFactors, so any edits in the fields are lost.
    case IDM_BACK:
      Toast.makeText(this, R.string.params_data_not_saved,
          Toast.LENGTH_SHORT).show();
      finish();
      break;

    default:
      isTrue = false;
      break;
    }

    return isTrue;

  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {

    case KeyEvent.KEYCODE_BACK:
      // A repeat count of 0 limits the message to the first event of a held key.
      if (event.getRepeatCount() == 0) {
        Toast.makeText(this, R.string.params_data_not_saved,
            Toast.LENGTH_SHORT).show();
      }

      break;

    default:
      break;
    }
    // The default handling of Back closes the screen; nothing is saved on this path.
    return super.onKeyDown(keyCode, event);
  }

}
