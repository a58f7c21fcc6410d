/*
 * Runs the app under Robolectric against the press object: its command strings change what the
 * press reports, and its fields, read by reflection, show what the app sent. Each test connects,
 * waits on MainActivity's static getters through waitFor, and follows the screens the app starts
 * with next and own. The tests cover the about screen, the error screen, stored settings and their
 * packets, dropping and re-making the link, and Wi-Fi setup.
 */
package ru.draletra.termopress3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.ToneGenerator;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import press.PressStandIn;

public class AboutSettingsTest extends PressTest {
	/**
	 * Prefix of the preference keys that MainActivity and the settings screen use.
	 */
	private static final String P = "ru.draletra.termopress3.";

	@Test
	public void aboutShowsSerialFirmwareVersionAndCounters() throws Exception {
		connect(100, 3, 10);
		press.command("toggles 7");
		// a run that stops in zone 3 makes the counters differ: heater minutes, one pressing, no finished program
		MassesStructure m = new MassesStructure();
		m.Cartridges.add("1");
		Map<String, String> p = new HashMap<>();
		p.put(MassesStructure.T_PRESS, "300");
		p.put(MassesStructure.P_PRESS, "4.0");
		p.put(MassesStructure.t_HOLD, "2");
		p.put(MassesStructure.t_PRESS, "30");
		m.MassParams.add(p);
		MainActivity.setMass(m);
		waitFor(() -> MainActivity.getCountZone() == 3);
		MainActivity.setReset();
		waitFor(() -> MainActivity.getMode() == 0);
		// Resuming the main screen requests code 13, which carries the counters checked here.
		comeBack(main);
		waitFor(() -> MainActivity.getPnevmos() == 1 && MainActivity.getCntrPressToggleState() == 7);

		main.findViewById(R.id.btn_main_info).performClick();
		Activity about = next(main);
		TextView toggles = (TextView) about.findViewById(R.id.about_str_cntr_press_toggle_state);
		waitFor(() -> toggles.getText().toString().equals("7"));
		// Serial 42 formatted to six digits.
		assertEquals("TRP#000042", text(about, R.id.about_serail_number));
		assertEquals("3.10", text(about, R.id.about_version_po));
		assertEquals("3.0", text(about, R.id.about_version_android));
		assertTrue(MainActivity.getHeaterWorktime() >= 3);
		assertEquals(String.valueOf(MainActivity.getHeaterWorktime()), text(about, R.id.about_heater_worktime));
		assertEquals("0", text(about, R.id.about_termopresses));
		assertEquals("1", text(about, R.id.about_pnevmo));
	}

	@Test
	public void pressToggleCountTurnsRedFromTwenty() throws Exception {
		connect(1, 3, 10);
		// 19 and 20 sit on each side of the limit. Only the second turns red.
		for (int n : new int[] { 19, 20 }) {
			press.command("toggles " + n);
			comeBack(main);
			main.findViewById(R.id.btn_main_info).performClick();
			TextView toggles = (TextView) next(main).findViewById(R.id.about_str_cntr_press_toggle_state);
			waitFor(() -> toggles.getText().toString().equals(String.valueOf(n)));
			assertEquals(n < 20 ? 0xff0099cc : Color.RED, toggles.getCurrentTextColor());
		}
	}

	@Test
	public void acknowledgedErrorClosesTheOpenScreenBackToTheMainMenu() throws Exception {
		connect(1, 3, 10);
		main.findViewById(R.id.btn_select_programs).performClick();
		ActivityController<ProgramsActivity> programs = own(main, ProgramsActivity.class);
		press.command("alert 1");
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Activity errors = next(main);
		// the error screen covers the program screen, which comes back once the error is acknowledged
		programs.pause().stop();
		errors.findViewById(R.id.message_btn).performClick();
		// On restart, the program screen must finish itself. The main screen's own onResume then
		// clears the flag.
		programs.restart();
		assertTrue(programs.get().isFinishing());
		programs.destroy();
		comeBack(main);
		assertFalse(MainActivity.getBackToMainMenu());
	}

