/*
 * Exercises the service menu screens against the simulated press, checking both what they show and
 * which request bits they raise in MainActivity.packet_flags. services() connects at a given
 * speed, opens the menu and waits for the factor request to settle. item() opens an entry by
 * position, and settled() waits on request bits plus bit 1. The press derives room temperature
 * from factor 0 as 25 + factor − 50, so 49 gives 24 and 60 gives 35.
 */
package ru.draletra.termopress3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The service menu (OfficesActivity) and its screens against the press stand-in. */
public class ServiceTest extends PressTest {

	@Test
	public void ambientBiasShowsRoomOffsetAndBackSavesIt() throws Exception {
		OfficesActivity offices = services(1);
		Activity ambient = item(offices, 0);
		TextView room = (TextView) ambient.findViewById(R.id.int_ambient_timepicker_input);
		waitFor(() -> text(room).equals("25"));
		// before each click the screen's factor request is answered: an answer that comes after a
		// click would overwrite its edit in MainActivity before code 20 goes out
		settled(0x10000);
		// Each click moves factor 0 by one: 51 shows 26, then two decrements give 49, shown as 24.
		ambient.findViewById(R.id.int_ambient_increment).performClick();
		waitFor(() -> text(room).equals("26"));
		settled(0x10000);
		ambient.findViewById(R.id.int_ambient_decrement).performClick();
		settled(0x10000);
		ambient.findViewById(R.id.int_ambient_decrement).performClick();
		waitFor(() -> text(room).equals("24"));

		// Back asks for a save (code 22) and closes the screen without a dialog.
		back(ambient);
		assertTrue("code 22 asked for", (MainActivity.packet_flags & 0x800) != 0);
		assertTrue(ambient.isFinishing());
		// Once the save has gone out, re-reading gives factor 0 as 49, so room is 25 + 49 − 50 =
		// 24.
		settled(0x800);
		MainActivity.getFactors();
		settled(0x10000);
		assertEquals(49, MainActivity.getFactors()[0]);
		assertEquals(24, MainActivity.getTempRoom());
	}

	@Test
	public void kfcTuningHeatsHoldsAndFinishesAndItsQuitDialogButtons() throws Exception {
		// Speed 10 lets the heat to 250°C and the 60 s hold pass in seconds.
		OfficesActivity offices = services(10);
		// no: the tuning goes on to its end
		Activity tuning = item(offices, 1);
		TextView zone = (TextView) tuning.findViewById(R.id.current_t_zone);
		waitFor(() -> MainActivity.getMode() == 2 && text(zone).equals("Нагрев до 250°C"));
		assertTrue(((LinearLayout) tuning.findViewById(R.id.kfc_graph_ll)).getChildAt(0) instanceof InteractiveLineGraphViewKFC);
		AlertDialog no = quitDialog(tuning);
		// No closes only the dialog; the tuning goes on.
		no.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(no.isShowing());
		assertFalse(tuning.isFinishing());
		// The hold counts down from 60 s, so the time reads 01:00 down to 00:00, which the pattern
		// allows.
		waitFor(() -> text(zone).matches("Выдержка 0[01]:[0-5]\\d"));
		waitFor(() -> text(zone).equals(tuning.getString(R.string.tune_finished)));
		assertEquals(2, MainActivity.getMode());
		// Once the tuning has finished, back closes the screen at once, and the press stays in
		// mode 2.
		back(tuning);
		assertTrue(tuning.isFinishing());
		// yes, without saving: reset and leave
		Activity kfc = item(offices, 1);
		// Mode 2 already holds from the finished tuning, so a zone count below 2 shows the new one
		// has begun.
		waitFor(() -> MainActivity.getMode() == 2 && MainActivity.getCountZone() < 2);
		quit(kfc, AlertDialog.BUTTON_NEUTRAL);
		// Neutral sets 0x4 but leaves 0x800, the bit asserted as code 22 above, clear.
		assertEquals(0x4, MainActivity.packet_flags & 0x804);
		waitFor(() -> MainActivity.getMode() == 0);
		// yes, saving: save, reset and leave
		kfc = item(offices, 1);
		waitFor(() -> MainActivity.getMode() == 2 && MainActivity.getCountZone() < 2);
		quit(kfc, AlertDialog.BUTTON_POSITIVE);
		assertEquals(0x804, MainActivity.packet_flags & 0x804);
		waitFor(() -> MainActivity.getMode() == 0);
	}

