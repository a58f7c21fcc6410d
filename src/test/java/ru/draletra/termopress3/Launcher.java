package ru.draletra.termopress3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import press.PressStandIn;

/**
 * The start command of the README, not a test (surefire runs it only as -Dtest=Launcher): the
 * press stand-in on this machine, and the launcher activity under Robolectric with Wi-Fi's own
 * address set to -Dip (127.0.0.1), printing what the main screen shows each second.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void run() throws Exception {
		PressStandIn press = new PressStandIn(53004, Double.parseDouble(System.getProperty("speed", "10")), 3, 10);
		press.start();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(System.getProperty("ip", "127.0.0.1")));
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityController<? extends Activity> app = Robolectric.buildActivity(
				Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start).setup();
		for (int s = 1; s <= Integer.getInteger("seconds", 20); s++) {
			for (int i = 0; i < 20; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			Activity a = app.get();
			System.out.printf("%3d s | %s | %s | %s%n", s, a.getTitle(),
					((TextView) a.findViewById(R.id.lbl_temperature)).getText(),
					((TextView) a.findViewById(R.id.lbl_pressure)).getText());
		}
		app.pause().stop().destroy();
		press.stop();
	}
}
