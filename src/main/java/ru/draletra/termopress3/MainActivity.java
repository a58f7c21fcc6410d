/*
 * Other screens never talk to the press directly: they call the static setters, which store any
 * payload and set a request bit, and they read the static fields that incoming answers fill.
 * Control moves through hndlr, which reacts to WiFiChatService. A search result leads to connect.
 * Link up starts a TransmitThread and a one-second poll timer. Link down stops both and, if asked,
 * searches again. Received bytes are cut into lines for parseAnswer, and transmitHandler turns
 * each request code into one outgoing text line.
 */
package ru.draletra.termopress3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Launcher and main screen. It finds the press on its Wi-Fi subnet, keeps the link to it, and holds
 * the static state that every screen reads: requests are bits of packet_flags that TransmitThread
 * turns into message codes for transmitHandler, and each answer of the press is parsed back into
 * the fields that the getters return.
 */
public class MainActivity extends Activity {

	// Request bits; bit 1 is the busy flag, set by TransmitThread and cleared by any answer.
	public static volatile int packet_flags;
	public static volatile int packet_flags2;

	// TransmitThread syncs on the activity, so the bits are changed under the same lock.
	private static Object lock = MainActivity.class;

	// message code of TransmitThread -> its request bit
	private static final int[][] REQUESTS = { { 1, 0x4 }, { 5, 0x8 }, { 32, 0x100000 }, { 4, 0x10 },
			{ 16, 0x10000000 }, { 15, 0x8000000 }, { 6, 0x20 }, { 7, 0x40 }, { 30, 0x80 }, { 21, 0x400 },
			{ 20, 0x200 }, { 22, 0x800 }, { 23, 0x10000 }, { 24, 0x8000 }, { 25, 0x20000 }, { 26, 0x40000 },
			{ 11, 0x1000 }, { 14, 0x80000 }, { 13, 0x2000 }, { 8, 0x200000 }, { 9, 0x400000 }, { 3, 0x2 } };

	/**
	 * Indexed by the lowest alarm bit of alert_flags, bits 0..4, so the order of these five
	 * strings must follow the press's alarm bits.
	 */
	private static final int[] ERROR_MESSAGES = { R.string.error_message_0, R.string.error_message_1,
			R.string.error_message_2, R.string.error_message_3, R.string.error_message_4 };

	// last answered values
	private static int temperature, pressure, mode, count_zone, time_zone, duration, alert_flags, status_device;
	/**
	 * Major and minor version from answer 13. getStringVersionPO joins them with a dot.
	 */
	private static int[] firmware = new int[2];
	private static int heater_worktime, termopresses, pnevmos, cntr_press_toggle_state;
	/**
	 * Five coefficients in the order code 20 sends them. Both the local setters and answer 23
	 * write into this same array, which getFactors hands out.
	 */
	private static int[] factors = new int[5];
	private static int temp_room;
	/**
	 * Three readings from answer 24, updated in place.
	 */
	private static int[] adc = new int[3];
	/**
	 * Two values: answer 25 fills them, and code 26 sends them back.
	 */
	private static int[] pir = new int[2];
	/**
	 * Set by answer 11, or earlier from the network name through setSerialNumbaerFromSSID.
	 */
	private static int serial_number;

	// what the requests carry
	private static MassesStructure mass;
	/**
	 * Carried by code 15 after setContinueProg.
	 */
	private static int continue_prog;
	/**
	 * Carried by code 14. serial_number itself changes only when the press answers 11.
	 */
	private static int new_serial_number;

	// local state
	private static int last_count_zone;
	/**
	 * Cleared on every onResume of this screen. Other screens set and read it through the static
	 * accessors.
	 */
	private static boolean bBackToMainMenu;
	private static boolean bErrorMessage;		// ErrorsActivity is open
	/**
	 * Consumed once by the next onResume.
	 */
	private static boolean bCancelPairing;
	/**
	 * Any positive count causes one search on the next onResume and is then reset to 0.
	 */
	private static int iWiFiSetupMode;

