/*
 * Builds the settings screen from the preferences XML and attaches a change listener to each
 * editable item, copying choices into the default SharedPreferences under the app's own keys and,
 * for some items, notifying MainActivity through its static setters. The two Wi-Fi password
 * listeners both set the wireless type to 1 and differ only in the console connection type they
 * store (1 versus 0). The network list is filled from the last Wi-Fi scan, deduplicated by SSID,
 * with each entry's value being its list index. addPreferencesFromResource must run before every
 * findPreference call, because the lookups return items from that XML.
 */
package ru.draletra.termopress3;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.List;

public class PreferencesActivity extends PreferenceActivity {
	private EditTextPreference cancel_pairing; 
	private EditTextPreference etp_wifi_ap_pswd;

    private EditTextPreference etpTstart;
	private ListPreference lp;
	private ListPreference lp_infra;
	private EditTextPreference etp_infra_pswd;
	
	public SharedPreferences prefs;
	private String[] communication_types;
	/**
	 * Index into communication_types, or -1 when no wireless type has been saved yet; the
	 * listeners update it alongside the stored value.
	 */
	private int iWirelessType;
	private WifiManager wifi;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Turns the display on and keeps it on while this screen is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		iWirelessType = prefs.getInt("ru.draletra.termopress3.wireless_type", -1);

		ActionBar ab = getActionBar();
		ab.setBackgroundDrawable(new ColorDrawable(0xFF0099CC));
				
		communication_types = getResources().getStringArray(R.array.pr_entries_communication_type);
		
		addPreferencesFromResource(R.xml.preferences);
		
		
		cancel_pairing = (EditTextPreference) findPreference("key_cancel_pairing");
		cancel_pairing.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				MainActivity.setCancelPairing();
				return true;
			}
		});

		etp_wifi_ap_pswd = (EditTextPreference) findPreference(getString(R.string.pr_key_wifi_ap));
		// The summary shows the serial number zero-padded to six digits, so serial 42 gives
		// TRP#000042; 0 is used when none is stored.
		etp_wifi_ap_pswd.setSummary("TRP#"+String.format("%06d", prefs.getInt("ru.draletra.termopress3.serial_number", 0)));
				
		etp_wifi_ap_pswd.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				String pswd = newValue.toString();
				// Only 8 to 64 characters are accepted; otherwise just a toast is shown, yet true
				// is still returned, so the preference keeps the typed text.
				if(pswd.length() >= 8 && pswd.length() <= 64) {
					prefs.edit().putString("ru.draletra.termopress3.wifi_password", pswd).commit();
					iWirelessType = 1;
					prefs.edit().putInt("ru.draletra.termopress3.wireless_type", 1).commit();
					// The value 1 marks the access-point mode; the infrastructure listener below
					// stores 0 instead.
					prefs.edit().putInt("ru.draletra.termopress3.wifi_console_type_connection", 1).commit();
					Toast.makeText(getApplicationContext(), getString(R.string.str_toast_for_settings_wifi), Toast.LENGTH_LONG).show();
					MainActivity.setSettingsWiFiMode();
				}
				else Toast.makeText(getApplicationContext(), getString(R.string.str_wrong_password), Toast.LENGTH_LONG).show();					
				return true;
			}
		});
		
		wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> sr = wifi.getScanResults();
		// удаляем дублирующиеся SSID
		for(int i =0; i<sr.size(); i++) {
			for(int y=i+1; y<sr.size(); y++)
				if(sr.get(i).SSID.equals(sr.get(y).SSID)) {
					sr.remove(y);
					y--;
				}
		}
			
		final CharSequence ssid[] = new CharSequence[sr.size()];
		final CharSequence ssid_value[] = new CharSequence[sr.size()];
		for(int i=0;i<sr.size(); i++) {
			ssid[i] = sr.get(i).SSID;
			// Entry values are list positions as strings ("0", "1", ...), so the listener maps the
			// chosen value back to ssid by index.
			ssid_value[i] = String.valueOf(i);
		}
		lp_infra = (ListPreference) findPreference(getString(R.string.pr_key_wifi_infra));
		lp_infra.setEntries(ssid);
		lp_infra.setEntryValues(ssid_value);
		// The saved SSID replaces the summary only when it is non-empty.
		String wifi_ssid = prefs.getString("ru.draletra.termopress3.wifi_infra_ssid", ""); 
		if(wifi_ssid.length()>0)
			lp_infra.setSummary(wifi_ssid);
		
		lp_infra.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue is one of the index strings set above, so "1" picks the second SSID of
				// this scan.
				lp_infra.setSummary(ssid[Integer.parseInt(newValue.toString())].toString());
				prefs.edit().putString("ru.draletra.termopress3.wifi_infra_ssid", ssid[Integer.parseInt(newValue.toString())].toString()).commit();
				Toast.makeText(getApplicationContext(), getString(R.string.str_toast_for_password_wifi), Toast.LENGTH_LONG).show();
				return true;
			}
		});
		
		etp_infra_pswd = (EditTextPreference) findPreference(getString(R.string.pr_key_wifi_infra_pswd));
		etp_infra_pswd.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String pswd = newValue.toString();
				if(pswd.length() >= 8 && pswd.length() <= 64) {
					prefs.edit().putString("ru.draletra.termopress3.wifi_password", pswd).commit();
					iWirelessType = 1;
					prefs.edit().putInt("ru.draletra.termopress3.wireless_type", 1).commit();
					prefs.edit().putInt("ru.draletra.termopress3.wifi_console_type_connection", 0).commit();
					Toast.makeText(getApplicationContext(), getString(R.string.str_toast_for_settings_wifi), Toast.LENGTH_LONG).show();
					MainActivity.setSettingsWiFiMode();
				}
				else Toast.makeText(getApplicationContext(), getString(R.string.str_wrong_password), Toast.LENGTH_LONG).show();					
				return true;
			}
		});
		
        lp = (ListPreference) findPreference("key_communication_type");
        // A value of -1 means no type is saved, so the summary is left unchanged; any stored value
        // must be a valid index into communication_types.
        if(iWirelessType >= 0)
        	lp.setSummary(communication_types[iWirelessType]);
        lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The chosen entry value is parsed as an integer and used directly as an index
				// into communication_types.
				iWirelessType = Integer.parseInt(newValue.toString());
				lp.setSummary(communication_types[iWirelessType]);
				prefs.edit().putInt("ru.draletra.termopress3.wireless_type", iWirelessType).commit();
				return true;
			}
		});
        
        etpTstart = (EditTextPreference) findPreference(getString(R.string.pr_key_Tstart));
        etpTstart.setSummary(String.format("T\u0441\u0442=%d\u00b0C", prefs.getInt("ru.draletra.termopress3.Tstart", 0)));
        etpTstart.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int i;
				try {
					i = Integer.parseInt(newValue.toString());
				} catch (NumberFormatException e) {
					return true;	// no number: ignored as a value out of range is
				}
				// Only 50 to 400 inclusive is saved and passed on to MainActivity; outside that
				// range the stored int and the summary stay unchanged.
				if(i >= 50 && i <= 400) {
					prefs.edit().putInt("ru.draletra.termopress3.Tstart", i).commit();
					preference.setSummary(String.format("T\u0441\u0442=%d\u00b0C", i));
					MainActivity.setTstart();
				}
				return true;
			}
		});
	}
}
