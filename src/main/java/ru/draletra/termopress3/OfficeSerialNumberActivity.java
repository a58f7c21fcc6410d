/*
 * Reads and writes the device serial number through MainActivity: the Read button puts
 * getSerialNumber() into the text field, and the Write button parses the field and passes the
 * number to setSerialNumber().
 */
package ru.draletra.termopress3;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class OfficeSerialNumberActivity extends Activity {

  private ActionBar ab;

  private EditText serial_number;
  private Button btn;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ab = getActionBar();
    ab.setTitle(R.string.office_serial_number);
    ab.setBackgroundDrawable(new ColorDrawable(0xff0099cc));
    setContentView(R.layout.serial_number);
    // Keeps the display on while this screen is shown and turns it on when the window appears.
    getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

    serial_number = (EditText) findViewById(R.id.et_serial_number);

    btn = (Button) findViewById(R.id.btn_serial_number_read);
    btn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        serial_number.setText(String
            .valueOf(MainActivity.getSerialNumber()));

      }
    });
    // The btn field is reused; the read button keeps its listener, since the view holds the
    // listener.
    btn = (Button) findViewById(R.id.btn_serial_number_write);
    btn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        String s = serial_number.getText().toString();
        // An empty field writes 0; non-numeric or overflowing text is not written.
        if (s.length() == 0) {
          s = "0";
        }
        try {
          // Integer.parseInt accepts a leading sign, so "-7" is written as -7.
          MainActivity.setSerialNumber(Integer.parseInt(s));
        } catch (NumberFormatException e) {
        }

      }
    });
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

  }
}
