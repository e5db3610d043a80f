/*
 * Shows a dialog that lists every request type by its appelation, in enum declaration order. It
 * dismisses the dialog and passes the tapped type to the listener. selectAsync stores the activity
 * and listener in fields that the dialog code reads, so each call replaces the values of any
 * earlier one.
 */
package sk.norbenex.collector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import sk.norbenex.collector.data.TemplType;

/**
 * Selects request type.
 */

public final class TemplTypeSelector {


    // ----- PRIVATE properties -----

    private Activity activity;
    private SelectListener listener;


    // ----- Public API -----

    public void selectAsync(Activity activity, SelectListener selectListener) {

        this.activity = activity;
        this.listener = selectListener;

        selectType();
    }


    // ----- PRIVATE methods -----

    private void selectType() {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Typ požiadavky");

        // The position of a tapped item equals its index in this array, which maps it back to the
        // enum constant.
        TemplType[] types = TemplType.values();

        CharSequence[] items = new CharSequence[types.length];
        for (int i = 0; i < types.length; i++) {

            items[i] = types[i].appelation;
        }

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int select) {

                dialog.dismiss();
                listener.onSelected(types[select]);
            }
        });

        builder.create().show();
    }


    // =========================================================================
    // ----- Inner classes -----
    // =========================================================================

    public interface SelectListener {

        void onSelected(TemplType select);
    }
}