	@Test
	public void errorScreenClosedUnacknowledgedStopsItsToneAndOpensAgain() throws Exception {
		connect(1, 3, 10);
		press.command("alert 2");
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		ActivityController<ErrorsActivity> errors = own(main, ErrorsActivity.class);
		// The open error screen repeats its acknowledgement tone.
		waitFor(() -> tones() >= 2);
		errors.pause().stop().destroy();
		Thread.sleep(50);
		idle();
		int played = tones();
		// the press still alerts, so MainActivity opens the error screen again
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		// Only an intent exists for the reopened screen, so any tone in this second would come
		// from the destroyed one.
		Thread.sleep(1100);
		idle();
		assertEquals(played, tones());
		next(main).findViewById(R.id.message_btn).performClick();
		// Acknowledging sends the reset, and the press then reports no alarm.
		waitFor(() -> MainActivity.getAlertFlags() == 0);
	}

	@Test
	public void settingsAreStoredAndSentToThePress() throws Exception {
		// The scan lists "Office" three times.
		Activity settings = settings(scan("Office"), scan("Office"), scan("Office"), scan("Lab"));
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(settings);

		// Value "1" selects the second distinct network.
		Preference router = change(settings, "key_wifi_infra", "1");
		assertArrayEquals(new CharSequence[] { "Office", "Lab" }, ((android.preference.ListPreference) router).getEntries());
		assertEquals("Lab", sp.getString(P + "wifi_infra_ssid", null));
		change(settings, "key_wifi_infra_pswd", "routerpass");
		// Code 9 carries connection type 0, the chosen SSID and the password.
		waitFor(() -> pressState("wifiType").equals("0") && pressState("wifiSsid").equals("Lab")
				&& pressState("wifiPassword").equals("routerpass"));

		Preference tStart = change(settings, "key_Tstart", "120");
		waitFor(() -> pressState("tStart").equals("120"));
		assertEquals("T\u0441\u0442=120\u00b0C", tStart.getSummary());

		Preference type = change(settings, "key_communication_type", "0");
		assertEquals(0, sp.getInt(P + "wireless_type", -1));
		assertEquals(settings.getResources().getStringArray(R.array.pr_entries_communication_type)[0], type.getSummary());
	}

	@Test
	public void settingsRefusePasswordsAndTstartOutOfRange() throws Exception {
		Activity settings = settings();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(settings);
		// Lengths 7, 8, 65 and 64. Even indices fall outside 8..64 and must be refused.
		String[] passwords = { "1234567", "12345678", repeat(65), repeat(64) };
		for (int i = 0; i < passwords.length; i++) {
			String pw = passwords[i];
			change(settings, "key_wifi_ap", pw);
			if (i % 2 == 0) {
				assertEquals(settings.getString(R.string.str_wrong_password), ShadowToast.getTextOfLatestToast());
				// A refused password leaves the last accepted one stored and sets no 0x400000
				// request.
				assertEquals(i == 0 ? null : passwords[i - 1], sp.getString(P + "wifi_password", null));
				assertEquals(0, MainActivity.packet_flags & 0x400000);
			} else {
				waitFor(() -> pressState("wifiType").equals("1") && pressState("wifiPassword").equals(pw));
			}
		}
		// 49 and 401 fall outside 50..400, and 50 and 400 are accepted.
		int[] tStarts = { 49, 50, 401, 400 };
		for (int i = 0; i < tStarts.length; i++) {
			int t = tStarts[i];
			change(settings, "key_Tstart", String.valueOf(t));
			if (i % 2 == 0) {
				assertEquals(i == 0 ? 0 : tStarts[i - 1], sp.getInt(P + "Tstart", 0));
				assertEquals(0, MainActivity.packet_flags & 0x200000);
			} else {
				waitFor(() -> pressState("tStart").equals(String.valueOf(t)));
			}
		}
		// an emptied field is ignored
		change(settings, "key_Tstart", "");
		assertEquals(400, sp.getInt(P + "Tstart", 0));
		assertEquals(0, MainActivity.packet_flags & 0x200000);
	}

