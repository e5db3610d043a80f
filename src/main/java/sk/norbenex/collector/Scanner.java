/*
 * Receives barcodes as broadcast intents and passes them to the listener of the screen in front.
 * The owning activity calls onResume to register the receiver and onPause to unregister it, so
 * scans reach only the resumed screen. Each broadcast is checked in order: the action name, then
 * whether a listener is set, then whether the intent carries barcode text. Any failed check shows
 * a message instead of calling the listener.
 */
package sk.norbenex.collector;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public final class Scanner {

    public interface ScannerListener { void onBarcode(String barcode); }

    /**
     * The receiver is registered for this action with the default category.
     */
    private static final String ACTION_NAME = "scan";

    private Activity activity;
    private ScannerListener listener;

    /**
     * The activity is null until the first onResume, and broadcasts received before then are
     * ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(activity == null) return;
            // validuj prijatý intent
            if(!ACTION_NAME.equals(intent.getAction())){
                Utils.showAsyncMsgError(activity, "Scanner receiver event for unknown name '" + intent.getAction() + "'");
                return;
            }
            // overiť stav aktivity
            if(listener == null){
                Utils.showAsyncMsgError(activity, "Tu sa nedá použiť čiarový kód");
                return;
            }
            // zisti čo scanner poslal
            String barcode = getBarcode(intent);
            // When no barcode text is found, every extra of the intent is shown so the sender's
            // format can be checked.
            if(Utils.isEmpty(barcode)){
                Utils.showAsyncMsgWindow(activity, "Scan Intent", "Nezistený žiaden čiarový kód v Intent.\n\n" +  getAllExtra(intent));
                return;
            }
            // odovzdaj kód listeneru
            listener.onBarcode(barcode);
        }
    };

    /**
     * Reads the activity set in onResume; a screen without window focus refuses the scan and shows
     * an error.
     */
    public boolean checkActivityCanReceiveBarcode(){
        if(activity.hasWindowFocus()) return true;
        else return Utils.showAsyncMsgError(activity, "Tereaz nie je možné použiť načítaný čiarový kód");
    }

    public void setListener(ScannerListener listener){ this.listener = listener; }

    /**
     * Also stores the activity used for messages; registration errors are shown instead of thrown.
     */
    public void onResume(Activity activity){
        try{
            this.activity = activity;
            IntentFilter filter = new IntentFilter();
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addAction(ACTION_NAME);
            activity.registerReceiver(receiver, filter);
        } catch (Throwable e) {
            Utils.showAsyncException(activity, e);
        }
    }

    /**
     * Must be paired with a successful onResume, because unregistering a receiver that is not
     * registered throws.
     */
    public void onPause(Activity activity){ activity.unregisterReceiver(receiver); }

    /**
     * Tries two extra keys in turn, and the first one wins when it holds non-empty text. The
     * result is null or empty when neither holds text.
     */
    private String getBarcode(Intent intent){
        String barcode = intent.getStringExtra("com.symbol.datawedge.data_string");
        if(!Utils.isEmpty(barcode)) return barcode;
        barcode = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.data_string");
        return barcode;
    }

    /**
     * Builds one "key=value" line for each extra, writing NULL for null values, and returns an
     * empty string when the intent has no extras.
     */
    private CharSequence getAllExtra(Intent intent){
        Bundle extra = intent.getExtras();
        if(extra == null) return "";

        StringBuilder sb = new StringBuilder();
        for(String key: extra.keySet()){
            if(sb.length() != 0) sb.append("\n");

            sb.append(key);
            sb.append('=');
            final Object obj = extra.get(key);
            sb.append(obj == null ? "NULL" : obj.toString());
        }

        return sb;
    }
}