	@Test
	public void pressureTuningStepsThroughItsZonesAndHidesNextAtTheEnd() throws Exception {
		OfficesActivity offices = services(1);
		// Mode 3 is pressure tuning. Each next click moves the press one zone, and the press holds
		// 20 tenths in zones 0–1, 60 in zones 2–3 and 0 at zone 4, which are the values in `bars`.
		Activity adj = item(offices, 2);
		TextView zone = (TextView) adj.findViewById(R.id.pressure_zone);
		TextView bar = (TextView) adj.findViewById(R.id.current_pressure);
		View next = adj.findViewById(R.id.btn_next_zone);
		String at2 = adj.getString(R.string.press_at_2_atm), at6 = adj.getString(R.string.press_at_6_atm);
		String[] prompts = { at2, at2, at6, at6, adj.getString(R.string.tune_finished) };
		String[] bars = { " 2.0 бар", " 2.0 бар", " 6.0 бар", " 6.0 бар", " 0.0 бар" };
		for (int z = 0; z < 5; z++) {
			int n = z;
			if (z > 0) {
				next.performClick();
			}
			waitFor(() -> MainActivity.getMode() == 3 && MainActivity.getCountZone() == n
					&& text(zone).equals(prompts[n]) && text(bar).endsWith(bars[n]));
			// Next is hidden only at the final zone 4.
			assertEquals(z == 4 ? View.GONE : View.VISIBLE, next.getVisibility());
		}
		back(adj);
		assertTrue(adj.isFinishing());
		waitFor(() -> MainActivity.getMode() == 0);
	}

	@Test
	public void adcShowsMillivoltsAndTheFanIsResetLeavingTheMenu() throws Exception {
		OfficesActivity offices = services(1);
		// 30 tenths (3.0 bar), counted as 300.
		press.command("pressure 30");
		Activity adc = item(offices, 3);
		// counts: room 25 x 10, temperature 25 x 3, pressure 30 x 10, each x 3300 / 1024
		waitFor(() -> text(adc, R.id.office_adc_int_cold_junc).equals("805")
				&& text(adc, R.id.office_adc_ext_cold_junc).equals("241")
				&& text(adc, R.id.office_adc_int_couple).equals("966"));
		back(adc);
		assertTrue(adc.isFinishing());
		comeBack(offices);

		// Item 6 opens no screen; it toggles the fan, seen as status bit 0x20.
		item(offices, 6);
		waitFor(() -> (MainActivity.getStatusDevice() & 0x20) != 0);
		// Leaving the menu clears the fan bit again.
		back(offices);
		assertTrue(offices.isFinishing());
		waitFor(() -> (MainActivity.getStatusDevice() & 0x20) == 0);
	}

	@Test
	public void eepromRefusesAnOutOfRangeValueAndSavesGoodOnes() throws Exception {
		OfficesActivity offices = services(1);
		Activity eeprom = item(offices, 4);
		// The fields are filled from the factors, so their answer is awaited first.
		settled(0x10000);
		EditText[] f = fields(eeprom);
		assertEquals("50 100 500 800 300", text(f[0]) + " " + text(f[1]) + " " + text(f[2]) + " " + text(f[3]) + " " + text(f[4]));

		f[2].setText("901");
		// Focus is moved elsewhere first so that the refusal's move to the bad field can be seen.
		f[0].requestFocus();
		// Clears earlier toasts so the null check concerns this click only.
		ShadowToast.reset();
		eeprom.findViewById(R.id.btn_save_eeprom).performClick();
		// 901 is one past field 2's range of 179–900. The refusal focuses that field, raises no
		// code 20 bit (0x200) and shows no toast.
		assertTrue(f[2].isFocused());
		assertEquals(0, MainActivity.packet_flags & 0x200);
		assertNull(ShadowToast.getTextOfLatestToast());

		f[0].setText("60");
		f[2].setText("600");
		eeprom.findViewById(R.id.btn_save_eeprom).performClick();
		assertTrue("code 20 asked for", (MainActivity.packet_flags & 0x200) != 0);
		assertEquals(eeprom.getString(R.string.params_data_saved), ShadowToast.getTextOfLatestToast());
		settled(0x200);
		// 25 + 60 − 50 = 35.
		MainActivity.getFactors();
		// the press answers its room temperature from its own room offset
		waitFor(() -> MainActivity.getTempRoom() == 35);
		assertArrayEquals(new int[] { 60, 100, 600, 800, 300 }, MainActivity.getFactors());
	}

	@Test
	public void eepromRangesPassAtEachBoundAndFailOnePast() throws Exception {
		OfficesActivity offices = services(1);
		Activity eeprom = item(offices, 4);
		EditText[] f = fields(eeprom);
		// Inclusive bounds per field, in screen order; each upper bound also serves as a valid
		// filler.
		int[][] bounds = { { 35, 65 }, { 0, 250 }, { 179, 900 }, { 1, 1023 }, { 1, 1023 } };
		for (int i = 0; i < 5; i++) {
			int lo = bounds[i][0], hi = bounds[i][1];
			for (int v : new int[] { lo, hi, lo - 1, hi + 1 }) {
				for (int j = 0; j < 5; j++) {
					// Every field gets a valid value, so only field i decides the outcome.
					f[j].setText(String.valueOf(bounds[j][1]));
				}
				f[i].setText(String.valueOf(v));
				f[(i + 1) % 5].requestFocus();
				// Waits for the previous accepted save to be sent, so the bit checked below comes
				// from this click.
				waitFor(() -> (MainActivity.packet_flags & 0x200) == 0);
				eeprom.findViewById(R.id.btn_save_eeprom).performClick();
				boolean ok = v >= lo && v <= hi;
				assertEquals("field " + i + " = " + v, ok, (MainActivity.packet_flags & 0x200) != 0);
				if (!ok) {
					assertTrue("field " + i + " = " + v, f[i].isFocused());
				}
			}
		}
	}

