/*
 * Shows a list of RecSklDoc records read through DataRest, narrowed by one of three filter modes
 * that the user picks in the options menu and that persist in shared preferences. onCreate
 * restores the mode, binds the adapter and starts refreshAsync, whose AsyncTaskProgress action
 * calls ListAdapter.reload; reload posts the title, empty-state and list updates back through the
 * list view. Tapping a row, or scanning a barcode whose DocumentId passes the module check, opens
 * DocSklActivity. An OK result from that screen reloads the list without scrolling. The filterMode
 * field is shared between the menu code and reload, which passes it to DataRest.readSklDocs.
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
import sk.norbenex.collector.data.RecSklDoc;

public final class DocsSklActivity extends AppCompatActivity
{
    /**
     * Request code given to DocSklActivity.showAsync so that onActivityResult can recognise the
     * editor's result.
     */
    private static final int REQ_DOC_EDIT = 0;
    /**
     * Filter codes passed unchanged to DataRest.readSklDocs and stored in preferences, so their
     * numeric values must stay stable.
     */
    private static final int FILTER_WAITNIG = 0;
    private static final int FILTER_STORAGING = 1;
    private static final int FILTER_ALL = 2;

    /**
     * Opened in onCreate and closed in onDestroy, so its lifetime matches this activity.
     */
    private final DataSql sql = new DataSql();
    private final Scanner scanner = new Scanner();

    /**
     * Text colours for the document label: the first for rows where isWaiting() is true, the
     * second for all other rows.
     */
    private int colorStatusWaitning;
    private int colorStatusOther;
    private TextView textListEmpty;
    private ListView listview;
    private ListAdapter adapter;

    /**
     * These stay null until onCreateOptionsMenu runs; updateMenuFilter depends on them.
     */
    private MenuItem mnuFilterLockOff;
    private MenuItem mnuFilterLockOn;
    private MenuItem mnuFilterAll;
    /**
     * Holds one of the FILTER_ constants and is read by ListAdapter.reload at load time.
     */
    private int filterMode;

    // STATE

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Any failure during setup, including in the super call, is reported through
        // Utils.showAsyncException rather than crashing.
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_docs_skl);
            Log.d("DocsSklActivity", "Create");

            this.sql.open(this);

            this.colorStatusWaitning = ContextCompat.getColor(this, R.color.skldoc_status_waiting);
            this.colorStatusOther = ContextCompat.getColor(this, R.color.skldoc_status_other);

            SharedPreferences pref = Utils.getSharedPreferences(this);
            // With no saved value the list starts unfiltered (FILTER_ALL).
            this.filterMode = pref.getInt("DocsSklFilterMode", FILTER_ALL);

            this.textListEmpty = findViewById(R.id.textListEmpty);
            this.listview = findViewById(R.id.listView);
            // The click goes through the adapter's current listData, so position must index the
            // data that was loaded last.
            this.listview.setOnItemClickListener((parent, view, position, id) -> editDoc(this.adapter.getItem(position)));

            this.adapter = new ListAdapter(this);
            this.listview.setAdapter(this.adapter);

            // The adapter must exist before this call, because the background action calls
            // adapter.reload.
            refreshAsync(false);
            this.scanner.setListener((barcode) -> DocsSklActivity.this.onReceivedBarcode(barcode));
        }
        catch (Throwable e)
        {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * The scanner's onResume and onPause calls follow the activity's visibility, so barcodes reach
     * this screen only while it is in the foreground.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d("DocsSklActivity", "Resume");
        this.scanner.onResume(this);
    }

    @Override
    protected void onPause()
    {
        Log.d("DocsSklActivity", "Pause");
        super.onPause();
        this.scanner.onPause(this);
    }

    /**
     * Closes the DataSql connection that onCreate opened.
     */
    @Override
    protected void onDestroy()
    {
        Log.d("DocsSklActivity", "Destroy");
        super.onDestroy();
        this.sql.close();
    }

    /**
     * Handles a scanned barcode: it parses the barcode into a DocumentId, requires the SKL module
     * and opens that document. Errors are shown to the user, and the return value reports whether
     * the barcode was handled.
     */
    private boolean onReceivedBarcode(String barcode)
    {
        try
        {
            // If the scanner says this activity must not take barcodes now, the scan is dropped
            // without a message.
            if (!this.scanner.checkActivityCanReceiveBarcode()) return false;

            DocumentId id = new DocumentId();
            // An unparseable barcode shows the parser's own error text.
            if (!id.setBarcode(barcode)) return Utils.showAsyncMsgError(this, id.getError());

            if (!id.isModuleSkl()) return Utils.showAsyncMsgError(this, "Čiarový kód obsahuje ID pre modul " + id.getModule() + ", očakáva sa modul SKL");

            editDoc(id.getId());
            return true;
        }
        catch (Throwable e)
        {
            Utils.showAsyncException(this, e);
            return false;
        }
    }

    // EDIT DOKUMENT

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled or failed editor leaves the list untouched.
        if (resultCode != RESULT_OK) return;

        if (requestCode == REQ_DOC_EDIT)
        {
            try
            {
                // false keeps the current scroll position, so the edited row stays in view.
                refreshAsync(false);
            }
            catch (Throwable e)
            {
                Utils.showAsyncException(this, e);
            }
        }
    }

    // FILTER

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Keeps the filter items so that updateMenuFilter can tick the one matching the restored
        // mode.
        this.getMenuInflater().inflate(R.menu.menu_docs_skl, menu);
        this.mnuFilterLockOff = menu.findItem(R.id.mnuDocsSklFilterLockOff);
        this.mnuFilterLockOn = menu.findItem(R.id.mnuDocsSklFilterLockOn);
        this.mnuFilterAll = menu.findItem(R.id.mnuDocsKalFilterAll);
        updateMenuFilter();
        return true;
    }

    /**
     * Every item id returns true, including ids that match none of the three filters.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int i = item.getItemId();

        if (i == R.id.mnuDocsSklFilterLockOff)
        {
            changeFilterMode(FILTER_WAITNIG);
        }
        else if (i == R.id.mnuDocsSklFilterLockOn)
        {
            changeFilterMode(FILTER_STORAGING);
        }
        else if (i == R.id.mnuDocsKalFilterAll)
        {
            changeFilterMode(FILTER_ALL);
        }

        return true;
    }

    /**
     * Checks only the item for the current mode. Any value other than 0 or 1, such as a stale
     * stored number, falls through to the All item.
     */
    private void updateMenuFilter()
    {
        if (this.filterMode == FILTER_WAITNIG)
        {
            this.mnuFilterLockOff.setChecked(true);
        }
        else if (this.filterMode == FILTER_STORAGING)
        {
            this.mnuFilterLockOn.setChecked(true);
        }
        else
        {
            this.mnuFilterAll.setChecked(true);
        }
    }

    /**
     * Persists the new mode and reloads. Choosing the mode already active does nothing, so no
     * reload happens.
     */
    private void changeFilterMode(int mode)
    {
        if (this.filterMode == mode) return;

        try
        {
            this.filterMode = mode;
            SharedPreferences pref = Utils.getSharedPreferences(this);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("DocsSklFilterMode", this.filterMode);
            // apply() updates the in-memory preferences at once and writes to disk later, so the
            // next onCreate sees the new value.
            editor.apply();
            updateMenuFilter();
            // true scrolls to the first row, since a different filter yields a different list.
            refreshAsync(true);
        }
        catch (Throwable e)
        {
            Utils.showAsyncException(this, e);
        }
    }

    // EDIT

    private void editDoc(RecSklDoc item)
    {
        editDoc(item.id);
    }

    /**
     * The REQ_DOC_EDIT request code routes the editor's result back to onActivityResult.
     */
    private void editDoc(String docId)
    {
        DocSklActivity.showAsync(this, docId, REQ_DOC_EDIT);
    }

    // DATA

    private void refreshTitle()
    {
        // "?" marks a list that is not loaded yet or failed to load (listData null). With 12
        // loaded rows the title reads "<title> (12)".
        String count = "?";
        if ((this.adapter != null) && (this.adapter.listData != null))
        {
            count = Integer.toString(this.adapter.getCount());
        }

        String title = getString(R.string.activity_docs_skl);

        Utils.setActivityTitle(this, title + " (" + count + ")");
    }

    /**
     * Reloads the list through an AsyncTaskProgress. toTop controls whether the view scrolls back
     * to the first row after the load.
     */
    private void refreshAsync(boolean toTop)
    {
        try
        {
            final AsyncTaskProgress task = new AsyncTaskProgress(this, "Načítanie dokladov");
            task.setActionBackground(() -> {
                DataSettings settings = DataSettings.get(DocsSklActivity.this);
                DataRest dataRest = new DataRest();
                // The load is a single progress phase.
                task.setPhases(1);
                // Reads the current filterMode at run time, so a change made just before the task
                // runs is honoured.
                DocsSklActivity.this.adapter.reload(settings, dataRest, toTop, task);
            });
            task.execute();
        }
        catch (Throwable e)
        {
            Utils.showAsyncException(this, e);
        }
    }

    // ========================================================================
    // ListAdapter
    // ========================================================================

    public class ListAdapter extends BaseAdapter
    {
        private final LayoutInflater layoutInflater;
        /**
         * Null before the first load and after a failed load. getCount treats null as 0.
         */
        private List<RecSklDoc> listData;

        public ListAdapter(Activity context)
        {
            this.layoutInflater = context.getLayoutInflater();
        }

        /**
         * Fetches documents for the current filter and then posts the UI update to the list view,
         * which runs it on the UI thread. Exceptions still propagate to the task.
         */
        public void reload(DataSettings settings, DataRest dataRest, boolean toTop, AsyncTaskProgress task) throws Exception
        {

            List<RecSklDoc> data = null;
            try
            {
                // Stays null when the read fails, so a failed read leaves an empty list instead of stale rows.
                data = dataRest.readSklDocs(settings, DocsSklActivity.this.filterMode, task);
            }
            finally
            {
                final List<RecSklDoc> loaded = data;
                // Runs in finally, so the title, the empty state and the list refresh even when
                // the read throws.
                DocsSklActivity.this.listview.post(() ->
                {
                    this.listData = loaded;
                    DocsSklActivity.this.refreshTitle();

                    resolveEmpty();
                    DocsSklActivity.this.adapter.notifyDataSetChanged();
                    // Applied after notifyDataSetChanged so the selection targets the new data.
                    if (toTop) DocsSklActivity.this.listview.setSelection(0);

                });
            }
        }

        /**
         * Shows the empty-list text in place of the list when there are no rows, and the reverse
         * otherwise.
         */
        private void resolveEmpty()
        {
            boolean isEmpty = getCount() == 0;

            DocsSklActivity.this.textListEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            DocsSklActivity.this.listview.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getCount()
        {
            return (this.listData == null) ? 0 : this.listData.size();
        }

        /**
         * Throws if listData is null. The list calls it only for positions below getCount, which
         * is 0 in that case.
         */
        @Override
        public RecSklDoc getItem(int i)
        {
            return this.listData.get(i);
        }

        /**
         * The position doubles as the id; RecSklDoc.id is not used here.
         */
        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            ViewHolder holder;

            // A new row is inflated only when there is no recycled view; its TextViews are looked
            // up once and cached in the tag.
            if (view == null)
            {
                view = this.layoutInflater.inflate(R.layout.list_item_docs_skl, parent, false);
                holder = new ViewHolder();
                holder.textDoc = view.findViewById(R.id.textDoc);
                holder.textInfo = view.findViewById(R.id.textInfo);
                holder.textNotice = view.findViewById(R.id.textNotice);

                view.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) view.getTag();
            }

            RecSklDoc item = this.listData.get(position);

            holder.textDoc.setText(item.doc);
            holder.textInfo.setText(item.statusName());
            Utils.setTextOrHide(holder.textNotice, item.notice);

            // The colour is set on every bind because recycled views keep the colour of their
            // previous row.
            holder.textDoc.setTextColor((item.isWaiting()) ? DocsSklActivity.this.colorStatusWaitning : DocsSklActivity.this.colorStatusOther);

            return view;
        }
    }

    // ========================================================================
    // CLASS
    // ========================================================================

    private class ViewHolder
    {
        /**
         * Row views cached per inflated item to avoid repeated findViewById calls.
         */
        private TextView textDoc;
        private TextView textInfo;
        private TextView textNotice;
    }
}
