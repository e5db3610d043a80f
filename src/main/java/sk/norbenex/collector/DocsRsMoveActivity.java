/*
 * Shows the list of RSM move documents and opens one for editing, either by tapping a row or by
 * scanning a barcode whose decoded ID reports the SKL module. onCreate opens the local database,
 * attaches ListAdapter to the list view and starts the first load. refreshAsync runs
 * ListAdapter.reload inside an AsyncTaskProgress, which reads the documents over REST and posts
 * the new list, the count in the title and the empty message back to the list view. The scanner is
 * switched on and off in onResume and onPause, and the database is closed in onDestroy. An edit
 * that returns RESULT_OK triggers a reload.
 */
package sk.norbenex.collector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.DocumentId;
import sk.norbenex.collector.data.RecRsMoveDoc;

/** Aktivita - Zoznam RSM dokladov. */
public final class DocsRsMoveActivity extends AppCompatActivity {
    /**
     * Request code handed to the edit screen; onActivityResult reloads the list only for this
     * code.
     */
    private static final int REQ_DOC_EDIT = 0;
    /**
     * Opened in onCreate and closed in onDestroy, so it stays open for the whole life of the
     * activity.
     */
    private final DataSql sql = new DataSql();
    private TextView  textListEmpty;
    private ListView  listview;
    private ListAdapter  adapter;
    /**
     * Delivers barcodes through the listener set in onCreate and is started and stopped by
     * onResume and onPause.
     */
    private final Scanner scanner = new Scanner();

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Any failure during setup is shown to the user instead of crashing, but fields assigned
        // after the failing step then stay null.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_docs_rs);
            Log.d("DocsRsMoveActivity", "Create");

            sql.open(this);

            // Komponenty
            textListEmpty = findViewById(R.id.textListEmpty);
            listview = findViewById(R.id.listView);
            // The lambda reads the adapter field only when a row is clicked, so it may be assigned
            // after this line; the position indexes the adapter's current list.
            listview.setOnItemClickListener((parent, view, position, id) -> editDoc(adapter.getItem(position)));

            // Data
            adapter = new ListAdapter(this);
            listview.setAdapter(adapter);
            // The first load keeps the list position.
            refreshAsync(false);

