/*
 * Lets the user pick one record linked to a warehouse row. The first overload loads the records
 * for the row's id over REST in a progress task and passes them to the second on success. No
 * records shows an error, one record goes straight to the listener, and two or more open a dialog.
 * Each label is the formatted quantity plus an arrow and the place when a place is set, and the
 * arrow points one way when the row's receive flag is set and the other way when it is not.
 */
package sk.norbenex.collector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.List;

import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.RecRowZ;
import sk.norbenex.collector.data.RecSklItem;
import sk.norbenex.collector.data.RecSklRow;

/*
 * Zobrazenie vyberového listu. Interface "SelectListener" - ten obsahuje metodu "onSelected" ktorá sa volá po vybraní záznamu
 */
public final class RowZSelector {

    public interface SelectListener { void onSelected(RecRowZ rowz); }

    public void selectAsync(final Activity activity, final RecSklRow row, final SelectListener listener) throws Exception{
        new AsyncTaskProgress(activity, "Načítanie záznamov") {
            List<RecRowZ> rowzs;
            @Override
            protected void work() throws Exception {
                DataSettings settings = DataSettings.get(getActivity());
                DataRest rest = new DataRest();
                setPhases(1);
                // Reading in work keeps the network call off the UI thread; the records are kept
                // in a field of the task for onSuccess.
                rowzs = rest.readSklRowsZ(settings, row.id, this);
            }
            @Override
            protected void onSuccess() { selectAsync(activity, row.receive, row.item, rowzs, listener); }
        }.execute();
    }

    public void selectAsync(final Activity activity, final boolean receive, final RecSklItem item, final List<RecRowZ> rowzs, final SelectListener listener){
        if(rowzs.isEmpty()){
            Utils.showAsyncMsgError(activity, "Neexistuje žiaden záznam");
            return;
        }else if(rowzs.size() == 1){
            listener.onSelected(rowzs.get(0));
            return;
        }

        final AlertDialog.Builder dlgBuilder = new  AlertDialog.Builder(activity);
        dlgBuilder.setTitle("Výber záznamu");
        final CharSequence[] items = new CharSequence[rowzs.size() ];
        // With receive true and place "A1", a label reads like "<quantity> --> A1"; with receive
        // false it reads "<quantity> <-- A1".
        String arrow = receive ? " --> " : " <-- ";
        for(int i = 0; i < rowzs.size(); i++){
            RecRowZ rowz = rowzs.get(i);
            String title = item.formatQuantityWithPackages(rowz.quantity).toString();
            // Records without a place show only the quantity.
            if(!Utils.isEmpty(rowz.place)) title += arrow + rowz.place;
            items[i] = title;
        }

        dlgBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                // The tapped index matches rowzs, because the labels were built in the same order.
                listener.onSelected(rowzs.get(item));
            }
        });

        AlertDialog dlg =  dlgBuilder.create();
        dlg.show();
    }
}
