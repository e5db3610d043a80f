/*
 * Shows RecSnDoc records in a list, filtered by a mode that the options menu switches and that is
 * kept in the default shared preferences. Tapping a row, or scanning a document barcode for module
 * SKL, opens DocSnActivity for that document, and a RESULT_OK return from it reloads the list.
 * Each reload runs in an AsyncTaskProgress whose background work calls ListAdapter.reload, which
 * hands the new rows to the UI thread through listview.post. The DataSql connection is opened in
 * onCreate and closed in onDestroy, and the scanner is active only between onResume and onPause.
 */
package sk.norbenex.collector;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.DocumentId;
import sk.norbenex.collector.data.RecSnDoc;

public final class DocsSnActivity extends AppCompatActivity {
    /**
     * Request code for DocSnActivity; onActivityResult reloads the list only for this code
     * combined with RESULT_OK.
     */
    private static final int REQ_DOC_EDIT = 0;
    private final DataSql sql = new DataSql();
    private final Scanner scanner;

    private ListAdapter adapter;
    private TextView textListEmpty;
    private ListView listview;

    /**
     * Row colours are resolved once in onCreate and passed to RecSnDoc.getColor for each row's
     * quantity text.
     */
    private int colorDone;
    private int colorBelow;
    private int colorAbove;
    /**
     * Either FILTER_ALL or FILTER_NOT_DONE. ListAdapter.reload reads it on the background thread
     * and passes it to readSnDocs, and it is stored under the DocsSnFilterMode preference key.
     */
    private int filterMode;
    private static final int FILTER_ALL = 0;
    private static final int FILTER_NOT_DONE = 1;

    /**
     * Set in onCreateOptionsMenu and null until then. updateMenuFilter needs both items, so it can
     * only run once the menu exists.
     */
    private MenuItem mnuFilterNotDone;
    private MenuItem mnuFilterAll;

    public DocsSnActivity() {
        super();
        scanner = new Scanner();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any setup failure is caught and shown to the user instead of ending the activity.
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_docs_sn);

            Log.d("DocsSnActivity", "Create");

            sql.open(this);

            colorDone = ContextCompat.getColor(this, R.color.sn_assigned_done);
            colorBelow = ContextCompat.getColor(this, R.color.sn_assigned_below);
            colorAbove = ContextCompat.getColor(this, R.color.sn_assigned_above);

            // Restores the last chosen filter. FILTER_NOT_DONE is used when nothing has been saved
            // yet.
            filterMode = PreferenceManager.getDefaultSharedPreferences(this)
                    .getInt("DocsSnFilterMode", FILTER_NOT_DONE);

            textListEmpty = (TextView) findViewById(R.id.textListEmpty);
            listview = (ListView) findViewById(R.id.listView);
            // The tapped row's record goes to editDoc, which opens it by id.
            listview.setOnItemClickListener((parent, view, position, id) -> {
                editDoc(adapter.getItem(position));
            });
            adapter = new ListAdapter(this);
            listview.setAdapter(adapter);

            // false leaves the scroll position alone, since the list has only just been created.
            refreshAsync(false);

