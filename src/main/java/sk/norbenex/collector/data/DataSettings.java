/*
 * Reads and writes the API connection settings (client name, host and port) in the application's
 * default shared preferences. Callers get a filled instance from get, may change the public
 * fields, and persist them with save, which writes the same three keys that load reads.
 */
package sk.norbenex.collector.data;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Nacitanie nastaveni pripojenia k API.
 */
public final class DataSettings {
    
    public String apiClient;
    public String apiHost;
    public int apiPort;
    
    //--------------------------------------------------------------------------
    
    public DataSettings() {
    }
    
    public static DataSettings get(Activity activity) throws Exception {
        
        DataSettings ds = new DataSettings();
        ds.load(activity);
        return ds;
        
    }
    
    
    private void load(Activity activity) throws Exception {
    
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        
        // These defaults apply only while a key has never been saved.
        this.apiClient = prefs.getString("apiClient", "COLLECTOR");
        this.apiHost = prefs.getString("apiHost", "192.168.133.231");
        this.apiPort = prefs.getInt("apiPort", 8080);
        
    }
    
    public void save(Activity activity) throws Exception {
        
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        
        edit.putString("apiClient", this.apiClient);
        edit.putString("apiHost", this.apiHost);
        edit.putInt("apiPort", this.apiPort);
        
        // apply writes to storage asynchronously, so save returns at once, while a later get
        // already reads the new values from the in-memory preferences.
        edit.apply();
        
    }
    
}
