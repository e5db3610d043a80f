/*
 * Shows a dialog listing document categories and reports the tapped one through a listener. A
 * caller can pass its own subset or default to every category. The activity, listener and array
 * are kept in fields because the click callback reads them after selectAsync returns. Starting a
 * new selection before the user picks overwrites them.
 */
package sk.norbenex.collector.selectors;

import android.app.Activity;
import android.app.AlertDialog;

import sk.norbenex.collector.data.DocCategory;

public final class DocCategorySelector {

    private Activity activity;
    private SelectListener listener;
    private DocCategory[] categs;

    public void selectAsync(Activity activity, SelectListener listener) {
        this.activity = activity;
        this.listener = listener;
        categs = DocCategory.values();
        selectCategory();
    }

    public void selectAsync(Activity activity, DocCategory[] categs, SelectListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.categs = categs;
        selectCategory();
    }

    /**
     * The dialog's item index maps straight to categs, so the label array must be built in the
     * same order.
     */
    private void selectCategory() {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle("Typ dokladu");
        CharSequence[] ch = new CharSequence[categs.length];
        for (int i = 0; i < categs.length; i++)
            ch[i] = categs[i].toString();
        b.setItems(ch, (dialog, which) -> {
            dialog.dismiss();
            listener.onSelected(categs[which]);
        });

        b.create().show();
    }

    public interface SelectListener {
        public void onSelected(sk.norbenex.collector.data.DocCategory category);
    }
}
