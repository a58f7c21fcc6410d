/*
 * Drives program runs through the UI. The main screen opens the program list, a program is
 * selected, its parameters are set in picker dialogs, and the run screen follows the simulated
 * press through its zones. Tests steer the press with press.command and wait on polled state.
 * dialog() identifies dialogs by title and yields null unless the newest dialog is showing with
 * that title, so it can be polled. programs() must come before pick() and run(), since each acts
 * on the screen the previous one opened.
 */
package ru.draletra.termopress3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class RunProgramTest extends PressTest {

	/** Main screen -> program list, with the named program selected. */
	private ProgramsActivity programs(String name) throws Exception {
		// Rows are matched by position against ProgramsActivity's mass list, so the adapter order
		// must equal that list's order.
		main.findViewById(R.id.btn_select_programs).performClick();
		ProgramsActivity pa = (ProgramsActivity) next(main);
		ListView list = (ListView) pa.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (ProgramsActivity.getMasses().get(i).MassName.equals(name)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		assertEquals(name, ((TextView) pa.findViewById(R.id.mass_name)).getText().toString());
		return pa;
	}

	/** Opens a parameter's picker dialog through its button and sets it with OK. */
	private static void pick(Activity pa, int button, int value) {
		pa.findViewById(button).performClick();
		// The picker is taken as the newest dialog, so the button click must show it
		// synchronously.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((NumberPicker) d.findViewById(R.id.np_param)).setValue(value);
		click(d, AlertDialog.BUTTON_POSITIVE);
	}

	private RunProgActivity run(Activity pa) throws Exception {
		pa.findViewById(R.id.run_prog).performClick();
		return (RunProgActivity) next(pa);
	}

	private static AlertDialog dialog(int title) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Showing state and title are both checked, so a dismissed or different dialog reads as
		// null.
		return d != null && d.isShowing() && shadowOf(d).getTitle().toString().equals(d.getContext().getString(title)) ? d : null;
	}

	private static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// idle() lets the button's listener and whatever it posts run before the test continues.
		idle();
	}

	private static void waitForDialog(int title) {
		waitFor(() -> dialog(title) != null);
	}

	private static View fanIcon(Activity run) {
		ArrayList<View> found = new ArrayList<>();
		// The fan icon is found by its content description; get(0) throws if no view has it.
		run.getWindow().getDecorView().findViewsWithText(found, run.getString(R.string.menu_fan), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return found.get(0);
	}

	@Test
	public void runFollowsZonesTogglesFanAndEnds() throws Exception {
		connect(20, 3, 10);
		ProgramsActivity pa = programs("Акрил");
		pick(pa, R.id.param_t_hold, 1);
		pick(pa, R.id.param_t_press, 2);
		// a whole number of bars, as a program file may hold it
		ProgramsActivity.getMass().MassParams.get(ProgramsActivity.getMass().CurrentCartridge).put(MassesStructure.P_PRESS, "5");
		RunProgActivity run = run(pa);
		// The title ends in A for the default mode; the tests below show P for mode value 1 and П
		// for mode value 2.
		assertEquals("ТЕРМОПРЕССОВАНИЕ - Акрил - A", run.getActionBar().getTitle().toString());
		TextView zone = (TextView) run.findViewById(R.id.rp_name_zone);
		// The LinkedHashSet keeps each zone name once, in first-seen order, so the assertion below
		// checks the sequence.
		Set<String> seen = new LinkedHashSet<>();
		View fan = fanIcon(run);
		waitFor(() -> {
			seen.add(zone.getText().toString());
			return MainActivity.getCountZone() == 3 && fan.isShown();
		});
		assertNull(dialog(R.string.end_prog));
		fan.performClick();
		// Bit 0x20 of device status is the one the press flips on code 6, which tglFan sends.
		waitFor(() -> (MainActivity.getStatusDevice() & 0x20) != 0);
		assertNotNull(fan.getAnimation());

		waitForDialog(R.string.end_prog);
		// The last zone name is added after the end dialog appears, so Охлаждение is counted.
		seen.add(zone.getText().toString());
		assertEquals(Arrays.asList("Нагрев", "Выдержка", "Прессование", "Охлаждение"), new ArrayList<>(seen));
		// A normal end has no message; the low-pressure test's end carries end_prog_low_press.
		assertTrue(TextUtils.isEmpty(shadowOf(dialog(R.string.end_prog)).getMessage()));
		// the graph's data: one pair a second, from the room temperature up to T_press
		assertTrue(RunProgActivity.telemetry.size() > 10);
		// 220 is the highest value recorded: the heat target of Акрил, which the semi-automatic
		// test also waits for.
		assertEquals(220f, Collections.max(RunProgActivity.telemetry), 0);
		click(dialog(R.string.end_prog), AlertDialog.BUTTON_POSITIVE);
		assertTrue(run.isFinishing());
		assertTrue(MainActivity.getBackToMainMenu());
		waitFor(() -> MainActivity.getMode() == 0);
	}

	@Test
	public void backIsRefusedAlertAsksAndStopResetsThePress() throws Exception {
		// At speed 5 the run is still in mode 4 while the back key, the alert and the abort are
		// tried.
		connect(5, 3, 10);
		RunProgActivity run = run(programs("Акрил"));
		waitFor(() -> MainActivity.getMode() == 4);
		run.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(run.getString(R.string.still_working_prog), ShadowToast.getTextOfLatestToast());
		assertFalse(run.isFinishing());

		// Sets the press's alert flags to 32, which the app shows as error_message_5.
		press.command("alert 32");
		waitForDialog(R.string.error_message_5);
		click(dialog(R.string.error_message_5), AlertDialog.BUTTON_NEGATIVE);
		run.findViewById(R.id.stop_prog_btn).performClick();
		// Answering no to the abort keeps the run going, so mode stays 4.
		click(dialog(R.string.abort_prog), AlertDialog.BUTTON_NEGATIVE);
		idle();
		assertFalse(run.isFinishing());
		assertEquals(4, MainActivity.getMode());

		run.findViewById(R.id.stop_prog_btn).performClick();
		click(dialog(R.string.abort_prog), AlertDialog.BUTTON_POSITIVE);
		assertTrue(run.isFinishing());
		// The press's reset (code 1) zeroes both mode and alert flags.
		waitFor(() -> MainActivity.getMode() == 0 && MainActivity.getAlertFlags() == 0);
	}

	@Test
	public void semiAutomaticWaitsForTheCartridge() throws Exception {
		connect(20, 3, 10);
		ProgramsActivity pa = programs("Акрил");
		pick(pa, R.id.program_mode, 2);
		RunProgActivity run = run(pa);
		assertEquals("ТЕРМОПРЕССОВАНИЕ - Акрил - П", run.getActionBar().getTitle().toString());
		waitForDialog(R.string.str_install_cartrindge);
		// The press reaches 220 yet the zone count stays 0 until the cartridge dialog is
		// confirmed.
		waitFor(() -> MainActivity.getTemperature() == 220);
		assertEquals(0, MainActivity.getCountZone());
		click(dialog(R.string.str_install_cartrindge), AlertDialog.BUTTON_POSITIVE);
		TextView zone = (TextView) run.findViewById(R.id.rp_name_zone);
		waitFor(() -> zone.getText().toString().equals("Выдержка"));
	}

	@Test
	public void semiAutomaticOnFirmwareAfter3ShowsTheProgramsTemperatureAsTarget() throws Exception {
		connect(1, 4, 0);
		ProgramsActivity pa = programs("Акрил");
		pick(pa, R.id.program_mode, 2);
		RunProgActivity run = run(pa);
		TextView target = (TextView) run.findViewById(R.id.rp_time_zone);
		waitFor(() -> target.getText().length() > 0);
		// With firmware 4.0, the zone-time field shows the program's T_PRESS followed by °C.
		assertEquals(ProgramsActivity.getMass().MassParams.get(ProgramsActivity.getMass().CurrentCartridge).get(MassesStructure.T_PRESS) + "°C",
				target.getText().toString());
	}

	@Test
	public void pressModeAsksBeforePressing() throws Exception {
		connect(30, 3, 10);
		ProgramsActivity pa = programs("Акрил");
		pick(pa, R.id.param_t_hold, 1);
		pick(pa, R.id.program_mode, 1);
		RunProgActivity run = run(pa);
		assertEquals("ТЕРМОПРЕССОВАНИЕ - Акрил - P", run.getActionBar().getTitle().toString());
		// The run stops in zone 1 and asks before pressing; confirming lets it go on to zone 2.
		waitForDialog(R.string.press_to_continue);
		assertEquals(1, MainActivity.getCountZone());
		click(dialog(R.string.press_to_continue), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> MainActivity.getCountZone() >= 2);
		TextView zone = (TextView) run.findViewById(R.id.rp_name_zone);
		waitFor(() -> zone.getText().toString().equals("Прессование"));
	}

	@Test
	public void pressureOffTheSetValueBlinksAndEndsAsLowPressure() throws Exception {
		connect(60, 3, 10);
		// Holds the measured pressure at 20 tenths. The label reads 2.0 bar, it blinks, and the
		// run ends as low pressure.
		press.command("pressure 20");
		RunProgActivity run = run(programs("инжекция"));
		assertEquals("ТЕРМОПРЕССОВАНИЕ - инжекция", run.getActionBar().getTitle().toString());
		TextView pressure = (TextView) run.findViewById(R.id.rp_pressure);
		waitFor(() -> pressure.getAnimation() != null);
		assertEquals("P=2.0 бар", pressure.getText().toString());
		waitForDialog(R.string.end_prog);
		assertEquals(run.getString(R.string.end_prog_low_press), shadowOf(dialog(R.string.end_prog)).getMessage().toString());
	}

	@Test
	public void nylonWarnsAndItsInstructionPlaysTheVideo() throws Exception {
		connect(1, 3, 10);
		ProgramsActivity pa = programs("Valplast");
		// Registers a 3000 ms clip so the player can prepare and completion falls at 3 s.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + pa.getPackageName() + "/" + R.raw.shaiba10),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		pa.findViewById(R.id.run_prog).performClick();
		AlertDialog warning = dialog(R.string.str_attention);
		assertEquals(pa.getString(R.string.attention_nylon), shadowOf(warning).getMessage().toString());
		// packet_flags bit 0x8 is still clear after the warning, as it is when drying is refused
		// below.
		assertEquals(0, MainActivity.packet_flags & 0x8);
		click(warning, AlertDialog.BUTTON_NEGATIVE);
		Activity video = next(pa);
		assertTrue(video instanceof MediaPlayerDemo_Video);

		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) video.findViewById(R.id.surface)).getFakeSurfaceHolder();
		// The fake holder doesn't call its callbacks, so surfaceCreated is called here. A copy is
		// iterated in case a callback changes the list.
		for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) {
			c.surfaceCreated(holder);
		}
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// 3100 ms of looper time passes the clip's end, and completion closes the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertTrue(video.isFinishing());
	}

	@Test
	public void dryingIsRefusedOnFirmware19() throws Exception {
		connect(1, 1, 9);
		ProgramsActivity pa = programs("сушка");
		pa.findViewById(R.id.run_prog).performClick();
		assertEquals(pa.getString(R.string.attention_drying_version), shadowOf(dialog(R.string.str_attention)).getMessage().toString());
		assertEquals(0, MainActivity.packet_flags & 0x8);
		// No screen was started: the refusal comes before any run.
		assertNull(shadowOf(pa).getNextStartedActivity());
	}
}