            // Scanner
            scanner.setListener((String barcode) -> onReceivedBarcode(barcode));

        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        Log.d("DocsRsMoveActivity", "Resume");
        scanner.onResume(this);
    }

    @Override protected void onPause() {
        Log.d("DocsRsMoveActivity", "Pause");
        super.onPause();
        scanner.onPause(this);
    }

    @Override protected void onDestroy() {
        Log.d("DocsRsMoveActivity", "Destroy");
        super.onDestroy();
        // The database is closed only after the superclass has finished its own teardown.
        sql.close();
    }

    /** Bola načítaný čiarový kód.
     *  @param barcode = načítaný kód
     *  @return valídny kód */
    private boolean onReceivedBarcode(String barcode) {
        try {
            // A scan that arrives while the scanner reports this activity can't take it is
            // rejected with false and no message.
            if (!this.scanner.checkActivityCanReceiveBarcode()) {
                return false;
            }
            // Dekodovanie ID
            DocumentId id = new DocumentId();
            // A barcode that can't be decoded shows the decoder's own error text, and the method
            // returns whatever showAsyncMsgError returns.
            if (!id.setBarcode(barcode)) {
                return Utils.showAsyncMsgError(this, id.getError());
            }
            // Kontrola modulu
            if (!id.isModuleSkl()) {
                return Utils.showAsyncMsgError(this, "Čiarový kód obsahuje ID pre modul "+id.getModule()+", očakáva sa modul SKL");
            }
            // Dokument
            editDoc(id.getId());
            return true;

        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
            return false;
        }
    }

    /** Výsledok aktivity - Editácia dokladu. */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled edits leave the list as it is; only RESULT_OK leads to a reload.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // Editácia dokladu
            case REQ_DOC_EDIT:
                try {
                    // false keeps the scroll position, so the user comes back to the same place
                    // after editing.
                    refreshAsync(false);
                } catch (Throwable e) {
                    Utils.showAsyncException(this, e);
                }
                break;
        }
    }

    /** Editácia dokladu.
     *  @param doc = položka zoznamu */
    private void editDoc(RecRsMoveDoc doc) {
        editDoc(doc.id);
    }

    /** Editácia dokladu.
     *  @param id = ID dokladu */
    private void editDoc(String id) {
        // Starts the edit screen for a result, which brings control back to onActivityResult with
        // REQ_DOC_EDIT.
        DocRsMoveActivity.showAsync(this, id, REQ_DOC_EDIT);
    }

    /** Refresh titulku aktivity. */
    private void refreshTitle() {
        // "?" means no list is loaded yet or the last read failed; a loaded list of 7 documents
        // gives the suffix " (7)", an empty one " (0)".
        String countTitle = adapter != null && adapter.listData != null ? Integer.toString(adapter.getCount()) : "?";
        String title = getString(R.string.activity_docs_rs_move)+" ("+countTitle+")";
        getSupportActionBar().setTitle(title);
    }

    /** Obnovenie zoznamu.
     *  @param resetPosition = či sa má vrátiť na začiatok zoznamu */
    private void refreshAsync(boolean resetPosition) {
        try {
            // Shows progress labelled with the loading text while work() runs; setPhases(1)
            // declares a single phase, the REST read.
            new AsyncTaskProgress(this, "Načítanie dokladov") {
                @Override protected void work() throws Exception {
                    DataSettings settings = DataSettings.get(getActivity());
                    DataRest rest = new DataRest();
                    setPhases(1);
                    // The task passes itself as the progress object so the REST read can report
                    // through it.
                    adapter.reload(settings, rest, resetPosition, this);
                }
            }.execute();

        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

/** Adaptér zoznamu. */
public class ListAdapter extends BaseAdapter {
    private final LayoutInflater layoutInflater;
    /**
     * null until the first load finishes and again after a failed read; getCount treats null as
     * zero rows.
     */
    private List<RecRsMoveDoc> listData;

    /** Konštruktor.
     *  @param activity = vlastník */
    public ListAdapter(Activity activity) {
        this.layoutInflater = activity.getLayoutInflater();
    }

    /** Načítanie dát dokladov.
     *  @param settings = nastavenie
     *  @param rest = REST
     *  @param resetPosition = či sa má vrátiť na začiatok zoznamu
     *  @param progress = progress */
    public void reload(DataSettings settings, DataRest rest, boolean resetPosition, AsyncTaskProgress progress) throws Exception {
        List<RecRsMoveDoc> data = null;
        try {
            // A failed read leaves the new list null, so no stale rows remain: the title shows "?"
            // and the empty message appears.
            data = rest.readRsMoveDocs(settings, progress);
        } finally {
            // The finally block runs on success and on failure, so the list is swapped and the
            // title, empty state and list are always refreshed on the view's thread.
            final List<RecRsMoveDoc> newData = data;
            // post runs the block on the UI thread, so the list is swapped on the same thread that
            // calls getCount and getView.
            listview.post(new Runnable() { @Override public void run() {
                listData = newData;
                refreshTitle();
                resolveEmpty();
                adapter.notifyDataSetChanged();
                // Scrolls back to the first row only when the caller asked for it.
                if (resetPosition) {
                    listview.setSelection(0);
                }
            }});
        }
    }

    /** Odstráni/ukáže hlásenie o prázdnom zozname. */
    private void resolveEmpty() {
        // With no rows, the list view is hidden completely and the empty message takes its place.
        boolean isEmpty = getCount() == 0;
        textListEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        listview.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    @Override public int getCount() {
        return listData == null ? 0 : listData.size();
    }

    @Override public RecRsMoveDoc getItem(int position) {
        // Called from row clicks, which can only happen while resolveEmpty keeps the list visible,
        // that is when it has rows.
        return listData.get(position);
    }

    @Override public long getItemId(int position) {
        // The position doubles as the ID, so IDs are not stable across reloads.
        return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Vytvorenie noveho riadku
        if (convertView == null) {
            // Only newly inflated rows look up their views; recycled rows carry their ViewHolder
            // in the tag.
            convertView = layoutInflater.inflate(R.layout.list_item_docs_rs_move, null);

            holder = new ViewHolder();
            holder.textDoc = convertView.findViewById(R.id.textDoc);
            holder.textCreator = convertView.findViewById(R.id.textCreator);
            holder.textNotice = convertView.findViewById(R.id.textNotice);
            holder.textRows = convertView.findViewById(R.id.textRows);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

       // Data
        RecRsMoveDoc doc = listData.get(position);
        holder.textDoc.setText(doc.doc);
        holder.textCreator.setText(doc.creator);
        // A document with 12 rows shows "záznamy: 12".
        holder.textRows.setText("záznamy: "+Integer.toString(doc.rowscount));
        Utils.setTextOrHide(holder.textNotice, doc.notice);

        return convertView;
    }
};

    /** Držiak komponentov riadku zoznamu. */
    private class ViewHolder {
        private TextView textDoc;
        private TextView textCreator;
        private TextView textNotice;
        private TextView textRows;
    }
}
