/*
 * Shows a titled dialog listing RecIdName records by their toString text and hands the tapped
 * record to a listener. The list and listener are stored in fields and read when the click
 * arrives. The list must keep the same order while the dialog is open, or the index would point at
 * a different record.
 */
package sk.norbenex.collector.selectors;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.List;

import sk.norbenex.collector.data.RecIdName;

public final class RecIdNameSelector {

    private Activity activity;
    private SelectListener listener;
    private List<sk.norbenex.collector.data.RecIdName> list;
    String title;

    public void selectAsync(Activity activity, String title, List<sk.norbenex.collector.data.RecIdName> list, SelectListener listener) {
        this.activity = activity;
        this.title = title;
        this.listener = listener;
        this.list = list;
        selectCategory();
    }

    private void selectCategory() {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle(title);
        CharSequence[] ch = new CharSequence[list.size()];
        for (int i = 0; i < list.size(); i++)
            ch[i] = list.get(i).toString();
        // which is a position in the label array built from list, so the same index looks up the
        // record.
        b.setItems(ch, (dialog, which) -> {
            dialog.dismiss();
            listener.onSelected(list.get(which));
        });

        b.create().show();
    }

    public interface SelectListener {
        public void onSelected(RecIdName data);
    }
}