	@Test
	public void serialNumberAndRegulatorAreReadAndWritten() throws Exception {
		OfficesActivity offices = services(1);
		ListView list = (ListView) offices.findViewById(R.id.services);
		// Eight entries, the last being the regulator screen.
		assertEquals(8, list.getCount());
		assertEquals(offices.getString(R.string.office_regulation), list.getAdapter().getItem(7));

		Activity sn = item(offices, 5);
		TextView number = (TextView) sn.findViewById(R.id.et_serial_number);
		View read = sn.findViewById(R.id.btn_serial_number_read);
		waitFor(() -> MainActivity.getStringSerialNumber().equals("TRP#000042"));
		read.performClick();
		// The field shows only the number, 42 for TRP#000042.
		assertEquals("42", text(number));
		number.setText("1234");
		sn.findViewById(R.id.btn_serial_number_write).performClick();
		// After the write is sent, the first read's request (0x1000) is awaited. Only the second
		// read is checked, and it shows 1234.
		settled(0x80000);
		read.performClick();
		settled(0x1000);
		read.performClick();
		assertEquals("1234", text(number));

		Activity pir = item(offices, 7);
		TextView kp = (TextView) pir.findViewById(R.id.pir_kp), t = (TextView) pir.findViewById(R.id.pir_t);
		pir.findViewById(R.id.read_pir).performClick();
		// As with the serial, the second read is checked once the first one's request is answered.
		// 10 and 20 are the press's initial values.
		settled(0x20000);
		pir.findViewById(R.id.read_pir).performClick();
		assertEquals("10 20", text(kp) + " " + text(t));
		settled(0x20000);
		kp.setText("15");
		t.setText("25");
		pir.findViewById(R.id.save_pir).performClick();
		// Waits for the save (code 26), then reads twice as above.
		settled(0x40000);
		pir.findViewById(R.id.read_pir).performClick();
		settled(0x20000);
		pir.findViewById(R.id.read_pir).performClick();
		assertEquals("15 25", text(kp) + " " + text(t));
	}

	/** Main screen's service button, once the factors that the menu asks for have come. */
	private OfficesActivity services(double speed) throws Exception {
		connect(speed, 3, 10);
		main.findViewById(R.id.btn_main_service).performClick();
		OfficesActivity offices = (OfficesActivity) next(main);
		settled(0x10000);
		return offices;
	}

	/** Clicks a menu item; returns the screen it opened, if any. */
	private Activity item(OfficesActivity offices, int pos) throws Exception {
		ListView list = (ListView) offices.findViewById(R.id.services);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		// Position 6 opens no screen, so next() is skipped for it.
		return pos == 6 ? null : next(offices);
	}

	/** Waits until the requests are sent and no answer is outstanding. */
	private static void settled(int bits) {
		// Bit 1 is always included, so an answer still on its way also keeps this waiting.
		waitFor(() -> (MainActivity.packet_flags & (bits | 1)) == 0);
	}

	private static void back(Activity a) {
		// Both down and up are sent, as a real key press gives.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static AlertDialog quitDialog(Activity kfc) {
		back(kfc);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Back on a running tuning only shows the dialog; the screen stays open.
		assertTrue(d.isShowing());
		assertFalse(kfc.isFinishing());
		return d;
	}

	/**
	 * Clicks a button of the quit dialog and runs the main looper one task at a time until its
	 * listener has closed the screen, so the requests it made are seen before they are sent.
	 */
	private static void quit(Activity kfc, int button) {
		quitDialog(kfc).getButton(button).performClick();
		// Running one task at a time stops once the screen finishes. Idling fully could let the
		// requests go out and clear their bits before they are checked.
		while (!kfc.isFinishing()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	private static EditText[] fields(Activity eeprom) {
		// Fields follow the press's factor order, as their shown values 50 100 500 800 300
		// confirm.
		int[] ids = { R.id.office_params_eeprom_1_couple_offset, R.id.office_params_eeprom_2_vacuum_offset,
				R.id.office_params_eeprom_3_couple1_coeff, R.id.office_params_eeprom_4_couple2_coeff,
				R.id.office_params_eeprom_5_closing_pulses };
		EditText[] f = new EditText[5];
		for (int i = 0; i < 5; i++) {
			f[i] = (EditText) eeprom.findViewById(ids[i]);
		}
		return f;
	}

	private static String text(TextView v) {
		return v.getText().toString();
	}

	private static String text(Activity a, int id) {
		return text((TextView) a.findViewById(id));
	}
}
