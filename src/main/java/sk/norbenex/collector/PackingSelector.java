/*
 * Asks which packing level an item's quantity applies to, offering only the levels the item has,
 * and passes the chosen Packing value to a listener.
 */
package sk.norbenex.collector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import sk.norbenex.collector.data.Packing;
import sk.norbenex.collector.data.RecItemFull;

public final class PackingSelector {

    private Activity activity;
    private RecItemFull item;
    private SelectListener listener;

    public interface SelectListener {
        void onSelected(int packing);
    }


    /**
     * Items with neither a package nor a pallet get BASE synchronously, with no dialog. The fields
     * keep the arguments for selectType.
     */
    public void selectAsync(Activity activity, RecItemFull item, SelectListener listener) {

        this.activity = activity;
        this.item = item;
        this.listener = listener;

        if (!item.hasPackage() && !item.hasPallet()) {
            listener.onSelected(Packing.BASE);
            return;
        }

        selectType();
    }


    private void selectType() {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Prideliť pre");

        // Holds at most three options, with BASE always first; cnt counts the filled slots and
        // sizes the dialog list.
        int[] values = new int[3];
        int cnt = 0;

        values[cnt++] = Packing.BASE;
        if (item.hasPackage()) {
            values[cnt++] = Packing.PCK;
        }
        if (item.hasPallet()) {
            values[cnt++] = Packing.PAL;
        }

        final int[] finalValues = values;

        CharSequence[] dialogItems = new CharSequence[cnt];
        for (int i = 0; i < cnt; i++) {
            dialogItems[i] = Packing.getDescriptionCapital(values[i]);
        }

        builder.setItems(dialogItems, new DialogInterface.OnClickListener() {
            // Here item is the clicked row index and shadows the field; it indexes finalValues,
            // which is in the same order as the labels.
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                listener.onSelected(finalValues[item]);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
