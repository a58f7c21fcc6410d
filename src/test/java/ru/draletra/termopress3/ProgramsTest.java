/*
 * Exercises the program list screen, opened from the main screen's program-list button, against
 * the files it keeps in the app's files folder. These are factory_programs.xml,
 * users_programs.xml, and files saved or added through the file browser screen. Each test opens
 * the list with openList and acts through the list, option and context menus, and the name and
 * picker dialogs. It then checks the list names, the detail pane and the XML written. Screens
 * started from the list are opened with next and their results are handed back with returnResult,
 * so the flow follows the app's own chain of intents.
 */
package ru.draletra.termopress3;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The program list, opened from the main screen's "program list" button. */
public class ProgramsTest extends PressTest {
	/**
	 * Every expected list ends with these two names, after the factory and user programs, whatever
	 * is added or removed.
	 */
	private static final String SPECIAL = "инжекция,сушка";
	/**
	 * The program list screen, set by openList and read by the helpers.
	 */
	private Activity p;

	@Test
	public void firstStartRestoresFactoryProgramsAppendsUserOnesAndShowsTheSelectedOne() throws Exception {
		connect(1, 3, 10);
		// Written before the list opens, so the user file is already there on its first start
		// while factory_programs.xml is not.
		write("users_programs.xml", "<programs><program><current_cartridge>0</current_cartridge><flags>0</flags>"
				+ "<name>я*</name><cartridges><cartridge>Картридж S</cartridge><parameters><P_press>2.5</P_press>"
				+ "<T_press>150</T_press><t_hold>3</t_hold><t_press>4</t_press></parameters></cartridges></program></programs>");
		openList();
		// The missing factory file is rebuilt and announced with a toast.
		assertEquals("Заводские программы восстановлены", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(p.getFilesDir(), "factory_programs.xml").exists());
		// Factory programs come first, then user programs, whose names carry a trailing asterisk,
		// then the SPECIAL pair.
		assertEquals("Bredent Bio XS,Valplast,Акрил,я*," + SPECIAL, names());
		// With nothing chosen yet, the first program fills the detail pane.
		assertEquals("Bredent Bio XS", text(R.id.mass_name));

		// Position 3 is the user program, just after the three factory ones.
		shadowOf(list()).performItemClick(3);
		idle();
		assertEquals("я*", text(R.id.mass_name));
		// The pane shows the XML's values in params order: T_press 150, t_hold 3, P_press 2.5,
		// t_press 4, then the cartridge.
		assertEquals("150 3 2.5 4 Картридж S", params());
	}

