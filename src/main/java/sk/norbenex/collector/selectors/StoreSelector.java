/*
 * Shows a dialog titled with the store heading, listing stores by their toString text, and reports
 * the tapped store through a listener. The activity, listener and list live in fields so the click
 * callback can read them after selectAsync returns.
 */
package sk.norbenex.collector.selectors;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.List;

import sk.norbenex.collector.data.RecStore;

public final class StoreSelector {
    private Activity activity;
    private SelectListener listener;
    private List<RecStore> stores;

    public void selectAsync(Activity activity, List<RecStore> stores, SelectListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.stores = stores;
        selectCategory();
    }

    private void selectCategory() {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle("Sklad");

        CharSequence[] ch = new CharSequence[stores.size()];
        for (int i = 0; i < stores.size(); i++) {
            ch[i] = stores.get(i).toString();
        }
        // The tapped position indexes stores directly, because the labels were built in list
        // order.
        b.setItems(ch, (dialog, which) -> {
            dialog.dismiss();
            listener.onSelected(stores.get(which));
        });

        b.create().show();
    }

    public interface SelectListener {
        public void onSelected(RecStore store);
    }
}
