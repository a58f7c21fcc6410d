/*
 * Runs the live monitor screen for one thermopressing program: a one-second Timer posts a message
 * to a Handler on the UI thread, which pulls zone number, zone time, temperature, pressure,
 * remaining time and alarm and status flags from MainActivity's static accessors and redraws the
 * readings for the current zone. The mass comes from ProgramsActivity.getMasses() at the index
 * passed as the current_position intent extra, and its current cartridge's string parameters
 * T_press, P_press, t_hold and t_press drive the displayed targets, countdowns and pressure
 * checks. Zone prompts, the semi-automatic pause, alarms and program end are shown as managed
 * dialogs built in onCreateDialog, whose buttons call back into MainActivity and finish the
 * activity. Each tick in zones 0 to 3 also appends samples to the static telemetry list and
 * invalidates the graph view. Ticks are ignored until onCreate has looked up the views, and
 * onDestroy cancels the timer and sets the reset and main-menu flags.
 */
package ru.draletra.termopress3;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class RunProgActivity extends Activity {

	/**
	 * Display names indexed directly by count_zone, so the device's zone number must stay within
	 * 0..5; indices 2 and 3 share one name and 4 and 5 share another. Static, but rebuilt from
	 * resources in each onCreate.
	 */
	private static String[] zones;					// наименование зон - фаз термопрессования

	private static final int IDM_FAN    = 101;		// Вентилятор
	private static final int IDM_STOP   = 102;		// Остановка программы

	private static final int IDD_ABORT_PROG = 0;	// Прервать исполнение программы?
	private static final int IDD_NEXT_ZONE  = 1;	// Переход к следующей зоне термопрессования?
	private static final int IDD_END_PROG = 2;		// Программа окончена
	private static final int IDD_END_PROG_LOW_PRESS = 3; // Программа окончена т.к. низкое давление
	private static final int IDD_SHOW_ALERT = 4;	// Предупреждение об аварии
	private static final int IDD_POLUAVTOMAT = 5;	// Полуавтоматический режим

	private static final int TIMER_CHANGE = 0;		// код сообщения от таймера опроса устройства

	/**
	 * Flat list read as consecutive (seconds, degrees) pairs: even indices hold cntr_seconds, odd
	 * ones the temperature. Static, so it outlives the activity instance; onCreate clears it and
	 * seeds the pair (0, current temperature).
	 */
	public static ArrayList<Float> telemetry = new ArrayList<Float>();	// телеметрия: пары (время, температура)
	/**
	 * Time axis for telemetry, advanced by one per tick only while count_zone is 0..3, so it stops
	 * growing in zone 4.
	 */
	private float cntr_seconds;						// для телеметрии
	/**
	 * Index 0 is compared as the major part and index 1 as the minor part when choosing the
	 * semi-automatic target temperature.
	 */
	private static int[] firmware = new int[2];		// версия прошивки устройства

	private ArrayList<MassesStructure> masses = new ArrayList<MassesStructure>(); // Список стандартных параметров масс

	private Timer tmr;
	private TextView tv_name_zone, tv_time_zone, tv_temperature, tv_pressure, tv_duration;	// телеметрия
	private TextView tv_param_T_press, tv_param_P_press, tv_param_t_hold, tv_param_t_press;		// параметры прессования вне таблицы
	public SharedPreferences prefs;
	private ImageView fan_view;
	private WifiManager wifi;				// информация о текущем соединении
	private boolean bFanAnimation;			// флаг вращения пиктограммы вентилятора
	private boolean bPoluavtomat;			// флаг перехода на полуавтоматический режим
	private boolean bShowAlert;				// флаг отображения предупреждения об аварии
	private boolean bLowPressureAnimation;	// флаг проигрывания анимации и звука "нет давления"
	private boolean bLowPressureWhileRunProg; // флаг окончания программы из-за "нет давления" во время исполнения программы
	/**
	 * Read from preferences in onCreate with 100 as the default; used as the semi-automatic target
	 * only with firmware older than 3.10.
	 */
	private int Tstart;						// температура в начале прогревания маcсы для полуавтоматического режима  
	private int pressure;					// значение давления в *10 барах
	/**
	 * P_press in tenths of a bar, the same unit as pressure; a value above 60 switches off the
	 * low-pressure check and allows the MAX display for cartridge 4.
	 */
	private int set_pressure;				// значение давления, задаваемое пользователем
	private int temperature;				// значение температуры в градусах
	/**
	 * Counted in seconds, since every display divides it by 60 to show minutes.
	 */
	private int duration;					// время до окончания исполнения обоймы
	/**
	 * Seconds spent in the current zone as reported by the device; compared against t_hold or
	 * t_press converted to seconds.
	 */
	private int time_zone;					// время на фазе
	private int t_hold, t_diff;				// время удержания, разность между t_zone и t_hold
	/**
	 * Keeps IDD_NEXT_ZONE and the end dialogs from being requested on every tick; cleared on each
	 * tick in zones 2 and 3, which re-arms it for zone 4.
	 */
	private boolean bNextDialogIsShowing;	// флаг отображения диалога переход к следующей зоне/конец программы
	private int mCurrentPosition;			// текущая позиция масс из массива ProgramsActivity.masses
	private int count_zone;					// текущее значение зоны обоймы
	private int last_count_zone;			// последнее значение count_zone
	/**
	 * Counts ticks up to a cap of 5; once it passes 5 the handler calls setContinueProg on every
	 * tick. Reset to zero on exit so the next activity starts the count again.
	 */
	private int cntr_restart;				// счетчик перезапуска опроса устройства
	/**
	 * Counts ticks while the fan icon is shown; the device fan bit is checked when it exceeds 3,
	 * that is every fourth visible tick, and a tap on the icon restarts the count.
	 */
	private int cntr_polling_fan_state;		// счетчик опроса состояния вентилятора
	private int alert_flags;				// переменная с флагами аварий
	private int status_device;				// переменная со слаговами статуса модуля управления устройством			

	private Button btn_stop;
	private ActionBar ab;
	private Animation animAlphaUp;			// анимация проигрывания анимации звука "нет давления"
	private Animation animRotation;			// анимация вращения - индикатор работы вентилятора
	private ToneGenerator tg;				// для звука нажатия на кнопку и из таймера во время фазы прессования
	private ToneGenerator tg_bad_pressure;	// для звука нет давления
	private InteractiveLineGraphView iview;	// поверхность для отображения температурной кривой обоймы

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		// Cancelling first keeps the timer from posting further ticks before the tone generators
		// are released; setReset and setBackToMainMenu run on every destroy, whichever path
		// finished the activity.
		if (tmr != null) {
			tmr.cancel();
		}
		MainActivity.setReset(); // перезапуск при запуске следующей программы
		MainActivity.setBackToMainMenu(); // ручное завершение из данной активности (кнопки stop, окончание исполнения обоймы)
		cntr_restart = 0;
		// Both generators are released here and not recreated, so no tone can be started after
		// onDestroy.
		tg.stopTone();
		tg.release();
		tg_bad_pressure.stopTone();
		tg_bad_pressure.release();
		super.onDestroy();
	}

	@Override
	public void onStop() {
		// Stops a long tone such as the 20-second ringback when the screen is left; the generator
		// stays allocated until onDestroy.
		tg.stopTone();
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.run_prog);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
							 WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// Per-run flags and counters are reset here; last_count_zone is also pushed to
		// MainActivity because each tick reads it back from there rather than from this field.
		bNextDialogIsShowing = false;

		bPoluavtomat = false;

		bShowAlert = false;

		bLowPressureWhileRunProg = false;

		cntr_restart = 0;

		count_zone = 0;
		last_count_zone = 0;
		MainActivity.setLastCountZone(last_count_zone);

		MainActivity.setTabletMode();
		ab = getActionBar();
		ab.setBackgroundDrawable(new ColorDrawable(0xFF0099CC));
		ab.setDisplayHomeAsUpEnabled(false);

		MainActivity.resetBackToMainMenu();

		// Two generators let the continuous low-pressure tone on tg_bad_pressure be stopped
		// without cutting off the prompts and beeps played on tg.
		tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
		tg_bad_pressure = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);

		// Download the animation from the XML file so we can use it.
		animAlphaUp = AnimationUtils.loadAnimation(this, R.anim.blink);
		animRotation = AnimationUtils.loadAnimation(this, R.anim.rotate_center);
		bLowPressureAnimation = false;

		// The mass list is the one held by ProgramsActivity; the index defaults to 0 when the
		// intent carries no current_position extra.
		masses = ProgramsActivity.getMasses();
		mCurrentPosition = getIntent().getIntExtra("current_position", 0);
		StringBuilder buffer = new StringBuilder();
		buffer.append("ТЕРМОПРЕССОВАНИЕ - ").append(masses.get(mCurrentPosition).MassName);
		String mname = masses.get(mCurrentPosition).MassName;
		// The mode suffix is added for every mass except injection and drying: bit 4 of fFlags
		// gives П, otherwise bit 0 gives P when set and A when clear. Example: fFlags 0x11 gives П
		// because bit 4 is tested first.
		if (!mname.equalsIgnoreCase("Инжекция") && !mname.equalsIgnoreCase("Сушка")) {
			if ((masses.get(mCurrentPosition).fFlags & (1 << 4)) != 0) {
				buffer.append(" - П");
			} else {
				if ((masses.get(mCurrentPosition).fFlags & (1 << 0)) == 0) {
					buffer.append(" - A");
				} else {
					buffer.append(" - P");
				}
			}
		}
		ab.setTitle(buffer.toString());

		zones = new String[6];
		zones[0] = getString(R.string.rp_name_zone1);
		zones[1] = getString(R.string.rp_name_zone2);
		zones[2] = getString(R.string.rp_name_zone3);
		zones[3] = getString(R.string.rp_name_zone3);
		zones[4] = getString(R.string.rp_name_zone4);
		zones[5] = getString(R.string.rp_name_zone4);

		btn_stop = (Button) findViewById(R.id.stop_prog_btn);
		// The stop button only asks for confirmation; the timer keeps running and the device keeps
		// being polled until Yes is pressed in IDD_ABORT_PROG.
		btn_stop.setOnClickListener(new View.OnClickListener() {
			// Нажатие на кнопку STOP
			public void onClick(View v) {
				tg.startTone(ToneGenerator.TONE_PROP_BEEP);
				showDialog(IDD_ABORT_PROG);
			}
		});

		tv_name_zone = (TextView) findViewById(R.id.rp_name_zone);

		tv_time_zone = (TextView) findViewById(R.id.rp_time_zone);

		tv_pressure = (TextView) findViewById(R.id.rp_pressure);

		tv_temperature = (TextView) findViewById(R.id.rp_temperature);

		tv_duration = (TextView) findViewById(R.id.rp_duration);

		tv_param_T_press = (TextView) findViewById(R.id.rp_param_T_press);
		tv_param_T_press.setText(String.valueOf(masses.get(mCurrentPosition).MassParams.get(masses.get(mCurrentPosition).CurrentCartridge).get("T_press")));

		tv_param_P_press = (TextView) findViewById(R.id.rp_param_P_press);
		// A target above 6 bar is shown as MAX; the tick handler uses the matching threshold
		// set_pressure > 60.
		if (Float.parseFloat(masses.get(mCurrentPosition).MassParams.get(masses.get(mCurrentPosition).CurrentCartridge).get("P_press")) > 6) {
			tv_param_P_press.setText("MAX");
		} else {
			tv_param_P_press.setText(String.valueOf(masses.get(mCurrentPosition).MassParams.get(masses.get(mCurrentPosition).CurrentCartridge).get("P_press")));
		}

		tv_param_t_hold = (TextView) findViewById(R.id.rp_param_t_hold);
		tv_param_t_hold.setText(String.valueOf(masses.get(mCurrentPosition).MassParams.get(masses.get(mCurrentPosition).CurrentCartridge).get("t_hold")));

		tv_param_t_press = (TextView) findViewById(R.id.rp_param_t_press);
		tv_param_t_press.setText(String.valueOf(masses.get(mCurrentPosition).MassParams.get(masses.get(mCurrentPosition).CurrentCartridge).get("t_press")));

		// Injection hides T_press and t_hold and drying hides P_press and t_press; the names are
		// compared ignoring case.
		if (masses.get(mCurrentPosition).MassName.equalsIgnoreCase("инжекция")) {
			tv_param_T_press.setVisibility(View.GONE);
			tv_param_t_hold.setVisibility(View.GONE);
		} else if (masses.get(mCurrentPosition).MassName.equalsIgnoreCase("сушка")) {
			tv_param_P_press.setVisibility(View.GONE);
			tv_param_t_press.setVisibility(View.GONE);
		}
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because it becomes the action view of the fan menu item in
		// onCreateOptionsMenu.
		fan_view = (ImageView) inflater.inflate(R.layout.fan_icon, null);
        fan_view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The tap toggles the spinning icon at once, but the device is only told to switch
            	// the fan in zone 3; elsewhere only the icon changes, and the next status poll
            	// realigns it with the device fan bit.
            	if (bFanAnimation) {
	            	fan_view.clearAnimation();
	            	bFanAnimation = false;
            	} else {
		            fan_view.startAnimation(animRotation);
		            bFanAnimation = true;
            	}
            	// Restarting the poll count gives the device four visible ticks to report the new
            	// fan state before the status bit can undo the toggle.
            	cntr_polling_fan_state = 0;
            	if (count_zone == 3) {
            		MainActivity.tglFan();
            	}
            }
        });            

		// окно графика температуры обоймы
		LinearLayout root = (LinearLayout) findViewById(R.id.graph_ll);
		// Fills graph_ll and is redrawn through invalidate on each telemetry tick.
		iview = new InteractiveLineGraphView(this);
		iview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		root.addView(iview);

		firmware = MainActivity.getFirmware();


		tmr = new Timer();