            // Attached after the adapter exists, so a scanned barcode can already open a document.
            scanner.setListener(data -> onReceivedBarcode(data));
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("DocsSnActivity", "Resume");
        scanner.onResume(this);
    }

    @Override
    protected void onPause() {
        Log.d("DocsSnActivity", "Pause");
        super.onPause();
        scanner.onPause(this);
    }

    @Override
    protected void onDestroy() {
        Log.d("DocsSnActivity", "Destroy");
        super.onDestroy();
        // Pairs with sql.open in onCreate.
        sql.close();
    }

    /**
     * Returns false when the activity may not take the scan or an exception occurs. Otherwise it
     * returns the result of the error message call, or true after opening the document. Example: a
     * barcode for a module other than SKL shows the mismatch message and opens nothing.
     */
    private boolean onReceivedBarcode(final String barcode) {
        try {
            // The scanner decides whether this activity may act on the scan; when it may not, the
            // barcode is ignored.
            if (!scanner.checkActivityCanReceiveBarcode())
                return false;

            DocumentId docId = new DocumentId();
            // A barcode that setBarcode rejects is reported with the error text from docId.
            if (!docId.setBarcode(barcode)) {
                return Utils.showAsyncMsgError(this, docId.getError());
            }

            if (!docId.isModuleSkl()) {
                return Utils.showAsyncMsgError(this, "Čiarový kód obsahuje ID pre modul "
                        + docId.getModule() + ", očakáva sa modul SKL");
            }

            // Opens the parsed id exactly as if its row had been tapped.
            editDoc(docId.getId());

            return true;
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Edits that end without RESULT_OK leave the list unchanged.
        if (resultCode != Activity.RESULT_OK) return;
        if (requestCode == REQ_DOC_EDIT) {
            try {
                refreshAsync(false);
            } catch (Throwable e) {
                Utils.showAsyncException(this, e);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_docs_sn, menu);
        // Both filter items are kept so that updateMenuFilter can check the one matching
        // filterMode.
        mnuFilterNotDone = menu.findItem(R.id.mnuDocsSnFilterNotDone);
        mnuFilterAll = menu.findItem(R.id.mnuDocsSnFilterAll);
        updateMenuFilter();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.mnuDocsSnFilterNotDone) {
            changeFilterMode(FILTER_NOT_DONE);
        } else if (id == R.id.mnuDocsSnFilterAll) {
            changeFilterMode(FILTER_ALL);
        }
        // Every item is reported as handled, including ids other than the two filters.
        return true;
    }

    private void updateMenuFilter() {
        // Only the item for the current mode is set checked. Any value other than FILTER_NOT_DONE
        // checks the All item.
        if (filterMode == FILTER_NOT_DONE) {
            mnuFilterNotDone.setChecked(true);
        } else {
            mnuFilterAll.setChecked(true);
        }
    }

    private void changeFilterMode(int newFilterMode) {
        // Choosing the mode already in effect returns at once, so no reload is started.
        if (filterMode == newFilterMode) return;
        try {
            // The field is set before anything else so that the reload below reads the new mode.
            this.filterMode = newFilterMode;
            {
                SharedPreferences.Editor editor = PreferenceManager
                        .getDefaultSharedPreferences(this)
                        .edit();
                editor.putInt("DocsSnFilterMode", filterMode);
                // apply writes asynchronously; onCreate reads the value back on the next launch.
                editor.apply();
            }
            updateMenuFilter();
            // true moves the list to the first row, because the filtered rows differ from the old
            // ones.
            refreshAsync(true);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    private void editDoc(final RecSnDoc rec) {
        editDoc(rec.id);
    }

    private void editDoc(final String docId) {
        // Passing REQ_DOC_EDIT means a RESULT_OK return reloads the list.
        DocSnActivity.showAsync(this, docId, REQ_DOC_EDIT);
    }

    private void refreshTitle() {
        // Shows ? while listData is null, which is before the first load finishes or after a
        // failed load. Otherwise it shows the row count, e.g. a title ending in (12).
        String sCount = adapter == null || adapter.listData == null
                ? "?"
                : Integer.toString(adapter.getCount());
        String title = getString(R.string.activity_docs_sn) + " (" + sCount + ")";
        getSupportActionBar().setTitle(title);
    }

    private void refreshAsync(final boolean scrollFirst) {
        try {
            new AsyncTaskProgress(this, "Načítanie dokladov") {
                @Override
                protected void work() throws Exception {
                    // Settings and DataRest are created anew for each reload.
                    final DataSettings settings = DataSettings.get(this.getActivity());
                    final DataRest dataRest = new DataRest();
                    setPhases(1);
                    // Passing this task as the progress argument lets readSnDocs report to it. Any
                    // exception from reload leaves work and goes to AsyncTaskProgress.
                    adapter.reload(settings, dataRest, scrollFirst, this);
                }
            }.execute();
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * Feeds the list view. listData is only assigned on the UI thread, and a null listData counts
     * as zero rows.
     */
    public class ListAdapter extends BaseAdapter {
        private final LayoutInflater layoutInflater;
        private List<RecSnDoc> listData;

        public ListAdapter(final Activity activity) {
            layoutInflater = activity.getLayoutInflater();
        }

        /**
         * Runs on the background thread. listData is replaced on the UI thread, and a failed read
         * leaves an empty list rather than stale rows.
         */
        public void reload(final DataSettings settings, final DataRest dataRest,
                           final boolean resetPosition, final AsyncTaskProgress progress)
                throws Exception {
            List<RecSnDoc> newData = null;
            try {
                // Uses the value filterMode holds when the read starts.
                newData = dataRest.readSnDocs(settings, filterMode, progress);
            } finally {
                final List<RecSnDoc> loaded = newData;
                // post moves the update onto the UI thread, where the views and the adapter's data
                // must be changed.
                listview.post(new Runnable() {
                    @Override
                    public void run() {
                        listData = loaded;
                        refreshTitle();
                        // Visibility is set for the new count before the list is told to redraw.
                        resolveEmpty();
                        adapter.notifyDataSetChanged();
                        if (resetPosition) {
                            listview.setSelection(0);
                        }
                    }
                });
            }
        }

        private void resolveEmpty() {
            // Exactly one of the empty text and the list is visible at a time.
            boolean empty = getCount() == 0;
            textListEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
            listview.setVisibility(empty ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getCount() {
            return listData == null ? 0 : listData.size();
        }

        @Override
        public RecSnDoc getItem(int position) {
            // Needs loaded data; positions come from the list view, which offers only the rows
            // that getCount reports.
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids refer to different records after a reload.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder stored in their tag, which saves the findViewById
            // lookups.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_docs_sn, null);
                holder = new ViewHolder();
                holder.textDoc = (TextView) convertView.findViewById(R.id.textDoc);
                holder.textQaQt = (TextView) convertView.findViewById(R.id.textQaQt);
                holder.textNotice = (TextView) convertView.findViewById(R.id.textNotice);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            RecSnDoc rec = listData.get(position);
            holder.textDoc.setText(rec.doc);
            holder.textQaQt.setText(rec.getQaQt());
            // getColor picks one of the three colours resolved in onCreate for the quantity text.
            int color = rec.getColor(colorDone, colorBelow, colorAbove);
            holder.textQaQt.setTextColor(color);
            Utils.setTextOrHide(holder.textNotice, rec.notice);
            return convertView;
        }
    }

    /**
     * Caches the three text views of one row and is stored as that row view's tag.
     */
    private class ViewHolder {
        private TextView textDoc;
        private TextView textQaQt;
        private TextView textNotice;
    }
}
