/*
 * Shows and edits the parameters of one entry in the masses list held by ProgramsActivity, chosen
 * by mCurrentPosition, and starts a pressing run for it. onCreateView takes the list and restores
 * the saved position. onStart finds views in the host activity and wires the vent toggle, the
 * parameter and selector buttons (each opens a host dialog) and the run button, then shows the
 * entry from the arguments or the saved state. updateArticleView clamps the position, shows
 * cartridge, mode and vent state, then calls updateParams, which picks which fields are visible by
 * mass name and fills values from the current cartridge's parameter map. fFlags bits drive the
 * display: 0x10 selects mode3, bit 1 selects mode2 over mode1_short, and 4 marks the vent as off.
 */
package ru.draletra.termopress3;

import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class ArticleFragment extends Fragment {
    /**
     * Same key is used for the fragment arguments and for the saved instance state.
     */
    final static String ARG_POSITION = "position";
    /**
     * -1 means nothing is selected; code indexes masses only after checking for >= 0 or != -1.
     */
    int mCurrentPosition = -1;
    private Button sp_cartridge, ed_param_T_press, ed_param_t_press, ed_param_t_hold, ed_param_P_press;
    private Button sp_program_mode;
    private TextView ed_mass;
    private TextView tv_mass_name, tv_inzhekciya, tv_lbl_T_press, tv_lbl_t_hold; 
    private TextView tv_lbl_P_press, tv_lbl_t_press;
    private TextView tv_separator1, tv_separator2;
    private Button btn;
    private LinearLayout ll_vent, ll_workable, ll_program_mode;
    private ToggleButton sw_vent;
    /**
     * Replaced in onCreateView by the list from ProgramsActivity.getMasses; flag and cartridge
     * edits are made on its entries.
     */
    private ArrayList<MassesStructure> masses = new ArrayList<MassesStructure>();
    private ToneGenerator tg;
    /**
     * Overwritten with MainActivity.getFirmware on each run click that passes the name check.
     */
    private static int[] firmware = new int[2]; // Major and minor versions of firmware
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created on every view creation and released in onDestroyView.
        tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);

    	masses = ProgramsActivity.getMasses();
        // If activity recreated (such as from screen rotate), restore
        // the previous article selection set by onSaveInstanceState().
        // This is primarily necessary when in the two-pane layout.
        if (savedInstanceState != null) {
        	// onSaveInstanceState always writes this key, so a saved -1 comes back as -1.
        	mCurrentPosition = savedInstanceState.getInt(ARG_POSITION);
        }
        
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.params, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        
        // Views are found through the host activity, not the fragment's root, so these ids must be
        // unique in the activity's whole layout.
        tv_separator1 = (TextView) getActivity().findViewById(R.id.separator1);
        tv_separator2 = (TextView) getActivity().findViewById(R.id.separator2);

        ll_vent = (LinearLayout) getActivity().findViewById(R.id.vent_ll);
        ll_program_mode = (LinearLayout) getActivity().findViewById(R.id.program_mode_ll);
        ll_workable = (LinearLayout) getActivity().findViewById(R.id.workable_ll);      
        
        sw_vent = (ToggleButton) getActivity().findViewById(R.id.vent_switch);
        // updateArticleView calls setChecked, which also fires this listener; because each branch
        // first tests the current bit, a toggle that already matches fFlags does nothing and only
        // a real change calls setProgramChanged.
        sw_vent.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (mCurrentPosition >= 0) {
					// short workaround (if bug with fragment positions)
					if (mCurrentPosition >= masses.size())
						mCurrentPosition = 0;
					
					// flag bit 4: ventilation switched off
	            	if ((isChecked == true) && ((masses.get(mCurrentPosition).fFlags & 4) != 0)) {  
						// E.g. fFlags 0x15 becomes 0x11 when the vent is switched back on.
						masses.get(mCurrentPosition).fFlags &= ~4;	
						ProgramsActivity.setProgramChanged();
	            	} else if ((isChecked == false) && ((masses.get(mCurrentPosition).fFlags & 4) == 0)) { 
						masses.get(mCurrentPosition).fFlags |= 4;	
						ProgramsActivity.setProgramChanged();
					}
				}
			}
		});

        tv_mass_name = (TextView) getActivity().findViewById(R.id.mass_name);
        tv_inzhekciya = (TextView) getActivity().findViewById(R.id.inzhekciya_tv);
        tv_lbl_T_press = (TextView) getActivity().findViewById(R.id.lbl_T_press);
        tv_lbl_t_hold = (TextView) getActivity().findViewById(R.id.lbl_t_hold);
        tv_lbl_P_press = (TextView) getActivity().findViewById(R.id.lbl_P_press_lbl);
        tv_lbl_t_press = (TextView) getActivity().findViewById(R.id.lbl_t_press_lbl);
        
        btn = (Button) getActivity().findViewById(R.id.run_prog);
		btn.setOnClickListener(new Button.OnClickListener() {
	        public void onClick(View v) {
	        	// The beep sounds on every click, even when the checks below start nothing.
	        	tg.startTone(ToneGenerator.TONE_PROP_BEEP);
	        	// Nothing selected yet runs nothing; a stale index falls back to 0 as elsewhere.
	        	if ((mCurrentPosition < 0) || (masses.size() == 0))
	        		return;
	        	if (mCurrentPosition >= masses.size())
	        		mCurrentPosition = 0;
	        	// For any of these mass names the nylon warning is shown instead, and its OK starts
	        	// the run. The match ignores case.
	        	if ((masses.get(mCurrentPosition).MassName.equalsIgnoreCase("Bredent bre.flex 2nd Edition")) || 
	        			(masses.get(mCurrentPosition).MassName.equalsIgnoreCase("Deflex")) || 
	        			(masses.get(mCurrentPosition).MassName.equalsIgnoreCase("Evolon flexy N512\u2122")) || 
	        			(masses.get(mCurrentPosition).MassName.equalsIgnoreCase("Pressing Dental Flexy-J")) || 
	        			(masses.get(mCurrentPosition).MassName.equalsIgnoreCase("Perflex Biosens")) || 
	        			(masses.get(mCurrentPosition).MassName.equalsIgnoreCase("Perflex T-Crystal")) || 
	        			(masses.get(mCurrentPosition).MassName.equalsIgnoreCase("Perflex Flexi Nylon")) || 
	        			(masses.get(mCurrentPosition).MassName.equalsIgnoreCase("Valplast")) ||
	        			(masses.get(mCurrentPosition).MassName.equalsIgnoreCase("\u0412\u043b\u0430\u0434\u043c\u0438\u0432\u0430 \u0411\u0435\u043b\u0444\u043b\u0435\u043a\u0441")) || 
	        			(masses.get(mCurrentPosition).MassName.equalsIgnoreCase("Vertex ThermoSens")) || 
	        			(masses.get(mCurrentPosition).MassName.equalsIgnoreCase("\u042e\u043d\u0438\u0430\u0440\u043c X.PRESS.ION")) || 	
	        			(masses.get(mCurrentPosition).MassName.equalsIgnoreCase("\u042d\u0432\u0438\u0434\u0441\u0430\u043d")) ||
	        			(masses.get(mCurrentPosition).MassName.equalsIgnoreCase("\u042d\u0432\u0438\u0434\u0441\u0430\u043d \u041b\u0430\u0439\u0442")) ||
	        			(masses.get(mCurrentPosition).MassName.equalsIgnoreCase("\u042d\u0432\u0438\u0434\u0441\u0430\u043d \u0414\u0435\u043d\u0442")) ||
	        			(masses.get(mCurrentPosition).MassName.equalsIgnoreCase("Simplex")))      	        	
	       			getActivity().showDialog(ProgramsActivity.IDD_ATTENTION_NYLON);
	       		else {
	       			// Array is read here, so the firmware test uses the version known at click
	       			// time.
	       			firmware = MainActivity.getFirmware();
		        	// The drying program needs firmware newer than the limit tested here;
		        	// otherwise the drying warning is shown. For example, 1.9 is blocked, but 1.10
		        	// and 2.0 pass.
		        	if ((masses.get(mCurrentPosition).MassName.equalsIgnoreCase("\u0441\u0443\u0448\u043a\u0430")) && ((firmware[0] <= 1) && (firmware[1] < 10)))
		        			getActivity().showDialog(ProgramsActivity.IDD_ATTENTION_DRYING);
		        	else {		            	        		
			            // The entry goes to MainActivity before the run activity starts; the
			            // position also travels as the "current_position" extra.
			            MainActivity.setMass(masses.get(mCurrentPosition));
		    			Intent intent = new Intent(getActivity(), RunProgActivity.class);
		    			intent.putExtra("current_position", mCurrentPosition);
		    			
		    			startActivity(intent);
		        	}
	       		}
	        }  
	    });
        
        // Only its enabled state is changed in this class.
        ed_mass = (EditText) getActivity().findViewById(R.id.matrial_mass);

        ed_param_T_press = (Button) getActivity().findViewById(R.id.param_T_press);
        ed_param_T_press.setOnClickListener(new Button.OnClickListener() {
	        public void onClick(View v) {
	        	// Each parameter button opens the host activity's dialog for that field, so the
	        	// host must define those dialog ids.
	        	getActivity().showDialog(ProgramsActivity.IDD_PARAM_T_PRESS);
	        }  
	    });
        
        ed_param_P_press = (Button) getActivity().findViewById(R.id.param_P_press);
        ed_param_P_press.setOnClickListener(new Button.OnClickListener() {
	        public void onClick(View v) {
	        	getActivity().showDialog(ProgramsActivity.IDD_PARAM_P_PRESS);
	        }  
	    });

        ed_param_t_hold = (Button) getActivity().findViewById(R.id.param_t_hold);
        ed_param_t_hold.setOnClickListener(new Button.OnClickListener() {
	        public void onClick(View v) {
	        	getActivity().showDialog(ProgramsActivity.IDD_PARAM_t_HOLD);
	        }  
	    });
        
        ed_param_t_press = (Button) getActivity().findViewById(R.id.param_t_press);
        ed_param_t_press.setOnClickListener(new Button.OnClickListener() {
	        public void onClick(View v) {
	        	getActivity().showDialog(ProgramsActivity.IDD_PARAM_t_PRESS);
	        }  
	    });
        
        sp_cartridge = (Button) getActivity().findViewById(R.id.cartridge_type);
        sp_cartridge.setOnClickListener(new Button.OnClickListener() {
	        public void onClick(View v) {
	        	getActivity().showDialog(ProgramsActivity.IDD_SELECT_CARTRIDGE);
	        }  
	    });
        
        sp_program_mode = (Button) getActivity().findViewById(R.id.program_mode);
        sp_program_mode.setOnClickListener(new Button.OnClickListener() {
	        public void onClick(View v) {
	        	getActivity().showDialog(ProgramsActivity.IDD_SELECT_PROGRAM_MODE);
	        }  
	    });

        // Restored position is shown right away; updateArticleView below repeats this and also
        // resets an out-of-range cartridge index to 0.
        if (mCurrentPosition >= 0) {
			if (mCurrentPosition >= masses.size())
				mCurrentPosition = 0;

			sp_cartridge.setText(masses.get(mCurrentPosition).Cartridges.get(masses.get(mCurrentPosition).CurrentCartridge));

        	// 0x10 takes precedence over bit 1: fFlags 0x11 shows mode3, 0x01 shows mode2 and 0x00
        	// shows mode1_short.
        	if ((masses.get(mCurrentPosition).fFlags & 0x10) != 0)
        		sp_program_mode.setText(R.string.mode3);
        	else if ((masses.get(mCurrentPosition).fFlags & 1) == 0)
        		sp_program_mode.setText(R.string.mode1_short);
        	else
        		sp_program_mode.setText(R.string.mode2);
		}

    	// During startup, check if arguments were passed to the fragment.
        // onStart is a good place to do this because the layout has already been
        // applied to the fragment.
        Bundle args = getArguments();
        // Arguments win over a restored position when both exist.
        if (args != null) {
            // Get selected value from list fragment
            updateArticleView(args.getInt(ARG_POSITION));
        } else if (mCurrentPosition != -1) {
            // Set article based on saved instance state defined during onCreateView
            updateArticleView(mCurrentPosition);
        }
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
        // With an empty list every control is disabled and the name is cleared, because the
        // handlers and updateParams index masses without checking its size. The view is updated
        // after this, so a mode selection that updateParams locks stays locked.
        if (masses.size() > 0) {
            ed_param_T_press.setEnabled(true);
            ed_param_P_press.setEnabled(true);
            ed_param_t_press.setEnabled(true);
            ed_param_t_hold.setEnabled(true);
            sp_cartridge.setEnabled(true);
            sp_program_mode.setEnabled(true);
            ed_mass.setEnabled(true);
    		btn.setEnabled(true);

        } else {
            ed_param_T_press.setEnabled(false);
            ed_param_P_press.setEnabled(false);
            ed_param_t_press.setEnabled(false);
            ed_param_t_hold.setEnabled(false);
            tv_mass_name.setText("");
            sp_cartridge.setEnabled(false);
            sp_program_mode.setEnabled(false);
            ed_mass.setEnabled(false);
    		btn.setEnabled(false);
        }    	
    	
    	// The selection is shown again each time the fragment resumes, e.g. after returning from
    	// RunProgActivity.
    	if (mCurrentPosition != -1)
    		updateArticleView(mCurrentPosition);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the ToneGenerator created in onCreateView, so each view lifetime has its own
        // generator.
        tg.release();
    }
        
        
    /**
     * Requires a non-empty masses list and mCurrentPosition >= 0, which neither is checked here;
     * updateArticleView returns on an empty list before calling it.
     */
    public void updateParams() {
		// short workaround (if bug with fragment positions)
		
    	if (mCurrentPosition >= masses.size())
			mCurrentPosition = 0;
    	
    	tv_mass_name.setText(masses.get(mCurrentPosition).MassName);

        // If workable_ll was not found in onStart, the cartridge row is used instead.
        if (ll_workable == null)
        	ll_workable = (LinearLayout) getActivity().findViewById(R.id.cartridge_ll);
        
    	// First special name: temperature and hold-time fields hide, pressure and press-time
    	// fields show, and the vent, mode and separator rows hide.
    	if (masses.get(mCurrentPosition).MassName.equalsIgnoreCase("\u0438\u043d\u0436\u0435\u043a\u0446\u0438\u044f")) { 
    		tv_inzhekciya.setVisibility(View.VISIBLE);
    		tv_inzhekciya.setText(R.string.str_inzhekciya);
    		
    		tv_lbl_T_press.setVisibility(View.GONE);
    		tv_lbl_t_hold.setVisibility(View.GONE);
    		ed_param_T_press.setVisibility(View.GONE); 
    		ed_param_t_hold.setVisibility(View.GONE);
    		if(tv_lbl_P_press != null)
    			tv_lbl_P_press.setVisibility(View.VISIBLE);
    		if(tv_lbl_t_press != null)
    			tv_lbl_t_press.setVisibility(View.VISIBLE);
    		ed_param_P_press.setVisibility(View.VISIBLE);    		
    		ed_param_t_press.setVisibility(View.VISIBLE);
    		
        	ll_vent.setVisibility(View.GONE);
        	ll_program_mode.setVisibility(View.GONE);
        	if (ll_workable != null)
        		ll_workable.setVisibility(View.VISIBLE);
        	
        	tv_separator1.setVisibility(View.GONE);
        	tv_separator2.setVisibility(View.GONE);
        	
              	
    	} else if (masses.get(mCurrentPosition).MassName.equalsIgnoreCase("\u0441\u0443\u0448\u043a\u0430")) { 
    		// Second special name: only temperature and hold time stay visible; pressure,
    		// press-time, cartridge, vent and mode rows all hide.
    		tv_inzhekciya.setVisibility(View.VISIBLE);
    		tv_inzhekciya.setText(R.string.str_sushka);
    		
    		tv_lbl_T_press.setVisibility(View.VISIBLE);
    		tv_lbl_t_hold.setVisibility(View.VISIBLE);
    		ed_param_T_press.setVisibility(View.VISIBLE); 
    		ed_param_t_hold.setVisibility(View.VISIBLE);
    		
    		if(tv_lbl_P_press != null)
    			tv_lbl_P_press.setVisibility(View.GONE);
    		if(tv_lbl_t_press != null)
    			tv_lbl_t_press.setVisibility(View.GONE); 
    		ed_param_P_press.setVisibility(View.GONE);    		
    		ed_param_t_press.setVisibility(View.GONE);

        	ll_vent.setVisibility(View.GONE);
        	ll_program_mode.setVisibility(View.GONE);
        	if (ll_workable != null)
        		ll_workable.setVisibility(View.GONE);
        	
        	tv_separator1.setVisibility(View.GONE);
        	tv_separator2.setVisibility(View.GONE);
        	
    	} else if ((masses.get(mCurrentPosition).MassName.equalsIgnoreCase("Bredent Bio XS")) || 
    			(masses.get(mCurrentPosition).MassName.equalsIgnoreCase("Perflex Pure"))) {	
    		
    		// These two names always get bit 1, so mode2 shows unless 0x10 is set, and the mode
    		// selector is locked; setProgramChanged is not called for this change.
    		masses.get(mCurrentPosition).fFlags |= 1;     // set flag
    		sp_program_mode.setEnabled(false);
    		
    		tv_inzhekciya.setVisibility(View.GONE);
    		
    		tv_lbl_T_press.setVisibility(View.VISIBLE);
    		tv_lbl_t_hold.setVisibility(View.VISIBLE);
    		ed_param_T_press.setVisibility(View.VISIBLE); 
    		ed_param_t_hold.setVisibility(View.VISIBLE);
    		
    		if(tv_lbl_P_press != null)
    			tv_lbl_P_press.setVisibility(View.VISIBLE);
    		if(tv_lbl_t_press != null)
    			tv_lbl_t_press.setVisibility(View.VISIBLE); 
    		ed_param_P_press.setVisibility(View.VISIBLE);    		
    		ed_param_t_press.setVisibility(View.VISIBLE);
    		
        	ll_vent.setVisibility(View.VISIBLE);
        	ll_program_mode.setVisibility(View.VISIBLE);   
        	if (ll_workable != null)
        		ll_workable.setVisibility(View.VISIBLE);        	
        	tv_separator1.setVisibility(View.VISIBLE);
        	tv_separator2.setVisibility(View.VISIBLE);    		
    	} else {
    		tv_inzhekciya.setVisibility(View.GONE);
    		
    		tv_lbl_T_press.setVisibility(View.VISIBLE);
    		tv_lbl_t_hold.setVisibility(View.VISIBLE);
    		ed_param_T_press.setVisibility(View.VISIBLE); 
    		ed_param_t_hold.setVisibility(View.VISIBLE);
    		
    		if(tv_lbl_P_press != null)
    			tv_lbl_P_press.setVisibility(View.VISIBLE); 
    		if(tv_lbl_t_press != null)
    			tv_lbl_t_press.setVisibility(View.VISIBLE);
    		ed_param_P_press.setVisibility(View.VISIBLE);    		
    		ed_param_t_press.setVisibility(View.VISIBLE);
    		
        	ll_vent.setVisibility(View.VISIBLE);
        	ll_program_mode.setVisibility(View.VISIBLE);    
        	if (ll_workable != null)
        		ll_workable.setVisibility(View.VISIBLE);        	
        	tv_separator1.setVisibility(View.VISIBLE);
        	tv_separator2.setVisibility(View.VISIBLE);

        	// Re-enabled here because a previously shown entry may have locked the selector.
        	sp_program_mode.setEnabled(true);
    	}
    	
    	// Every value comes from the parameter map of the current cartridge, keyed "T_press",
    	// "P_press", "t_press" and "t_hold".
    	ed_param_T_press.setText(String.valueOf(masses.get(mCurrentPosition).MassParams.get(masses.get(mCurrentPosition).CurrentCartridge).get("T_press")));		
		// P_press must parse as a float, otherwise Float.parseFloat throws NumberFormatException.
		float p = Float.parseFloat(masses.get(mCurrentPosition).MassParams.get(masses.get(mCurrentPosition).CurrentCartridge).get("P_press"));	
		// Only cartridge index 4 caps the display: P_press "6.5" shows MAX, while "6" shows the
		// stored text.
		if ((masses.get(mCurrentPosition).CurrentCartridge == 4) && (p > 6f)) 
			ed_param_P_press.setText("MAX");
		else
			ed_param_P_press.setText(String.valueOf(masses.get(mCurrentPosition).MassParams.get(masses.get(mCurrentPosition).CurrentCartridge).get("P_press")));
	
		ed_param_t_press.setText(String.valueOf(masses.get(mCurrentPosition).MassParams.get(masses.get(mCurrentPosition).CurrentCartridge).get("t_press")));
		ed_param_t_hold.setText(String.valueOf(masses.get(mCurrentPosition).MassParams.get(masses.get(mCurrentPosition).CurrentCartridge).get("t_hold")));
		
		sp_cartridge.setText(masses.get(mCurrentPosition).Cartridges.get(masses.get(mCurrentPosition).CurrentCartridge));
    
    	if ((masses.get(mCurrentPosition).fFlags & 0x10) != 0)
    		sp_program_mode.setText(R.string.mode3);
    	else if ((masses.get(mCurrentPosition).fFlags & 1) == 0)
    		sp_program_mode.setText(R.string.mode1_short);
    	else
    		sp_program_mode.setText(R.string.mode2);

    }

    /**
     * An empty list returns early and leaves mCurrentPosition unchanged; a position past the end
     * falls back to 0, e.g. size 3 and position 5 select entry 0.
     */
    public void updateArticleView(int position) {
		
		if (masses.size() == 0)
			return;
    	
    	// short workaround (if bug with fragment positions)
		if (position >= masses.size())
			mCurrentPosition = 0;
		else
			mCurrentPosition = position;

		// sp_cartridge stays null until onStart runs; before then only the position is stored, and
		// onStart or onResume shows it later.
		if (sp_cartridge != null) {
			// Writes the reset back into the shared entry, so a cartridge index past the end of
			// Cartridges becomes 0 for later reads too.
			if (masses.get(mCurrentPosition).CurrentCartridge >= masses.get(mCurrentPosition).Cartridges.size())
				masses.get(mCurrentPosition).CurrentCartridge = 0;

			sp_cartridge.setText(masses.get(mCurrentPosition).Cartridges.get(masses.get(mCurrentPosition).CurrentCartridge));

		}	
		
        if (sp_program_mode != null) {
        	if ((masses.get(mCurrentPosition).fFlags & 0x10) != 0)
        		sp_program_mode.setText(R.string.mode3);
        	else if ((masses.get(mCurrentPosition).fFlags & 1) == 0)
        		sp_program_mode.setText(R.string.mode1_short);
        	else
        		sp_program_mode.setText(R.string.mode2);
        }
        
        // Checked means bit 4 is clear, i.e. the vent is on.
        if (sw_vent != null) {
        	if ((masses.get(mCurrentPosition).fFlags & 4) == 0)
        		sw_vent.setChecked(true);
        	else
        		sw_vent.setChecked(false);
        }
        
        // updateParams runs only once the views exist, because it uses them without null checks.
        if (sp_cartridge != null)
        	updateParams();
    }
   
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the current article selection in case we need to recreate the fragment
        outState.putInt(ARG_POSITION, mCurrentPosition);
    }
}
