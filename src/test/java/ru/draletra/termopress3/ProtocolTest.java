/*
 * Checks the exact request lines that MainActivity's static setters put on the socket, and how its
 * getters parse the answers. record() starts a scripted loopback server on port 53004. It logs
 * every request except status polls (code 3) into the shared `sent` list and replies from a
 * per-code table. expect() polls that list. Preferences are written before MainActivity opens
 * because setTstart and setSettingsWiFiMode send values taken from them.
 */
package ru.draletra.termopress3;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** What each request of MainActivity's static API puts on the wire, and how answers are read. */
public class ProtocolTest extends PressTest {
	/**
	 * Bound only in record(), so closeServer needs record() to have run in the test.
	 */
	private ServerSocket server;
	/**
	 * Request lines in arrival order, guarded by their own monitor: connection threads add to it
	 * while the test thread reads it. It is never cleared, so expect() also passes on a line sent
	 * earlier in the test.
	 */
	private final List<String> sent = new ArrayList<>();

	@After
	public void closeServer() throws Exception {
		// Closing the socket makes the blocked accept() throw, which ends the accept thread
		// through its catch.
		server.close();
	}

	/** A press that records the lines it gets and answers from a table (by default the code alone). */
	private void record(Map<String, String> answers) throws Exception {
		server = new ServerSocket();
		server.setReuseAddress(true);
		// A backlog of 300 leaves room for the many short probe connections the catch below
		// mentions. setReuseAddress lets the port be bound again soon after it was closed.
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 53004), 300);
		new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					// One thread per connection, so a probe that closes at once doesn't hold up
					// the app's lasting connection.
					new Thread(() -> {
						try (s) {
							BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
							OutputStream out = s.getOutputStream();
							String line;
							while ((line = in.readLine()) != null) {
								// The code is the text before the first ';', e.g. "5" for
								// "5;210;55;11;21;1;17".
								String code = line.split(";")[0];
								if (!code.equals("3")) {
									synchronized (sent) {
										sent.add(line);
									}
								}
								// Codes missing from the table are echoed alone, e.g. "15;1" gets
								// "15". The newline ends the line the client reads, and flush
								// sends it at once.
								out.write((answers.getOrDefault(code, code) + "\n").getBytes());
								out.flush();
							}
						} catch (Exception e) {
							// the search's probes close at once
						}
					}).start();
				}
			} catch (Exception e) {
				// closed
			}
		}).start();
	}

	private void expect(String line) {
		waitFor(() -> {
			synchronized (sent) {
				return sent.contains(line);
			}
		});
	}

	@Test
	public void requestsAndAnswersFollowTheTable() throws Exception {
		Map<String, String> answers = new HashMap<>();
		// In field order, the status answer gives temperature 180, pressure 55, mode 4, zone count
		// 3, zone time 17, duration 240, alert flags 0 and device status 32, as the assertions
		// below confirm.
		answers.put("3", "3;180;55;4;3;17;240;0;32");
		answers.put("13", "13;3;10;7;12;13;21");
		answers.put("11", "11;42");
		answers.put("23", "23;51;100;500;800;300;26");
		answers.put("24", "24;1;2;3");
		answers.put("25", "25;10;20");
		record(answers);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("ru.draletra.termopress3.Tstart", 120)
				.putInt("ru.draletra.termopress3.wifi_console_type_connection", 1)
				.putString("ru.draletra.termopress3.wifi_infra_ssid", "home")
				.putString("ru.draletra.termopress3.wifi_password", "secret123").commit();
		main = open(MainActivity.class, null);
		expect("11");
		expect("13");
		// Device status is the last status field, so once it reads 32 the whole code 3 answer has
		// been parsed.
		waitFor(() -> MainActivity.getStatusDevice() == 32);
		assertEquals(180, MainActivity.getTemperature());
		assertEquals(55, MainActivity.getPressure());
		assertEquals(4, MainActivity.getMode());
		assertEquals(3, MainActivity.getCountZone());
		assertEquals(17, MainActivity.getTimeZone());
		assertEquals(240, MainActivity.getDuration());
		// Code 13's first two fields become "3.10". Code 11's 42 comes back zero-padded to six
		// digits after TRP#.
		assertEquals("3.10", MainActivity.getStringVersionPO());
		assertEquals("TRP#000042", MainActivity.getStringSerialNumber());
		assertEquals(7, MainActivity.getHeaterWorktime());
		assertEquals(12, MainActivity.getTermopresses());
		assertEquals(13, MainActivity.getPnevmos());
		assertEquals(21, MainActivity.getCntrPressToggleState());

		// CurrentCartridge 1 picks the second map, so code 5 carries 210, 5.5 bar as 55 tenths,
		// hold 11, press 21, cartridge 1, and flags 0x11 as decimal 17.
		MassesStructure ms = new MassesStructure();
		ms.MassName = "Акрил";
		for (int i = 0; i < 2; i++) {
			Map<String, String> p = new HashMap<>();
			p.put(MassesStructure.T_PRESS, "2" + i + "0");
			p.put(MassesStructure.P_PRESS, i == 0 ? "0.5" : "5.5");
			p.put(MassesStructure.t_HOLD, "1" + i);
			p.put(MassesStructure.t_PRESS, "2" + i);
			ms.MassParams.add(p);
			ms.Cartridges.add("K" + i);
		}
		ms.CurrentCartridge = 1;
		ms.fFlags = 0x11;
		MainActivity.setMass(ms);
		expect("5;210;55;11;21;1;17");
		MainActivity.setContinueProg(1);
		expect("15;1");
		MainActivity.setPIR(new int[] { 7, 9 });
		expect("26;7;9");
		MainActivity.setSerialNumber(123456);
		expect("14;123456");
		MainActivity.setTstart();
		expect("8;120");
		MainActivity.setSettingsWiFiMode();
		expect("9;1;home;secret123");

		// The code 23 answer fills the factors and room temperature 26. setBiasFactorUp then sends
		// 51+1, and setKFCDn sends 500−1 while keeping 52, so edits build on the copy held in
		// MainActivity.
		MainActivity.getFactors();
		waitFor(() -> MainActivity.getTempRoom() == 26);
		MainActivity.setBiasFactorUp();
		expect("20;52;100;500;800;300");
		MainActivity.setKFCDn();
		expect("20;52;100;499;800;300");
		waitFor(() -> Arrays.equals(MainActivity.getADC(), new int[] { 1, 2, 3 }));
		waitFor(() -> Arrays.equals(MainActivity.getPIR(), new int[] { 10, 20 }));

		// Requests with no fields: each method must send its bare code.
		Object[][] plain = { { "1", (Runnable) MainActivity::setReset }, { "32", (Runnable) MainActivity::setNextZone },
				{ "4", (Runnable) MainActivity::setPoluavtomat }, { "16", (Runnable) MainActivity::setTabletMode },
				{ "6", (Runnable) MainActivity::tglFan }, { "7", (Runnable) MainActivity::resetFan },
				{ "30", (Runnable) MainActivity::startTemperatureAdjust }, { "21", (Runnable) MainActivity::startPressureAdjust },
				{ "22", (Runnable) MainActivity::saveFactors } };
		for (Object[] p : plain) {
			((Runnable) p[1]).run();
			expect((String) p[0]);
		}
	}
}