	@Test
	public void userProgramsAreCreatedCopiedRenamedDeletedAndSavedOnBack() throws Exception {
		openList();
		// Creating asks for a name, and the list shows it with an asterisk appended and selects
		// the new program.
		shadowOf(p).clickMenuItem(ProgramsActivity.IDCM_CREATE);
		enter("Мой");
		assertEquals("Bredent Bio XS,Valplast,Акрил,Мой*," + SPECIAL, names());
		assertEquals("Мой*", text(R.id.mass_name));

		shadowOf(p).clickMenuItem(ProgramsActivity.IDCM_COPY); // copies the selected program
		// The copy dialog is filled with the selected program's name without its asterisk.
		assertEquals("Мой", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_name)).getText().toString());
		enter("Наш");
		assertEquals("Bredent Bio XS,Valplast,Акрил,Мой*,Наш*," + SPECIAL, names());

		// the selected program, renamed, sorts before "Мой*" and stays selected
		shadowOf(list()).performItemClick(4);
		idle();
		context(4, ProgramsActivity.IDCM_RENAME);
		enter("Ваш");
		assertEquals("Bredent Bio XS,Valplast,Акрил,Ваш*,Мой*," + SPECIAL, names());
		assertEquals("Ваш*", text(R.id.mass_name));
		// Position 4 now holds Мой*, which is deleted once the dialog is confirmed.
		context(4, ProgramsActivity.IDCM_DELETE);
		button(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Bredent Bio XS,Valplast,Акрил,Ваш*," + SPECIAL, names());

		// Back is consumed: with user programs changed, the screen asks first instead of
		// finishing.
		assertTrue(p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(p.isFinishing());
		Activity ask = next(p);
		assertEquals("Сохранить изменения?", ((TextView) ask.findViewById(R.id.message_text)).getText().toString());
		// Confirming on the question screen and handing its result back lets the list save and
		// then finish.
		ask.findViewById(R.id.message_btn_positive).performClick();
		returnResult(ask, p);
		waitFor(p::isFinishing);
		String saved = read("users_programs.xml");
		assertTrue(saved.contains("<name>Ваш*</name>"));
		// The user file holds only the user programs left at the end: the deleted and renamed
		// names are gone, and no factory program is written there.
		assertFalse(saved.contains("Мой*") || saved.contains("Наш*") || saved.contains("Valplast"));
	}

	@Test
	public void parameterDialogsStoreEachValueForTheChosenCartridgeAndKeepItAfterReopening() throws Exception {
		openList();
		shadowOf(list()).performItemClick(1);
		idle();
		// Choosing the third cartridge (index 2) swaps in that cartridge's own stored values.
		pick(R.id.cartridge_type, 2);
		assertEquals("290 13 5.5 14 Картридж L", params());
		pick(R.id.param_T_press, 300);
		pick(R.id.param_t_hold, 20);
		// Integer and decimal pickers: 4 and 5 give 4.5.
		pick(R.id.param_P_press, 4, 5);
		pick(R.id.param_t_press, 25);
		pick(R.id.program_mode, 2);
		// Each pick is stored for the chosen cartridge, so the pane shows all four new values.
		assertEquals("300 20 4.5 25 Картридж L", params());
		assertEquals("Полуавтомат", text(R.id.program_mode));

		// With only factory parameters changed, a full back press finishes the screen at once,
		// without the question screen.
		p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(p.isFinishing());
		// A new list screen must show the same values, so they were kept beyond the first screen.
		openList();
		shadowOf(list()).performItemClick(1);
		idle();
		assertEquals("300 20 4.5 25 Картридж L", params());
		assertEquals("Полуавтомат", text(R.id.program_mode));
	}

	@Test
	public void programsAreSavedAsANewFileAndAddedBackFromIt() throws Exception {
		openList();
		shadowOf(p).clickMenuItem(ProgramsActivity.IDCM_CREATE);
		enter("Мой");
		shadowOf(p).clickMenuItem(104); // save as
		Activity browser = next(p);
		// The browser opens in the files folder here, so the name mine becomes mine.xml there.
		newFile(browser, "mine");
		returnResult(browser, p);
		File mine = new File(p.getFilesDir(), "mine.xml");
		// The write follows the result's delivery, so the file's appearance is polled.
		waitFor(mine::exists);
		assertTrue(read("mine.xml").contains("<name>Мой*</name>"));

		// Deletes Мой* at position 3 so it can be added back from the saved file.
		context(3, ProgramsActivity.IDCM_DELETE);
		button(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Bredent Bio XS,Valplast,Акрил," + SPECIAL, names());
		shadowOf(p).clickMenuItem(101); // add programs from a file
		browser = next(p);
		// Choosing an .xml entry while adding finishes the browser with that file.
		clickEntry(browser, "mine.xml");
		returnResult(browser, p);
		// Resuming the list shows the added program in its sorted place.
		comeBack(p);
		assertEquals("Bredent Bio XS,Valplast,Акрил,Мой*," + SPECIAL, names());
	}

	@Test
	public void programsAddedFromAFileAreSavedOnBackToTheUserFile() throws Exception {
		openList();
		// One user program, written into the folder that the browser opens in.
		write("extra.xml", "<programs><program><current_cartridge>0</current_cartridge><flags>0</flags>"
				+ "<name>я*</name><cartridges><cartridge>Картридж S</cartridge><parameters><P_press>2.5</P_press>"
				+ "<T_press>150</T_press><t_hold>3</t_hold><t_press>4</t_press></parameters></cartridges></program></programs>");
		shadowOf(p).clickMenuItem(101);
		Activity browser = next(p);
		clickEntry(browser, "extra.xml");
		returnResult(browser, p);
		comeBack(p);
		assertEquals("Bredent Bio XS,Valplast,Акрил,я*," + SPECIAL, names());

		// Added programs count as user changes, so back asks to save, and saving puts them into
		// users_programs.xml.
		assertTrue(p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		Activity ask = next(p);
		ask.findViewById(R.id.message_btn_positive).performClick();
		returnResult(ask, p);
		waitFor(p::isFinishing);
		assertTrue(read("users_programs.xml").contains("<name>я*</name>"));
	}

	@Test
	public void aRemovedFolderFailsTheSaveAndTheBrowserThenCreatesInInternalStorage() throws Exception {
		openList();
		// A subfolder of the files folder, removed later after a save has landed in it.
		File sub = new File(p.getFilesDir(), "sub");
		sub.mkdir();
		shadowOf(p).clickMenuItem(ProgramsActivity.IDCM_CREATE);
		enter("Мой");
		shadowOf(p).clickMenuItem(104);
		Activity browser = next(p);
		// Enters the folder, then names the file there.
		clickEntry(browser, "sub");
		newFile(browser, "mine");
		returnResult(browser, p);
		File mine = new File(sub, "mine.xml");
		// The save into the subfolder is confirmed by both the file and the params_data_saved
		// toast.
		waitFor(() -> mine.exists() && ShadowToast.showedToast(p.getString(R.string.params_data_saved)));

		// the folder is removed: the next save fails and says so
		mine.delete();
		sub.delete();
		// With the folder gone, the next parameter change saves to the same path and reports that
		// it could not.
		pick(R.id.param_T_press, 300);
		assertEquals("Данные не сохранены", ShadowToast.getTextOfLatestToast());

		// the browser lists the storage roots, which can't be deleted
		shadowOf(p).clickMenuItem(104);
		browser = next(p);
		ListView lv = (ListView) browser.findViewById(android.R.id.list);
		shadowOf(lv).populateItems();
		// Long-presses the first entry and chooses its delete item; the browser stays open and
		// usable afterwards.
		lv.getChildAt(0).performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // delete
		idle();
		// again.xml lands in the files folder, not in the removed subfolder.
		newFile(browser, "again");
		returnResult(browser, p);
		File again = new File(p.getFilesDir(), "again.xml");
		waitFor(again::exists);
		assertTrue(read("again.xml").contains("<name>Мой*</name>"));
	}

	@Test
	public void atTheFilesystemRootWithoutExternalMediaTheSecondEntryIsAFolder() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		openList();
		shadowOf(p).clickMenuItem(101);
		Activity browser = next(p);
		// Climbs with .. until no parent entry heads the list.
		while (entries(browser).get(0).equals("..")) {
			clickEntry(browser, "..");
		}
		// The second entry at the top must open as a folder when clicked, so the title becomes its
		// path under /.
		String second = entries(browser).get(1);
		shadowOf((ListView) browser.findViewById(android.R.id.list)).performItemClick(1);
		idle();
		assertEquals(new File("/", second).getPath(), browser.getTitle().toString());
	}

	@Test
	public void anExistingFileIsOverwrittenOrDeletedOnlyAfterConfirmation() throws Exception {
		openList();
		write("old.xml", "<programs/>");
		shadowOf(p).clickMenuItem(ProgramsActivity.IDCM_CREATE);
		enter("Мой");
		shadowOf(p).clickMenuItem(104);
		Activity browser = next(p);
		clickEntry(browser, "old.xml");
		// Choosing an existing file while saving asks first; the negative button keeps the browser
		// open and the file unchanged.
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Перезаписать файл 'old.xml'?", shadowOf((AlertDialog) d).getTitle().toString());
		button(d, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(browser.isFinishing());
		clickEntry(browser, "old.xml");
		// Confirming writes the program into old.xml and finishes the browser.
		button(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		returnResult(browser, p);
		waitFor(() -> read("old.xml").contains("<name>Мой*</name>"));

		shadowOf(p).clickMenuItem(101);
		browser = next(p);
		// Delete mode starts with a prompting toast; after the declined try, the menu item is
		// chosen again before the second one.
		shadowOf(browser).clickMenuItem(102); // delete
		assertEquals("Выберите файл для удаления", ShadowToast.getTextOfLatestToast());
		clickEntry(browser, "old.xml");
		button(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(new File(p.getFilesDir(), "old.xml").exists());
		shadowOf(browser).clickMenuItem(102);
		clickEntry(browser, "old.xml");
		button(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(p.getFilesDir(), "old.xml").exists());
		assertEquals("old.xml удалён", ShadowToast.getTextOfLatestToast());
		// The deleted file also leaves the browser's list.
		assertFalse(entries(browser).contains("old.xml"));
	}

	@Test
	public void factoryProgramsRefuseRenameAndDeleteAndFactoryResetRestoresThem() throws Exception {
		openList();
		// Position 1 is Valplast, a factory program: rename and delete only show a toast, and the
		// list is unchanged.
		context(1, ProgramsActivity.IDCM_RENAME);
		assertEquals("Заводскую программу переименовать нельзя", ShadowToast.getTextOfLatestToast());
		context(1, ProgramsActivity.IDCM_DELETE);
		assertEquals("Заводскую программу удалить нельзя", ShadowToast.getTextOfLatestToast());
		assertEquals("Bredent Bio XS,Valplast,Акрил," + SPECIAL, names());

		shadowOf(list()).performItemClick(1);
		idle();
		// Factory parameters can still be edited and are saved to factory_programs.xml.
		pick(R.id.param_T_press, 300);
		assertTrue(read("factory_programs.xml").contains("<T_press>300</T_press>"));
		// After a confirmed factory reset, the pane shows Valplast with 290 again, not the 300
		// just set.
		shadowOf(p).clickMenuItem(105); // factory reset
		button(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Valplast", text(R.id.mass_name));
		assertEquals("290 11 5.0 12 Картридж S", params());
	}

	@Test
	public void pressureIsKeptInsideThePressRangeAndTheModePickerSetsTheFlags() throws Exception {
		openList();
		shadowOf(list()).performItemClick(0);
		idle();
		// The mode button is disabled for this program, and resuming the screen must not enable
		// it.
		assertEquals("Ручной", text(R.id.program_mode)); // Bredent Bio XS runs only by hand
		assertFalse(p.findViewById(R.id.program_mode).isEnabled());
		comeBack(p);
		assertFalse(p.findViewById(R.id.program_mode).isEnabled());
		shadowOf(list()).performItemClick(1); // Valplast, flags 0
		idle();
		assertEquals("Автомат", text(R.id.program_mode));
		// 0 and 3 would make 0.3, but the value shown is raised to 0.5.
		pick(R.id.param_P_press, 0, 3);
		assertEquals("0.5", text(R.id.param_P_press));
		// 6.4 on the first cartridge is cut to 6.0.
		pick(R.id.param_P_press, 6, 4);
		assertEquals("6.0", text(R.id.param_P_press));
		// On the fifth cartridge (index 4), 6.4 is kept, shown as MAX and saved as 6.4.
		pick(R.id.cartridge_type, 4);
		pick(R.id.param_P_press, 6, 4);
		assertEquals("MAX", text(R.id.param_P_press)); // 6.4 kept on the fifth cartridge
		assertTrue(read("factory_programs.xml").contains("<P_press>6.4</P_press>"));

		// Picks 1, 2 and 0 show Ручной, Полуавтомат and Автомат; for Valplast, whose flags start
		// at 0, the second writes flags 17 and the third removes that value again.
		pick(R.id.program_mode, 1);
		assertEquals("Ручной", text(R.id.program_mode));
		pick(R.id.program_mode, 2);
		assertEquals("Полуавтомат", text(R.id.program_mode));
		assertTrue(read("factory_programs.xml").contains("<flags>17</flags>"));
		pick(R.id.program_mode, 0);
		assertEquals("Автомат", text(R.id.program_mode));
		assertFalse(read("factory_programs.xml").contains("<flags>17</flags>"));
	}

	// --- helpers ---

	private void openList() throws Exception {
		if (main == null) {
			connect(1, 3, 10);
		}
		main.findViewById(R.id.btn_select_programs).performClick();
		// The list is opened from the intent that the button started.
		p = next(main);
		// Runs posted main-thread work so the list and pane are filled before the checks.
		idle();
	}

	private ListView list() {
		return (ListView) p.findViewById(android.R.id.list);
	}

	private String names() {
		List<String> n = new ArrayList<>();
		// The adapter's items are the program names as strings.
		for (int i = 0; i < list().getCount(); i++) {
			n.add((String) list().getItemAtPosition(i));
		}
		return String.join(",", n);
	}

	private String text(int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	/** T_press, t_hold, P_press, t_press and the cartridge as the detail pane shows them. */
	private String params() {
		return String.join(" ", text(R.id.param_T_press), text(R.id.param_t_hold), text(R.id.param_P_press),
				text(R.id.param_t_press), text(R.id.cartridge_type));
	}

	/** Long-presses a row of the program list and chooses an item of its context menu. */
	private void context(int position, int itemId) {
		ListView lv = list();
		// populateItems makes the ListView create its row views, which getChildAt needs.
		shadowOf(lv).populateItems();
		// Children are counted from the first visible row, hence the offset.
		lv.getChildAt(position - lv.getFirstVisiblePosition()).performLongClick();
		idle();
		// The item's position is its id minus IDCM_COPY, so the context menu is expected to list
		// its items in id order, starting with IDCM_COPY at 0.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(itemId - ProgramsActivity.IDCM_COPY);
		idle();
	}

	/** Types a name into the open name dialog and confirms it. */
	private void enter(String name) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edit_name)).setText(name);
		button(d, AlertDialog.BUTTON_POSITIVE);
	}

	private static void button(Dialog d, int which) {
		((AlertDialog) d).getButton(which).performClick();
		// The click's follow-up work is posted, so the looper runs it before returning.
		idle();
	}

	/** Opens a parameter's picker dialog, sets it and confirms; waits until the save is written. */
	private void pick(int buttonId, int... values) {
		// A disabled button fails here, so a pick never passes silently on a locked field.
		assertTrue(p.findViewById(buttonId).isEnabled());
		p.findViewById(buttonId).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((NumberPicker) d.findViewById(R.id.np_param)).setValue(values[0]);
		// A second value goes to the decimal picker, so 4, 5 sets 4.5.
		if (values.length > 1) {
			((NumberPicker) d.findViewById(R.id.np_param_decimal)).setValue(values[1]);
		}
		// Each confirmed value ends in a toast from the save, and a rise in the toast count is the
		// sign that it was written.
		int toasts = ShadowToast.shownToastCount();
		button(d, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
	}

	private static List<String> entries(Activity browser) {
		ListView lv = (ListView) browser.findViewById(android.R.id.list);
		List<String> e = new ArrayList<>();
		for (int i = 0; i < lv.getCount(); i++) {
			e.add((String) lv.getItemAtPosition(i));
		}
		return e;
	}

	/** Names a new file in the browser's current folder and confirms it. */
	private static void newFile(Activity browser, String name) {
		// Menu item 103 opens the dialog for a new file's name.
		shadowOf(browser).clickMenuItem(103);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.save_file_name)).setText(name);
		button(d, AlertDialog.BUTTON_POSITIVE);
	}

	private static void clickEntry(Activity browser, String name) {
		ListView lv = (ListView) browser.findViewById(android.R.id.list);
		// The name must be listed, as indexOf gives -1 otherwise.
		shadowOf(lv).performItemClick(entries(browser).indexOf(name));
		idle();
	}

	private void write(String name, String xml) throws Exception {
		// Uses main's files folder, so connect or openList must have run first.
		Files.write(new File(main.getFilesDir(), name).toPath(), xml.getBytes(UTF_8));
	}

	private String read(String name) {
		try {
			// Any read error, a missing file included, gives an empty string, so contains checks
			// come out false and waitFor keeps polling instead of throwing.
			return new String(Files.readAllBytes(new File(main.getFilesDir(), name).toPath()), UTF_8);
		} catch (Exception e) {
			return "";
		}
	}
}
