/*
 * Manages the list of press programs kept in the shared static masses list. It loads them from a
 * factory XML file in private app storage, restoring that file from a raw resource when it is
 * absent, and then appends the programs from a user XML file. It lets the user create, copy,
 * rename and delete user programs and edit each cartridge's parameters through managed dialogs,
 * and it writes changes back on a background thread. User programs are told apart from factory
 * ones only by a trailing "*" in the name, and saving splits the list on that mark into two files.
 * The field fl names both the file that loading reads and the file that user programs are saved
 * to, so it must be set before either runs. A Handler on the UI thread receives completion
 * messages from the worker threads and shows toasts or finishes the activity.
 */
package ru.draletra.termopress3;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class ProgramsActivity extends FragmentActivity implements HeadlinesFragment.OnHeadlineSelectedListener {
    /**
     * Message codes the worker threads post to hndlr. PROGRAM_SAVED is also sent as the
     * ACTION_FILE extra when the browse activity is asked for a save target.
     */
    public static final int PROGRAM_SAVED = 100;
    public static final int PROGRAM_LOADED = 101;
    public static final int PROGRAM_ADDED = 102;
    /**
     * Managed dialog ids passed to showDialog. The create, copy, rename, delete and save ids also
     * serve as request codes that onActivityResult switches on.
     */
    public static final int IDD_ABOUT = 0;
    public static final int IDD_ERROR = 1;
    public static final int IDD_CREATE_PROGRAM = 2;
    public static final int IDD_COPY_PROGRAM = 3;
    public static final int IDD_RENAME_PROGRAM = 4;
    public static final int IDD_DELETE_PROGRAM = 5;
    public static final int IDD_SAVE_PROGRAM = 6;
    public static final int IDD_INDETERMINATE_SAVING_PROGRESS = 7;
    public static final int IDD_INDETERMINATE_LOADING_PROGRESS = 8;
    public static final int IDD_FACTORY_MASS = 9;
    public static final int IDD_PARAM_T_PRESS = 10;
    public static final int IDD_PARAM_t_HOLD = 11;
    public static final int IDD_PARAM_P_PRESS = 12;
    public static final int IDD_PARAM_t_PRESS = 13;
    public static final int IDD_SELECT_CARTRIDGE = 14;
    public static final int IDD_SELECT_PROGRAM_MODE = 15;
    public static final int IDD_ATTENTION_NYLON = 16;
    public static final int IDD_ATTENTION_DRYING = 17;

    /**
     * Request codes for activities started for a result. OPEN_FILE_MASS_ACTIVITY covers both
     * opening and save-as, and the two are told apart by the result code.
     */
    public static final int OPEN_FILE_MASS_ACTIVITY = 25;
    public static final int ADD_FILE_MASS_ACTIVITY = 26;
    public static final int CHANGE_PARAMETERS_ACTIVITY = 27;

    /**
     * Ids for action bar items and context commands. onContextSelect compares its first argument
     * against IDCM_COPY, IDCM_RENAME and IDCM_DELETE.
     */
    public static final int IDCM_CREATE = 50;
    public static final int IDCM_COPY = 51;
    public static final int IDCM_RENAME = 52;
    public static final int IDCM_DELETE = 53;

    /**
     * Ids for the overflow menu items. IDM_ADD_MASS is also sent as the ACTION_FILE extra when the
     * browse activity is asked to pick a file to open.
     */
    private static final int IDM_ADD_MASS = 101;
    private static final int IDM_LOAD_MASS = 102;
    private static final int IDM_SAVE_MASS = 103;
    private static final int IDM_SAVE_MASS_AS = 104;
    private static final int IDM_FACTORY_MASS = 105;

    /**
     * Extra keys shared with BrowseMassesActivity and MessagesActivity for passing file names,
     * titles, edit text and button labels.
     */
    public static final String ACTION_FILE = "action_file";
    public static final String MASSES_FILE = "masses_file";
    public static final String MESSAGE_TITLE = "message_title";
    public static final String MESSAGE_EDIT = "message_edit";
    public static final String MESSAGE_BUTTON_POSITIVE = "message_button_positive";
    public static final String MESSAGE_BUTTON_NEGATIVE = "message_button_negative";

    /**
     * Cartridge display names read from string resources in onCreate. createUserMass copies them
     * into every new program, so they stay null until some instance has run onCreate.
     */
    public static String CART1;
    public static String CART2;
    public static String CART3;
    public static String CART4;
    public static String CART5;

    /**
     * The one program list, shared with the fragments through getMasses and getMass. Because it is
     * static it outlives any single activity, which is why onCreate and the factory reset clear it
     * before loading.
     */
    private static ArrayList<MassesStructure> masses = new ArrayList<MassesStructure>();

    /**
     * Labels shown by the program-mode picker. Indexes 0 and 1 map to bit 0 of fFlags, and index 2
     * maps to bit 0x10.
     */
    private String[] sModes;

    /**
     * Set by onArticleSelected and onContextSelect. getMass and every parameter dialog index
     * masses with it, so it must point inside the list before they run.
     */
    static int list_position;		// текущая позиция в списке программ
    /**
     * Set when the user agrees to save on exit, so that handling PROGRAM_SAVED finishes the
     * activity once the write has completed.
     */
    private boolean bQuitProgram;
    /**
     * Static dirty flag. Adding, copying, renaming, deleting, appending from a file and
     * setProgramChanged set it. It is cleared when a save completes or when the user declines to
     * save.
     */
    private static boolean bProgramChanged;
    /**
     * Set by the add-from-file menu item so that the next successful OPEN_FILE result appends to
     * the list instead of clearing it. It is reset after that single use.
     */
    private boolean bAddMasses;

    private ActionBar ab;
    private ProgressDialog pdlg;	// диалог ожидания сохранения/загрузки
    private SharedPreferences prefs;		// настройки приложения
    private File path;
    /**
     * The file LoadProgramsFromFile reads and saveDialogThread writes user programs to. After
     * onCreate it points at users_programs.xml even when that file does not exist yet.
     */
    private File fl;
    /**
     * Name shown in the copy, rename and delete dialogs. The trailing "*" is removed for copy and
     * rename, and it is set before those dialogs are shown.
     */
    private String sName;
    /**
     * Shared picker reference. Each parameter dialog's OK handler reads np, so onCreateDialog and
     * onPrepareDialog point it at the picker of the dialog about to appear.
     */
    private NumberPicker np;
    private int np_value;		// значение нумбер пикера
    /**
     * Second picker, used only by the P_press dialog for the single digit after the point.
     * np_value_decimal holds its value.
     */
    private NumberPicker np_decimal;
    private int np_value_decimal;

    /**
     * Worker thread references. saveParameters creates a fresh save thread on every call, because
     * a Thread object can be started only once.
     */
    private addDialogThread mAddDialogThread = null;
    private saveDialogThread mSaveDialogThread = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_mass);
        // Keeps the display on while this screen is showing and turns the screen on when the
        // window appears.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        CART1 = getString(R.string.cartridge1);
        CART2 = getString(R.string.cartridge2);
        CART3 = getString(R.string.cartridge3);
        CART4 = getString(R.string.cartridge4);
        CART5 = getString(R.string.cartridge5);

        // Order matters: the mode picker index doubles as the mode number encoded into fFlags.
        sModes = new String[] {getString(R.string.mode1), getString(R.string.mode2), getString(R.string.mode3) };

        ab = getActionBar();
        ab.setBackgroundDrawable(new ColorDrawable(0xFF0099CC));
        ab.setTitle("ВЫБОР ПРОГРАММ");
        ab.setDisplayHomeAsUpEnabled(false);
        bQuitProgram = false;
        bProgramChanged = false;
        bAddMasses = false;
        // One progress dialog, created here and returned by onCreateDialog for both the saving and
        // the loading progress ids.
        pdlg = new ProgressDialog(this);
        // Restore preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // путь к заводскому файлу программ
        path = getFilesDir();
        // The factory file lives in the app's private files directory. fl is assigned here because
        // LoadProgramsFromFile takes its input from that field.
        fl = new File(path,"factory_programs.xml");
        if (!fl.exists()) {	// если файла с заводскими программами нет, то пытаемся его создать
            restoreFactoryParams();
            Toast.makeText(this, R.string.str_params_restored, Toast.LENGTH_SHORT).show();
        }
        // считываем программы из файла
        // сначала заполняем заводскими программами
        masses.clear();
        // Load order matters: factory programs come first and user programs are appended after
        // them. Both copies are kept when names coincide, and each load ends with a re-sort.
        LoadProgramsFromFile();
        // а поверх заполняем пользовательскими программами - они могут быть как с такими же названиями, так и с другими
        fl = new File(path,"users_programs.xml");
        if (fl.exists()) {
            LoadProgramsFromFile();	// пользовательский файл дополняет
        }
        // во фрагменте с заголовками
        if (findViewById(R.id.fragment_container) != null) {
            if (savedInstanceState != null) { // активити пересоздана с сохраненным состоянием - фрагмент уже есть
                return;
            }
            // Passes the launching intent's extras to the headline list. This path runs only in
            // the one-pane layout, where fragment_container exists.
            firstFragment.setArguments(getIntent().getExtras());	// добавление фрагмента с исходными параметрами
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, firstFragment).commit();
        }
        // Reached only when there is no saved state or the layout has no fragment_container,
        // because of the early return above.
        if (MainActivity.getMode() == 4) {	// если режим 4 - сразу запускаем
            // The program index is read from preferences and defaults to 0. createUserMass stores
            // the position of the last program it created under this key.
            int current_program_number = prefs.getInt(getString(R.string.pr_current_program_number), 0);
            MainActivity.setTabletMode();
            Intent intent = new Intent(getApplicationContext(),RunProgActivity.class);
            intent.putExtra("current_position", current_program_number);
            startActivity( intent );
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Do nothing, we'll handle orientation changes ourselves!
    }

    @Override
    public void onStart() {
        // When MainActivity reports a return to the main menu, pending changes are saved and the
        // activity closes. saveParameters only starts the background write, so finish() runs
        // without waiting, and the PROGRAM_SAVED toast follows later.
        super.onStart();
        // при возврате в главное меню сохраняем изменения и закрываемся
        if (MainActivity.getBackToMainMenu()) {
            if (bProgramChanged) {
                //save data
                saveParameters();
            }
            this.finish();
        }
    }

    /**
     * Returns the live shared list itself, so any change a caller makes becomes part of what is
     * saved.
     */
    public static ArrayList<MassesStructure> getMasses() {
        return masses;
    }
    /**
     * Reads masses at list_position. It throws IndexOutOfBoundsException when the index is outside
     * the list, for example right after the last program has been deleted.
     */
    public static MassesStructure getMass() {
        return masses.get(list_position);
    }

    /**
     * Headline list fragment added in onCreate. checkForExit uses its isVisible() result to decide
     * whether to ask about saving.
     */
    HeadlinesFragment firstFragment = new HeadlinesFragment();

    /**
     * Builds a user program with five cartridges taken from CART1..CART5 and default parameters,
     * appends it and re-sorts. It then saves the new program's sorted index in preferences as the
     * current program number.
     */
    public void createUserMass(String NewName) {
        MassesStructure mass = new MassesStructure();
        StringBuilder sbName = new StringBuilder();
        sbName.append(NewName);
        // The trailing "*" marks the program as a user program. Saving, rename and delete all rely
        // on this mark.
        sbName.append("*");
        mass.MassName = sbName.toString();
        mass.Cartridges.add(CART1);
        mass.Cartridges.add(CART2);
        mass.Cartridges.add(CART3);
        mass.Cartridges.add(CART4);
        mass.Cartridges.add(CART5);
        mass.CurrentCartridge = 0;
        // One parameter map per cartridge, in cartridge order. The defaults fall inside the
        // pickers' ranges: T_press 100 is within 100..400, both times of 1 are within 1..30, and
        // P_press 0.5 is the lowest value the P_press dialog allows.
        for( int i=0; i < mass.Cartridges.size(); i++ ) {
            Map<String, String> simplemass = new HashMap<String, String>();
            simplemass.put("P_press", "0.5"); // 0.5 кгс/см2 на картриджах
            simplemass.put("T_press", "100"); // 100 град
            simplemass.put("t_hold", "1"); // 1 мин
            simplemass.put("t_press", "1");  // 1 минута в прессе
            mass.MassParams.add( simplemass );
        }
        masses.add(mass);
        bProgramChanged = true;	// если что-то добавили, то будем сохранять файл
        // Sorting can move the new entry, so its index is searched for afterwards rather than
        // taken from the add.
        reSortMasses();

        // For example, a new "A*" that sorts to index 0 stores 0. If another program already has
        // the same name ignoring case, the first match found is stored.
        for( int i=0; i < masses.size(); i++ ) {
            if (masses.get(i).MassName.equalsIgnoreCase(sbName.toString())) {
                prefs.edit()
                        .putInt(getString(R.string.pr_current_program_number), i)
                        .commit();
                break;
            }
        }
    }

    /**
     * Builds the new program from ms using MassesStructure's copy constructor, replaces its name
     * with NewName plus the user mark, appends it and re-sorts. list_position is not moved to
     * point at the copy.
     */
    public void copyUserMass(MassesStructure ms, String NewName) {
        MassesStructure mass = new MassesStructure(ms);
        mass.MassName = NewName + "*";
        masses.add(mass);
        bProgramChanged = true;	// если что-то добавили, то будем сохранять файл
        reSortMasses();
    }

    /**
     * pos is the index before re-sorting. After the sort list_position and the stored current
     * program number follow the renamed entry to its new index. Factory programs become user
     * programs through the added "*".
     */
    public void renameUserMass(int pos, String NewName) {
        MassesStructure mass = masses.get(pos);
        mass.MassName = NewName + "*";
        bProgramChanged = true;	// если что-то изменили, то будем сохранять файл
        reSortMasses();
        list_position = masses.indexOf(mass);
        prefs.edit().putInt(getString(R.string.pr_current_program_number), list_position).commit();
    }

    /**
     * Removes the program at pos and re-sorts. remove throws when pos is outside the list; a
     * list_position left past the end falls back to 0.
     */
    public void deleteUserMass(int pos) {
        masses.remove(pos);
        bProgramChanged = true;	// если что-то удалили, то будем сохранять файл
        reSortMasses();
        if (list_position >= masses.size())
            list_position = 0;
    }
    // сортировка программ по имени, программы "инжекция" и "сушка" переносятся в конец списка
    private void reSortMasses() {
        // сортировка по имени
        Collections.sort(masses, new Comparator<MassesStructure>() {
            // String.compareTo compares UTF-16 code units, so case matters: uppercase Latin sorts
            // before lowercase, and Cyrillic sorts after Latin. "AB" comes before "AB*" because it
            // is a prefix of it.
            @Override public int compare(MassesStructure o1, MassesStructure o2) {
                return (o1.MassName).compareTo( o2.MassName);
            }
        });

        int i;
        // Finds the first name equal to "инжекция" ignoring case. i ends at size() when there is
        // no match.
        for( i=0; i < masses.size(); i++ ) {
            if (masses.get(i).MassName.equalsIgnoreCase("инжекция")) {
                break;
            }
        }
        // Remove-then-append keeps the rest of the list sorted. Because this move runs before the
        // one below, the list ends with "инжекция" followed by "сушка" when both exist.
        if (i < masses.size()) {
            MassesStructure ms = new MassesStructure(masses.get(i));
            masses.remove(i);
            masses.add(ms);
        }

        for( i=0; i < masses.size(); i++ ) {
            if (masses.get(i).MassName.equalsIgnoreCase("сушка")) {
                break;
            }
        }
        if (i < masses.size()) {
            MassesStructure ms = new MassesStructure(masses.get(i));
            masses.remove(i);
            masses.add(ms);
        }
    }

    /**
     * Copies the bundled raw factory_programs resource over factory_programs.xml in the files
     * directory, using available() as the buffer size. An empty resource leaves the file
     * untouched. The path is stored in preferences before the copy, so it is recorded even if
     * writing fails, and IOExceptions are only logged.
     */
    private void restoreFactoryParams() {
        // путь к заводскому файлу программ
        try {
            final InputStream iFile = getResources().openRawResource(R.raw.factory_programs);
            if (iFile.available() > 0) {
                File fl = new File(path.getAbsolutePath() + "/factory_programs.xml");
                // сразу сохрняем имя файла заводских программ
                prefs.edit().putString(getString(R.string.pr_key_masses_filename),fl.getAbsolutePath()).commit();

                // The existing file is removed first so the fresh copy replaces it completely.
                if (fl.exists()) {
                    fl.delete();
                }

                byte[] resour = new byte[iFile.available()];
                iFile.read(resour);
                iFile.close();
                OutputStream os = new FileOutputStream(fl);
                os.write(resour);
                os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the selection and shows the program's details. In the two-pane layout the existing
     * detail fragment is updated in place. Otherwise a new detail fragment with the position as an
     * argument replaces the list and is pushed on the back stack, so Back returns to the list.
     */
    @Override
    public void onArticleSelected(int position) {
        // сохранить позицию
        list_position = position;
        // Capture the article fragment from the activity layout
        ArticleFragment articleFrag = (ArticleFragment)getSupportFragmentManager().findFragmentById(R.id.article_fragment);

        if (articleFrag != null) {
            // If article frag is available, we're in two-pane layout...
            // Call a method in the ArticleFragment to update its content
            articleFrag.updateArticleView(position);
        } else {
            // If the frag is not available, we're in the one-pane layout and must swap frags...
            // Create fragment and give it an argument for the selected article
            ArticleFragment newFragment = new ArticleFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            newFragment.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Replace whatever is in the fragment_container view with this fragment,
            // and add the transaction to the back stack so the user can navigate back
            transaction.replace(R.id.fragment_container, newFragment);
            transaction.addToBackStack(null);
            // Commit the transaction
            transaction.commit();
        }
    }

    /**
     * Lets fragments mark the list as changed after they edit a program directly, so that the
     * changes are saved on exit.
     */
    public static void setProgramChanged() {
        bProgramChanged = true;
    }


    /**
     * Starts a new saveDialogThread posting to hndlr and returns at once. Completion arrives as
     * PROGRAM_SAVED on the UI thread.
     */
    private void saveParameters() {
        mSaveDialogThread = new saveDialogThread(hndlr);
        mSaveDialogThread.start();

    }

    /**
     * Worker that writes the shared list into two XML files off the UI thread and then notifies
     * the handler.
     */
    public class saveDialogThread extends Thread {
        final private Handler mHandler;
        /**
         * Copies of the list and of the user file taken on the UI thread when the save is asked
         * for, so edits made while it writes don't reach the writer. They stand in for the
         * activity's fields of the same names.
         */
        final private ArrayList<MassesStructure> masses = new ArrayList<MassesStructure>();
        final private File fl = ProgramsActivity.this.fl;
        /** The save started before this one, which writes first so the newest copy ends up on disk. */
        private Thread previous = mSaveDialogThread;

        public saveDialogThread(Handler hndl) {
            mHandler = hndl;
            for (int i = 0; i < ProgramsActivity.masses.size(); i++) {
                masses.add(new MassesStructure(ProgramsActivity.masses.get(i)));
            }
        }
        /**
         * Builds the save timestamp as day.month.year hours:minutes:seconds with two-digit fields.
         * Calendar.MONTH counts from zero, hence the +1.
         */
        private String getProgramDate() {
            Calendar c = Calendar.getInstance(); 
            return String.format("%02d.%02d.%d %02d:%02d:%02d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR),
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        }
        /**
         * Serializes the programs whose user mark matches the requested side: with bFactory true
         * only names without "*" are written, and with false only names ending in "*". The
         * document is written to a temporary file next to fil, which then replaces fil. A null fil
         * writes nothing. Returns false when the write failed; exceptions are logged.
         */
        private boolean saveProgramsToFile(File fil, boolean bFactory) {
            if (fil != null) {
                // создадим временный файл
                final String parent = fil.getParent();
                final String name = fil.getName();
                // The temporary file gets a "~" prefix in the same directory, so the final rename
                // stays within one directory.
                File tmp_fl = new File(parent+"/~"+name);

                // The whole document is built in memory first, so a serializer exception leaves
                // both the temporary and the target file untouched.
                final StringWriter writer = new StringWriter();
                final XmlSerializer xml_ser = Xml.newSerializer();
                try {
                    xml_ser.setOutput(writer);
                    xml_ser.startDocument("utf-8", true);
                    xml_ser.startTag("", "programs");
                    xml_ser.startTag("", "product");
                    xml_ser.text(getString(R.string.dev_name));
                    xml_ser.endTag("", "product");
                    xml_ser.startTag("", "programs_date");
                    xml_ser.text(getProgramDate());
                    xml_ser.endTag("", "programs_date");
                    for (int i = 0; i < masses.size(); i++) {
                        // endsWith("*") != bFactory selects the side: for the factory file, "Pro"
                        // gives false != true, which is written, while "Pro*" gives true != true,
                        // which is skipped.
                        if (masses.get(i).MassName.endsWith("*") != bFactory) {
                            xml_ser.startTag("", "program");
                            xml_ser.startTag("", "number_cartridges");
                            // LoadProgramsFromFile does not read number_cartridges. It rebuilds
                            // the count from the cartridge elements it finds.
                            xml_ser.text(String.valueOf(masses.get(i).Cartridges.size()));
                            xml_ser.endTag("", "number_cartridges");
                            xml_ser.startTag("", "current_cartridge");
                            xml_ser.text(String.valueOf(masses.get(i).CurrentCartridge));
                            xml_ser.endTag("", "current_cartridge");
                            xml_ser.startTag("", "flags");
                            xml_ser.text(String.valueOf(masses.get(i).fFlags));
                            xml_ser.endTag("", "flags");
                            xml_ser.startTag("", "name");
                            xml_ser.text(masses.get(i).MassName);
                            xml_ser.endTag("", "name");
                            xml_ser.startTag("", "cartridges");
                            // Each cartridge name is followed by its parameters block as siblings
                            // inside cartridges. The loader pairs them by order, so MassParams
                            // must hold one map per cartridge at the same index c.
                            for (int c = 0; c < masses.get(i).Cartridges.size(); c++) {
                                xml_ser.startTag("", "cartridge");
                                xml_ser.text(masses.get(i).Cartridges.get(c));
                                xml_ser.endTag("", "cartridge");
                                xml_ser.startTag("", "parameters");
                                xml_ser.startTag("", "P_press");
                                xml_ser.text(masses.get(i).MassParams.get(c).get("P_press"));
                                xml_ser.endTag("", "P_press");
                                xml_ser.startTag("", "T_press");
                                xml_ser.text(masses.get(i).MassParams.get(c).get("T_press"));
                                xml_ser.endTag("", "T_press");
                                xml_ser.startTag("", "t_hold");
                                xml_ser.text(masses.get(i).MassParams.get(c).get("t_hold"));
                                xml_ser.endTag("", "t_hold");
                                xml_ser.startTag("", "t_press");
                                xml_ser.text(masses.get(i).MassParams.get(c).get("t_press"));
                                xml_ser.endTag("", "t_press");
                                xml_ser.endTag("", "parameters");
                            }
                            xml_ser.endTag("", "cartridges");
                            xml_ser.endTag("", "program");
                        }
                    }
                    xml_ser.endTag("", "programs");
                    xml_ser.endDocument();

                    // On Android the default charset of FileWriter is UTF-8, matching the encoding
                    // declared in the document header.
                    final FileWriter fw = new FileWriter(tmp_fl);
                    fw.write(writer.toString());
                    fw.close();

                    // The target is replaced only after the temporary file has been written
                    // completely.
                    if (fil.exists()) {
                        fil.delete();
                    }
                    return tmp_fl.renameTo(fil.getAbsoluteFile());
                }
                catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }            
            }  
            return fil == null;
        }
        /**
         * Once the save before it has finished, writes the factory programs to the fixed factory
         * file and the user programs to fl, then posts PROGRAM_SAVED with arg1 1 when both were
         * written and 0 when a write failed.
         */
        public void run() {
            try {
                if (previous != null) {
                    previous.join();
                }
            } catch (InterruptedException e) {
            }
            previous = null;
            boolean bSaved = saveProgramsToFile(new File(path,"factory_programs.xml"), true);
            bSaved &= saveProgramsToFile(fl, false);

            mHandler.obtainMessage(PROGRAM_SAVED, bSaved ? 1 : 0, 0).sendToTarget();
        }
    }

    /**
     * Worker that runs LoadProgramsFromFile off the UI thread against the current fl and then
     * posts PROGRAM_ADDED. The list is not cleared first, so the file's programs are appended.
     */
    public class addDialogThread extends Thread {
        final private Handler mHandler;

        public addDialogThread(Handler hndl) {
            mHandler = hndl;
        }

        public void run() {
            LoadProgramsFromFile();

            mHandler.obtainMessage(PROGRAM_ADDED).sendToTarget();
        }
    }

    /**
     * Created during field initialization on the UI thread, so handleMessage runs there and can
     * show toasts and call finish.
     */
    private Handler hndlr = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PROGRAM_SAVED:
                    // A failed write keeps the dirty flag and the activity open, and says so.
                    if (msg.arg1 == 0) {
                        bQuitProgram = false;
                        Toast.makeText(getApplicationContext(), R.string.params_data_not_saved, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // A completed save clears the dirty flag. If the save was requested from the
                    // exit prompt, the activity closes now that the data is written.
                    bProgramChanged = false;
                    Toast.makeText(getApplicationContext(), R.string.params_data_saved, Toast.LENGTH_SHORT).show();
                    if (bQuitProgram) {
                        finish();
                    }
                    break;
                case PROGRAM_ADDED:
                    // Programs appended from a file count as a change, so they are saved on exit.
                    bProgramChanged = true;
                    // далее сообщение о загрузке
                case PROGRAM_LOADED:
                    // The toast names the file that fl currently points to.
                    Toast.makeText(getApplicationContext(), String.format("%s %s", fl.getName(), getString(R.string.params_data_loaded)),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };


    /**
     * Handles replies from the file browser, from the name-entry and confirmation activities, and
     * from the save-on-exit prompt.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case OPEN_FILE_MASS_ACTIVITY:
                if (resultCode == Activity.RESULT_OK) {
                    // Преобразуем String в File
                    try {
                        // The chosen file is remembered so the browser starts from it next time.
                        final String filename = data.getStringExtra(MASSES_FILE);
                        prefs.edit().putString(getString(R.string.pr_key_masses_filename),filename).commit();

                        // Programs added from a file are saved on exit to the file in use
                        // before; a loaded file becomes the one in use.
                        File target = fl;
                        fl = new File(filename);
                        // при добавлении программ список не очищается

                        if (bAddMasses) {
                            bAddMasses = false;
                            bProgramChanged = true;
                        } else {
                            masses.clear();
                            target = fl;
                        }
                        LoadProgramsFromFile();
                        fl = target;
                    }
                    catch (Exception e) {
                        // Any exception, for example from a reply without data, is shown as a long
                        // toast instead of ending the activity.
                        Toast.makeText(this,e.toString(),Toast.LENGTH_LONG).show();
                    }
                } else if (resultCode == Activity.RESULT_FIRST_USER) {
                    // RESULT_FIRST_USER is the save-as reply. The name gets .xml appended when
                    // missing, so "mine" becomes "mine.xml", and it becomes the target for user
                    // programs.
                    String filename = data.getStringExtra(MASSES_FILE);
                    if (!filename.endsWith(".xml")) {
                        filename += ".xml";
                    }
                    // сохранение
                    prefs.edit().putString(getString(R.string.pr_key_masses_filename), filename).commit();
                    fl = new File(filename);

                    saveParameters();
                }
                break;	// OPEN_FILE_MASS_ACTIVITY
            case IDD_CREATE_PROGRAM:
                if (resultCode == Activity.RESULT_OK) {
                    createUserMass(data.getStringExtra(ProgramsActivity.MESSAGE_EDIT));
                }
                break;
            case IDD_COPY_PROGRAM:
                if (resultCode == Activity.RESULT_OK) {
                    // Copies the program at list_position as it is when the reply arrives.
                    copyUserMass(masses.get(list_position), data.getStringExtra(ProgramsActivity.MESSAGE_EDIT));
                }
                break;
            case IDD_RENAME_PROGRAM:
                if (resultCode == Activity.RESULT_OK) {
                    renameUserMass(list_position, data.getStringExtra(ProgramsActivity.MESSAGE_EDIT));
                }
                break;
            case IDD_DELETE_PROGRAM:
                if (resultCode == Activity.RESULT_OK) {
                    deleteUserMass(list_position);
                }
                break;
            // Reply to the save question from checkForExit. Yes saves, and finishing waits for
            // PROGRAM_SAVED. No clears the dirty flag and finishes at once, leaving the edits
            // unsaved in the static list.
            case IDD_SAVE_PROGRAM:
                if (resultCode == Activity.RESULT_OK) {
                    bQuitProgram = true;
                    saveParameters();

                } else {
                    bProgramChanged = false;
                    finish();
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create and copy are shown as action bar buttons with text. The items added without flags
        // go to the overflow menu.
        menu.add(0, IDCM_CREATE, 0, R.string.menu_add).setIcon(R.drawable.ic_action_new).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, IDCM_COPY, 0, R.string.menu_copy).setIcon(R.drawable.ic_action_copy).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS
                        | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, IDM_ADD_MASS, 0, R.string.menu_add_mass);
        menu.add(0, IDM_SAVE_MASS_AS, 0, R.string.menu_save_mass_as);
        menu.add(0, IDM_FACTORY_MASS, 0, R.string.menu_factory);

        return true;	// return true so that the menu pop up is opened
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ob = true;	// возвращаем TRUE, пункт меню будет обработан в методе.
        Intent intent;
        switch (item.getItemId()) {		// получаем идентификатор выбранного пункта меню
            case IDCM_CREATE:    // добавить
                showDialog(IDD_CREATE_PROGRAM);
                break;
            case IDCM_COPY:    // копировать
                menuSelectedCopy();
                break;
            // Falls through into the load case after setting bAddMasses, so adding and loading
            // share the browse request and differ only in whether the list is cleared on return.
            case IDM_ADD_MASS:	// добавить программы из файла
                bAddMasses = true;
            case IDM_LOAD_MASS:	// загрузить программы из файла
                intent = new Intent(this, BrowseMassesActivity.class);
                intent.putExtra(MASSES_FILE, prefs.getString(getString(R.string.pr_key_masses_filename),""));
                // The browser receives IDM_ADD_MASS as its action for both open and add. The
                // difference between them is kept here in bAddMasses.
                intent.putExtra(ACTION_FILE, IDM_ADD_MASS);
                startActivityForResult(intent, OPEN_FILE_MASS_ACTIVITY);
                break;
            case IDM_SAVE_MASS:	// сохранение (пользовательских программ)
                // Resets the save target to the default user file before writing.
                fl = new File(path,"users_programs.xml");
                saveParameters();
                break;
            case IDM_SAVE_MASS_AS:	// выбор имени файла для сохранения в отдельной активити
                intent = new Intent(this, BrowseMassesActivity.class);
                intent.putExtra(MASSES_FILE, prefs.getString(getString(R.string.pr_key_masses_filename),""));
                // PROGRAM_SAVED as the action asks the browser for a save target. Its
                // RESULT_FIRST_USER reply is handled by the save branch in onActivityResult.
                intent.putExtra(ACTION_FILE, PROGRAM_SAVED);
                startActivityForResult(intent, OPEN_FILE_MASS_ACTIVITY);
                break;
            case IDM_FACTORY_MASS:
                showDialog(IDD_FACTORY_MASS);
                break;
            default:
                ob = false;
        }
        return ob;
    }

    /**
     * Builds each managed dialog the first time its id is shown. The Activity caches it and calls
     * onPrepareDialog before every later showing, which is where current values are reloaded.
     * Unknown ids return null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        LayoutInflater inflater;
        View layout;
        final EditText edit;		// используется во многих
        TextView text;
        final AlertDialog.Builder builder;
        int dot_pos;
        String str;


        switch (id) {
            
            case IDD_CREATE_PROGRAM:
                inflater = getLayoutInflater();
                // Inflates the shared name-entry layout. The create dialog leaves the field empty,
                // while copy and rename fill it with sName.
                layout = inflater.inflate(R.layout.edit, (ViewGroup) findViewById(R.id.edit_layout));
                edit = (EditText) layout.findViewById(R.id.edit_name);
                edit.requestFocus();
                text = (TextView) layout.findViewById(R.id.edit_text);

                text.setText(R.string.new_name);
                builder = new AlertDialog.Builder(this);
                builder.setView(layout);
                builder.setTitle(R.string.menu_add);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // createUserMass also stores the new program's index in preferences.
                        createUserMass(edit.getText().toString());
                        // проверяем видимость headline fragment
                        final HeadlinesFragment hFrag = (HeadlinesFragment)getSupportFragmentManager().findFragmentById(R.id.headlines_fragment);
                        // reAdapter refreshes the headline list so the re-sorted masses appear. It
                        // is skipped when that fragment is absent or not visible.
                        if (hFrag != null && hFrag.isVisible()) {
                            hFrag.reAdapter();
                        }
                    }
                });
                builder.setNegativeButton("Назад", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                result = builder.create();
                break;
            
            case IDD_COPY_PROGRAM:	// копировать
                inflater = getLayoutInflater();
                layout = inflater.inflate(R.layout.edit, (ViewGroup) findViewById(R.id.edit_layout));
                edit = (EditText) layout.findViewById(R.id.edit_name);
                edit.setText(sName);
                text = (TextView) layout.findViewById(R.id.edit_text);

                text.setText(R.string.new_name);
                builder = new AlertDialog.Builder(this);
                builder.setView(layout);
                builder.setTitle(R.string.menu_copy);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Uses list_position at the moment OK is pressed. That index was set when
                        // the copy was started from the menu or a context command.
                        copyUserMass(masses.get(list_position), edit.getText().toString());
                        // проверяем видимость headline fragment
                        final HeadlinesFragment hFrag = (HeadlinesFragment)getSupportFragmentManager().findFragmentById(R.id.headlines_fragment);
                        if (hFrag != null && hFrag.isVisible()) {
                            hFrag.reAdapter();
                        }
                    }
                });
                builder.setNegativeButton("Назад", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                result = builder.create();
                break;
            
            case IDD_RENAME_PROGRAM:	// переименовать
                inflater = getLayoutInflater();
                layout = inflater.inflate(R.layout.edit, (ViewGroup) findViewById(R.id.edit_layout));
                edit = (EditText) layout.findViewById(R.id.edit_name);
                edit.setText(sName);
                text = (TextView) layout.findViewById(R.id.edit_text);

                text.setText(R.string.new_name);
                builder = new AlertDialog.Builder(this);
                builder.setView(layout);
                builder.setTitle(R.string.menu_rename);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Renaming re-sorts the list, so the entry may move away from
                        // list_position.
                        renameUserMass(list_position, edit.getText().toString());
                        // проверяем видимость headline fragment
                        final HeadlinesFragment hFrag = (HeadlinesFragment)getSupportFragmentManager().findFragmentById(R.id.headlines_fragment);
                        if (hFrag != null && hFrag.isVisible()) {
                            hFrag.reAdapter();
                        }
                    }	// onClick
                });
                builder.setNegativeButton("Назад", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                result = builder.create();
                break;
            
            case IDD_DELETE_PROGRAM:	// удалить
                inflater = getLayoutInflater();
                layout = inflater.inflate(R.layout.edit, (ViewGroup) findViewById(R.id.edit_layout));
                edit = (EditText) layout.findViewById(R.id.edit_name);
                // The delete confirmation reuses the edit layout with the input field removed,
                // leaving only the question text.
                edit.setVisibility(View.GONE);	// убирает поле ввода
                text = (TextView) layout.findViewById(R.id.edit_text);
                text.setText(String.format("%s '%s'?", getString(R.string.delete_name), sName));
                builder = new AlertDialog.Builder(this);
                builder.setView(layout);
                builder.setTitle(R.string.menu_delete);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // After a delete, list_position may equal the list size if the last entry
                        // was removed.
                        deleteUserMass(list_position);
                        // проверяем видимость headline fragment
                        final HeadlinesFragment hFrag = (HeadlinesFragment)getSupportFragmentManager().findFragmentById(R.id.headlines_fragment);
                        if (hFrag != null && hFrag.isVisible()) {
                            hFrag.reAdapter();
                        }
                    }
                });
                builder.setNegativeButton("Назад", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                result = builder.create();
                break;
            
            // Building this dialog also starts the save thread, creating one with hndlr when none
            // exists yet. The spinner cannot be cancelled by the user.
            case IDD_INDETERMINATE_SAVING_PROGRESS:		// показываем диалог неизвесного времени сохранения файла
                pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);	// индикатор выполнения неопределнное время
                pdlg.setIndeterminate(true);
                pdlg.setMessage(getString(R.string.str_wait_while_saving));
                pdlg.setCancelable(false);
                if (mSaveDialogThread == null) {
                    mSaveDialogThread = new saveDialogThread(hndlr);
                }
                mSaveDialogThread.start();
                result = pdlg;
                break;
            
            case IDD_INDETERMINATE_LOADING_PROGRESS:	// показываем диалог неизвесного времени загрузки
                pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);	// индикатор выполнения неопределнное время
                pdlg.setIndeterminate(true);
                pdlg.setMessage(getString(R.string.str_wait_while_loading));
                pdlg.setCancelable(false);
                result = pdlg;
                break;
            
            // Factory reset: asks for confirmation, rewrites the factory file from the bundled
            // resource, and reloads both files into a cleared list.
            case IDD_FACTORY_MASS:	// заводские настройки
                builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.str_attention);
                builder.setMessage(R.string.attention_back_to_factory);	// сообщение
                builder.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        restoreFactoryParams();
                        // fl is reset because the factory load reads from it. It ends pointing at
                        // the user file again, as after onCreate.
                        fl = new File(path,"factory_programs.xml");
                        // считываем программы из файла
                        // сначала заполняем заводскими программами
                        masses.clear();
                        // User programs are reread unchanged from the user file, so only factory
                        // programs return to their bundled values. Unsaved edits in memory are
                        // lost, and the dirty flag is left as it was.
                        LoadProgramsFromFile();

                        fl = new File(path,"users_programs.xml");
                        if (fl.exists()) {
                            LoadProgramsFromFile();	// пользовательский файл дополняет
                        }
                        // теперь надо перерисовать fragment headline на новые данные

                        // проверяем видимость headline fragment
                        final HeadlinesFragment hFrag = (HeadlinesFragment)getSupportFragmentManager().findFragmentById(R.id.headlines_fragment);
                        if (hFrag != null && hFrag.isVisible()) {
                            hFrag.reAdapter();
                        }
                    }	// onClick
                });
                builder.setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                result = builder.create();
                break;
            
            case IDD_PARAM_T_PRESS:		// температура пресс формы
                inflater = getLayoutInflater();
                layout = inflater.inflate(R.layout.edit_param, (ViewGroup) findViewById(R.id.edit_parameter));
                text = (TextView) layout.findViewById(R.id.param_dimention);
                text.setText(R.string.dimen_grad);
                np = (NumberPicker) layout.findViewById(R.id.np_param);
                // Temperature range of 100..400. A stored value outside this range is not accepted
                // as is by the picker.
                np.setMinValue(100);
                np.setMaxValue(400);
                // Reads the current cartridge's value of the selected program. Integer.parseInt
                // throws NumberFormatException when the stored text is not a whole number such as
                // "100".
                np_value = Integer.parseInt(masses.get(list_position).MassParams.get(masses.get(list_position).CurrentCartridge).get("T_press"));
                np.setValue(np_value);
                builder = new AlertDialog.Builder(this);
                builder.setView(layout);
                builder.setTitle(R.string.rp_name_zone1);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Clearing focus commits any number typed into the picker's text field
                        // before getValue reads it.
                        np.clearFocus();

                        dialog.dismiss();
                        np_value = np.getValue();
                        masses.get(list_position).MassParams.get(masses.get(list_position).CurrentCartridge)
                                .put("T_press", String.valueOf(np_value));
                        // A confirmed edit is saved at once rather than on exit. PROGRAM_SAVED
                        // then clears the dirty flag.
                        saveParameters();

                        // The lookup finds a detail fragment only in the two-pane layout, where it
                        // is refreshed to show the new value.
                        ArticleFragment articleFrag = (ArticleFragment)getSupportFragmentManager().findFragmentById(R.id.article_fragment);
                        if (articleFrag != null) {
                            articleFrag.updateParams();
                        }
                    }	// onClick
                });
                builder.setNegativeButton(R.string.menu_back, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }	// onClick
                });
                builder.setCancelable(false);
                result = builder.create();
                break;
            
            case IDD_PARAM_t_HOLD:		// открытое время
                inflater = getLayoutInflater();
                layout = inflater.inflate(R.layout.edit_param, (ViewGroup) findViewById(R.id.edit_parameter));
                text = (TextView) layout.findViewById(R.id.param_dimention);
                text.setText(R.string.dimen_min);
                np = (NumberPicker) layout.findViewById(R.id.np_param);
                // Hold time range of 1..30. The stored value is parsed with Integer.parseInt, as
                // for temperature.
                np.setMinValue(1);
                np.setMaxValue(30);
                np_value = Integer.parseInt(masses.get(list_position).MassParams.get(masses.get(list_position).CurrentCartridge).get("t_hold"));
                np.setValue(np_value);
                builder = new AlertDialog.Builder(this);
                builder.setView(layout);
                builder.setTitle(R.string.dlg_param_t_hold);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        np.clearFocus();

                        dialog.dismiss();
                        np_value = np.getValue();
                        masses.get(list_position).MassParams.get(masses.get(list_position).CurrentCartridge)
                                .put("t_hold", String.valueOf(np_value));
                        saveParameters();

                        ArticleFragment articleFrag = (ArticleFragment)getSupportFragmentManager().findFragmentById(R.id.article_fragment);
                        if (articleFrag != null) {
                            articleFrag.updateParams();
                        }
                    }	// onClick
                });
                builder.setNegativeButton(R.string.menu_back, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }	// onClick
                });
                builder.setCancelable(false);
                result = builder.create();
                break;
            
            case IDD_PARAM_P_PRESS:		// сила зажима
                inflater = getLayoutInflater();
                layout = inflater.inflate(R.layout.edit_param, (ViewGroup) findViewById(R.id.edit_parameter));
                text = (TextView) layout.findViewById(R.id.param_dimention);
                text.setText(R.string.dimen_press);
                np = (NumberPicker) layout.findViewById(R.id.np_param);
                // запрет фокуса на вложенных элементах numberpicker
                np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                // Integer part of P_press in the range 0..6. The decimal picker below holds the
                // single digit after the point.
                np.setMinValue(0);
                np.setMaxValue(6);
                np_value = 0;
                np_value_decimal = 0;
                // значение из массивов
                str = masses.get(list_position).MassParams.get(masses.get(list_position).CurrentCartridge).get("P_press");
                // "0.5" gives dot_pos 1, an integer part of 0 and a decimal of 5. Text without a
                // dot leaves both at 0.
                dot_pos = str.indexOf(".");
                if (dot_pos != -1) { // в string всегда должна быть точка
                    np_value = Integer.parseInt(str.substring(0, dot_pos));
                    np_value_decimal = Integer.parseInt(str.substring(dot_pos+1));
                }

                np.setValue( np_value );

                // для P_press есть дробная часть
                text = (TextView) layout.findViewById(R.id.param_decimal_tv);
                // The decimal label and picker are hidden in the shared layout and made visible
                // only for P_press.
                text.setVisibility(View.VISIBLE);

                np_decimal = (NumberPicker) layout.findViewById(R.id.np_param_decimal);
                np_decimal.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                np_decimal.setVisibility(View.VISIBLE);
                np_decimal.setMinValue(0);
                np_decimal.setMaxValue(9);
                np_decimal.setValue(np_value_decimal);

                builder = new AlertDialog.Builder(this);
                builder.setView(layout);
                builder.setTitle(R.string.dlg_param_P_press);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog_int, int dlg_id) {

                        np.clearFocus();
                        np_decimal.clearFocus();

                        // получаем находяцщиеся там значения
                        dialog_int.dismiss();
                        np_value = np.getValue();
                        np_value_decimal = np_decimal.getValue();
                        // Enforces a minimum of 0.5: choosing 0 and 3 stores "0.5". Choosing 0 and
                        // 7 is kept as "0.7".
                        if (np_value == 0) {	// начиная с 0,5 кгс/см
                            if (np_value_decimal < 5) {
                                np_value_decimal = 5;
                            }
                        } else if (np_value >= 6) {	// если целая часть >=6, то для картриджей 0..3 дробная всегда 0
                            // For example, 6 and 4 on cartridge index 2 becomes "6.0", while the
                            // same choice on cartridge index 4 stays "6.4".
                            if (np_value_decimal > 0 && masses.get(list_position).CurrentCartridge < 4) {
                                np_value_decimal = 0;
                            }

                        }
                        // Stored as integer, dot, digit, so this text can be split again at the
                        // dot on the next load.
                        masses.get(list_position).MassParams.get(masses.get(list_position).CurrentCartridge).put("P_press",
                                String.format("%s.%s", np_value, np_value_decimal));
                        saveParameters();

                        ArticleFragment articleFrag = (ArticleFragment)getSupportFragmentManager().findFragmentById(R.id.article_fragment);
                        if (articleFrag != null) {
                            articleFrag.updateParams();
                        }
                    }	// onClick
                });
                builder.setNegativeButton(R.string.menu_back, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }	// onClick
                });
                builder.setCancelable(false);
                result = builder.create();
                break;
            
            case IDD_PARAM_t_PRESS:		// время запресовки
                inflater = getLayoutInflater();
                layout = inflater.inflate(R.layout.edit_param, (ViewGroup) findViewById(R.id.edit_parameter));
                text = (TextView) layout.findViewById(R.id.param_dimention);
                text.setText(R.string.dimen_min);
                np = (NumberPicker) layout.findViewById(R.id.np_param);
                np.setMinValue(1);
                np.setMaxValue(30);
                np_value = Integer.parseInt(masses.get(list_position).MassParams.get(masses.get(list_position).CurrentCartridge).get("t_press"));
                np.setValue(np_value);
                builder = new AlertDialog.Builder(this);
                builder.setView(layout);
                builder.setTitle(R.string.dlg_param_t_press);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        np.clearFocus();

                        dialog.dismiss();
                        np_value = np.getValue();
                        masses.get(list_position).MassParams.get(masses.get(list_position).CurrentCartridge)
                                .put("t_press", String.valueOf(np_value));
                        saveParameters();

                        ArticleFragment articleFrag = (ArticleFragment)getSupportFragmentManager().findFragmentById(R.id.article_fragment);
                        if (articleFrag != null) {
                            articleFrag.updateParams();
                        }
                    }	// onClick
                });
                builder.setNegativeButton(R.string.menu_back, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }	// onClick
                });
                builder.setCancelable(false);
                result = builder.create();
                break;
            
            // Cartridge choice: the picker shows cartridge names in place of numbers, and its
            // value is the cartridge index.
            case IDD_SELECT_CARTRIDGE:	// список картриджей
                inflater = getLayoutInflater();
                layout = inflater.inflate(R.layout.edit_param, (ViewGroup) findViewById(R.id.edit_parameter));
                text = (TextView) layout.findViewById(R.id.param_dimention);
                text.setVisibility(View.GONE);

                np = (NumberPicker) layout.findViewById(R.id.np_param);
                // запрет фокуса на вложенных элементах numberpicker
                np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                np.setMinValue(0);
                // With five cartridges the range is 0..4, matching the length of the displayed
                // names array.
                np.setMaxValue( masses.get(list_position).Cartridges.size() - 1 );
                String[] sc = new String[masses.get(list_position).Cartridges.size()];
                for( int i=0; i<masses.get(list_position).Cartridges.size(); i++) {
                    sc[i] = masses.get(list_position).Cartridges.get(i);
                }
                np.setDisplayedValues(sc);

                np_value = masses.get(list_position).CurrentCartridge;
                np.setValue( np_value );

                builder = new AlertDialog.Builder(this);
                builder.setView(layout);
                builder.setTitle(R.string.select_cartridge);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        np.clearFocus();

                    	/* User clicked OK so do some stuff */
                        dialog.dismiss();
                        // CurrentCartridge selects which parameter map the other parameter dialogs
                        // read and write.
                        np_value = np.getValue();

                        // запись номера текуощго картриджа
                        masses.get(list_position).CurrentCartridge = np_value;

                        saveParameters();

                        ArticleFragment articleFrag = (ArticleFragment)getSupportFragmentManager().findFragmentById(R.id.article_fragment);
                        if (articleFrag != null) {
                            articleFrag.updateParams();
                        }
                    }	// onClick
                });
                builder.setNegativeButton(R.string.menu_back, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }	// onClick
                });
                builder.setCancelable(false);
                result = builder.create();
                break;
            
            case IDD_SELECT_PROGRAM_MODE:	// режим программы
                inflater = getLayoutInflater();
                layout = inflater.inflate(R.layout.edit_param, (ViewGroup) findViewById(R.id.edit_parameter));
                text = (TextView) layout.findViewById(R.id.param_dimention);
                text.setVisibility(View.GONE);

                np = (NumberPicker) layout.findViewById(R.id.np_param);
                // запрет фокуса на вложенных элементах numberpicker
                np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                np.setMinValue(0);
                np.setMaxValue(2);
                np.setDisplayedValues(sModes);
                // текущий режим
                if ((masses.get(list_position).fFlags & 0x10) != 0) {
                    np_value = 2;	// 10b
                } else {
                    np_value = masses.get(list_position).fFlags & 1;
                    // учитывается только младший бит
                }
                np.setValue( np_value );

                builder = new AlertDialog.Builder(this);
                builder.setView(layout);
                builder.setTitle(R.string.str_program_mode);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        np.clearFocus();

                        dialog.dismiss();
                        np_value = np.getValue();
                        // Mode 2 only sets 0x10 and leaves bit 0 as it was. Modes 0 and 1 clear
                        // 0x10 and write bit 0, so 0x11 with mode 0 chosen becomes 0x00. Other
                        // bits are kept.
                        if (np_value == 2) {
                            masses.get(list_position).fFlags |= 0x10;
                        } else {
                            masses.get(list_position).fFlags &= ~0x10;
                            if ((np_value & 1) == 0) {
                                masses.get(list_position).fFlags &= ~1;
                            } else {
                                masses.get(list_position).fFlags |= 1;
                            }
                        }
                        saveParameters();

                        ArticleFragment articleFrag = (ArticleFragment)getSupportFragmentManager().findFragmentById(R.id.article_fragment);
                        if (articleFrag != null) {
                            articleFrag.updateParams();
                        }
                    }	// onClick
                });
                builder.setNegativeButton(R.string.menu_back, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }	// onClick
                });
                builder.setCancelable(false);
                result = builder.create();
                break;

            // Warning shown before a run. OK starts the run for the selected program, and the
            // other button opens the instruction video.
            case IDD_ATTENTION_NYLON:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.str_attention);
                builder.setMessage(R.string.attention_nylon);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        /* User clicked OK so do some stuff */
                        dialog.dismiss();
                        // The selected program is handed to MainActivity before RunProgActivity
                        // starts, and its list index goes along in the intent.
                        MainActivity.setMass(masses.get(list_position));
                        Intent intent = new Intent(getApplicationContext(),
                                RunProgActivity.class);
                        intent.putExtra("current_position", list_position);
                        startActivity( intent );
                    }	// onClick
                });
                builder.setNegativeButton(R.string.str_instruction, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Called before the video starts. onStart finishes this activity when
                        // MainActivity.getBackToMainMenu() is true on return.
                        MainActivity.resetBackToMainMenu();
                        Intent intent = new Intent(getApplicationContext(),
                                MediaPlayerDemo_Video.class);
                        startActivity( intent );
                    }	// onClick
                });
                builder.setCancelable(false);
                result = builder.create();
                break;

            // Informational warning with only an OK button, which just closes it.
            case IDD_ATTENTION_DRYING:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.str_attention);
                builder.setMessage(R.string.attention_drying_version);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }	// onClick
                });
                builder.setCancelable(false);
                result = builder.create();
                break;

            default:
                result = null;
        }

        return result;
    }

    /**
     * Runs before every showing of a managed dialog and reloads values from the selected program
     * and its current cartridge, since onCreateDialog ran only once and may hold values from
     * another program. It also points np at this dialog's picker, so the shared OK handler reads
     * the right one.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        EditText edit;
        TextView text;
        String str;
        int dot_pos;
        switch (id) {
            case IDD_PARAM_T_PRESS:	// температура
                np_value = Integer.parseInt(masses.get(list_position).MassParams.get(masses.get(list_position).CurrentCartridge).get("T_press"));
                np = (NumberPicker) dialog.findViewById(R.id.np_param);
                np.setValue(np_value);
                break;

            case IDD_PARAM_t_HOLD:	// открытое время
                np_value = Integer.parseInt(masses.get(list_position).MassParams.get(masses.get(list_position).CurrentCartridge).get("t_hold"));
                np = (NumberPicker) dialog.findViewById(R.id.np_param);
                np.setValue(np_value);
                break;

            case IDD_PARAM_P_PRESS:	// сила запресовки
                str = masses.get(list_position).MassParams.get(masses.get(list_position).CurrentCartridge).get("P_press");
                dot_pos = str.indexOf(".");
                // Text without a dot leaves np_value and np_value_decimal as they were from the
                // last use.
                if (dot_pos != -1) {
                    np_value = Integer.parseInt(str.substring(0, dot_pos));
                    np_value_decimal = Integer.parseInt(str.substring(dot_pos+1));
                }

                np = (NumberPicker) dialog.findViewById(R.id.np_param);
                np.setValue(np_value);
                ((NumberPicker) dialog.findViewById(R.id.np_param_decimal)).setValue(np_value_decimal);
                break;

            case IDD_PARAM_t_PRESS:	// время запресовки
                np_value = Integer.parseInt(masses.get(list_position).MassParams.get(masses.get(list_position).CurrentCartridge).get("t_press"));
                np = (NumberPicker) dialog.findViewById(R.id.np_param);
                np.setValue(np_value);
                break;

            case IDD_SELECT_CARTRIDGE:	// выбор картриджа
                np_value = masses.get(list_position).CurrentCartridge;

                np = (NumberPicker) dialog.findViewById(R.id.np_param);
                // The range is narrowed to 0..0 before new names are set, because
                // setDisplayedValues rejects an array shorter than the current range. A program
                // with fewer cartridges than the last one shown would otherwise throw.
                np.setMinValue(0);
                np.setValue(0);
                np.setMaxValue(0);
                String[] tmp_sc = new String[masses.get(list_position).Cartridges.size()];
                for( int i=0; i<masses.get(list_position).Cartridges.size(); i++) {
                    tmp_sc[i] = masses.get(list_position).Cartridges.get(i);
                }
                np.setDisplayedValues(tmp_sc);

                // The range is widened only after the names are in place, and the value is set
                // last because setValue is limited to the current range.
                np.setMaxValue(masses.get(list_position).Cartridges.size() - 1);
                np.setValue(np_value);
                break;

            case IDD_SELECT_PROGRAM_MODE:	// выбор режима
                if ((masses.get(list_position).fFlags & 0x10) != 0) {
                    np_value = 2;	// 10b
                } else {
                    np_value = masses.get(list_position).fFlags & 1;
                    // учитывается только младший бит
                }

                np = (NumberPicker) dialog.findViewById(R.id.np_param);
                np.setValue(np_value);
                break;

            // Copy and rename reuse the same layout, so both only refresh the name field with
            // sName.
            case IDD_COPY_PROGRAM:        // копировать
            case IDD_RENAME_PROGRAM:    // переименовать
                edit = (EditText) dialog.findViewById(R.id.edit_name);
                edit.setText(sName);
                break;

            // Rebuilds the delete question with the newly selected name.
            case IDD_DELETE_PROGRAM:    // удалить
                text = (TextView) dialog.findViewById(R.id.edit_text);
                text.setText(String.format("%s '%s'?", getString(R.string.delete_name), sName));
                break;
        }
    }

    // функция чтения и распаковки xml-файла программ
    private void LoadProgramsFromFile() {
        // Streams fl with an XmlPullParser and appends each program element to masses without
        // clearing the list, so callers set fl and clear the list first. Boolean flags track which
        // element is open, and TEXT events are routed by them.
        boolean bProgram = false;
        boolean bCartridges = false;
        boolean bCartridge = false;
        boolean bParameters = false;
        boolean bName = false;
        boolean bFlags = false;
        boolean bCurrentCartridge = false;
        boolean bP_press,bT_press,bt_hold,bt_press;
        bP_press=bT_press=bt_hold=bt_press=false; // инициализация
        MassesStructure tmp_ms = null;
        Map<String, String> tmp_map = null;

        XmlPullParser xpp;
        int eventType;
        FileInputStream fis = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

            xpp = factory.newPullParser();
            // If opening the file or setting up the parser fails, the message is shown and the
            // list is still re-sorted before returning.
            fis = new FileInputStream(fl);
            xpp.setInput(fis, "UTF-8");

            eventType = xpp.getEventType();
        }
        catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            closeQuietly(fis);
            reSortMasses();
            return;
        }
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                if (eventType == XmlPullParser.START_TAG) {
                    // Structural tags are matched ignoring case. A new MassesStructure starts at
                    // each program element.
                    if (xpp.getName().equalsIgnoreCase("program")) {	// считывается программа
                        bProgram = true;
                        tmp_ms = new MassesStructure();
                    } else if (xpp.getName().equalsIgnoreCase("current_cartridge")) {
                        bCurrentCartridge = true;
                    } else if (xpp.getName().equalsIgnoreCase("flags")) {
                        bFlags = true;
                    } else if (xpp.getName().equalsIgnoreCase("name")) {
                        bName = true;
                    } else if (xpp.getName().equalsIgnoreCase("cartridges")) { // считывается список картриджей
                        bCartridges = true;
                    } else if (xpp.getName().equalsIgnoreCase("cartridge")) {
                        bCartridge = true;
                    } else if (xpp.getName().equalsIgnoreCase("parameters")) {
                        bParameters = true;
                        // A fresh map starts at each parameters element and collects the four
                        // values that follow.
                        tmp_map = new HashMap<String, String>();
                    } else if (bParameters) {
                        if (xpp.getName().equals("P_press")) {
                            bP_press = true;
                        } else if (xpp.getName().equals("T_press")) {
                            bT_press = true;
                        } else if (xpp.getName().equals("t_hold")) {
                            bt_hold = true;
                        } else if (xpp.getName().equals("t_press")) {
                            bt_press = true;
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (xpp.getName().equalsIgnoreCase("program")) {
                        bProgram = false;
                        // A program is added only at its end tag, so a program cut off by a parse
                        // error is dropped while earlier ones stay.
                        masses.add(tmp_ms);
                    } else if (xpp.getName().equalsIgnoreCase("current_cartridge")) {
                        bCurrentCartridge = false;
                    } else if (xpp.getName().equalsIgnoreCase("flags")) {
                        bFlags = false;
                    } else if (xpp.getName().equalsIgnoreCase("name")) {
                        bName = false;
                    } else if (xpp.getName().equalsIgnoreCase("cartridges")) {
                        bCartridges = false;
                    } else if (xpp.getName().equalsIgnoreCase("cartridge")) {
                        bCartridge = false;
                    } else if (xpp.getName().equalsIgnoreCase("parameters")) {
                        bParameters = false;
                        // The map is added at the end of each parameters block, so map order
                        // follows cartridge order.
                        tmp_ms.MassParams.add(tmp_map);
                    } else if (bParameters) {
                        if (xpp.getName().equals("P_press")) {
                            bP_press = false;
                        } else if (xpp.getName().equals("T_press")) {
                            bT_press = false;
                        } else if (xpp.getName().equals("t_hold")) {
                            bt_hold = false;
                        } else if (xpp.getName().equals("t_press")) {
                            bt_press = false;
                        }
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    // Text outside a program element, such as product and programs_date, is
                    // ignored.
                    if (bProgram) {
                        if (bCurrentCartridge) {
                            // A parseInt failure here is caught below and ends the parse.
                            tmp_ms.CurrentCartridge = Integer.parseInt(xpp.getText());
                        } else if (bFlags) {
                            tmp_ms.fFlags = Integer.parseInt(xpp.getText());
                        } else if (bName) {
                            tmp_ms.MassName = xpp.getText();
                        } else if (bCartridges) {
                            // Both checks run because cartridge and parameters are siblings, so at
                            // most one of their flags is set at a time.
                            if (bCartridge) {
                                tmp_ms.Cartridges.add(xpp.getText());
                            }
                            if (bParameters) {
                                if (bP_press) {
                                    tmp_map.put("P_press", xpp.getText());
                                } else if (bT_press) {
                                    tmp_map.put("T_press", xpp.getText());
                                } else if (bt_hold) {
                                    tmp_map.put("t_hold", xpp.getText());
                                } else if (bt_press) {
                                    tmp_map.put("t_press", xpp.getText());
                                }
                            }
                        }
                    }
                }
                // Advances to the next event. The parser reports END_DOCUMENT at the end of the
                // input, which ends the loop.
                eventType = xpp.next();
            }
            catch (Exception e) {
                // Any exception ends the loop after a toast. Programs completed before it remain
                // in the list.
                Toast.makeText(this,e.getMessage(), Toast.LENGTH_LONG).show();
                eventType = XmlPullParser.END_DOCUMENT;
            }
        }
        closeQuietly(fis);
        // Every load ends sorted, with the two special programs at the end.
        reSortMasses();
    }

    private static void closeQuietly(InputStream is) {
        try {
            if (is != null) {
                is.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Prepares sName from the selected program and shows the copy dialog. The "*" is stripped so
     * the field shows a plain name, which copyUserMass marks again. Factory programs can be copied
     * too.
     */
    private void menuSelectedCopy() {
        // With a negative list_position, sName keeps its previous value.
        if (list_position >= 0) {
            sName = masses.get(list_position).MassName;
            // проверить на символ *
            // если * существует, значит это пользовательская программа - можно сохранить
            // если нет - нельзя сохранять, т.к. это заводская программа - сохранить пользовательскую не получится.
            if (sName.endsWith("*")) {
                sName = sName.substring(0, sName.length() - 1);
            }
        }
        showDialog(IDD_COPY_PROGRAM);
    }

    @Override
    public void onContextSelect(int item, int position) {
        if (position >= 0) {
            list_position = position;
            sName = masses.get(position).MassName;
        }
        if (item == IDCM_COPY) {
            menuSelectedCopy();
        } else if (item == IDCM_RENAME) {
            // Only user programs can be renamed. The mark is stripped for editing and added back
            // by renameUserMass.
            if (sName.endsWith("*")) {
                sName = sName.substring(0, sName.length() - 1);
                showDialog(IDD_RENAME_PROGRAM);
            } else {
                Toast.makeText(this, R.string.attention_cant_rename_factory, Toast.LENGTH_LONG).show();
            }
        } else if (item == IDCM_DELETE) {
            // Only user programs, those whose name ends in "*", can be deleted. Factory ones get a
            // warning toast.
            if (sName.endsWith("*")) {
                showDialog(IDD_DELETE_PROGRAM);
            } else {
                Toast.makeText(this, R.string.attention_cant_delete_factory, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns true after starting MessagesActivity to ask whether to save, and the answer arrives
     * as IDD_SAVE_PROGRAM in onActivityResult. Both branches send the same request. It returns
     * false without asking when nothing has changed or neither the detail nor the list fragment is
     * shown.
     */
    private boolean checkForExit() {
        if (bProgramChanged) {
            // в зависимости от того, какой фрагмент отображается, так и нужно спрашивать про сохранение данных

            final ArticleFragment articleFrag = (ArticleFragment)getSupportFragmentManager().findFragmentById(R.id.article_fragment);
            if (articleFrag != null) {
                Intent intent = new Intent(this, MessagesActivity.class);
                intent.putExtra(MESSAGE_TITLE, String.format("%s?",getString(R.string.str_save)));
                intent.putExtra(MESSAGE_EDIT, "");
                intent.putExtra(MESSAGE_BUTTON_POSITIVE, getString(R.string.str_yes));
                intent.putExtra(MESSAGE_BUTTON_NEGATIVE, getString(R.string.str_no));
                startActivityForResult(intent, IDD_SAVE_PROGRAM);

                return true;
            } else if (firstFragment.isVisible()) {
                Intent intent = new Intent(this, MessagesActivity.class);
                intent.putExtra(MESSAGE_TITLE, String.format("%s?",getString(R.string.str_save)));
                intent.putExtra(MESSAGE_EDIT, "");
                intent.putExtra(MESSAGE_BUTTON_POSITIVE, getString(R.string.str_yes));
                intent.putExtra(MESSAGE_BUTTON_NEGATIVE, getString(R.string.str_no));
                startActivityForResult(intent, IDD_SAVE_PROGRAM);

                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The repeat count of 0 limits this to the first event of a held key. With changes, Back
        // asks whether to save (checkForExit) and the answer finishes the activity; when nothing is
        // shown to ask over, the save runs in the background while super handles the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (checkForExit()) {
                return true;
            }
            if (bProgramChanged) { // если есть изменения при кнопке назад - сохраняем
                saveParameters();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
