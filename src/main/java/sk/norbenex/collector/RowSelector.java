/*
 * Lets the user pick one row of a template row, each row labelled by its quantity as formatted by
 * the row's item. The first overload loads the rows through DataSql and passes them to the second,
 * which decides whether a choice is needed at all. No rows shows an error and the listener is
 * never called. One row goes straight to the listener. Two or more open a single-choice dialog
 * whose tapped entry is passed on.
 */
package sk.norbenex.collector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.List;

import sk.norbenex.collector.data.RecItemFull;
import sk.norbenex.collector.data.RecRow;
import sk.norbenex.collector.data.RecTemplRow;

/*
 * Zobrazenie vyberového listu. Interface "SelectListener" - ten obsahuje metodu "onSelected" ktorá sa volá po vybraní záznamu
 */
public final class RowSelector {

    /**
     * Receives the chosen row; it is called at most once for each selectAsync call, and not at all
     * when there are no rows.
     */
    public interface SelectListener { void onSelected(RecRow row); }

    public void selectAsync(final Activity activity, final DataSql sql, final RecTemplRow templrow, final SelectListener listener) throws Exception{

        // Loads the rows synchronously on the calling thread, keeping those whose R.idtempl equals
        // the template row's id, sorted by rownum so the dialog lists them in row order.
        List<RecRow> rows = sql.loadRowsFilter(DataSql.filterId("R.idtempl",templrow.id), "R.rownum asc");
        selectAsync(activity, templrow.itemFull, rows, listener);
    }

    public void selectAsync(final Activity activity, final RecItemFull item, final List<RecRow> rows, final SelectListener listener){
        if(rows.isEmpty()){
            Utils.showAsyncMsgError(activity, "Neexistuje žiaden záznam");
            return;
        }else if(rows.size() == 1){
            listener.onSelected(rows.get(0));
            return;
        }

        final AlertDialog.Builder dlgBuilder = new  AlertDialog.Builder(activity);
        dlgBuilder.setTitle("Výber záznamu");
        final CharSequence[] items = new CharSequence[rows.size() ];
        // The labels are built in the same order as rows, so a label's index is also the index of
        // its row.
        for(int i = 0; i < rows.size(); i++) items[i] = item.formatQuantityWithPackages(rows.get(i).quantity);

        dlgBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                // The int parameter shadows the item argument and is the tapped index, so
                // rows.get(item) returns the row whose label was tapped.
                listener.onSelected(rows.get(item));
            }
        });

        AlertDialog dlg =  dlgBuilder.create();
        dlg.show();
    }
}