// общий таймер - онновляем значения температуры и в нужные моменты времени - давления
		if (tmr != null) {
			// The TimerTask runs on the timer's own thread, so it only posts TIMER_CHANGE to
			// hndlr; all device reads and view updates happen on the UI thread. The first tick
			// fires immediately, then one per second at a fixed rate.
			tmr.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					hndlr.obtainMessage(TIMER_CHANGE).sendToTarget();
				}
			},
			0,
			1000);
		}

		cntr_seconds = 0;
		// Clearing and seeding here makes the first plotted point (0, current temperature).
		telemetry.clear();
		telemetry.add(cntr_seconds);
		telemetry.add((float) MainActivity.getTemperature());

		// приведем параметр давления к int
		String pPress = masses.get(mCurrentPosition).MassParams.get(masses.get(mCurrentPosition).CurrentCartridge).get("P_press");
		// P_press is converted to tenths of a bar to compare with the device reading, as it is
		// sent to the press: "5.5" becomes 55, "5" becomes 50.
		set_pressure = Math.round(Float.parseFloat(pPress) * 10);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		wifi = (WifiManager) getSystemService (Context.WIFI_SERVICE);

		Tstart = prefs.getInt("ru.draletra.termopress3.Tstart", 100);
	}

	// Меню предполагает только две опции:
	// - вкл/выкл вентилятора
	// - аварийная остановка исполнения программы и возврат к основному меню
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The fan item shows the custom icon as its action view instead of a text entry.
		MenuItem item1 = menu.add(Menu.NONE, IDM_FAN, Menu.NONE, R.string.menu_fan);
		item1.setActionView(fan_view).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		// IDM_FAN toggles the device fan without the zone check that the icon tap applies.
		switch (item.getItemId()) {
		case IDM_FAN:
			MainActivity.tglFan();
			result = true;
			break;
		case IDM_STOP:
			showDialog(IDD_ABORT_PROG);
			result = true;
			break;
		default:
			result = false;
		}

		return result;
	}

	/**
	 * Holds the most recent of the next-zone, end and semi-automatic dialogs; each of those cases
	 * assigns it before returning it.
	 */
	private Dialog nxt_dlg;

	/**
	 * Managed dialogs: showDialog calls this once per id and then reuses the created dialog, so
	 * the button handlers act on the activity fields as they are when clicked. Unknown ids return
	 * null.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		switch(id) {
			case IDD_ABORT_PROG:
				result = new AlertDialog.Builder(RunProgActivity.this)
					.setTitle(R.string.abort_prog)
					.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							tg.startTone(ToneGenerator.TONE_PROP_BEEP);
							cntr_restart = 0;
							// Cancelling before finish keeps any later tick from sending
							// setContinueProg or getProgParams after the user has aborted.
							if (tmr != null) {
								tmr.cancel();
							}
							MainActivity.setReset(); // т.к. возвращаемся в главное меню, то ставим флаг перезагрузки устройства
							finish();
						}
					})
					.setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							tg.startTone(ToneGenerator.TONE_PROP_BEEP);
							dialog.dismiss();
						}
					})
	            .setCancelable(false)
	            .create();
				break;
			case IDD_NEXT_ZONE:
				nxt_dlg = new AlertDialog.Builder(RunProgActivity.this)
					.setTitle(R.string.press_to_continue)
					.setPositiveButton(R.string.str_continue, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							// Tells the device to advance and moves count_zone ahead locally; the
							// next tick overwrites count_zone with the device value, and time_zone
							// is zeroed so the old zone's time is not shown in between.
							MainActivity.setNextZone();
							count_zone++;
							time_zone = 0;
							tg.stopTone();
					}
				})
				.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						// Cancel ends the whole program rather than staying in the zone, returning
						// to the main menu with the reset flag set.
						MainActivity.setReset(); // т.к. возвращаемся в главное меню, то ставим флаг перезагрузки устройства
						MainActivity.setBackToMainMenu();
						if (tmr != null) {
							tmr.cancel();
						}
						tg.stopTone();
						finish();
					}
				})
				.setCancelable(false)
				.create();
			result = nxt_dlg;
			break;
			case IDD_END_PROG:
				nxt_dlg = new AlertDialog.Builder(RunProgActivity.this)
					.setTitle(R.string.end_prog)
					.setPositiveButton(R.string.str_ready, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							if (tmr != null) {
								tmr.cancel();
							}
							MainActivity.setBackToMainMenu();
							MainActivity.setReset(); // т.к. возвращаемся в главное меню, то ставим флаг перезагрузки устройства
							finish();
						}
					})
					.setCancelable(true)
					.create();
				result = nxt_dlg;
				break;
			case IDD_END_PROG_LOW_PRESS:
				nxt_dlg = new AlertDialog.Builder(RunProgActivity.this)
					.setTitle(R.string.end_prog)
					.setMessage(R.string.end_prog_low_press)
					.setPositiveButton(R.string.str_ready, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							if (tmr != null) {
								tmr.cancel();
							}
							MainActivity.setBackToMainMenu();
							MainActivity.setReset(); // т.к. возвращаемся в главное меню, то ставим флаг перезагрузки устройства
							finish();
						}
					})
					.setCancelable(true)
					.create();
				result = nxt_dlg;
				break;
			case IDD_SHOW_ALERT:
			    result = new AlertDialog.Builder(RunProgActivity.this)
					.setTitle(R.string.error_message_5)
					.setMessage(R.string.abort_prog)
					.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							// Yes finishes without cancelling the timer or setting flags here;
							// onDestroy does both when the activity is destroyed.
							finish();
						}
		                })
		            .setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
							// No leaves the program running; bShowAlert stays true, so the alarm
							// dialog is not shown again in this run.
							dialog.dismiss();
		                }
		            })
		            .setCancelable(false)
		            .create();
				break;
			case IDD_POLUAVTOMAT:
				nxt_dlg = new AlertDialog.Builder(RunProgActivity.this)
					.setTitle(R.string.str_install_cartrindge)
					.setPositiveButton(R.string.str_continue, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							// Confirms the cartridge to the device; bPoluavtomat is already true,
							// so each capped tick from now on sends setContinueProg(1).
							MainActivity.setPoluavtomat();
							tg.stopTone();
						}
					})
					.setCancelable(false)
					.create();
				result = nxt_dlg;
				break;
			}

		return result;
	}

	// Handler для обработки сообщений от таймера или при ручных операциях
	private Handler hndlr = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIMER_CHANGE:
				// Ticks are ignored until onCreate has looked up tv_name_zone.
				if (tv_name_zone != null) {
					// при возникновении активности, не связанной с моивтором - закрываем
					if (MainActivity.getBackToMainMenu()) {
						// Checked before any device request, so a main-menu flag set elsewhere
						// stops the timer and closes the screen on this tick.
						if (tmr != null) {
							tmr.cancel();
						}
						finish();
						return;
					}

					// Ticks 1..5 only poll; on tick 6 the counter reaches 6 and is clamped back to
					// 5, so every later tick passes the test again and sends 1 after
					// semi-automatic confirmation, 0 otherwise.
					cntr_restart++;
					if (cntr_restart > 5) { // начиная с 6-го тика сообщаем устройству о продолжении программы
						cntr_restart = 5; // ограничиваем счетчик
						if (bPoluavtomat) {
							MainActivity.setContinueProg(1);
						} else {
							MainActivity.setContinueProg(0);
						}
					}

					MainActivity.getProgParams(); // послать запрос о текущем состоянии программы

					// count_zone and last_count_zone are refreshed from MainActivity on every
					// tick, replacing any local change made by the dialog handlers.
					count_zone = MainActivity.getCountZone(); // TZStep

					last_count_zone = MainActivity.getLastCountZone();

					time_zone = MainActivity.getTimeZone(); // tTZ

					temperature = MainActivity.getTemperature(); // Tar

					pressure = MainActivity.getPressure(); // Par

					duration = MainActivity.getDuration(); // счетчик времени на обоймы

					alert_flags = MainActivity.getAlertFlags(); // флаги аварий

					status_device = MainActivity.getStatusDevice(); // статус устройства

					// Alarm bit 5 raises the abort dialog once per run; bShowAlert is only reset
					// in onCreate, so a later recurrence of the bit shows nothing.
					if ((alert_flags & (1 << 5)) != 0) {
						if (!bShowAlert) {
							bShowAlert = true;
							showDialog(IDD_SHOW_ALERT);
							tg.startTone(ToneGenerator.TONE_PROP_ACK);
						}
					}

					// count_zone must be 0..5 to index zones.
					tv_name_zone.setText(zones[count_zone]);
					switch (count_zone) {
					case 0: // нагрев
						if (fan_view.isShown()) {
							// The fan icon is hidden in zone 0 unless the previously handled zone
							// was 3.
							if (last_count_zone != 3) {
								fan_view.setVisibility(View.GONE);
							}
						}

						tv_pressure.setVisibility(View.GONE);
						tv_temperature.setText(String.format("T=%d\u00B0C", temperature));
						// Whole minutes by integer division: duration 125 shows 2, duration 59
						// shows 0.
						tv_duration.setText(String.format("%s\n%d мин.", getString(R.string.str_duration), (duration / 60)));

						//если полуавтоматический режим, то делаем вывод температуры Тст в режиме работы программы 
						int Tpolusavtomat;
						// Firmware 3.10 and newer uses T_press as the semi-automatic target;
						// older versions fall back to the stored Tstart.
						if (firmware[0] >= 3) {
							// Example: firmware {3,10} or {4,0} uses T_press, {3,9} or {2,15} uses
							// Tstart. T_press must parse as an integer on this path.
							if ((firmware[0] > 3) || (firmware[1] >= 10)) {
								Tpolusavtomat = Integer.parseInt(masses.get(mCurrentPosition).MassParams.get(masses.get(mCurrentPosition).CurrentCartridge).get("T_press"));
							} else {
								Tpolusavtomat = Tstart;
							}
						} else {
							Tpolusavtomat = Tstart;
						}

						tv_param_T_press.setBackgroundColor(0x88D88289);
						tv_param_t_hold.setBackgroundColor(0x00FFFFFF);
						tv_param_P_press.setBackgroundColor(0x00FFFFFF);
						tv_param_t_press.setBackgroundColor(0x00FFFFFF);

						//полуавтоматический режим
						if ((masses.get(mCurrentPosition).fFlags & (1 << 4)) != 0) {
							if (!bPoluavtomat) {
								// Fires within 5 degrees of the target: with a target of 100 the
								// prompt appears once temperature reaches 95. bPoluavtomat then
								// stays true, so the 20-second tone and IDD_POLUAVTOMAT are
								// triggered once.
								if ((temperature + 5) >= Tpolusavtomat) {
									bPoluavtomat = true;
									tg.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 20000);
									showDialog(IDD_POLUAVTOMAT);
								}
								// Before the prompt the zone line shows the target chosen above,
								// either T_press or Tст with Tstart; after it, T_press is shown
								// whatever the firmware.
								if (firmware[0] >= 3) {
									if ((firmware[0] > 3) || (firmware[1] >= 10)) {
										tv_time_zone.setText(String.format("%s\u00B0C", masses.get(mCurrentPosition).MassParams
											.get(masses.get(mCurrentPosition).CurrentCartridge).get("T_press")));
									} else {
									tv_time_zone.setText(String.format("T\u0441\u0442=%d\u00B0C", Tstart));
									}
								} else {
								tv_time_zone.setText(String.format("T\u0441\u0442=%d\u00B0C", Tstart));
								}
							} else { // bPoluavtomat == true
								tv_time_zone.setText(String.format("%s\u00B0C", masses.get(mCurrentPosition).MassParams
									.get(masses.get(mCurrentPosition).CurrentCartridge).get("T_press")));
							}
							// если обычный режим нагрева
						} else {
							tv_time_zone.setText(String.format("%s\u00B0C", masses.get(mCurrentPosition).MassParams
								.get(masses.get(mCurrentPosition).CurrentCartridge).get("T_press")));
						}
						break;
					case 1: // создание высокой температуры - фаза 1
						// первое заход на новую фазу?
						if (count_zone != last_count_zone) {
							// First tick of the zone: the new value is stored back in
							// MainActivity, so the next tick, which reads last_count_zone from
							// there, skips this block.
							last_count_zone = count_zone;
							MainActivity.setLastCountZone(last_count_zone);
							time_zone = 0;
							fan_view.setVisibility(View.GONE);
						}
						// t_hold is entered in minutes and converted to seconds. Example: t_hold 2
						// gives 120; at time_zone 30, t_diff is 89 and the line shows 1:29. The
						// extra minus one makes the display reach 0:00 at time_zone 119, and it
						// stays there from 120 on.
						t_hold = 60*Integer.parseInt(masses.get(mCurrentPosition)
							.MassParams.get(masses.get(mCurrentPosition).CurrentCartridge).get("t_hold"));
						if (t_hold > time_zone) {
							t_diff = t_hold - time_zone - 1;
						} else {
							t_diff = 0;
						}
						tv_time_zone.setText(String.format("%d:%02d", t_diff / 60, t_diff % 60));
						tv_pressure.setVisibility(View.GONE);
						tv_temperature.setText(String.format("T=%d\u00B0C", temperature));
						tv_duration.setText(String.format("%s\n%d мин.", getString(R.string.str_duration), (duration/60)));
						tv_param_T_press.setBackgroundColor(0x88D88289);
						tv_param_t_hold.setBackgroundColor(0x88D88289);
						tv_param_P_press.setBackgroundColor(0x00FFFFFF);
						tv_param_t_press.setBackgroundColor(0x00FFFFFF);
						// Выдержка закончена? Потребуем нажатия на кнопку
						if ((masses.get(mCurrentPosition).fFlags & (1 << 0)) != 0) {
							// With bit 0 of fFlags set, the prompt opens on the first tick where
							// time_zone reaches t_hold, and the flag keeps it from being requested
							// again until zones 2 or 3 clear it.
							if (!bNextDialogIsShowing && (time_zone >= t_hold)) {
								bNextDialogIsShowing = true;
								tg.startTone(ToneGenerator.TONE_CDMA_MED_PBX_SSL);
								showDialog(IDD_NEXT_ZONE);
							}
						}
						break;
					case 2: // создание давления фаза 1
					case 3: // создание давления фаза 2
						// Same first-entry handling as zone 1; the fan icon is made visible only
						// on entry to zone 3.
						if (count_zone != last_count_zone) {
							last_count_zone = count_zone;
							MainActivity.setLastCountZone(last_count_zone);
							time_zone = 0;
							if (count_zone == 3) {
								fan_view.setVisibility(View.VISIBLE);
							}
						}
						bNextDialogIsShowing = false;
						// Here t_hold carries the pressing time t_press in seconds, and the
						// countdown works as in zone 1.
						t_hold = 60*Integer.parseInt(masses.get(mCurrentPosition)
							.MassParams.get(masses.get(mCurrentPosition).CurrentCartridge).get("t_press"));
						if (t_hold > time_zone) {
							t_diff = t_hold - time_zone - 1;
						} else {
							t_diff = 0;
						}
						tv_time_zone.setText(String.format("%d:%02d", t_diff/60, t_diff%60));
						tv_pressure.setVisibility(View.VISIBLE);
						// For cartridge 4 with a target above 6 bar, readings above 6 bar print
						// MAX; every other case prints tenths, e.g. pressure 55 gives P=5.5 бар.
						if (masses.get(mCurrentPosition).CurrentCartridge == 4) {
							if (set_pressure > 60) {
								if (pressure > 60) {
									tv_pressure.setText("P=MAX");
								} else {
									tv_pressure.setText(String.format("P=%d.%d бар", pressure/10, pressure%10));
								}
							} else {
								tv_pressure.setText(String.format("P=%d.%d бар", pressure/10, pressure%10));
							}
						} else {
							tv_pressure.setText(String.format("P=%d.%d бар", pressure/10, pressure%10));
						}
						tv_temperature.setText(String.format("T=%d\u00B0C", temperature));
						// Below one minute these zones print <1 instead of 0.
						if (duration/60 > 0) {
							tv_duration.setText(String.format("%s\n%d мин.", getString(R.string.str_duration), (duration/60)));
						} else {
							tv_duration.setText(String.format("%s\n<1 мин.", getString(R.string.str_duration)));
						}
						tv_param_T_press.setBackgroundColor(0x00FFFFFF);
						tv_param_t_hold.setBackgroundColor(0x00FFFFFF);
						tv_param_P_press.setBackgroundColor(0x88D88289);
						tv_param_t_press.setBackgroundColor(0x88D88289);
						//проверка присутствия давления
						if ((time_zone > 19) && (set_pressure <= 60)) {
							// The first 20 seconds of a pressing zone are skipped. The accepted
							// band runs 3 tenths below to 5 tenths above the target: set_pressure
							// 55 accepts 52..60. Leaving the band starts the blink and tone once
							// and marks the run, which later selects IDD_END_PROG_LOW_PRESS;
							// returning to it stops blink and tone, but the mark stays.
							if ((pressure >= (set_pressure - 3)) && (pressure <= (set_pressure + 5))) {
								if (bLowPressureAnimation) {
									bLowPressureAnimation = false;
									tv_pressure.clearAnimation();
									tg_bad_pressure.stopTone();
								}
							} else {
								if (!bLowPressureAnimation) {
									bLowPressureAnimation = true;
									bLowPressureWhileRunProg = true;
									tv_pressure.startAnimation(animAlphaUp);
									tg_bad_pressure.startTone(ToneGenerator.TONE_CDMA_MED_PBX_SSL);
								}
								// Shown on ticks where bit 1 of time_zone is set, e.g. 22, 23, 26,
								// 27, so the toast repeats on two ticks out of every four while
								// out of range.
								if ((time_zone & 2) == 2) {
									Toast.makeText(RunProgActivity.this.getApplicationContext(), R.string.str_check_pnevmo,
											Toast.LENGTH_SHORT).show();
								}
							}
						}
						break;
					case 4: // охлаждение
						// Zone 4 only updates the temperature and requests the end dialog once;
						// the low-pressure mark from zones 2 and 3 picks which one.
						tv_temperature.setText(String.format("T=%d\u00B0C", temperature));
						if (!bNextDialogIsShowing) {
							bNextDialogIsShowing = true;
							tg.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 20000);
							if (bLowPressureWhileRunProg) {
								showDialog(IDD_END_PROG_LOW_PRESS);
							} else {
								showDialog(IDD_END_PROG);
							}
						}
						break;
					}

					// График работы
					switch (count_zone) {
						case 0:
						case 1:
						case 2:
						case 3:
							// Each tick adds the same (seconds, temperature) pair twice, four
							// floats in all, and asks the graph to redraw; zone 4 adds nothing, so
							// the curve ends when cooling starts.
							telemetry.add(++cntr_seconds);
							telemetry.add((float)temperature);
							telemetry.add(cntr_seconds);
							telemetry.add((float)temperature);
							iview.invalidate();
							break;
						case 4:
							break;
					}

					// опрашиваем состояние вентилятора только когда он видим и раз в 4 секунды
					if (fan_view.isShown()) {
						// Status bit 5 drives the icon: set starts the rotation, clear stops it,
						// and nothing changes when the icon already matches.
						cntr_polling_fan_state++;
						if (cntr_polling_fan_state > 3) {
							cntr_polling_fan_state = 0;
							if ((status_device & (1 << 5)) != 0) {
								if (!bFanAnimation) {
									fan_view.startAnimation(animRotation);
									bFanAnimation = true;
								}
							} else {
								if (bFanAnimation) {
									fan_view.clearAnimation();
									bFanAnimation = false;
								}
							}
						}
					}
				}

				break;
			}
		}
	};

// для обработки нажатия BACK на экране графика
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		// While count_zone is below 4 the first Back press is consumed with a warning toast, so
		// the program is left through the stop button or the dialogs; held-key repeats and every
		// key from zone 4 on go to the default Activity handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && (count_zone < 4)) {
			Toast.makeText(this, getString(R.string.still_working_prog), Toast.LENGTH_LONG).show();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

}