	private WiFiChatService mChatService;
	/**
	 * Null whenever no link is up.
	 */
	private TransmitThread mTransmitThread;
	/**
	 * Sets the 0x2 bit every second while a link is up.
	 */
	private Timer tmr;
	private boolean bFound;						// a press answered the search
	private boolean bSearchAgain;				// search once the dropped link has ended
	private int ip;								// own address, first octet in the low byte
	/**
	 * Holds received text until a newline arrives, so a line split across two chunks is parsed
	 * only once it is whole.
	 */
	private final StringBuilder sbReceived = new StringBuilder();
	private TextView tv_temperature, tv_pressure;
	private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// From here on, request and clear lock the activity instance. Until now they lock the
		// class object.
		lock = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		tv_temperature = (TextView) findViewById(R.id.lbl_temperature);
		tv_pressure = (TextView) findViewById(R.id.lbl_pressure);
		findViewById(R.id.btn_select_programs).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, ProgramsActivity.class));
			}
		});
		findViewById(R.id.btn_main_service).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, OfficesActivity.class));
			}
		});
		findViewById(R.id.btn_main_info).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, AboutActivity.class));
			}
		});
		mChatService = new WiFiChatService(this, hndlr);
		// The search starts as soon as the screen is created. Messages 20 and 21 report its
		// outcome.
		search();
	}

	@Override
	public void onResume() {
		super.onResume();
		resetBackToMainMenu();
		// 0x2000 maps to code 13, so firmware and counters are read again each time the main
		// screen returns.
		request(0x2000);
		// With no link, the search starts at once. Otherwise the link is stopped and message 23
		// starts the search after it has ended, so two links are never handled at once.
		if (bCancelPairing) {
			bCancelPairing = false;
			if (mChatService.getState() == WiFiChatService.STATE_NONE) {
				search();
			} else {
				bSearchAgain = true;
				mChatService.stop();
			}
		} else if (iWiFiSetupMode > 0) {
			iWiFiSetupMode = 0;
			search();
		}
	}

	@Override
	public void onDestroy() {
		// The thread and timer are stopped before the service, so no request is written to a
		// closing link.
		stopLink();
		mChatService.stop();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_settings) {
			startActivity(new Intent(this, PreferencesActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * bFound is reset so that the first press answering this search is accepted by message 20.
	 */
	private void search() {
		bFound = false;
		setTitle(R.string.title_connecting);
		ip = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
		mChatService.search();
	}

	/**
	 * Callable when nothing runs. Clearing bit 1 means no answer is still awaited when a new link
	 * starts.
	 */
	private void stopLink() {
		if (mTransmitThread != null) {
			mTransmitThread.cancel();
			mTransmitThread = null;
		}
		if (tmr != null) {
			tmr.cancel();
			tmr = null;
		}
		clear(1);
	}

	public int getIp1() {
		return ip & 0xff;
	}

	public int getIp2() {
		return (ip >> 8) & 0xff;
	}

	public int getIp3() {
		return (ip >> 16) & 0xff;
	}

	// Messages of WiFiChatService
	private final Handler hndlr = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 is a state change. The connected title is left to message 4, which carries
			// the device name.
			switch (msg.what) {
			case 1:
				if (msg.arg1 == WiFiChatService.STATE_CONNECTING) {
					setTitle(R.string.title_connecting);
				} else if (msg.arg1 != WiFiChatService.STATE_CONNECTED) {
					setTitle(R.string.title_not_connected);
				}
				break;
			case 2:
				// arg1 is the number of valid bytes in the chunk.
				sbReceived.append(new String((byte[]) msg.obj, 0, msg.arg1));
				int end;
				// Each complete line is parsed and then removed. For example, the chunks "3;250;4"
				// and "0\n13;" yield one line, "3;2504"... wait, "3;250;40", and "13;" waits for
				// its newline.
				while ((end = sbReceived.indexOf("\n")) >= 0) {
					parseAnswer(sbReceived.substring(0, end).trim());
					sbReceived.delete(0, end + 1);
				}
				break;
			case 4:
				setTitle(getString(R.string.title_connected_to, msg.getData().getString("device_name")));
				break;
			case 5:
				Toast.makeText(getApplicationContext(), msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
				break;
			case 20:
				// the first press found is the one connected to
				if (!bFound) {
					bFound = true;
					mChatService.connect((String) msg.obj);
				}
				break;
			case 21:
				// The search found no press, so the Wi-Fi setup screen opens.
				if (msg.arg1 == 0 && !bFound) {
					setTitle(R.string.title_not_connected);
					startActivity(new Intent(MainActivity.this, ShadowSetupWiFiActivity.class));
				}
				break;
			case 22:
				// Any older thread and timer are stopped first, and leftover text from the old
				// link is dropped. 0x1000 and 0x2000 ask for the serial (code 11) and firmware
				// (code 13) at once.
				stopLink();
				sbReceived.setLength(0);
				request(0x1000 | 0x2000);
				mTransmitThread = new TransmitThread(MainActivity.this, transmitHandler);
				mTransmitThread.start();
				tmr = new Timer();
				tmr.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						getProgParams();
					}
				}, 0, 1000);
				break;
			case 23:
				stopLink();
				if (bSearchAgain) {
					bSearchAgain = false;
					search();
				}
				break;
			}
		}
	};

	// Codes of TransmitThread: clears the request bit and writes its packet.
	private final Handler transmitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that carry a Bundle are TransmitThread's errors. Bare codes are requests.
			if (msg.peekData() != null) {	// TransmitThread's error
				Toast.makeText(getApplicationContext(), msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
				return;
			}
			String packet = String.valueOf(msg.what);
			switch (msg.what) {
			case 5:
				Map<String, String> p = mass.MassParams.get(mass.CurrentCartridge);
				// Fields of the current cartridge. Pressure goes out in tenths. For example, "4.0"
				// becomes 40, so the line reads "5;300;40;2;30;0;<flags>" for cartridge 0.
				packet += String.format(";%s;%d;%s;%s;%d;%d", p.get(MassesStructure.T_PRESS),
						Math.round(Float.parseFloat(p.get(MassesStructure.P_PRESS)) * 10), p.get(MassesStructure.t_HOLD),
						p.get(MassesStructure.t_PRESS), mass.CurrentCartridge, mass.fFlags);
				break;
			case 15:
				packet += ";" + continue_prog;
				break;
			case 20:
				packet += String.format(";%d;%d;%d;%d;%d", factors[0], factors[1], factors[2], factors[3], factors[4]);
				break;
			case 26:
				packet += ";" + pir[0] + ";" + pir[1];
				break;
			case 14:
				packet += ";" + new_serial_number;
				break;
			case 8:
				// The starting temperature from preferences, or 0 if none is stored.
				packet += ";" + prefs.getInt("ru.draletra.termopress3.Tstart", 0);
				break;
			case 9:
				// Connection type, SSID and password, separated by ';'.
				packet += ";" + prefs.getInt("ru.draletra.termopress3.wifi_console_type_connection", 0) + ";"
						+ prefs.getString("ru.draletra.termopress3.wifi_infra_ssid", "") + ";"
						+ prefs.getString("ru.draletra.termopress3.wifi_password", "");
				break;
			}
			// A code absent from REQUESTS writes nothing. The bit is cleared before writing, so a
			// request made while this packet goes out stays set for the next round.
			for (int[] r : REQUESTS) {
				if (r[0] == msg.what) {
					clear(r[1]);
					// The newline ends the packet, just as the press ends each of its answers.
					byte[] b = (packet + "\n").getBytes();
					mChatService.write(b.length, b);
				}
			}
		}
	};

	private void parseAnswer(String line) {
		// Blank lines are skipped and do not clear the busy bit.
		if (line.length() == 0) {
			return;
		}
		// Any non-empty line counts as an answer, even one that fails to parse.
		clear(1);
		int[] v;
		try {
			String[] f = line.split(";");
			v = new int[f.length];
			for (int i = 0; i < f.length; i++) {
				v[i] = Integer.parseInt(f[i].trim());
			}
		} catch (NumberFormatException e) {
			// One non-numeric field drops the whole line.
			return;
		}
		switch (v[0]) {
		case 3:
			// A status line with fewer than nine fields changes nothing.
			if (v.length < 9) {
				break;
			}
			temperature = v[1];
			pressure = v[2];
			mode = v[3];
			count_zone = v[4];
			time_zone = v[5];
			duration = v[6];
			alert_flags = v[7];
			status_device = v[8];
			tv_temperature.setText(String.format("%s: %d\u00b0C", getString(R.string.temperature), temperature));
			// Pressure comes in tenths of a bar. For example, 45 shows as "4.5".
			tv_pressure.setText(String.format("%s: %d.%d бар", getString(R.string.pressure), pressure / 10, pressure % 10));
			// Bits 0..4 are alarms of the press; an answer that comes while a reset is pending is
			// older than the acknowledgement.
			if ((alert_flags & 0x1f) != 0 && !bErrorMessage && (packet_flags & 4) == 0) {
				bErrorMessage = true;
				Intent intent = new Intent(this, ErrorsActivity.class);
				// The lowest set alarm bit picks the message. For example, alert_flags 0x6 has bit
				// 1 lowest and shows error_message_1.
				intent.putExtra("message_string", getString(ERROR_MESSAGES[Integer.numberOfTrailingZeros(alert_flags)]));
				intent.putExtra("message_type", getString(R.string.str_attention));
				startActivity(intent);
			}
			break;
		case 23:
			if (v.length >= 7) {
				// While 0x200 is set, the press's older values would overwrite the local edit
				// before code 20 sends it.
				if ((packet_flags & 0x200) == 0) {	// an edit not sent yet stays
					System.arraycopy(v, 1, factors, 0, 5);
				}
				temp_room = v[6];
			}
			break;
		case 24:
			if (v.length >= 4) {
				System.arraycopy(v, 1, adc, 0, 3);
			}
			break;
		case 25:
			// The same applies here: while 0x40000 is pending, the locally set pir values win.
			if (v.length >= 3 && (packet_flags & 0x40000) == 0) {
				System.arraycopy(v, 1, pir, 0, 2);
			}
			break;
		case 11:
			if (v.length >= 2) {
				serial_number = v[1];
			}
			break;
		case 13:
			if (v.length >= 7) {
				firmware[0] = v[1];
				firmware[1] = v[2];
				heater_worktime = v[3];
				termopresses = v[4];
				pnevmos = v[5];
				cntr_press_toggle_state = v[6];
			}
			break;
		}
	}

	/**
	 * Read-modify-write of a volatile is not atomic, so both request and clear run under the lock.
	 */
	private static void request(int bit) {
		synchronized (lock) {
			packet_flags |= bit;
		}
	}

	private static void clear(int bit) {
		synchronized (lock) {
			packet_flags &= ~bit;
		}
	}

	// Requests

	public static void setReset() {
		request(0x4);
	}

	/** Sends the current cartridge of ms to the press. */
	public static void setMass(MassesStructure ms) {
		// The payload is stored before its bit is set.
		mass = new MassesStructure(ms);
		request(0x8);
	}

	public static void setNextZone() {
		request(0x100000);
	}

	public static void setPoluavtomat() {
		request(0x10);
	}

	public static void setTabletMode() {
		request(0x10000000);
	}

	public static void setContinueProg(int n) {
		continue_prog = n;
		request(0x8000000);
	}

	public static void tglFan() {
		request(0x20);
	}

	public static void resetFan() {
		request(0x40);
	}

	public static void startTemperatureAdjust() {
		request(0x80);
	}

	public static void startPressureAdjust() {
		request(0x400);
	}

	public static void setFactors(int[] f) {
		// Takes the first five values of f, and all five go out with code 20.
		System.arraycopy(f, 0, factors, 0, 5);
		request(0x200);
	}

	public static void setBiasFactorUp() {
		// Steps one coefficient by one. The whole factors array is sent with code 20.
		factors[0]++;
		request(0x200);
	}

	public static void setBiasFactorDn() {
		factors[0]--;
		request(0x200);
	}

	public static void setKFCUp() {
		factors[2]++;
		request(0x200);
	}

	public static void setKFCDn() {
		factors[2]--;
		request(0x200);
	}

	public static void saveFactors() {
		request(0x800);
	}

	public static void setPIR(int[] p) {
		pir[0] = p[0];
		pir[1] = p[1];
		request(0x40000);
	}

	public static void setSerialNumber(int n) {
		new_serial_number = n;
		request(0x80000);
	}

	public static void setTstart() {
		request(0x200000);
	}

	public static void setSettingsWiFiMode() {
		request(0x400000);
	}

	public static void getProgParams() {
		// Code 3, the status answer. The link's timer calls this every second.
		request(0x2);
	}

	// Getters that also ask the press for a fresh answer

	public static int[] getFactors() {
		// Returns the array at once. It still holds the previous answer until answer 23 arrives
		// and updates it in place.
		request(0x10000);
		return factors;
	}

	public static int[] getADC() {
		request(0x8000);
		return adc;
	}

	public static int[] getPIR() {
		request(0x20000);
		return pir;
	}

	public static int getSerialNumber() {
		request(0x1000);
		return serial_number;
	}

	// Last answered values

	public static int getTemperature() {
		return temperature;
	}

	public static int getPressure() {
		return pressure;
	}

	public static int getMode() {
		return mode;
	}

	public static int getCountZone() {
		return count_zone;
	}

	public static int getTimeZone() {
		return time_zone;
	}

	public static int getDuration() {
		return duration;
	}

	public static int getAlertFlags() {
		return alert_flags;
	}

	public static int getStatusDevice() {
		return status_device;
	}

	public static int[] getFirmware() {
		return firmware;
	}

	public static String getStringVersionPO() {
		// For example, firmware 3 and 10 gives "3.10".
		return String.format("%d.%d", firmware[0], firmware[1]);
	}

	public static String getStringSerialNumber() {
		// Zero-padded to six digits. For example, 42 gives "TRP#000042".
		return String.format("TRP#%06d", serial_number);
	}

	public static int getHeaterWorktime() {
		return heater_worktime;
	}

	public static int getTermopresses() {
		return termopresses;
	}

	public static int getPnevmos() {
		return pnevmos;
	}

	public static int getCntrPressToggleState() {
		return cntr_press_toggle_state;
	}

	public static int getTempRoom() {
		return temp_room;
	}

	// Local state

	public static int getLastCountZone() {
		return last_count_zone;
	}

	public static void setLastCountZone(int n) {
		last_count_zone = n;
	}

	public static void setBackToMainMenu() {
		bBackToMainMenu = true;
	}

	public static void resetBackToMainMenu() {
		bBackToMainMenu = false;
	}

	public static boolean getBackToMainMenu() {
		return bBackToMainMenu;
	}

	public static void resetErrorMessage() {
		bErrorMessage = false;
	}

	/** Drops the link; MainActivity searches again when it comes back to the front. */
	public static void setCancelPairing() {
		bCancelPairing = true;
	}

	/** The serial shown until the press answers code 11. */
	public static void setSerialNumbaerFromSSID(int n) {
		serial_number = n;
	}

	/** Wi-Fi was set up: MainActivity searches again when it comes back to the front. */
	public static void addWiFiSetupMode() {
		// Counted rather than flagged. onResume only checks that the count is above zero.
		iWiFiSetupMode++;
	}

	public static void resetWiFiSetupMode() {
		iWiFiSetupMode = 0;
	}
}
