/*
 * Lets the user walk directories and pick an .xml file, returning its absolute path under the
 * "masses_file" extra. The starting directory is the parent of the path passed in. When there is
 * no directory, a list of storage roots is shown instead: internal files, plus external files if
 * media are mounted. Every move sets path and calls fill, which rebuilds directoryEntries and the
 * adapter. browseTo then either descends or acts on the chosen file. That action is one of three:
 * offer deletion when delete mode is armed, return at once, or ask to resave. A dialog can also
 * take a typed name for a new file.
 */
package ru.draletra.termopress3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BrowseMassesActivity extends ListActivity 
{
	/**
	 * Current directory, or the picked file while a delete or resave dialog about it is open. Null
	 * means only the storage roots are listed.
	 */
	private File path;
	private String[] dirfilelist;
	private View cv;
	/**
	 * Rows as shown. The list position indexes this list directly, so a click or context menu maps
	 * back to the entry's name.
	 */
	private List<String> directoryEntries = new ArrayList<String>();
	
	/**
	 * IDM_BACK also serves as the default action value, meaning "return the picked path right
	 * away".
	 */
	private final static int IDM_BACK = 101;
	private final static int IDM_DELETE = 102;
	private final static int IDM_CREATE_NEW = 103;

	/**
	 * Armed by the Delete option item. The next file reaching browseTo is offered for deletion
	 * instead of being returned, and the flag is cleared then.
	 */
	private boolean bDeleteFile;
	
	private int action;
	
	/**
	 * Ids for showDialog. The Android managed-dialog calls create each dialog once and then reuse
	 * it.
	 */
	private static final int IDD_REQUEST_DELETE_FILE = 1;
	private static final int IDD_REQUEST_SAVE_FILE_NAME= 0;
	private static final int IDD_REQUEST_RESAVE_FILE = 2;

	
	/**
	 * Recomputed by fill each time the root list is built, and read by onListItemClick to know
	 * whether row 1 is external storage.
	 */
	private boolean bExternal;
	
	private String[] sSource;
	/**
	 * Row positions of the two storage-root labels in the root list.
	 */
	private static int DIR_INTERNAL = 0;
	private static int DIR_EXTERNAL = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Leaving by Back, without picking, reports cancellation to the caller.
		setResult(Activity.RESULT_CANCELED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        		|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        bDeleteFile = false;
        sSource = new String [] {getString(R.string.br_internal), getString(R.string.br_external)};
		setupBrowseMassesActivity();
		// Parent of the previously used file. For a bare name such as "a.xml", getParentFile gives
		// null and the internal files directory is used instead.
		File fl = new File (getIntent().getStringExtra("masses_file")).getParentFile();
		// Without the extra, a file pick returns its path immediately. Any other value asks before
		// resaving, and PROGRAM_SAVED also offers "create new".
		action = getIntent().getIntExtra("action_file", IDM_BACK); 
		if (fl == null)
			fl = getFilesDir();
		// A directory that no longer exists leaves path null, so fill shows the storage roots.
		if (fl.isDirectory()) 
		{
			browseTo(fl);
		}
		else
		{
			fill ();
		}
		cv = getListView();
		if (cv != null)
			registerForContextMenu(cv);		
	}
	
	@Override
	public void onStart ()
	{
		super.onStart();
	}

	@Override
	public void onDestroy ()
	{
		super.onDestroy();
		if (cv != null)
			unregisterForContextMenu(cv);
	}
	
	@Override
	public void onConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	private void setupBrowseMassesActivity() 
	{
		setContentView (R.layout.browser);
	}

	@Override
	public void onListItemClick (ListView l, View v, int position, long id)
	{
		int i;
		if ((path == null) || (path.getParent() == null))
		{
			// External is listed only when fill saw mounted media; without it the second entry is
			// a directory. getExternalFilesDir can return null, and browseTo would then throw on null.
			if ((position == DIR_EXTERNAL) && bExternal)
			{
				path = getExternalFilesDir(null);
				browseTo (path);
			}
			else if (position == DIR_INTERNAL)
			{
				path = getFilesDir();
				browseTo (path);
			}
			else
			{
				if (path != null)
				{
					final File clickedFile = new File (path.getAbsolutePath() + "/" + directoryEntries.get(position));
					if (clickedFile != null)
						browseTo (clickedFile);
				}
			}
			return;	
		}
		// Outside the root list, row 0 is "..", which steps up one level.
		i = directoryEntries.get(position).compareToIgnoreCase("..");
		if (i == 0)
		{
			browseBack();
			return;
		}
		// Directory or file is decided in browseTo.
		final File clickedFile = new File (path.getAbsolutePath() + "/" + directoryEntries.get(position));
		if (clickedFile != null)
			browseTo (clickedFile);
	}
	
	private void browseBack ()
	{
		// Above the filesystem root, or from the root list, there is nowhere to go up, so the
		// current listing is just rebuilt.
		if ((path == null) || (path.getParent() == null))
		{
			fill();
			return;
		}
		browseTo (path.getParentFile());
	}
	
	private void browseTo (final File aDirectory)
	{
		// path is set even when a file is picked, because the dialogs read its name. Their "No"
		// buttons step path back to the parent.
		path = aDirectory;
		if (path.isDirectory())
		{
			fill();
		}
		else
		{
			if (bDeleteFile)
			{	
				bDeleteFile = false;
				if (path.exists())
					showDialog(IDD_REQUEST_DELETE_FILE);
			}
			else
			{
				Intent intent = new Intent();
				intent.putExtra("masses_file", path.getAbsolutePath());
				// A plain pick finishes with RESULT_OK. Any other action asks first, and its "Yes"
				// answer returns RESULT_FIRST_USER.
				if (action == IDM_BACK)
				{
					setResult(Activity.RESULT_OK, intent);
					finish ();
				}
				else
				{
					showDialog(IDD_REQUEST_RESAVE_FILE);
				}
			}
		}
	}
	
	
	private void fill () 
	{
		directoryEntries.clear();
		// At the root list the two storage labels come first, so their positions match
		// DIR_INTERNAL and DIR_EXTERNAL.
		if ((path == null) || (path.getParent() == null))
		{
			if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
				bExternal = true;
			else
				bExternal = false;
			 
			directoryEntries.add(sSource[0]);
			if (bExternal)
				directoryEntries.add(sSource[1]);
			
		}
		else
			directoryEntries.add("..");
		if (path != null)
		{
			// Only subdirectories and names ending in ".xml" are kept. For example, a folder
			// holding "old/", "a.xml" and "b.txt" lists "..", "old" and "a.xml". fls[i] is taken
			// as the File for dirfilelist[i].
			dirfilelist = path.list();
			File[] fls = path.listFiles();
			if (dirfilelist != null)
				for (int i = 0; i < dirfilelist.length; i++)
				{
					if((fls[i].isDirectory()) || (dirfilelist[i].endsWith(".xml")))
	                	directoryEntries.add(dirfilelist[i]);		
				}
		}
		// A new adapter is made on each fill, and the title shows the directory being listed.
		final ArrayAdapter<String> directoryList = new ArrayAdapter<String> (this, android.R.layout.simple_list_item_1, directoryEntries);

		setListAdapter (directoryList);
		if (path != null)
			this.setTitle(path.getAbsolutePath());
	}
	
	 @Override
	 public boolean onCreateOptionsMenu (Menu menu) 
	 {
		    // Only a save target can be a new file, named here. The same check appears in the
		    // context menu.
		    if (action == ProgramsActivity.PROGRAM_SAVED)
		    	menu.add(Menu.NONE, IDM_CREATE_NEW, Menu.NONE, R.string.menu_create_new);
	        menu.add(Menu.NONE, IDM_DELETE, Menu.NONE, R.string.menu_delete);
	        return true;
	 }
	 
	@Override
	public boolean onOptionsItemSelected (MenuItem item) 
	{
	        switch (item.getItemId()) 
	        {
	        case IDM_BACK:
	            finish();
	            return true;
	        case IDM_DELETE:
	        	// Arms delete mode only; the actual delete waits for the next file click.
	        	bDeleteFile = true;
	        	Toast.makeText(this, R.string.br_select_file_for_delete, Toast.LENGTH_LONG).show();
	        	return true;
	        case IDM_CREATE_NEW:
	        	showDialog(IDD_REQUEST_SAVE_FILE_NAME);
	        	return true;
	        }	        
	        // Unknown ids return false so the framework can handle them.
	        return false;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
	    super.onCreateContextMenu(menu, v, menuInfo);
	    if (action == ProgramsActivity.PROGRAM_SAVED)
	    	menu.add(Menu.NONE, IDM_CREATE_NEW, Menu.NONE, R.string.menu_create_new);
        menu.add(Menu.NONE, IDM_DELETE, Menu.NONE, R.string.menu_delete);
	}
	
	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		int i;
	    // info.position indexes directoryEntries the same way a click does.
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    if (item.getItemId() == IDM_CREATE_NEW)
	    {
	    	showDialog(IDD_REQUEST_SAVE_FILE_NAME);
			return true;
	    }
		else if (item.getItemId() == IDM_DELETE)
		{
			// ".." and the storage roots listed without a directory cannot be deleted. Any other
			// entry becomes path so the delete dialog names and removes it.
			i = directoryEntries.get(info.position).compareToIgnoreCase("..");
			if ((i != 0) && (path != null))
			{
				final File clickedFile = new File (path.getAbsolutePath() + "/" + directoryEntries.get(info.position));
				if ((clickedFile != null) && clickedFile.exists())
				{
					// A directory entry can be chosen here too. File.delete fails on a non-empty
					// directory.
					path = clickedFile;
	        		showDialog(IDD_REQUEST_DELETE_FILE);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private EditText et;		
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
        switch (id )
        {
            // Title is built here once; onPrepareDialog refreshes it with the current name on
            // later showings.
            case IDD_REQUEST_DELETE_FILE:
                    dialog = new AlertDialog.Builder(this)
                      .setTitle(String.format ("%s '%s'?", getString (R.string.br_delete), path.getName()))
                      .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int whichButton) 
                      {
                    	  dialog.dismiss();
                    	  try
                    	  {
							// delete() reports failure by returning false rather than throwing, so
							// the "deleted" toast is shown only when it returns true.
							if (path.delete())
								Toast.makeText(BrowseMassesActivity.this.getApplicationContext(), String.format ("%s %s", path.getName(), getString(R.string.br_deleted)) , Toast.LENGTH_SHORT).show();
                    	  }
                    	  catch (Exception e)
                    	  {
  							Toast.makeText(BrowseMassesActivity.this.getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                    	  }
                    	  // Whether or not deletion succeeded, the view returns to the containing
                    	  // directory and is relisted.
                    	  path = path.getParentFile();
                    	  fill();
                      }
                    })
                      .setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() 
          {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) 
              {
            	  dialog.dismiss();
            	  // Declining restores path to the directory, without relisting because nothing
            	  // changed.
            	  path = path.getParentFile();
              }
          })
          .setCancelable(false)
          .create();
                    break;
            case IDD_REQUEST_RESAVE_FILE:
                    dialog = new AlertDialog.Builder(this)
                      .setTitle(String.format ("%s '%s'?", getString (R.string.str_resave), path.getName()))
                      .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int whichButton) 
                      {
							dialog.dismiss();
							Intent intent = new Intent();
							intent.putExtra("masses_file", path.getAbsolutePath());
							// RESULT_FIRST_USER lets the caller tell an overwrite or new name
							// apart from a plain pick (RESULT_OK).
							setResult(Activity.RESULT_FIRST_USER, intent);
							finish ();
                      }
                    })
                      .setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() 
          {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) 
              {
            	  dialog.dismiss();
            	  path = path.getParentFile();
              }
          })
          .setCancelable(false)
          .create();
                    break;
            case IDD_REQUEST_SAVE_FILE_NAME:
 		           LayoutInflater inflater = getLayoutInflater();
  		           View layout = inflater.inflate(R.layout.save_file,
  		                                          (ViewGroup) findViewById(R.id.save_file_layout)); 		 
  	               // Kept in a field so the Save listener can read the text. Because the dialog is
  	               // cached, the same field serves every showing.
  	               et = (EditText)layout.findViewById(R.id.save_file_name);
  	               final AlertDialog.Builder builder = new AlertDialog.Builder (BrowseMassesActivity.this);
  	                builder.setView(layout);
  	                builder.setTitle(getResources().getString(R.string.save_file_mass_title));
  	                builder.setPositiveButton(getResources().getString(R.string.menu_save), new DialogInterface.OnClickListener() {
  	                        @Override
  	                        public void onClick(DialogInterface dialog, int which) 
  	                        {
  	                        	// An empty name leaves the dialog open without returning anything.
  	                        	// The name is appended to the current directory as typed, or to the
  	                        	// internal files directory while only the storage roots are listed.
  	                        	if (et.getText().toString().length() > 0)
  	                        	{
  	                        	dialog.dismiss();
									Intent intent = new Intent();
									// The name is used exactly as typed, with no extension added.
									// In directory "/x/files", typing "m1.xml" returns
									// "/x/files/m1.xml".
									intent.putExtra("masses_file", (path != null ? path : getFilesDir()).getAbsolutePath()+"/"+et.getText().toString());
									setResult(Activity.RESULT_FIRST_USER, intent);
									finish ();
  	                        	}
  	                        }
  	                    });
  	                builder.setNegativeButton(getResources().getString(R.string.menu_back),  new DialogInterface.OnClickListener() {
  	                    @Override
  	                    public void onClick(DialogInterface dialog, int which) {
  	                            dialog.dismiss();
  	                    }
  	            });
  	            builder.setCancelable(false);
  	            dialog = builder.create();
  	            break;
        }
        return dialog;
	}
	@Override
	protected void onPrepareDialog (int id, Dialog dlg)
	{
		// Managed dialogs keep the title from their first creation, so it is reset here to the
		// file now in path.
		switch (id)
		{
        case IDD_REQUEST_DELETE_FILE:
            		if (path != null)
            			dlg.setTitle(String.format ("%s '%s'?", getString (R.string.br_delete), path.getName()));
            		break;
        case IDD_REQUEST_RESAVE_FILE:
    	    		if (path != null)
    	    			dlg.setTitle(String.format ("%s '%s'?", getString (R.string.str_resave), path.getName()));
            		break;
        default: 
            		break;
		}			
	}
}
