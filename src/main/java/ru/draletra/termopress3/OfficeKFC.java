/*
 * Runs a coefficient adjustment screen during a tuning cycle. Once a second it shows the measured
 * temperature, a text for the current phase from MainActivity.getCountZone, and the factor at
 * index 2. It also appends the temperature to the telemetry list and redraws the
 * InteractiveLineGraphViewKFC. The increment and decrement buttons only call MainActivity's
 * setters. While the phase is below 2, back opens a quit dialog that can save factors and reset
 * before finishing; after that, back behaves normally. The options menu can save factors at any
 * time.
 */
package ru.draletra.termopress3;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class OfficeKFC extends Activity implements View.OnClickListener {
	private static final int IDM_SAVE_FACTORS = 50;
	private static final int IDD_QUIT = 100;

	private static final int TIMER_CHANGE = 0;
	private TextView tv;
	private TextView tv_current_t;
	private TextView tv_current_t_zone;
	private Button btn;
	/**
	 * This field is static and is replaced on every tick by the array MainActivity.getFactors
	 * returns; only element 2 is displayed.
	 */
	private static int[] factors=new int[5];

	private Timer tmr;

	private EditText edIntTemp;

	private  Handler hndlr=new Handler(){
			@Override
			public void handleMessage(Message msg){
				switch (msg.what) {
				case TIMER_CHANGE:
					if(edIntTemp!=null){
						tv_current_t.setText(String.format("Ти=%d°C", MainActivity.getTemperature()));
						// Phases 0 and 2 show fixed texts and phase 1 shows the hold time. Any
						// other value leaves the previous text in place.
						switch (MainActivity.getCountZone()) {
						case 0:
							tv_current_t_zone.setText("Нагрев до 250°C");
							break;
						case 1:
							time_zone=MainActivity.getTimeZone();
							// time_zone is in seconds. For example, 125 gives 125/60 = 2 and
							// 125%60 = 5, shown as 02:05.
							tv_current_t_zone.setText(String.format("Выдержка %02d:%02d",time_zone/60,time_zone%60));
						break;
						case 2:
							tv_current_t_zone.setText(R.string.tune_finished);
							break;
						default:
							break;
						}
						factors=MainActivity.getFactors();
						edIntTemp.setText(String.valueOf(factors[2]));
						
						// two (time, temperature) points per tick
						telemetry.add(++cntr_seconds);
						telemetry.add((float)MainActivity.getTemperature());
						// cntr_seconds was already incremented above, so both points added in this
						// tick share the same x value.
						telemetry.add(cntr_seconds);
						telemetry.add((float)MainActivity.getTemperature());
						iview.invalidate();
					}
					break;
				default:
					break;
				}
			}
		};
	private InteractiveLineGraphViewKFC iview;
	/**
	 * The list is public and static, so it outlives any single activity instance; only onCreate
	 * empties it.
	 */
	public static ArrayList<Float> telemetry = new ArrayList<Float>();

	private float cntr_seconds;
	private int time_zone;
	private ActionBar ab;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.office_kfc_adj);
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		ab = getActionBar();
		ab.setTitle(R.string.office_t_adj);
		ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#0099cc")));

		
		tv = (TextView) findViewById(R.id.type_param);
		tv.setText(R.string.str_k_param);
		tv_current_t=(TextView) findViewById(R.id.current_t);
		tv_current_t_zone=(TextView) findViewById(R.id.current_t_zone);
		btn = (Button) findViewById(R.id.kfc_increment);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.kfc_decrement);
		btn.setOnClickListener(this);

		edIntTemp = (EditText) findViewById(R.id.kfc_timepicker_input);
		LinearLayout root = (LinearLayout)findViewById(R.id.kfc_graph_ll);
		iview = new InteractiveLineGraphViewKFC(this);
		iview.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		root.addView(iview);

		cntr_seconds = 0;
		
		// The list is cleared and then seeded with the point (0, current temperature) before the
		// timer starts. This keeps points from an earlier run of this screen off the new graph.
		telemetry.clear();
		telemetry.add(cntr_seconds);
		telemetry.add((float) MainActivity.getTemperature());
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

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.kfc_increment:
			MainActivity.setKFCUp();
			break;
		case R.id.kfc_decrement:
			MainActivity.setKFCDn();
			break;
		}
	}
	/**
	 * IDD_QUIT is the only id handled; any other id returns null. Positive saves factors, resets
	 * and finishes. Neutral resets and finishes without saving. Negative only dismisses, which
	 * leaves the screen and its timer running.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;
		switch (id) {
		case IDD_QUIT:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.str_break_tune);
			builder.setPositiveButton(R.string.str_yes_save,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							MainActivity.saveFactors();
							MainActivity.setReset();
							finish();
						}
					});
			builder.setNeutralButton(R.string.str_yes_not_save,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							MainActivity.setReset();
							finish();
						}
					});
			builder.setNegativeButton(R.string.str_no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, IDM_SAVE_FACTORS, 0, R.string.menu_save);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown items return false so the framework can handle them.
		boolean retval = true;
		switch (item.getItemId()) {
		case IDM_SAVE_FACTORS:
			MainActivity.saveFactors();
			break;
		default:
			retval = false;
			break;
		}
		return retval;
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In the dialog case, returning true consumes the back key, so the activity stays open
		// until the user chooses. From phase 2 on, and for other keys and repeats, the default
		// handling applies.
		boolean retval = true;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0
				&& MainActivity.getCountZone() < 2) {
			showDialog(IDD_QUIT);
		}
		else{
			retval = super.onKeyDown(keyCode, event);			
		}
		return retval;
	}
}
