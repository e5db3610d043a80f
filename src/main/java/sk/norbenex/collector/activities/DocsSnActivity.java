/*
 * Shows a list of RecSnDoc records read through DataRest, with a two-way filter (all or not done)
 * chosen in the options menu and kept in shared preferences. onCreate restores the filter,
 * attaches the adapter and starts refreshAsync. Its AsyncTaskProgress action calls
 * ListAdapter.reload, which posts the title, empty-state and list updates to the list view. A row
 * tap or an accepted barcode opens DocSnActivity, and an OK result from that screen reloads the
 * list at the same scroll position. filterMode is the shared state that both the menu and reload
 * read.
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
import sk.norbenex.collector.data.RecSnDoc;

public final class DocsSnActivity extends AppCompatActivity
{
    /**
     * Lets onActivityResult match results coming back from DocSnActivity.
     */
    private static final int REQ_DOC_EDIT = 0;

    /**
     * Values passed as-is to DataRest.readSnDocs and stored in preferences.
     */
    private static final int FILTER_ALL = 0;
    private static final int FILTER_NOT_DONE = 1;

    /**
     * DataSql is opened in onCreate and closed in onDestroy; the scanner is tied to onResume and
     * onPause.
     */
    private final DataSql sql = new DataSql();
    private final Scanner scanner = new Scanner();

    private int filterMode;
    /**
     * Three colours handed to RecSnDoc.getColor, which picks one per row for the quantity text.
     */
    private int colorDone;
    private int colorAbove;
    private int colorBelow;

    private TextView textListEmpty;

    private ListView listview;
    private ListAdapter adapter;

    /**
     * Assigned in onCreateOptionsMenu and null before it.
     */
    private MenuItem mnuFilterAll;
    private MenuItem mnuFilterNotDone;

    // STATE

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Setup failures go to Utils.showAsyncException, and the activity stays open.
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_docs_sn);
            Log.d("DocsSnActivity", "Create");

            this.sql.open(this);

            this.colorDone = ContextCompat.getColor(this, R.color.sn_assigned_done);
            this.colorBelow = ContextCompat.getColor(this, R.color.sn_assigned_below);
            this.colorAbove = ContextCompat.getColor(this, R.color.sn_assigned_above);

            SharedPreferences pref = Utils.getSharedPreferences(this);
            // This list defaults to hiding completed documents (FILTER_NOT_DONE).
            this.filterMode = pref.getInt("DocsSnFilterMode", FILTER_NOT_DONE);

            this.textListEmpty = findViewById(R.id.textListEmpty);
            this.listview = findViewById(R.id.listView);
            // Clicks resolve through adapter.getItem, which indexes the loaded listData.
            this.listview.setOnItemClickListener((parent, view, position, id) -> editDoc(this.adapter.getItem(position)));

            this.adapter = new ListAdapter(this);
            this.listview.setAdapter(this.adapter);

            // Must follow adapter creation because reload is called on the adapter.
            refreshAsync(false);
            // The scanner listener is set after the first load starts, so barcodes arrive only
            // after setup.
            this.scanner.setListener((barcode) -> DocsSnActivity.this.onReceivedBarcode(barcode));
        }
        catch (Throwable e)
        {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * Scanner input is enabled while the activity is resumed.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d("DocsSnActivity", "Resume");
        this.scanner.onResume(this);
    }

    /**
     * Scanner input stops while paused.
     */
    @Override
    protected void onPause()
    {
        Log.d("DocsSnActivity", "Pause");
        super.onPause();
        this.scanner.onPause(this);
    }

    /**
     * Releases the database handle opened in onCreate.
     */
    @Override
    protected void onDestroy()
    {
        Log.d("DocsSnActivity", "Destroy");
        super.onDestroy();
        this.sql.close();
    }

    /**
     * Parses a scanned barcode into a DocumentId and opens the matching document. Parse and module
     * errors are shown through Utils.showAsyncMsgError.
     */
    private boolean onReceivedBarcode(String barcode)
    {
        try
        {
            // Scans are ignored silently when the scanner says this activity cannot take them.
            if (!this.scanner.checkActivityCanReceiveBarcode()) return false;

            DocumentId id = new DocumentId();
            // For an invalid barcode the message comes from DocumentId.getError().
            if (!id.setBarcode(barcode)) return Utils.showAsyncMsgError(this, id.getError());

            if (!id.isModuleSkl()) return Utils.showAsyncMsgError(this, "Čiarový kód obsahuje ID pre modul " + id.getModule() + ", očakáva sa modul SKL");

            // Opens the editor by the id carried in the barcode, without checking that it appears
            // in the current list.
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
        // Only a RESULT_OK from the editor causes a reload.
        if (resultCode != RESULT_OK) return;

        if (requestCode == REQ_DOC_EDIT)
        {
            try
            {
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
        // Stores the two filter items for updateMenuFilter and ticks the one for the restored
        // mode.
        this.getMenuInflater().inflate(R.menu.menu_docs_sn, menu);
        this.mnuFilterNotDone = menu.findItem(R.id.mnuDocsSnFilterNotDone);
        this.mnuFilterAll = menu.findItem(R.id.mnuDocsSnFilterAll);
        updateMenuFilter();
        return true;
    }

    /**
     * Always returns true, so other items are consumed here as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int i = item.getItemId();

        if (i == R.id.mnuDocsSnFilterNotDone)
            changeFilterMode(FILTER_NOT_DONE);

        else if (i == R.id.mnuDocsSnFilterAll)
            changeFilterMode(FILTER_ALL);

        return true;
    }

    /**
     * Any mode other than FILTER_NOT_DONE marks the All item.
     */
    private void updateMenuFilter()
    {
        if (this.filterMode == FILTER_NOT_DONE)
            this.mnuFilterNotDone.setChecked(true);
        else
            this.mnuFilterAll.setChecked(true);
    }

    /**
     * Saves the chosen mode, updates the menu tick and reloads from the top. Re-selecting the
     * active mode is a no-op.
     */
    private void changeFilterMode(int mode)
    {
        if (this.filterMode == mode) return;

        try
        {
            this.filterMode = mode;
            SharedPreferences pref = Utils.getSharedPreferences(this);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("DocsSnFilterMode", this.filterMode);
            // apply() commits in memory immediately and writes to storage in the background.
            editor.apply();
            updateMenuFilter();
            // Scrolls to the first row because the filter changes the row set.
            refreshAsync(true);
        }
        catch (Throwable e)
        {
            Utils.showAsyncException(this, e);
        }
    }

    // EDIT

    private void editDoc(RecSnDoc item)
    {
        editDoc(item.id);
    }

    /**
     * The request code ensures that the editor's OK result triggers refreshAsync in
     * onActivityResult.
     */
    private void editDoc(String docId)
    {
        DocSnActivity.showAsync(this, docId, REQ_DOC_EDIT);
    }

    // DATA

    private void refreshTitle()
    {
        // Shows "?" while listData is null; for 5 rows the title becomes "<title> (5)".
        String count = "?";
        if ((this.adapter != null) && (this.adapter.listData != null))
        {
            count = Integer.toString(this.adapter.getCount());
        }

        String title = getString(R.string.activity_docs_sn);

        Utils.setActivityTitle(this, title + " (" + count + ")");
    }

    /**
     * Loads the list in an AsyncTaskProgress labelled for document loading; toTop decides whether
     * to scroll to the first row afterwards.
     */
    private void refreshAsync(boolean toTop)
    {
        try
        {
            final AsyncTaskProgress task = new AsyncTaskProgress(this, "Načítanie dokladov");
            task.setActionBackground(() -> {
                DataSettings settings = DataSettings.get(DocsSnActivity.this);
                DataRest dataRest = new DataRest();
                // The progress has one phase, covering the single readSnDocs call.
                task.setPhases(1);
                DocsSnActivity.this.adapter.reload(settings, dataRest, toTop, task);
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
         * Null until a read succeeds; a failed read also leaves it null.
         */
        private List<RecSnDoc> listData;

        public ListAdapter(Activity context)
        {
            this.layoutInflater = context.getLayoutInflater();
        }

        /**
         * Fetches RecSnDoc rows for filterMode, then posts the UI refresh to the list view so that
         * it runs on the UI thread.
         */
        public void reload(DataSettings settings, DataRest dataRest, boolean toTop, AsyncTaskProgress task) throws Exception
        {
            List<RecSnDoc> data = null;
            try
            {
                // Starting from null means an exception leaves the list empty instead of
                // showing outdated rows.
                data = dataRest.readSnDocs(settings, DocsSnActivity.this.filterMode, task);
            }
            finally
            {
                final List<RecSnDoc> loaded = data;
                // The finally block guarantees that the title, the empty state and the list
                // refresh, whether the read succeeds or fails.
                DocsSnActivity.this.listview.post(() ->
                {
                    this.listData = loaded;
                    DocsSnActivity.this.refreshTitle();

                    resolveEmpty();
                    DocsSnActivity.this.adapter.notifyDataSetChanged();
                    if (toTop) DocsSnActivity.this.listview.setSelection(0);
                });

            }
        }

        /**
         * Swaps the visibility of the empty-list text and the list according to the row count.
         */
        private void resolveEmpty()
        {
            boolean isEmpty = getCount() == 0;

            DocsSnActivity.this.textListEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            DocsSnActivity.this.listview.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }

        /**
         * Null-safe: returns 0 before loading or after a failed load.
         */
        @Override
        public int getCount()
        {
            return (this.listData == null) ? 0 : this.listData.size();
        }

        /**
         * Not null-safe; callers stay below getCount.
         */
        @Override
        public RecSnDoc getItem(int i)
        {
            return this.listData.get(i);
        }

        /**
         * Uses the row position as the id.
         */
        @Override
        public long getItemId(int i)
        {
            return i;
        }

        /**
         * Binds a RecSnDoc to a row, reusing recycled views through the ViewHolder tag.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            ViewHolder holder;

            if (view == null)
            {
                view = this.layoutInflater.inflate(R.layout.list_item_docs_sn, parent, false);
                holder = new ViewHolder();
                holder.textDoc = view.findViewById(R.id.textDoc);
                holder.textQaQt = view.findViewById(R.id.textQaQt);
                holder.textNotice = view.findViewById(R.id.textNotice);
                view.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) view.getTag();
            }

            RecSnDoc item = this.listData.get(position);

            holder.textDoc.setText(item.doc);
            holder.textQaQt.setText(item.getQaQt());
            // getColor picks one of the done, below and above colours, and it is set on every bind
            // because recycled rows keep their old colour.
            holder.textQaQt.setTextColor(item.getColor(DocsSnActivity.this.colorDone, DocsSnActivity.this.colorBelow, DocsSnActivity.this.colorAbove));

            // Utils.setTextOrHide sets or hides the notice line according to item.notice.
            Utils.setTextOrHide(holder.textNotice, item.notice);

            return view;
        }
    }

    // ========================================================================
    // CLASS
    // ========================================================================

    private class ViewHolder
    {
        /**
         * Caches the row's TextViews once per inflated view.
         */
        private TextView textDoc;
        private TextView textQaQt;
        private TextView textNotice;
    }
}
