/*
 * Shows the serial number, software versions and device counters, refreshed once a second while
 * the screen is open. onCreate finds the views, reads the package version name once and starts a
 * Timer whose background thread only posts TIMER_CHANGE to hndlr. hndlr runs on the main thread
 * and copies the current values from MainActivity's static getters into the views. onDestroy
 * cancels the timer, so no further ticks are posted after the activity is gone.
 */
package ru.draletra.termopress3;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class AboutActivity extends Activity {
	/**
	 * Message code the timer posts and hndlr switches on; it is the only code handled.
	 */
	private static final int TIMER_CHANGE = 0;
	/**
	 * Read once in onCreate; stays empty when the package lookup fails.
	 */
	private String sVersionAndroid;
    private TextView tv_version_po, tv_version_android, tv_serial_number;
    private TextView tv_heater_worktime, tv_termopresses, tv_pnevmo;    
    private TextView tv_cntr_press_toggle_state;
    /**
     * Latest counter value, compared against the alert threshold on each refresh.
     */
    private int statistic_cntr_press_toggle_state; 
    private Timer tmr;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.about);
		
		ActionBar ab = getActionBar();
		ab.setBackgroundDrawable(new ColorDrawable(0xff0099cc));
		// Turns the screen on and keeps it on for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			   
	    tv_serial_number = (TextView) findViewById(R.id.about_serail_number);
	    tv_version_po = (TextView) findViewById(R.id.about_version_po);
	    tv_version_android = (TextView) findViewById(R.id.about_version_android);
	    
	    tv_heater_worktime = (TextView) findViewById(R.id.about_heater_worktime);
	    tv_termopresses =  (TextView) findViewById(R.id.about_termopresses);
	    tv_pnevmo =  (TextView) findViewById(R.id.about_pnevmo);
	    
	    tv_cntr_press_toggle_state = (TextView) findViewById(R.id.about_str_cntr_press_toggle_state);
	    
        try {
			// versionName of this application's own package, which is what the version row
			// displays.
			sVersionAndroid = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			sVersionAndroid = "";
		}
		
		// The timer thread never touches views itself; it hands each tick to hndlr, which was
		// created on the main thread and so runs there.
		tmr = new Timer();
		if (tmr != null) {
			// First tick after 0 ms, so values appear at once, then every 1000 ms at a fixed rate.
			tmr.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					hndlr.obtainMessage(TIMER_CHANGE).sendToTarget();
				}
			}, 0, 1000);
		}
	}

	@Override 
	public void onConfigurationChanged(Configuration newConfig) { 
		super.onConfigurationChanged(newConfig); 
	}
	
	@Override	 
	public void onDestroy(){
		super.onDestroy();
		// Stops further ticks; a message that is already queued can still reach hndlr after this.
		if (tmr != null)
			tmr.cancel();
		}

   private Handler hndlr = new Handler() {
        @Override
        public void handleMessage(Message msg) {
             switch (msg.what) {
                   case TIMER_CHANGE:
    	            // Only the serial-number view is tested for null; the other views are used as
    	            // found.
    	            if (tv_serial_number != null) {
    	            	tv_serial_number.setText(MainActivity.getStringSerialNumber());
    	    	        tv_version_po.setText(MainActivity.getStringVersionPO());
    	    	        tv_version_android.setText(sVersionAndroid);
    	    	        
    	    	        tv_heater_worktime.setText(String.valueOf(MainActivity.getHeaterWorktime()));
    	    	        tv_termopresses.setText(String.valueOf(MainActivity.getTermopresses()));
    	    	        tv_pnevmo.setText(String.valueOf(MainActivity.getPnevmos()));
    	    	        
    	    	        statistic_cntr_press_toggle_state = MainActivity.getCntrPressToggleState();
    	    	        
    	    	        // At 20 or more the counter turns red, otherwise it uses the accent color;
    	    	        // e.g. 19 stays accent-colored and 20 is red.
    	    	        if (statistic_cntr_press_toggle_state >= 20) {
    	    	        	tv_cntr_press_toggle_state.setTextColor(Color.RED);
    	    	        } else {
    	    	        	tv_cntr_press_toggle_state.setTextColor(0xff0099cc);
    	    	        }
    	    	        tv_cntr_press_toggle_state.setText(String.valueOf(statistic_cntr_press_toggle_state));
    	            }
                   
                    break;
              }
        };
   };

}
