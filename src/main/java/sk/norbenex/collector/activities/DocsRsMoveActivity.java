/*
 * Lists RsMove documents read over REST and opens the detail screen for a tapped row or for a
 * scanned barcode of the SKL module. onCreate opens the local database, connects the list to
 * ListAdapter and starts refreshAsync. refreshAsync runs ListAdapter.reload inside an
 * AsyncTaskProgress; reload fetches all rows and posts the title, empty-state and list updates to
 * the list view. A RESULT_OK return from the detail screen starts another reload. The scanner
 * listener is set once and resumed and paused with the activity.
 */
package sk.norbenex.collector.activities;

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

import sk.norbenex.collector.AsyncTaskProgress;
import sk.norbenex.collector.DataRest;
import sk.norbenex.collector.DataSql;
import sk.norbenex.collector.R;
import sk.norbenex.collector.Scanner;
import sk.norbenex.collector.Utils;
import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.DocumentId;
import sk.norbenex.collector.data.RecRsMoveDoc;

public final class DocsRsMoveActivity extends AppCompatActivity {

    private static final String TAG = "DocsRsMoveActivity";

    /**
     * Request code used with DocRsMoveActivity.showAsync and matched in onActivityResult to reload
     * the list after an edit.
     */
    private static final int REQ_DOC_EDIT = 0;

    private final DataSql sql = new DataSql();
    private final Scanner scanner = new Scanner();

