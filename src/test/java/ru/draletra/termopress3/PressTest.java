package ru.draletra.termopress3;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import press.PressStandIn;

/**
 * Runs the app's screens under Robolectric as the program joins them: MainActivity with Wi-Fi's
 * own address set to 127.0.0.1 finds the press stand-in there, and each screen is opened from the
 * intent that the one before it started.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PressTest.ManagedDialogs.class)
public abstract class PressTest {
	protected PressStandIn press;
	protected MainActivity main;
	private final List<ActivityController<?>> opened = new ArrayList<>();

	@Before
	public void setWiFiAddress() throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		MainActivity.packet_flags = 0;
	}

	@After
	public void closeAll() throws InterruptedException {
		for (int i = opened.size() - 1; i >= 0; i--) {
			if (!opened.get(i).get().isDestroyed()) {
				opened.get(i).pause().stop().destroy();
			}
		}
		if (press != null) {
			press.stop();
		}
		// the dropped link's threads post their last messages within their 50 ms loop
		for (int i = 0; i < 5; i++) {
			Thread.sleep(100);
			idle();
		}
	}

	/** Starts the press stand-in and MainActivity, and waits until the press has answered. */
	protected MainActivity connect(double speed, int major, int minor) throws Exception {
		press = new PressStandIn(53004, speed, major, minor);
		press.start();
		main = open(MainActivity.class, null);
		// the getters keep the last test's values until the new press has answered
		waitFor(() -> MainActivity.getFirmware()[0] == major && MainActivity.getFirmware()[1] == minor
				&& MainActivity.getMode() == 0 && MainActivity.getCountZone() == 0
				&& main.getTitle().toString().contains("127.0.0.1"));
		return main;
	}

	protected <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		return c.get();
	}

	/** Opens the screen that the activity started last. */
	protected Activity next(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** The screen comes back to the front after the one it started has closed. */
	protected void comeBack(Activity a) {
		for (ActivityController<?> c : opened) {
			if (c.get() == a) {
				c.pause().resume();
			}
		}
	}

	/** Hands the result of a finished screen back to the one that started it. */
	protected void returnResult(Activity from, Activity to) {
		waitFor(from::isFinishing);
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		idle();
	}

	/**
	 * Activity.showDialog as on a device. Robolectric's own calls onPrepareDialog before the
	 * dialog's onCreate has built its views (and only on the first show), so the pickers and
	 * fields that onPrepareDialog fills are not found there.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@RealObject
		private Activity real;

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return reflector(Real.class, real).showDialog(id, args);
		}

		@ForType(Activity.class)
		interface Real {
			@Direct
			boolean showDialog(int id, Bundle args);
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
