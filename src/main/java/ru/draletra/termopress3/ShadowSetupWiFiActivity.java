/*
 * Sends the user to the system Wi-Fi settings with a tone playing at full notification volume, and
 * on return reads the SSID of the current connection. An SSID containing "TRP#" yields a six-digit
 * serial that goes to MainActivity and, when in range, is saved with connection type 1. Any other
 * SSID is saved as the infrastructure network name, with its double quotes turned to spaces and
 * trimmed. MainActivity.addWiFiSetupMode is then called, or resetWiFiSetupMode when Wi-Fi is off,
 * and the activity finishes.
 */
package ru.draletra.termopress3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

public class ShadowSetupWiFiActivity extends Activity {

	private WifiManager wifi;
	private SharedPreferences prefs;
	private int serial_number_from_ssid;
	/**
	 * Started in onCreate and played until the settings screen returns; it is stopped in
	 * onActivityResult, and stopped and released in onDestroy.
	 */
	private ToneGenerator tg_connection_failed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        getWindow().addFlags(  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON );
        tg_connection_failed = new ToneGenerator( AudioManager.STREAM_NOTIFICATION , ToneGenerator.MAX_VOLUME);
    	prefs = PreferenceManager.getDefaultSharedPreferences(this);
        wifi=(WifiManager)getSystemService(Context.WIFI_SERVICE);
    	Intent intentWifiManager = new Intent(Settings.ACTION_WIFI_SETTINGS);	
		// Request code 6 is the only one onActivityResult acts on; the result code is not checked,
		// so leaving settings with back also runs the Wi-Fi check.
		startActivityForResult(intentWifiManager, 6);
        tg_connection_failed.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK);
    }    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 6: // Wi-Fi connecting
            	tg_connection_failed.stopTone();
                if(wifi.isWifiEnabled()){ // wi-fi enabled
    				WifiInfo wi = wifi.getConnectionInfo();
    				String ssid = wi.getSSID();  
    				if(ssid.contains("TRP#")){
    					// serial number from ssid; a name without six digits after the mark gives none
    					try {
    						// Takes the six characters after the last '#', so "TRP#012345" gives
    						// "012345" and serial 12345; with a later '#', as in "TRP#1#234567",
    						// the digits after that one, "234567", are used.
    						String sSerial = ssid.substring(ssid.lastIndexOf("#")+1, ssid.lastIndexOf("#")+7);
    						serial_number_from_ssid = Integer.parseInt(sSerial);
    						MainActivity.setSerialNumbaerFromSSID(serial_number_from_ssid);
    						// Runs after the serial has already gone to MainActivity; parseInt
    						// accepts a sign, so "-12345" gives -12345, which is passed on but not
    						// saved.
    						if(serial_number_from_ssid >=0 && serial_number_from_ssid <=999999){
    							// write prefs	
    							prefs.edit().putInt("ru.draletra.termopress3.serial_number", serial_number_from_ssid).commit();
    							prefs.edit().putInt("ru.draletra.termopress3.wifi_console_type_connection", 1).commit();
    						}	
    					} catch (IndexOutOfBoundsException | NumberFormatException e) { }
    				}
    				else{
    					// WiFi Setup mode					
    					String s = ssid.replace('"', ' ');
    					prefs.edit().putString("ru.draletra.termopress3.wifi_infra_ssid", s.trim()).commit();
    				}
    				MainActivity.addWiFiSetupMode();
                }
                else{
                	// Wi-Fi disabled, reset WiFi_setup_mode
                	MainActivity.resetWiFiSetupMode();
                }
            	finish();    
                break;
            default:
                break;
        }
    }
    
	@Override
	public void onDestroy(){
		super.onDestroy();
		tg_connection_failed.stopTone();
		tg_connection_failed.release();
	}
  
}
