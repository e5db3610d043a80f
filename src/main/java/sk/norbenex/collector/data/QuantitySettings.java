/*
 * Loads and saves two switches for entering quantities in packages and in pallets, kept in the
 * default shared preferences. get returns a filled instance, and after changing the public fields
 * callers persist them with save, which writes the same two keys.
 */
package sk.norbenex.collector.data;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Nastavenie zadavania mnozstva v baleniach a paletach.
 */
public final class QuantitySettings {
    
    public boolean pckEnabled;
    public boolean palEnabled;
    
    //--------------------------------------------------------------------------
    
    public QuantitySettings() {
    }
    
    public static QuantitySettings get(Activity activity) throws Exception {
        
        QuantitySettings qs = new QuantitySettings();
        qs.load(activity);
        return qs;
        
    }
    
    //--------------------------------------------------------------------------
    
    private void load(final Activity activity) throws Exception {
    
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        
        // Both switches are false until they have been saved once.
        this.pckEnabled = prefs.getBoolean("pckEnabled", false);
        this.palEnabled = prefs.getBoolean("palEnabled", false);
        
    }
    
    //--------------------------------------------------------------------------
    
    public void save(final Activity activity) throws Exception {
        
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        
        edit.putBoolean("pckEnabled", this.pckEnabled);
        edit.putBoolean("palEnabled", this.palEnabled);
        
        // apply stores asynchronously, while a get right after save already reads the new values
        // from the in-memory preferences.
        edit.apply();
        
    }

}