	@Test
	public void cancelPairingDropsTheLinkAndConnectsAgain() throws Exception {
		Activity settings = settings();
		change(settings, "key_cancel_pairing", "");
		comeBack(main);
		// the lost link's toast comes after its "not connected" title, so the title shown after it is a new connection
		waitFor(() -> ShadowToast.showedToast(main.getString(R.string.device_connection_lost))
				&& main.getTitle().toString().equals("подключено к 127.0.0.1"));
		// tglFan sends code 6. The status bit proves that requests travel over the new link.
		MainActivity.tglFan();
		waitFor(() -> (MainActivity.getStatusDevice() & 0x20) != 0);
	}

	@Test
	public void wiFiSetupStoresTheRouterOrStopsWhenWiFiIsOff() throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// No press answers here, so the search ends and the setup screen opens.
		main = open(MainActivity.class, null);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Activity setup = next(main);
		wifi.setWifiEnabled(true);
		shadowOf(wifi.getConnectionInfo()).setSSID("\"Lab\"");
		// Hands the setup screen the result of the activity it started, as if the user came back
		// from Wi-Fi settings.
		shadowOf(setup).receiveResult(shadowOf(setup).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertTrue(setup.isFinishing());
		assertEquals("Lab", PreferenceManager.getDefaultSharedPreferences(setup).getString(P + "wifi_infra_ssid", null));
		// searches again, finds no press and opens the setup once more
		comeBack(main);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

		// a press network without six digits after the mark gives no serial, and the search goes on
		for (String ssid : new String[] { "\"TRP#42\"", "\"TRP#00004x\"" }) {
			setup = next(main);
			shadowOf(wifi.getConnectionInfo()).setSSID(ssid);
			shadowOf(setup).receiveResult(shadowOf(setup).getNextStartedActivity(), Activity.RESULT_OK, null);
			assertTrue(setup.isFinishing());
			assertEquals(0, PreferenceManager.getDefaultSharedPreferences(setup).getInt(P + "serial_number", 0));
			comeBack(main);
			waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		}

		setup = next(main);
		// With Wi-Fi off, the setup screen finishes, and the main screen keeps its "not connected"
		// title.
		wifi.setWifiEnabled(false);
		shadowOf(setup).receiveResult(shadowOf(setup).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertTrue(setup.isFinishing());
		comeBack(main);
		assertEquals("нет подключения", main.getTitle().toString());
	}

	/** Opens the settings from the main screen's options menu, with these networks in Wi-Fi's last scan. */
	private Activity settings(ScanResult... networks) throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(networks)));
		connect(1, 3, 10);
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_settings));
		return next(main);
	}

	/** The user's new value of a preference, as its dialog hands it over. */
	@SuppressWarnings("deprecation")
	private static Preference change(Activity settings, String key, String value) {
		// Calls the listener directly, as the dialog would after the user confirms a value.
		Preference p = ((android.preference.PreferenceActivity) settings).findPreference(key);
		p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
		return p;
	}

	/** Opens the screen the activity started, under a controller of this test (it destroys it). */
	private static <T extends Activity> ActivityController<T> own(Activity from, Class<T> cls) {
		// Checks that the started screen is of the expected class before building it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** What the press stand-in has stored. */
	private String pressState(String field) {
		try {
			// Reads a private field by name under the press object's monitor. A missing field
			// fails the test.
			Field f = PressStandIn.class.getDeclaredField(field);
			f.setAccessible(true);
			synchronized (press) {
				return String.valueOf(f.get(press));
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static int tones() {
		// Counts only acknowledgement tones among all played tones.
		return (int) ShadowToneGenerator.getPlayedTones().stream().filter(t -> t.type() == ToneGenerator.TONE_PROP_ACK).count();
	}

	private static ScanResult scan(String ssid) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		return r;
	}

	private static String repeat(int n) {
		return "p".repeat(n);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
