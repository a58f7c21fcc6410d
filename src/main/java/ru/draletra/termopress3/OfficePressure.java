/*
 * Shows the live pressure reading and the current tuning zone during pressure adjustment,
 * refreshed once a second. A Timer thread posts TIMER_CHANGE to a Handler, which reads
 * MainActivity.getPressure() and getCountZone() on the main thread and updates the views. The
 * next-zone button calls MainActivity.setNextZone() and is hidden once the zone reaches 4.
 * Pressing Back below zone 4 asks for confirmation; at zone 4 or above it calls
 * MainActivity.setReset() directly.
 */
package ru.draletra.termopress3;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class OfficePressure extends Activity {
  // Dialog windows ID
  private static final int IDD_QUIT = 100;
  // Handle codes
  private static final int TIMER_CHANGE = 0;

  private ActionBar ab;
  private String[] messages;
  private TextView tv_current_pressure, tv_pressure_zone;
  private Button btn;
  private Timer tmr;

  /**
   * Created together with the activity, so it handles messages on the main thread; the timer
   * thread only posts messages and never touches views itself.
   */
  private Handler hndlr = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        // update event
      case TIMER_CHANGE:
        if (tv_current_pressure != null) {
          int pressure = MainActivity.getPressure();
          // The pressure is in tenths of a bar, so 57 is shown after the label as 5.7.
          tv_current_pressure.setText(String.format(
              "%s %d.%d бар", getString(R.string.press_measured),
              pressure / 10, pressure % 10));

          // The zone indexes messages directly: zones 0 and 1 show the 2 atm text, 2 and 3 the 6
          // atm text, and 4 to 6 the finished text.
          tv_pressure_zone.setText(messages[MainActivity
              .getCountZone()]);
          // Once hidden, this screen never shows the button again, so no further zone steps can be
          // requested from it.
          if (MainActivity.getCountZone() == 4
              && btn.getVisibility() == View.VISIBLE) {
            btn.setVisibility(View.GONE);
          }
        }
        break;
      default:
        break;
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.office_pressure_adj);
    getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    // Title
    ab = getActionBar();
    ab.setTitle(R.string.office_p_adj);
    ab.setBackgroundDrawable(new ColorDrawable(0xff0099cc));

    tv_current_pressure = (TextView) findViewById(R.id.current_pressure);

    tv_pressure_zone = (TextView) findViewById(R.id.pressure_zone);

    btn = (Button) findViewById(R.id.btn_next_zone);
    btn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // upper pressure zone
        MainActivity.setNextZone();
      }
    });
    // Start Timer to GUI update
    tmr = new Timer();
    // Schedule task with set time delay
    tmr.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        hndlr.obtainMessage(TIMER_CHANGE).sendToTarget();
      }
    }, 0, 1000);

    messages = new String[] { getString(R.string.press_at_2_atm),
        getString(R.string.press_at_2_atm),
        getString(R.string.press_at_6_atm),
        getString(R.string.press_at_6_atm),
        getString(R.string.tune_finished),
        getString(R.string.tune_finished),
        getString(R.string.tune_finished) };
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (tmr != null) {
      tmr.cancel();
    }

  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Dialog
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog adb = null;
    switch (id) {
    // exit
    case IDD_QUIT:
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("Прервать настройку?");
      builder.setPositiveButton(R.string.str_yes,
          new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              // Yes resets through MainActivity before closing; No only dismisses the dialog and
              // leaves the screen open.
              MainActivity.setReset();
              finish();
            }
          });
      builder.setNegativeButton(R.string.str_no,
          new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
      adb = builder.create();
      break;

    default:
      break;
    }
    return adb;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean res = false;
    switch (keyCode) {
    // Back press events
    case KeyEvent.KEYCODE_BACK:
      if (event.getRepeatCount() == 0) {
        // Below zone 4 the key is consumed and the dialog decides. At 4 or more the reset runs and
        // the key falls through to default handling, which closes the screen.
        if (MainActivity.getCountZone() < 4) {
          res = true;
          showDialog(IDD_QUIT);
        } else {
          MainActivity.setReset();
        }
      }
      break;

    default:
      res = false;
    }
    return res || super.onKeyDown(keyCode, event);
  }

}
