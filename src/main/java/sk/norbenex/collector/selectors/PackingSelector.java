/*
 * Asks the user whether to assign by pieces, package or pallet, offering only the levels the item
 * supports, and reports the chosen code through a listener. Codes are 0 for pieces, 1 for package
 * and 2 for pallet. When the item has neither a package nor a pallet, the answer is 0 at once and
 * no dialog is shown.
 */
package sk.norbenex.collector.selectors;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import sk.norbenex.collector.data.Packing;
import sk.norbenex.collector.data.RecItemFull;

public final class PackingSelector {
    private Activity activity;
    private SelectListener listener;
    private RecItemFull item;

    public void selectAsync(Activity activity, RecItemFull item, SelectListener listener) {
        this.activity = activity;
        this.item = item;
        this.listener = listener;
        // Pieces is the only option here, so the listener is called synchronously, before
        // selectAsync returns.
        if (!item.hasPackage() && !item.hasPallet()) {
            listener.onSelected(0);
            return;
        }
        selectType();
    }

    private void selectType() {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle("Prideliť pre");

        // 0 = pieces, 1 = package, 2 = pallet
        final int[] types = new int[3];
        // types is packed so that a dialog row maps to its code. For an item with only a pallet,
        // types becomes {0, 2}, and tapping the second row reports 2.
        int numTypes = 0;
        types[numTypes++] = 0;
        if (item.hasPackage()) types[numTypes++] = 1;
        if (item.hasPallet()) types[numTypes++] = 2;

        // Only the filled part of types gets a label, so the dialog never shows the unused slot.
        CharSequence[] descriptions = new CharSequence[numTypes];
        for (int i = 0; i < numTypes; i++) {
            descriptions[i] = Packing.getDescriptionCapital(types[i]);
        }

        b.setItems(descriptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.onSelected(types[which]);
            }
        });
        b.create().show();
    }

    public interface SelectListener {
        public void onSelected(int packing);
    }

}
