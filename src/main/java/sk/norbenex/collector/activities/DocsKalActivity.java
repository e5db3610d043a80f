/*
 * Shows a list of documents for the module checked by isModuleKal, fetched over REST and filtered
 * by a saved mode, and opens the detail screen for a tapped row or a scanned document barcode.
 * onCreate opens the local database, restores the filter mode and starts refreshAsync.
 * refreshAsync runs ListAdapter.reload inside an AsyncTaskProgress; reload fetches rows with the
 * current filterMode and posts the title, empty-state and list updates to the list view. A
 * RESULT_OK return from the detail screen, or choosing a different filter in the options menu,
 * starts another reload. The scanner listener is set once and resumed and paused with the
 * activity.
 */
package sk.norbenex.collector.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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

import sk.norbenex.collector.AsyncTaskProgress;
import sk.norbenex.collector.DataRest;
import sk.norbenex.collector.DataSql;
import sk.norbenex.collector.R;
import sk.norbenex.collector.Scanner;
import sk.norbenex.collector.Utils;
import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.DocumentId;
import sk.norbenex.collector.data.RecKalDoc;

public final class DocsKalActivity extends AppCompatActivity {

    private static final String TAG = "DocsKalActivity";

    /**
     * Request code passed to DocKalActivity.showAsync; onActivityResult matches it to decide that
     * a returned result should trigger a reload.
     */
    private static final int REQ_DOC_EDIT = 0;

    /**
     * The three filter values are saved in preferences and passed as filterMode to readKalDocs;
     * updateMenuFilter treats any value other than 0 or 1 as FILTER_ALL.
     */
    private static final int FILTER_PRODUCTION_START = 0;
    private static final int FILTER_PRODUCTION_END = 1;
    private static final int FILTER_ALL = 2;

    private final DataSql sql = new DataSql();
    private final Scanner scanner = new Scanner();

    private ListView listview;
    private ListAdapter adapter;
    private TextView textListEmpty;
    private MenuItem mnuFilterProductionStart;
    private MenuItem mnuFilterProductionEnd;
    private MenuItem mnuFilterAll;

    /**
     * Current filter, read by ListAdapter.reload inside the task action, so it must be restored
     * before the first refreshAsync call in onCreate.
     */
    private int filterMode;

