/*
 * Lets the user pick one breakdown record of a row. The first overload loads the records for a row
 * id through DataRest on a background task with progress. On UI success it hands them to the
 * second overload, which builds the dialog. An AtomicReference carries the loaded list from the
 * background action to the UI callback. The listener may be called immediately instead of after a
 * dialog, depending on how many records exist.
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

public final class RowKalZSelector {

    /**
     * The network read happens in the background action; only the success callback touches the UI,
     * so the dialog is built on the UI thread after loading finishes.
     */
    public void selectAsync(Activity activity, String idRow, RecItemRs item, SelectListener listener) throws Exception {

        AtomicReference<List<RecRowZ>> rowzsRef = new AtomicReference<>();
        AsyncTaskProgress async = new AsyncTaskProgress(activity, "Načítanie záznamov");
        async.setActionBackground(() -> {
            DataSettings settings = DataSettings.get(activity);
            DataRest data = new DataRest();
            // The load counts as a single progress phase for the AsyncTaskProgress display.
            async.setPhases(1);
            List<RecRowZ> rowzs = data.readKalRowsZ(settings, idRow, async);
            rowzsRef.set(rowzs);
        });
        async.setActionUiSuccess(() -> {
            List<RecRowZ> list = rowzsRef.get();
            selectAsync(activity, item, list, listener);
        });
        async.execute();
    }

    /**
     * An empty list only shows an error, and the listener is never called. A single record is
     * chosen without asking. A dialog appears only for two or more records.
     */
    public void selectAsync(Activity activity, RecItemRs item, List<RecRowZ> list, SelectListener listener) {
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
        // The builder is reused for every row and cleared at the start of each pass, so labels do
        // not run together.
        StringBuilder sb = new StringBuilder(40);
        for (int i = 0; i < list.size(); i++) {
            RecRowZ rowz = list.get(i);
            sb.setLength(0);

            // Builds a label such as quantity + " naskladniť na " + place for a receipt, or "
            // vyskladniť z " + place for an issue. The place part is left out when it is empty.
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
