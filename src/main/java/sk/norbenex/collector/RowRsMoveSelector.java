/*
 * Lets the user pick one stock move row and passes it to the listener. An empty list shows an
 * error, a single row goes to the listener directly without a dialog, and several rows are offered
 * in a dialog titled with the first row's item id.
 */
package sk.norbenex.collector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.List;

import sk.norbenex.collector.data.RecRsMoveRow;

public final class RowRsMoveSelector {

    public interface SelectListener {
        void onSelected(RecRsMoveRow row);
    }

    public void selectAsync(final Activity activity, final List<RecRsMoveRow> rows, final SelectListener listener) {
        if (rows.isEmpty()) {
            Utils.showAsyncMsgError(activity, "Neexistuje žiaden záznam");
            return;
        }
        else if (rows.size() == 1) {
            listener.onSelected(rows.get(0));
            return;
        }

        String item_id = rows.get(0).item.id;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Výber záznamu pre tovar " + item_id);

        CharSequence[] items = new CharSequence[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            RecRsMoveRow row = rows.get(i);
            // Each entry shows the place, then the batch when present, and on a second line the
            // quantity with its package breakdown.
            String temp = row.placeOut;
            if (!Utils.isEmpty(row.batch)) {
                temp += ", " + row.batch;
            }
            temp += "\n" + row.item.formatQuantityWithPackages(row.quantity).toString();
            items[i] = temp;
        }
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // which indexes items, and items was built in the same order as rows.
                listener.onSelected(rows.get(which));
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
