/*
 * Shows three ADC channels, read from MainActivity and converted to millivolts, and refreshes them
 * once a second. A Timer thread only posts TIMER_CHANGE to a Handler, so the TextViews are changed
 * on the UI thread. The timer starts in onCreate and is cancelled in onDestroy.
 */
package ru.draletra.termopress3;

import android.app.ActionBar;
import android.app.Activity;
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

public class OfficeADCActivity extends Activity {
    private static final int TIMER_CHANGE = 0;
	private TextView tv_adc_cold_junc;
	private TextView tv_adc_press;
	private TextView tv_adc_couple;
	private ActionBar ab;
	/**
	 * The Handler is created in a field initializer, so it binds to the looper of the thread that
	 * constructs the activity, which is the UI thread.
	 */
	private Handler hndlr = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case TIMER_CHANGE:
				// Ticks that arrive while the views are not yet looked up are skipped.
				if(tv_adc_cold_junc!=null){
					adc=MainActivity.getADC();
					// raw ADC counts to millivolts (3.3 V reference, 10-bit)
					tv_adc_cold_junc.setText(Integer.toString(adc[0]*3300/1024));
					// For example, a count of 512 gives 512*3300/1024 = 1650. Integer division
					// drops any fraction.
					tv_adc_couple.setText(Integer.toString(adc[1]*3300/1024));
					tv_adc_press.setText(Integer.toString(adc[2]*3300/1024));
				}
				break;
			default:
				break;
			}
		}
	};
	private Timer tmr;
	private int[] adc=new int[3];
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ab=getActionBar();
		ab.setTitle(R.string.office_adc);
		ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#0099cc")));
		setContentView(R.layout.office_adc);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				 | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		tv_adc_cold_junc=(TextView)findViewById(R.id.office_adc_int_cold_junc);
		tv_adc_press=(TextView)findViewById(R.id.office_adc_int_couple);
		tv_adc_couple=(TextView)findViewById(R.id.office_adc_ext_cold_junc);
		tmr=new Timer();
		if(tmr!=null)
			tmr.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					hndlr.obtainMessage(TIMER_CHANGE).sendToTarget();
				}
			}, 0, 1000L);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
	}

	public void onDestroy(){
		super.onDestroy();
		if(tmr!=null)
			tmr.cancel();
	}	
}