    /**
     * Resolved once in onCreate so getView can color each row's document text without a resource
     * lookup per row.
     */
    private int colorStatusProductionStart;
    private int colorStatusOther;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_docs_kal);
            Log.d(TAG, "Create");

            this.sql.open(this);

            this.colorStatusProductionStart = ContextCompat.getColor(this, R.color.kaldoc_status_production_start);
            this.colorStatusOther = ContextCompat.getColor(this, R.color.kaldoc_status_other);

            final SharedPreferences preferences = Utils.getSharedPreferences(this);
            // With no saved value, for example on the first start, the filter is FILTER_ALL (2).
            this.filterMode = preferences.getInt("DocsKalFilterMode", FILTER_ALL);

            this.textListEmpty = findViewById(R.id.textListEmpty);
            this.listview = findViewById(R.id.listView);
            // The click handler reads the adapter field only at click time; the field is assigned
            // on the next line, before any row can exist.
            this.listview.setOnItemClickListener((parent, view, position, id) -> editDoc(this.adapter.getItem(position)));
            this.adapter = new ListAdapter(this);
            this.listview.setAdapter(this.adapter);
            // The first load does not force the list back to the top row.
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
        // The scanner is resumed here and paused in onPause, so each resume is matched by a pause.
        this.scanner.onResume(this);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "Pause");
        super.onPause();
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
     * cannot take it now or when an exception occurs. A valid barcode for the expected module
     * opens that document by id and returns true. A parse failure or a module mismatch shows an
     * error and returns whatever showAsyncMsgError returns.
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
            if (!data.isModuleKal()) {
                return Utils.showAsyncMsgError(this, "Čiarový kód obsahuje ID pre modul " + data.getModule() + ", očakáva sa modul VKP");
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
        // Any other result leaves the list as it is, so a canceled edit does not reload from the
        // server.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_docs_kal, menu);
        // The menu item references are captured here; updateMenuFilter dereferences them, and it
        // is only called from here and from changeFilterMode, which runs from menu selections.
        this.mnuFilterProductionStart = menu.findItem(R.id.mnuDocsKalFilterProductionStart);
        this.mnuFilterProductionEnd = menu.findItem(R.id.mnuDocsKalFilterProductionEnd);
        this.mnuFilterAll = menu.findItem(R.id.mnuDocsKalFilterAll);
        updateMenuFilter();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.mnuDocsKalFilterProductionStart) {
            changeFilterMode(FILTER_PRODUCTION_START);
        } else if (id == R.id.mnuDocsKalFilterProductionEnd) {
            changeFilterMode(FILTER_PRODUCTION_END);
        } else if (id == R.id.mnuDocsKalFilterAll) {
            changeFilterMode(FILTER_ALL);
        }
        // Returns true for every item, so no selection falls through to the superclass.
        return true;
    }

    private void updateMenuFilter() {
        if (this.filterMode == FILTER_PRODUCTION_START) {
            this.mnuFilterProductionStart.setChecked(true);
        } else if (this.filterMode == FILTER_PRODUCTION_END) {
            this.mnuFilterProductionEnd.setChecked(true);
        } else {
            this.mnuFilterAll.setChecked(true);
        }
    }

    private void changeFilterMode(int newMode) {
        // Choosing the filter that is already active does nothing, which avoids a redundant save
        // and reload.
        if (this.filterMode == newMode) {
            return;
        }
        try {
            // The field is set before the reload starts, so the background read uses the new mode
            // even though apply writes the preference asynchronously.
            this.filterMode = newMode;
            SharedPreferences.Editor p = Utils.getSharedPreferences(this).edit();
            p.putInt("DocsKalFilterMode", this.filterMode);
            p.apply();
            updateMenuFilter();
            // A new filter yields a different list, so the view scrolls back to the first row.
            refreshAsync(true);
        } catch (Throwable th) {
            Utils.showAsyncException(this, th);
        }
    }

    private void editDoc(RecKalDoc rec) {
        editDoc(rec.id);
    }

    private void editDoc(String docId) {
        DocKalActivity.showAsync(this, docId, REQ_DOC_EDIT);
    }

    private void refreshTitle() {
        // "?" marks a list that is not loaded yet or failed to load (listData null). For example,
        // 3 loaded documents give the title "<activity name> (3)", and a successful empty load
        // gives "(0)".
        String info = "?";
        if (this.adapter != null) {
            if (this.adapter.listData != null) {
                info = Integer.toString(this.adapter.getCount());
            }
        }
        Utils.setActivityTitle(this, getString(R.string.activity_docs_kal) + " (" + info + ")");
    }

    private void refreshAsync(boolean scrollTop) {
        try {
            // The task action builds settings and a REST client on each refresh, sets one progress
            // phase and lets reload fetch and post the results. Exceptions raised while setting up
            // the task are shown to the user.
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

    public class ListAdapter extends BaseAdapter {

        private final LayoutInflater layoutInflater;
        /**
         * Null before the first load and after a failed fetch; getCount reports 0 for null.
         */
        private List<RecKalDoc> listData;

        public ListAdapter(Activity activity) {
            this.layoutInflater = activity.getLayoutInflater();
        }

        public void reload(DataSettings settings, DataRest rest, boolean scrollTop, AsyncTaskProgress task) throws Exception {
            List<RecKalDoc> data = null;
            try {
                // A failed fetch leaves null rather than the previous rows, so the title shows
                // "?" and the empty text appears.
                data = rest.readKalDocs(settings, filterMode, task);
            } finally {
                final List<RecKalDoc> newData = data;
                // tu nastavujeme sadu, ktorá sa zobrazí v list v UI threade
                DocsKalActivity.this.listview.post(() -> {
                    this.listData = newData;
                    refreshTitle();
                    resolveEmpty();
                    DocsKalActivity.this.adapter.notifyDataSetChanged();
                    if (scrollTop) {
                        DocsKalActivity.this.listview.setSelection(0);
                    }
                });
            }
        }

        private void resolveEmpty() {
            // Swaps between the list and the empty-state text so that exactly one of them is
            // visible.
            final boolean empty = getCount() == 0;
            DocsKalActivity.this.textListEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
            DocsKalActivity.this.listview.setVisibility(empty ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getCount() {
            return this.listData == null ? 0 : this.listData.size();
        }

        @Override
        public RecKalDoc getItem(int position) {
            return this.listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no numeric key, so positions serve as ids; they shift whenever the data is
            // reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // reuse views
            ViewHolder holder;
            // A recycled row carries its ViewHolder as a tag, so findViewById runs only once for
            // each inflated row.
            if (convertView == null) {
                convertView = this.layoutInflater.inflate(R.layout.list_item_docs_kal, parent, false);
                holder = new ViewHolder();
                holder.textDoc = convertView.findViewById(R.id.textDoc);
                holder.textInfo = convertView.findViewById(R.id.textInfo);
                holder.textNotice = convertView.findViewById(R.id.textNotice);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // set the data
            RecKalDoc data = this.listData.get(position);
            holder.textDoc.setText(data.doc);
            holder.textInfo.setText(data.statusName());
            Utils.setTextOrHide(holder.textNotice, data.notice);

            // The color is set on every bind because a recycled row keeps the color of the row it
            // showed before.
            holder.textDoc.setTextColor(data.isProductionStart() ? DocsKalActivity.this.colorStatusProductionStart : DocsKalActivity.this.colorStatusOther);

            return convertView;
        }
    }

    /**
     * Holds a row's child views; getView stores it as the row view's tag.
     */
    private class ViewHolder {
        private TextView textDoc;
        private TextView textInfo;
        private TextView textNotice;
    }

}