    private ListView listview;
    private ListAdapter adapter;
    private TextView textListEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_docs_rs);
            Log.d(TAG, "Create");

            this.sql.open(this);

            this.textListEmpty = findViewById(R.id.textListEmpty);
            this.listview = findViewById(R.id.listView);
            // The handler reads the adapter field only at click time; the field is assigned on the
            // next line, before any row exists.
            this.listview.setOnItemClickListener((parent, view, position, id) -> editDoc(this.adapter.getItem(position)));
            this.adapter = new ListAdapter(this);
            this.listview.setAdapter(this.adapter);
            // The initial load does not force the scroll to the top.
            refreshAsync(false);
            this.scanner.setListener(barcode -> onReceivedBarcode(barcode));
        } catch (Throwable th) {
            Utils.showAsyncException(this, th);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "Resume");
        this.scanner.onResume(this);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "Pause");
        super.onPause();
        // Pausing the scanner matches the onResume call.
        this.scanner.onPause(this);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "Destroy");
        super.onDestroy();
        // Closes the database opened in onCreate.
        this.sql.close();
    }

    /**
     * Returns false, leaving the barcode unhandled, when the scanner reports that the activity
     * cannot take it or when an exception occurs. A valid SKL barcode opens that document by id
     * and returns true. Parse failures and other modules show an error and return the result of
     * showAsyncMsgError.
     */
    private boolean onReceivedBarcode(String barcode) {
        try {
            if (!this.scanner.checkActivityCanReceiveBarcode()) {
                return false;
            }
            final DocumentId data = new DocumentId();
            if (!data.setBarcode(barcode)) {
                return Utils.showAsyncMsgError(this, data.getError());
            }
            if (!data.isModuleSkl()) {
                return Utils.showAsyncMsgError(this, "Čiarový kód obsahuje ID pre modul " + data.getModule() + ", očakáva sa modul SKL");
            }
            editDoc(data.getId());
            return true; // stop ďalšie spracovanie prijmutého kódu
        } catch (Throwable th) {
            Utils.showAsyncException(this, th);
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result skips the reload, so a canceled edit costs no server round trip.
        if (resultCode != Activity.RESULT_OK) { // len RESULT_OK resp. RESULT_CANCELED
            return;
        }
        switch (requestCode) {
            case REQ_DOC_EDIT:
                try {
                    refreshAsync(false);
                } catch (Throwable th) {
                    Utils.showAsyncException(this, th);
                }
                break;
        }
    }

    private void editDoc(RecRsMoveDoc rec) {
        editDoc(rec.id);
    }

    private void editDoc(String docId) {
        DocRsMoveActivity.showAsync(this, docId, REQ_DOC_EDIT);
    }

    private void refreshTitle() {
        // "?" means listData is null, either not yet loaded or failed to load. For example, 5
        // loaded documents give "<activity name> (5)".
        String info = "?";
        if (this.adapter != null) {
            if (this.adapter.listData != null) {
                info = Integer.toString(this.adapter.getCount());
            }
        }
        Utils.setActivityTitle(this, getString(R.string.activity_docs_rs_move) + " (" + info + ")");
    }

    private void refreshAsync(boolean scrollTop) {
        try {
            // Each refresh creates fresh settings and a REST client and reports a single progress
            // phase; errors while starting the task are shown to the user.
            AsyncTaskProgress task = new AsyncTaskProgress(this, "Načítanie dokladov");
            task.setActionBackground(() -> {
                DataSettings settings = DataSettings.get(this);
                DataRest rest = new DataRest();
                task.setPhases(1);
                this.adapter.reload(settings, rest, scrollTop, task);
            });
            task.execute();
        } catch (Throwable th) {
            Utils.showAsyncException(this, th);
        }
    }

    private class ViewHolder {
        private TextView textDoc;
        private TextView textCreator;
        private TextView textNotice;
        private TextView textRows;
    }

    public class ListAdapter extends BaseAdapter {

        private final LayoutInflater layoutInflater;
        /**
         * Null before the first load and after a failed fetch; getCount treats
         * null as empty.
         */
        private List<RecRsMoveDoc> listData;

        public ListAdapter(Activity activity) {
            this.layoutInflater = activity.getLayoutInflater();
        }

        public void reload(DataSettings settings, DataRest rest, boolean scrollTop, AsyncTaskProgress task) throws Exception {
            List<RecRsMoveDoc> data = null;
            try {
                // A failed read leaves the result null, so the list shows "?" and the empty text
                // instead of stale rows.
                data = rest.readRsMoveDocs(settings, task);
            } finally {
                final List<RecRsMoveDoc> result = data;
                // tu nastavujeme sadu, ktorá sa zobrazí v list v UI threade
                DocsRsMoveActivity.this.listview.post(() -> {
                    this.listData = result;
                    refreshTitle();
                    resolveEmpty();
                    DocsRsMoveActivity.this.adapter.notifyDataSetChanged();
                    if (scrollTop) {
                        DocsRsMoveActivity.this.listview.setSelection(0);
                    }
                });
            }
        }

        private void resolveEmpty() {
            // Exactly one of the list and the empty-state text is visible at a time.
            final boolean empty = getCount() == 0;
            DocsRsMoveActivity.this.textListEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
            DocsRsMoveActivity.this.listview.setVisibility(empty ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getCount() {
            return this.listData == null ? 0 : this.listData.size();
        }

        @Override
        public RecRsMoveDoc getItem(int position) {
            return this.listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id; ids shift whenever the list is reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // reuse views
            ViewHolder holder;
            // A reused row already carries its ViewHolder tag, so child views are looked up only
            // once for each inflated row.
            if (convertView == null) {
                convertView = this.layoutInflater.inflate(R.layout.list_item_docs_rs_move, parent, false);
                holder = new ViewHolder();
                holder.textDoc = convertView.findViewById(R.id.textDoc);
                holder.textCreator = convertView.findViewById(R.id.textCreator);
                holder.textNotice = convertView.findViewById(R.id.textNotice);
                holder.textRows = convertView.findViewById(R.id.textRows);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // set the data
            RecRsMoveDoc data = this.listData.get(position);
            holder.textDoc.setText(data.doc);
            holder.textCreator.setText(data.creator);
            // The label is built from the row count; for example, rowscount 12 shows "záznamy:
            // 12".
            holder.textRows.setText("záznamy: " + Integer.toString(data.rowscount));
            Utils.setTextOrHide(holder.textNotice, data.notice);
            return convertView;
        }
    }

}
