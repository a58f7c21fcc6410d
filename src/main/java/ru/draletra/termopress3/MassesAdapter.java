/*
 * Supplies one list row per mass name, inflating mass_item and reusing recycled rows. The row
 * whose position equals HeadlinesFragment.getClickedPosition gets a fixed blue background. Others
 * get the theme's background colour. Names matching a fixed set, case-insensitively, show the
 * disk_grey icon, and all others have their icon cleared.
 */
package ru.draletra.termopress3;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MassesAdapter extends BaseAdapter 
{
	private Context context;
	/**
	 * Replaced by the caller's list reference in the constructor, not copied, so refilling that
	 * list changes what the adapter reports.
	 */
	private List<String> alist=new ArrayList<String>();
	
	public MassesAdapter (Context _context, List<String> _alist)
	{
		context = _context;
		alist = _alist; 
	}
	
	@Override
        public int getCount ()
	{
		return alist.size();
	}
 
        @Override
           public Object getItem (int position)
           {
                    return alist.get(position);
           }
 
        @Override
           public long getItemId (int position)
           {
                    // Position doubles as the row id.
                    return position;
           }
	 
        @Override
        public View getView (int position, View convertView, ViewGroup parent)
        {
        	String str;
        	ImageView iv;

            if (convertView == null)
            {
            	// Inflated without a parent; later calls reuse the recycled view.
            	convertView = LayoutInflater.from (context).inflate (R.layout.mass_item, null);
            }

        		LinearLayout ll = (LinearLayout) convertView.findViewById (R.id.mass_ll);
                if (position == HeadlinesFragment.getClickedPosition())
                {
                    	// Opaque ARGB colour for the highlighted row.
                    	ll.setBackgroundColor (0xFF30A9D2);
                }
                else
                {
                	// android.R.attr.colorBackground is an attribute id, resolved from the theme to
                	// its colour.
                	TypedValue background = new TypedValue();
                	context.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
                	ll.setBackgroundColor (background.data);
                }
        	str		= alist.get (position);
	        TextView tv = (TextView)convertView.findViewById (R.id.tvListMassName);
            // Child views are made non-focusable so they do not take focus from the list row.
            tv.setFocusable (false);
            tv.setText (str);
            
            iv = (ImageView)convertView.findViewById (R.id.ivListShaiba);
            iv.setFocusable (false);
            
            if ((str.equalsIgnoreCase("Bredent bre.flex 2nd Edition"))||
            (str.equalsIgnoreCase("Deflex"))||
			(str.equalsIgnoreCase("Evolon flexy N512™"))||
			(str.equalsIgnoreCase("Pressing Dental Flexy-J"))||
			(str.equalsIgnoreCase("Perflex Biosens"))||
			(str.equalsIgnoreCase("Perflex T-Crystal"))||
			(str.equalsIgnoreCase("Perflex Flexi Nylon"))||
			(str.equalsIgnoreCase("Valplast"))||
			(str.equalsIgnoreCase("Владмива Белфлекс"))||
			(str.equalsIgnoreCase("Vertex ThermoSens"))||
			(str.equalsIgnoreCase("Юниарм X.PRESS.ION"))||
			(str.equalsIgnoreCase("Эвидсан"))||
			(str.equalsIgnoreCase("Эвидсан Лайт"))||
			(str.equalsIgnoreCase("Эвидсан Дент"))||
			(str.equalsIgnoreCase("Simplex")))
            	iv.setImageResource(R.drawable.disk_grey);
            else
            	iv.setImageResource(0);
            
            return convertView;
       }
}
