/*
 * Lets the user pick one stock-move row from a list that is already loaded, labelling each row
 * with its source place, optional batch and formatted quantity. As in the other row selectors, an
 * empty list only shows an error and a single row is chosen without a dialog. The title names the
 * item of the first row.
 */
package sk.norbenex.collector.selectors;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.List;

import sk.norbenex.collector.Utils;
import sk.norbenex.collector.data.RecRsMoveRow;

public final class RowRsMoveSelector {

    public void selectAsync(Activity activity, List<RecRsMoveRow> list, SelectListener listener)  {
        if (list.isEmpty()) {
            Utils.showAsyncMsgError(activity, "Neexistuje žiaden záznam");
            return;
        }
        if (list.size() == 1) {
            listener.onSelected(list.get(0));
            return;
        }

        // The title uses the first row's item id, so it describes the whole list only when every
        // row belongs to that item.
        String itemId = list.get(0).item.id;

        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle("Výber záznamu pre tovar " + itemId);

        CharSequence[] ch = new CharSequence[list.size()];
        for (int i = 0; i < list.size(); i++) {
            RecRsMoveRow rec = list.get(i);

            // The label has two lines. Place "A1" with batch "B7" gives "A1, B7" and then the
            // quantity on the next line; the batch is omitted when it is empty.
            String place = rec.placeOut;
            if (!Utils.isEmpty(rec.batch))
                place += ", " + rec.batch;
            ch[i] = place + "\n" + rec.item.formatQuantityWithPackages(rec.quantity).toString();
        }

        b.setItems(ch, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.onSelected(list.get(which));
            }
        });

        b.create().show();
    }

    public interface SelectListener {
        public void onSelected(RecRsMoveRow rec);
    }
}
