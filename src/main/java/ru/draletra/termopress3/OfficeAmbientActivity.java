/*
 * Lets the user trim a room-temperature bias with increment and decrement buttons, while the
 * current room temperature from MainActivity is redisplayed every second. The buttons only call
 * MainActivity's bias setters, and the edit box shows their effect on the next tick. On the first
 * back press the timer is stopped and MainActivity.saveFactors persists the result.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class OfficeAmbientActivity extends Activity implements
		View.OnClickListener {
	private static final int TIMER_CHANGE = 0;
	private TextView tv;
	private Button btn;
	private Timer tmr;
	private EditText edIntTemp;
	private ActionBar ab;

	private  Handler hndlr=new Handler(){
			@Override
			public void handleMessage(Message msg){
				switch (msg.what) {
				case TIMER_CHANGE:
					if(edIntTemp!=null){
						MainActivity.getFactors();
						// Each tick overwrites whatever is in the box, so it acts as a display
						// rather than an input.
						edIntTemp.setText(String.valueOf(MainActivity.getTempRoom()));
					}
					break;
				default:
					break;
				}
			}
		};
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.office_ambient);
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		ab = getActionBar();
		ab.setTitle(R.string.office_ambient);
		ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#0099cc")));

		tv = (TextView) findViewById(R.id.int_type_param);
		tv.setText(R.string.str_t_param);
		tv = (TextView) findViewById(R.id.int_type_dimention);
		tv.setText(R.string.str_t_dimention);

		btn = (Button) findViewById(R.id.int_ambient_increment);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.int_ambient_decrement);
		btn.setOnClickListener(this);

		edIntTemp = (EditText) findViewById(R.id.int_ambient_timepicker_input);

	 	// The timer thread cannot touch views. It only posts TIMER_CHANGE to hndlr, which runs on
	 	// the UI thread, with no initial delay and a 1000 ms period.
	 	tmr=new Timer();
			tmr.scheduleAtFixedRate(new TimerTask(){
				@Override
				public void run() {
					hndlr.obtainMessage(TIMER_CHANGE).sendToTarget();
				}
			}, 0,1000);

	}

	public void onDestroy() {
		super.onDestroy();
		if(tmr!=null)
			tmr.cancel();
	}
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.int_ambient_increment:
			MainActivity.setBiasFactorUp();
			break;
		case R.id.int_ambient_decrement:
			MainActivity.setBiasFactorDn();
			break;
		}
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// The timer is cancelled before saving so that no refresh runs while the activity
			// closes. The second cancel in onDestroy has no effect, because Timer.cancel may be
			// called repeatedly.
			if(tmr!=null)
				tmr.cancel();
			MainActivity.saveFactors();
		}
		return super.onKeyDown(keyCode, event);
	}
}
