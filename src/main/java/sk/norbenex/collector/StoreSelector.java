package sk.norbenex.collector;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.List;

import sk.norbenex.collector.data.RecStore;

/**
 * Selects a store.
 */

public final class StoreSelector {


    // ----- PRIVATE properties -----

    private Activity activity;
    /**
     * The same list is indexed by dialog position, so its order must not change while the dialog
     * is open.
     */
    private List<RecStore> stores;
    private SelectListener listener;


    // ----- Public API -----

    /**
     * Shows a dialog with the stores.
     * When a store is selected, selectListener is called.
     * @param activity
     * @param stores
     * @param selectListener
     */
    public void selectAsync(final Activity activity, final List<RecStore> stores,
            final SelectListener selectListener) {

        this.activity = activity;
        this.listener = selectListener;
        this.stores = stores;

        selectStore();
    }


    // ----- PRIVATE methods -----

    private void selectStore() {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Sklad");

        // Item i is the toString of store i, which lets the click index map straight back to the
        // store.
        CharSequence[] items = new CharSequence[stores.size()];
        for (int i = 0; i < stores.size(); i++) {

            items[i] = stores.get(i).toString();
        }

        builder.setItems(items, (dialog, select) -> {

            dialog.dismiss();
            // The listener gets the store at the clicked index. Nothing is reported if the dialog
            // is dismissed without a selection.
            listener.onSelected(stores.get(select));
        });

        builder.create().show();
    }


    // =========================================================================
    // ----- Inner classes -----
    // =========================================================================

    public interface SelectListener {

        void onSelected(RecStore store);
    }
}
