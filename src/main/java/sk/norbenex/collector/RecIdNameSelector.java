/*
 * Shows an AlertDialog listing RecIdName entries by their toString and passes the tapped entry to
 * a listener. selectAsync stores the activity, title, list and listener in fields, then selectItem
 * builds and shows the dialog from those fields. A later call replaces them.
 */
package sk.norbenex.collector;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.List;

import sk.norbenex.collector.data.RecIdName;

/**
 * Selector "id&nbsp;-&nbsp;name"
 */
public final class RecIdNameSelector {
    String title;
    private Activity activity;
    private SelectListener listener;
    private List<RecIdName> list;

    /**
     * Vyber polozky zo zoznamu
     */
    public void selectAsync(Activity activity, String title, List<RecIdName> list,
                            SelectListener listener) {
        this.activity = activity;
        this.title = title;
        this.listener = listener;
        this.list = list;
        selectItem();
    }

    private void selectItem() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        // The labels keep list order, so the tapped index maps back to the same entry in the list.
        final CharSequence[] items = new CharSequence[list.size()];
        for (int i = 0; i < list.size(); i++) {
            items[i] = list.get(i).toString();
        }
        builder.setItems(items, (dialog, which) -> {
            // The dialog is closed before the listener runs, so the listener can open its own
            // window.
            dialog.dismiss();
            listener.onSelected(list.get(which));
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Vyberovy zoznam
     */
    public interface SelectListener {
        /**
         * Udalost vybrania polozky
         */
        void onSelected(RecIdName item);
    }
}
