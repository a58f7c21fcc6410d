package ru.draletra.termopress3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import press.PressStandIn;

public class MainActivityTest extends PressTest {

	@Test
	public void connectsShowsTemperatureAndCommandsComeBack() throws Exception {
		connect(1, 3, 10);
		TextView t = (TextView) main.findViewById(R.id.lbl_temperature);
		waitFor(() -> t.getText().toString().contains("25"));
		assertEquals("подключено к 127.0.0.1", main.getTitle().toString());
		assertEquals("TRP#000042", MainActivity.getStringSerialNumber());
		assertEquals("3.10", MainActivity.getStringVersionPO());

		MainActivity.tglFan();
		// The command goes to the press and comes back in the status word: the test waits for bit
		// 0x20 to be set after tglFan and to clear after resetFan.
		waitFor(() -> (MainActivity.getStatusDevice() & 0x20) != 0);
		MainActivity.resetFan();
		waitFor(() -> (MainActivity.getStatusDevice() & 0x20) == 0);

		// the press closes the link: it is reported as lost
		press.stop();
		// Both the toast and the title change must be seen, so one waitFor polls them together.
		waitFor(() -> ShadowToast.showedToast(main.getString(R.string.device_connection_lost))
				&& main.getTitle().toString().equals("нет подключения"));
	}

	@Test
	public void connectingAgainClosesTheOldLinkAndKeepsTheNewOne() throws Exception {
		connect(1, 3, 10);
		WiFiChatService service = new WiFiChatService(main, new Handler(Looper.getMainLooper()));
		service.connect("127.0.0.1");
		// Two links: MainActivity's and this service's.
		waitFor(() -> service.getState() == WiFiChatService.STATE_CONNECTED && pressLinks() == 2);
		// Connecting again while already connected must replace the old link, not leave it open
		// beside the new one.
		service.connect("127.0.0.1");
		waitFor(() -> service.getState() == WiFiChatService.STATE_CONNECTED);
		// The sleep lets the closed link's threads post their last messages and idle runs them, so
		// a late state change from the old link would show up in the checks below.
		Thread.sleep(300);
		idle();
		// the old link is closed, and its end leaves the new one connected
		waitFor(() -> pressLinks() == 2);
		assertEquals(WiFiChatService.STATE_CONNECTED, service.getState());
		// closeAll stops only the press and the opened activities, so this service is stopped
		// here.
		service.stop();
	}

	/** The connections the press stand-in has open. */
	private int pressLinks() {
		try {
			Field f = PressStandIn.class.getDeclaredField("clients");
			f.setAccessible(true);
			Set<?> clients = (Set<?>) f.get(press);
			// Holding the set's monitor keeps the size read from interleaving with changes made
			// under the same lock.
			synchronized (clients) {
				return clients.size();
			}
		} catch (ReflectiveOperationException e) {
			// A renamed or missing field fails the test instead of reading as zero links.
			throw new AssertionError(e);
		}
	}

	@Test
	public void noPressOpensWiFiSetupWhoseResultSearchesAgain() throws Exception {
		main = open(MainActivity.class, null);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Activity setup = next(main);
		assertTrue(setup instanceof ShadowSetupWiFiActivity);
		assertEquals("нет подключения", main.getTitle().toString());

		// the user joins the press's own network, whose SSID carries the serial
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		// The SSID is given in quotes, as WifiInfo reports it.
		shadowOf(wifi.getConnectionInfo()).setSSID("\"TRP#000042\"");
		// The press starts before the result is delivered, so the search that follows can find it.
		press = new PressStandIn(53004, 1, 3, 10);
		press.start();
		// Hands RESULT_OK for the screen that the setup screen started.
		shadowOf(setup).receiveResult(shadowOf(setup).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertTrue(setup.isFinishing());
		// The setup screen closes, and the serial is stored as the number 42 in the default
		// preferences.
		assertEquals(42, PreferenceManager.getDefaultSharedPreferences(setup).getInt("ru.draletra.termopress3.serial_number", 0));

		comeBack(main);
		waitFor(() -> main.getTitle().toString().equals("подключено к 127.0.0.1"));
	}

	@Test
	public void alertBitOpensErrorsActivityAndItsButtonResetsThePress() throws Exception {
		connect(1, 3, 10);
		press.command("alert 4");
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent intent = shadowOf(main).peekNextStartedActivity();
		assertEquals(main.getString(R.string.error_message_2), intent.getStringExtra("message_string"));
		Activity errors = next(main);
		assertEquals(main.getString(R.string.error_message_2), ((TextView) errors.findViewById(R.id.message_text)).getText().toString());

		// The error screen's button finishes it, sets the back-to-main flag and resets the press,
		// after which the alert flags read 0.
		errors.findViewById(R.id.message_btn).performClick();
		assertTrue(errors.isFinishing());
		assertTrue(MainActivity.getBackToMainMenu());
		waitFor(() -> MainActivity.getAlertFlags() == 0);
		// the press stays quiet: no second error screen
		assertEquals(null, shadowOf(main).peekNextStartedActivity());
	}
}
