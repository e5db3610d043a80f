/*
 * Lets the user pick one breakdown record of a stock row. The first overload reads the records for
 * row.id through DataRest in a background task with progress. An AtomicReference carries the
 * result to the UI success callback, which calls the list overload with the row's item. With no
 * records, that overload shows an error; with exactly one, it reports that record without a
 * dialog; with more, it offers a dialog of labelled choices.
 */
package sk.norbenex.collector.selectors;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import sk.norbenex.collector.AsyncTaskProgress;
import sk.norbenex.collector.DataRest;
import sk.norbenex.collector.Utils;
import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.RecItemRs;
import sk.norbenex.collector.data.RecRowZ;
import sk.norbenex.collector.data.RecSklRow;

public final class RowSklZSelector {

    /**
     * Loading failures surface through AsyncTaskProgress; the selection step runs only on success,
     * so the listener is not called when the read fails.
     */
    public void selectAsync(Activity activity, RecSklRow row, SelectListener listener) throws Exception {

        AtomicReference<List<RecRowZ>> rowzsRef = new AtomicReference<>();

        AsyncTaskProgress async = new AsyncTaskProgress(activity, "Načítanie záznamov");
        async.setActionBackground(() -> {
            DataSettings settings = DataSettings.get(activity);
            DataRest data = new DataRest();
            // The read is a single progress phase.
            async.setPhases(1);
            List<RecRowZ> rowzs = data.readSklRowsZ(settings, row.id, async);
            rowzsRef.set(rowzs);
        });
        async.setActionUiSuccess(() -> {
            List<RecRowZ> list = rowzsRef.get();
            selectAsync(activity, row.receive, row.item, list, listener);
        });
        async.execute();
    }

    /**
     * Labels take the direction from each record's own receive flag, so one list may mix receipts
     * and issues.
     */
    public void selectAsync(Activity activity, boolean receive, RecItemRs item, List<RecRowZ> list, RowSklZSelector.SelectListener listener) {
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
        // One builder is reused and reset per record to avoid allocating for every label.
        StringBuilder sb = new StringBuilder(40);
        for (int i = 0; i < list.size(); i++) {
            RecRowZ rowz = list.get(i);
            sb.setLength(0);

            // The label is the quantity in the row item's units, then the direction, then " na "
            // or " z " and the place when a place exists.
            sb.append(item.formatQuantityWithPackages(rowz.quantity).toString());

            if (rowz.receive)
                sb.append(" naskladniť");
            else
                sb.append(" vyskladniť");

            if (!Utils.isEmpty(rowz.place)) {
                if (rowz.receive)
                    sb.append(" na ");
                else
                    sb.append(" z ");
                sb.append(rowz.place);
            }

            ch[i] = sb.toString();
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
        public void onSelected(RecRowZ rowz);
    }
}
