/*
 * Stand-in for the Termopress 3 thermopress, a device that can't be had here. It speaks the press's
 * line protocol on TCP (127.0.0.1 only) and simulates a run closely enough for trying the app by
 * hand and for the app's tests, which start and steer it.
 *
 *   java stubs/press/PressStandIn.java [port] [speed] [--firmware 1.9]
 *
 * Lines typed on standard input steer it: "alert N", "pressure N" (hold the measured pressure at
 * N tenths of a bar; "pressure off" or "pressure -1" releases it), "toggles N".
 */
package press;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class PressStandIn {
	private static final int ROOM = 25;          // idle and cooling temperature, °C
	private static final int HEAT_RATE = 5;      // °C per simulated second while heating
	private static final int COOL_RATE = 1;      // °C per simulated second while drifting down
	private static final int TUNE_T = 250;       // temperature tuning target, °C
	private static final int TUNE_HOLD = 60;     // temperature tuning hold, s
	private static final int PRESS_RISE = 10;    // length of program zone 2, s

	private final int port;
	private final double speed;
	private final int fwMajor, fwMinor;

	private ServerSocket server;
	private Thread acceptor;
	private final Set<Socket> clients = new HashSet<>();

	// press state, guarded by this
	private long lastNanos = System.nanoTime();
	private double pendingSeconds;               // simulated time not yet stepped (< 1 s)
	private int mode, zone, inZone;              // inZone: whole seconds spent in the zone
	private int temperature = ROOM, pressure;
	private int heldPressure = -1;               // set by "pressure N", -1 when not held
	private int alertFlags, statusDevice;
	private int tPress, pPress, tHold, tPressMin, cartridge, progFlags;
	private boolean goOn;                        // code 4 came: a semi-automatic heat may go on
	private int heaterSeconds, termopresses, pnevmos, toggles;
	private final int[] factors = {50, 100, 500, 800, 300};
	private int kp = 10, ti = 20;
	private int serial = 42, tStart = 100, tabletMode, continueProg;
	private String wifiType = "0", wifiSsid = "", wifiPassword = "";

	public PressStandIn(int port, double speed, int firmwareMajor, int firmwareMinor) {
		this.port = port;
		this.speed = speed;
		this.fwMajor = firmwareMajor;
		this.fwMinor = firmwareMinor;
	}

	/** Binds 127.0.0.1:port and accepts connections in a daemon thread. */
	public void start() throws IOException {
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		// a large backlog, so that the app's 255 probes of a /24 search are all accepted
		s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 300);
		server = s;
		synchronized (this) {
			lastNanos = System.nanoTime();
		}
		acceptor = new Thread(this::acceptLoop, "press-accept-" + port);
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Closes the server socket and every open connection. */
	public void stop() {
		try {
			if (server != null) server.close();
		} catch (IOException ignored) {
		}
		synchronized (clients) {
			for (Socket c : clients) close(c);
			clients.clear();
		}
		// the port is free only once the blocked accept() has returned, so wait for it
		try {
			if (acceptor != null) acceptor.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** One steering line, as typed on standard input: alert N, pressure N|off, toggles N. */
	public void command(String line) {
		String[] w = line.trim().split("\\s+");
		if (w.length != 2) throw new IllegalArgumentException("expected: alert N | pressure N|off | toggles N");
		synchronized (this) {
			switch (w[0]) {
			case "alert": alertFlags = Integer.parseInt(w[1]); break;
			case "pressure": heldPressure = w[1].equals("off") ? -1 : Math.max(-1, Integer.parseInt(w[1])); break;
			case "toggles": toggles = Integer.parseInt(w[1]); break;
			default: throw new IllegalArgumentException("unknown command: " + w[0]);
			}
		}
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				synchronized (clients) {
					if (server.isClosed()) {
						close(s);
						return;
					}
					clients.add(s);
				}
				Thread t = new Thread(() -> serve(s), "press-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop(), or one failed accept: the loop condition tells which
			}
		}
	}

	private void serve(Socket s) {
		try (s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
			OutputStream out = s.getOutputStream();
			String line;
			while ((line = in.readLine()) != null) {   // readLine also takes \r\n
				line = line.trim();
				if (line.isEmpty()) continue;
				out.write((answer(line) + "\n").getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		} catch (IOException e) {
			// the peer went away (a search probe does at once) or stop() closed the socket
		} finally {
			synchronized (clients) {
				clients.remove(s);
			}
		}
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException ignored) {
		}
	}

	/** The answer line (without \n) to one request line. */
	synchronized String answer(String line) {
		String[] f = line.split(";", -1);
		int code;
		try {
			code = Integer.parseInt(f[0].trim());
		} catch (NumberFormatException e) {
			return f[0].trim();
		}
		switch (code) {
		case 1:
			advance();
			mode = zone = inZone = pressure = alertFlags = 0;
			goOn = false;
			break;
		case 3:
			advance();
			return join(3, temperature, measuredPressure(), mode, zone, timeZone(), duration(), alertFlags, statusDevice);
		case 4:
			advance();
			goOn = true;
			settle();
			break;
		case 5:
			advance();
			tPress = num(f, 1, 0);
			pPress = num(f, 2, 0);
			tHold = num(f, 3, 0);
			tPressMin = num(f, 4, 0);
			cartridge = num(f, 5, 0);
			progFlags = num(f, 6, 0);
			begin(4);
			settle();
			break;
		case 32:
			advance();
			if (mode == 4 && zone == 1 && inZone >= tHold * 60) enter(2);
			else if (mode == 3 && zone < 4) enter(zone + 1);
			settle();
			break;
		case 30: advance(); begin(2); break;
		case 21: advance(); begin(3); break;
		case 6: statusDevice ^= 0x20; break;
		case 7: statusDevice &= ~0x20; break;
		case 8: tStart = num(f, 1, tStart); break;
		case 9:
			if (f.length > 1) wifiType = f[1];
			if (f.length > 2) wifiSsid = f[2];
			if (f.length > 3) wifiPassword = f[3];
			break;
		case 11: return join(11, serial);
		case 13: return join(13, fwMajor, fwMinor, heaterSeconds / 60, termopresses, pnevmos, toggles);
		case 14: serial = num(f, 1, serial); break;
		case 15: continueProg = num(f, 1, continueProg); break;
		case 16: tabletMode = 1; break;
		case 20:
			for (int i = 0; i < factors.length; i++) factors[i] = num(f, i + 1, factors[i]);
			break;
		case 23: return join(23, factors[0], factors[1], factors[2], factors[3], factors[4], roomTemperature());
		case 24:
			advance();
			// counts: room temperature x10, temperature x3, pressure (tenths) x10, all in 0..1023
			return join(24, adc(roomTemperature() * 10), adc(temperature * 3), adc(measuredPressure() * 10));
		case 25: return join(25, kp, ti);
		case 26:
			kp = num(f, 1, kp);
			ti = num(f, 2, ti);
			break;
		default:
			break;   // 22 (save factors) and unknown codes: just the code
		}
		return String.valueOf(code);
	}

	/** Runs the simulation up to now: real time since the last call, times speed, in whole seconds. */
	private void advance() {
		long now = System.nanoTime();
		pendingSeconds += (now - lastNanos) / 1e9 * speed;
		lastNanos = now;
		long steps = (long) pendingSeconds;
		pendingSeconds -= steps;
		for (long i = 0; i < steps; i++) step();
	}

	/** One simulated second. */
	private void step() {
		boolean heating = (mode == 4 && zone < 4) || (mode == 2 && zone < 2);
		if (heating) heaterSeconds++;
		if (mode == 4 && zone == 0) temperature = towards(temperature, tPress);
		else if (mode == 2 && zone == 0) temperature = towards(temperature, TUNE_T);
		else if (!heating) temperature = towards(temperature, ROOM);
		if (mode != 0) inZone++;
		// a wait at the end of zone 1 (flag bit 0) keeps time_zone at t_hold
		if (mode == 4 && zone == 1 && (progFlags & 1) != 0) inZone = Math.min(inZone, tHold * 60);
		settle();
	}

	/** Moves on through every zone whose end has been reached, zones of length 0 included. */
	private void settle() {
		while (true) {
			if (mode == 4 && zone == 0 && temperature == tPress && ((progFlags & 0x10) == 0 || goOn)) enter(1);
			else if (mode == 4 && zone == 1 && inZone >= tHold * 60 && (progFlags & 1) == 0) enter(2);
			else if (mode == 4 && zone == 2 && inZone >= PRESS_RISE) enter(3);
			else if (mode == 4 && zone == 3 && inZone >= tPressMin * 60) enter(4);
			else if (mode == 2 && zone == 0 && temperature == TUNE_T) enter(1);
			else if (mode == 2 && zone == 1 && inZone >= TUNE_HOLD) enter(2);
			else return;
		}
	}

	private void begin(int newMode) {
		mode = newMode;
		zone = inZone = 0;
		goOn = false;
		pressure = newMode == 3 ? 20 : 0;
	}

	private void enter(int newZone) {
		zone = newZone;
		inZone = 0;
		if (mode == 4) {
			if (zone == 2) pnevmos++;
			if (zone == 4) termopresses++;
			pressure = zone == 2 || zone == 3 ? pPress : 0;
		} else if (mode == 3) {
			pressure = zone < 2 ? 20 : zone < 4 ? 60 : 0;
		}
	}

	private int timeZone() {
		if (mode == 2 && zone == 1) return TUNE_HOLD - inZone;   // OfficeKFC shows the hold left
		return inZone;
	}

	/** Seconds left of the running program, 0 outside one. */
	private int duration() {
		if (mode != 4) return 0;
		int hold = tHold * 60, press = tPressMin * 60, left;
		switch (zone) {
		case 0:
			int heat = temperature < tPress ? (tPress - temperature + HEAT_RATE - 1) / HEAT_RATE
					: (temperature - tPress) / COOL_RATE;
			left = heat + hold + PRESS_RISE + press;
			break;
		case 1: left = hold - inZone + PRESS_RISE + press; break;
		case 2: left = PRESS_RISE - inZone + press; break;
		case 3: left = press - inZone; break;
		default: left = 0;
		}
		return Math.max(0, left);
	}

	private int measuredPressure() {
		return heldPressure >= 0 ? heldPressure : pressure;
	}

	private int roomTemperature() {
		return ROOM + factors[0] - 50;
	}

	private static int towards(int value, int target) {
		if (value < target) return Math.min(target, value + HEAT_RATE);
		return Math.max(target, value - COOL_RATE);
	}

	private static int adc(int count) {
		return Math.max(0, Math.min(1023, count));
	}

	private static int num(String[] f, int i, int fallback) {
		try {
			return i < f.length ? Integer.parseInt(f[i].trim()) : fallback;
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static String join(int code, int... values) {
		StringBuilder sb = new StringBuilder().append(code);
		for (int v : values) sb.append(';').append(v);
		return sb.toString();
	}

	public static void main(String[] args) throws Exception {
		int port = 53004, major = 3, minor = 10, positional = 0;
		double speed = 1;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--firmware") && i + 1 < args.length) {
				String[] v = args[++i].split("\\.");
				major = Integer.parseInt(v[0]);
				minor = v.length > 1 ? Integer.parseInt(v[1]) : 0;
			} else if (positional++ == 0) {
				port = Integer.parseInt(args[i]);
			} else {
				speed = Double.parseDouble(args[i]);
			}
		}
		PressStandIn press = new PressStandIn(port, speed, major, minor);
		press.start();
		System.out.println("press stand-in on 127.0.0.1:" + port + ", speed " + speed + ", firmware " + major + "." + minor);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.isBlank()) continue;
			try {
				press.command(line);
			} catch (IllegalArgumentException e) {
				System.err.println(e.getMessage());
			}
		}
		Thread.currentThread().join();   // standard input closed (run in the background): serve on
	}
}
