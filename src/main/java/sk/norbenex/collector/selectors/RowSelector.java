/*
 * Lets the user pick one row of a template. The first overload reads the template's rows from the
 * local SQL data, ordered by row number. The second overload picks directly when there is a single
 * row, shows an error when there is none, and otherwise lists the rows by formatted quantity. The
 * load runs on the calling thread, and only the dialog is asynchronous.
 */
package sk.norbenex.collector.selectors;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.List;

import sk.norbenex.collector.DataSql;
import sk.norbenex.collector.Utils;
import sk.norbenex.collector.data.RecItemFull;
import sk.norbenex.collector.data.RecRow;
import sk.norbenex.collector.data.RecTemplRow;

public final class RowSelector {

    /**
     * The query filters on the template id and sorts by row number ascending, so dialog positions
     * follow row order. The head's full item formats the quantities.
     */
    public void selectAsync(Activity activity, DataSql data, RecTemplRow head, SelectListener listener) throws Exception {

        String where = DataSql.filterId("R.idtempl", head.id);
        List<RecRow> rows = data.loadRowsFilter(where, "R.rownum asc");
        selectAsync(activity, head.itemFull, rows, listener);
    }

    public void selectAsync(Activity activity, RecItemFull item, List<RecRow> list, SelectListener listener) {
        if (list.isEmpty()) {
            Utils.showAsyncMsgError(activity, "Neexistuje žiaden záznam");
            return;
        }
        if (list.size() == 1) {
            listener.onSelected(list.get(0));
            return;
        }

        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle("Výber záznamu");

        CharSequence[] ch = new CharSequence[list.size()];
        // Each label is only the row's quantity formatted with the item's packaging units, so rows
        // with equal quantities look identical.
        for (int i = 0; i < list.size(); i++)
            ch[i] = item.formatQuantityWithPackages(list.get(i).quantity);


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
        public void onSelected(RecRow rec);
    }
}
