/*
 * Lists mass names from the list ProgramsActivity.getMasses returns, and keeps the chosen row in
 * the pr_current_program_number preference. The host activity must implement
 * OnHeadlineSelectedListener. In a two-pane layout, where article_fragment exists, the stored row
 * is checked and reported to the host on start and resume. Clicks report the row, store it, and
 * set clicked_position for MassesAdapter's highlight. Long-press offers copy, rename and delete,
 * which are forwarded to the host with the row.
 */
package ru.draletra.termopress3;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class HeadlinesFragment extends ListFragment 
{
	/**
	 * Host activity, cast in onAttach; every selection and context action goes through it.
	 */
	OnHeadlineSelectedListener mCallback;
	
    /**
     * Names shown by the adapter, rebuilt from masses each time. The adapter holds this same list.
     */
    ArrayList<String> alist = new ArrayList<String>();
    
    private static ArrayList<MassesStructure> masses = new ArrayList<MassesStructure>();
    private SharedPreferences prefs;
	
	// Container Activity must implement this interface
	public interface OnHeadlineSelectedListener {
	    public void onArticleSelected(int position);
	    public void onContextSelect(int item, int position);
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Takes the list returned by ProgramsActivity, so additions or removals made there show up
		// when reAdapter runs.
		masses = ProgramsActivity.getMasses();
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		// Registered here and unregistered in onStop, so the menu is active only while visible.
		registerForContextMenu(getListView());
		
		alist.clear();
		for (int i = 0; i < masses.size(); i++)
		{
			alist.add (masses.get(i).MassName);
		}    		
		MassesAdapter adapter = new MassesAdapter(getActivity(), alist);
		setListAdapter(adapter);		
		// A stored index past the end falls back to 0. For example, a stored 5 with 3 masses gives
		// 0.
		int sel = prefs.getInt(getString(R.string.pr_current_program_number), 0);
		if (sel >= masses.size()) 
			sel = 0;
		
		// Single-choice mode and automatic selection apply only when the detail pane is present.
		if (getFragmentManager().findFragmentById(R.id.article_fragment) != null) 
		{
			getListView().setChoiceMode (ListView.CHOICE_MODE_SINGLE);
			
			if (masses.size() > 0) 
			{
				 mCallback.onArticleSelected(sel);
				 getListView().setItemChecked(sel, true);
			}
		}

	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    unregisterForContextMenu(getListView());
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    
	   reAdapter();
	}
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		
	    // This makes sure that the container activity has implemented
	    // the callback interface. If not, it throws an exception
	    try 
	    {
	        mCallback = (OnHeadlineSelectedListener) activity;
	    } catch (ClassCastException e) 
	    {
	        throw new ClassCastException(activity.toString()
	                + " must implement OnHeadlineSelectedListener");
	    }
	}
	
	/**
	 * Static, so it outlives the fragment and starts at 0. MassesAdapter compares each row to it
	 * to pick the highlight colour.
	 */
	private static int clicked_position;
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		clicked_position = position;
	    mCallback.onArticleSelected(position);
		getListView().setItemChecked(position, true);
		// commit writes synchronously, so a restart restores this row.
		prefs.edit().putInt(getString(R.string.pr_current_program_number), position).commit();	    
	}

	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
	    super.onCreateContextMenu(menu, v, menuInfo);
	    		// The copy, rename and delete ids are passed to onContextSelect.
	    		menu.add(Menu.NONE, ProgramsActivity.IDCM_COPY, Menu.NONE, R.string.menu_copy);	    	
	    		menu.add(Menu.NONE, ProgramsActivity.IDCM_RENAME, Menu.NONE, R.string.menu_rename);	    	
	    		menu.add(Menu.NONE, ProgramsActivity.IDCM_DELETE, Menu.NONE, R.string.menu_delete);	    	
	    }
	
	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		int i;
		boolean r = true;
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    i = info.position;
	    	
	    // Out-of-range positions return true without doing anything.
	    if (i < masses.size())
	    {
	    		if (item.getItemId() == ProgramsActivity.IDCM_COPY)
	    			this.mCallback.onContextSelect(ProgramsActivity.IDCM_COPY, i);
	    		else if (item.getItemId() == ProgramsActivity.IDCM_RENAME)
	    			this.mCallback.onContextSelect(ProgramsActivity.IDCM_RENAME, i);
	    		else if (item.getItemId() == ProgramsActivity.IDCM_DELETE)
	    			this.mCallback.onContextSelect(ProgramsActivity.IDCM_DELETE, i);
	    		else
	    			r = super.onContextItemSelected(item);
	    }
	    return r;
	}
	
	/**
	 * Called from onResume. Unlike onStart, an out-of-range stored index is written back as 0, and
	 * the row is scrolled to 40 px from the top.
	 */
	public void reAdapter()
	{
		alist.clear();
		for (int i = 0; i < masses.size(); i++)
		{
			alist.add (masses.get(i).MassName);
		}    		
		MassesAdapter adapter = new MassesAdapter(getActivity(), alist);
		setListAdapter(adapter);
		int sel = prefs.getInt(getString(R.string.pr_current_program_number), 0);
		if (sel >= masses.size()) 
		{
    		sel = 0;
	    	prefs.edit().putInt(getString(R.string.pr_current_program_number), 0).commit();
		}
		
		if (masses.size() > 0)
		{
			getListView().setItemChecked(sel, true);
			getListView().setSelectionFromTop(sel, 40);
			
			if (getFragmentManager().findFragmentById(R.id.article_fragment) != null) 
			{
				// The host is told about the row only in two-pane layout; in one pane, only a
				// click reports.
				mCallback.onArticleSelected(sel);
			}
		}
	}
	
	public static int getClickedPosition ()
	{
		return clicked_position;
	}
}
