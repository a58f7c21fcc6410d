/*
 * Shows the service menu as a list of eight entries and acts on a tap by its position. Most
 * entries open a screen, the two adjustment entries first call a MainActivity start method, and
 * the fan entry only toggles the fan. The order of services_list must match the switch cases in
 * onItemClick. Pressing Back resets the fan through MainActivity before default handling closes
 * the screen.
 */
package ru.draletra.termopress3;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

public class OfficesActivity extends Activity implements
    AdapterView.OnItemClickListener {
  private ActionBar ab;

  private ArrayAdapter<String> sServicesAdapter;

  private String[] services_list;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    // Title
    ab = getActionBar();
    ab.setTitle(R.string.menu_office);

    ab.setBackgroundDrawable(new ColorDrawable(0xff0099cc));

    setContentView(R.layout.services_layout);
    // Must run before setAdapter, since it creates sServicesAdapter; otherwise the list would get
    // a null adapter.
    setServiceMenu();
    ListView mListView = (ListView) findViewById(R.id.services);
    mListView.setAdapter(sServicesAdapter);
    mListView.setOnItemClickListener(this);
  }

  @Override
  public void onStart() {
    super.onStart();
    // The returned array is not kept; the call runs each time this screen becomes visible,
    // including on return from a sub-screen.
    MainActivity.getFactors();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  private void setServiceMenu() {
    sServicesAdapter = new ArrayAdapter<String>(this,
        R.layout.main_item_transparent);

    // Entry i here is handled by case i in onItemClick, so inserting or reordering entries means
    // changing the switch too.
    services_list = new String[] { getString(R.string.office_ambient),
        getString(R.string.office_t_adj),
        getString(R.string.office_p_adj),
        getString(R.string.office_adc),
        getString(R.string.office_eeprom),
        getString(R.string.office_serial_number),
        getString(R.string.menu_fan),
        getString(R.string.office_regulation) };

    for (int i = 0; i < services_list.length; i++) {
      sServicesAdapter.add(services_list[i]);
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View v, int position,
      long id) {

    switch (position) {

    case 0:
      // Ambient parameters
      startActivity(new Intent(this, OfficeAmbientActivity.class));
      break;

    case 1:
      // Temperature adjust
      MainActivity.startTemperatureAdjust();
      startActivity(new Intent(this, OfficeKFC.class));
      break;
    // Pressure adjust
    case 2:
      // The start call comes before the screen opens, so the adjustment has begun by the time that
      // screen starts polling.
      MainActivity.startPressureAdjust();
      startActivity(new Intent(this, OfficePressure.class));
      break;
    // ADC
    case 3:
      startActivity(new Intent(this, OfficeADCActivity.class));
      break;
    // EEPROM
    case 4:
      startActivity(new Intent(this, OfficeParamsEEPROMActivity.class));
      break;
    case 5:
      startActivity(new Intent(this, OfficeSerialNumberActivity.class));
      break;
    case 6:
      // Toggles the fan without leaving the list; Back later calls resetFan.
      MainActivity.tglFan();
      break;
    case 7:
      startActivity(new Intent(this, OfficePIRActivity.class));
      break;
    // Cases 0 to 7 cover all eight entries, so this branch runs only if the list grows.
    default:
      Toast.makeText(this, R.string.str_function_unactive,
          Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
    // Back press events
    case KeyEvent.KEYCODE_BACK:
      // A repeat count of 0 limits the reset to the first event of a held key; the key then falls
      // through to default handling.
      if (event.getRepeatCount() == 0) {
        MainActivity.resetFan();
      }

      break;

    default:
      break;
    }
    return super.onKeyDown(keyCode, event);
  }
}
