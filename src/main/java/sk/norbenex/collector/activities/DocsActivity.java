/*
 * Lists document heads stored in the local DataSql database, newest first by docnum, filtered by
 * their sent flag. Unlike the serial-number screen, it loads synchronously on the UI thread, both
 * at creation and after each filter change or editor return. The filter choice is kept in
 * preferences under "DocsFilterMode" and reflected as a checked menu item. Tapping a document
 * opens the template editor or the blank-document editor, depending on RecHead.hasTemplate, and
 * any RESULT_OK return triggers a reload. The per-row progress text is computed the first time a
 * row is shown and then cached on the record.
 */
package sk.norbenex.collector.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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

import sk.norbenex.collector.DataSql;
import sk.norbenex.collector.R;
import sk.norbenex.collector.Scanner;
import sk.norbenex.collector.Utils;
import sk.norbenex.collector.data.RecHead;

public final class DocsActivity extends AppCompatActivity {

    private static final int REQ_DOC_EDIT = 0;
    /**
     * FILTER_NONEXPORTED is the default filter. FILTER_ALL adds no where clause, so every head is
     * listed.
     */
    private static final int FILTER_NONEXPORTED = 0;
    private static final int FILTER_EXPORTED = 1;
    private static final int FILTER_ALL = 2;

    private class ViewHolder {
        private TextView textDoc;
        private TextView textTemplate;
        private TextView textFetchInfo;
        private TextView textNotice;
        private TextView textSent;
    }

    public class ListAdapter extends BaseAdapter {
        private final LayoutInflater layoutInflater;
        private List<RecHead> listData;

        public ListAdapter(Activity activity) {
            layoutInflater = activity.getLayoutInflater();
        }

        /**
         * Builds the where clause from filterMode; any mode other than 0 or 1 passes null, which
         * means no filter. listData is cleared first and the finally block always refreshes the
         * title, empty state and list, so a failed load leaves an empty list with a "?" title
         * while the exception goes on to the caller.
         */
        public void reload(boolean refreshScroll) throws Exception {
            try {
                listData = null;

                String whereFilter = null;
                if (filterMode == FILTER_NONEXPORTED) {
                    whereFilter = "sent=0";
                } else if (filterMode == FILTER_EXPORTED) {
                    whereFilter = "sent<>0";
                }

                // Sorted by descending document number, so the newest documents come first.
                listData = sql.loadHeads(whereFilter, "docnum desc");
            } finally {
                refreshTitle();
                resolveEmpty();
                notifyDataSetChanged();
                if (refreshScroll) {
                    listview.setSelection(0);
                }
            }
        }

        private void resolveEmpty() {
            boolean empty = (getCount() == 0);
            textListEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
            listview.setVisibility(empty ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getCount() {
            return (listData == null) ? 0 : listData.size();
        }

        @Override
        public RecHead getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_doc, parent, false);
                holder = new ViewHolder();
                holder.textDoc = (TextView) convertView.findViewById(R.id.textDoc);
                holder.textTemplate = (TextView) convertView.findViewById(R.id.textTemplate);
                holder.textFetchInfo = (TextView) convertView.findViewById(R.id.textFetchInfo);
                holder.textNotice = (TextView) convertView.findViewById(R.id.textNotice);
                holder.textSent = (TextView) convertView.findViewById(R.id.textSent);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            RecHead rec = listData.get(position);
            // Computes the progress text the first time a record is displayed and stores it on the
            // record, so later scrolling does not query the database again.
            loadFetchInfo(rec);
            holder.textDoc.setText(rec.getNumAndDate());
            holder.textTemplate.setText(rec.getCategoryNameAndTemplate());
            holder.textFetchInfo.setText(rec.fetchInfo);
            Utils.setTextOrHide(holder.textNotice, rec.notice);
            // Only documents marked as sent show the sent indicator.
            holder.textSent.setVisibility(rec.sent ? View.VISIBLE : View.GONE);
            return convertView;
        }

    } //ListAdapter

    // -------------------------------------------------------------------------------------------

    private final DataSql sql = new DataSql();
    private final Scanner scanner = new Scanner();

    private TextView textListEmpty;
    private ListView listview;
    private ListAdapter adapter;

    private MenuItem mnuFilterUnsent;
    private MenuItem mnuFilterSent;
    private MenuItem mnuFilterAll;
    /**
     * Restored in onCreate and changed only through changeFilterMode.
     */
    private int filterMode; //pouzivatelov vyber filtra listu

    // -------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_docs);
            Log.d("DocsActivity", "Create");

            // Both loadHeads and the count queries in loadFetchInfo need this connection, which is
            // closed in onDestroy.
            sql.open(this);

            filterMode = Utils.getSharedPreferences(this).getInt("DocsFilterMode", FILTER_NONEXPORTED);

            textListEmpty = (TextView) findViewById(R.id.textListEmpty);
            listview = (ListView) findViewById(R.id.listView);
            listview.setOnItemClickListener((parent, view, position, id) -> {
                RecHead rec = adapter.getItem(position);
                editDoc(rec);
            });

            adapter = new ListAdapter(this);
            listview.setAdapter(adapter);

            // Runs on the UI thread during creation; a failure is reported by the catch below.
            adapter.reload(false);

        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("DocsActivity", "Resume");

        scanner.onResume(this);
    }

    @Override
    protected void onPause() {
        Log.d("DocsActivity", "Pause");
        super.onPause();

        scanner.onPause(this);
    }

    @Override
    protected void onDestroy() {
        Log.d("DocsActivity", "Destroy");
        super.onDestroy();

        sql.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK)
            return; //nic sa nezmenilo cize neukladam ani nerefreshujem

        // Both editors return under REQ_DOC_EDIT; a reload picks up their changes and the scroll
        // position is kept.
        if (requestCode == REQ_DOC_EDIT) {
            try {
                adapter.reload(false);
            } catch (Throwable e) {
                Utils.showAsyncException(this, e);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_docs, menu);
        mnuFilterUnsent = menu.findItem(R.id.mnuDocsFilterUnsent);
        mnuFilterSent = menu.findItem(R.id.mnuDocsFilterSent);
        mnuFilterAll = menu.findItem(R.id.mnuDocsFilterAll);
        updateMenuFilter();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.mnuDocsFilterUnsent) {
            changeFilterMode(FILTER_NONEXPORTED);
        } else if (id == R.id.mnuDocsFilterSent) {
            changeFilterMode(FILTER_EXPORTED);
        } else if (id == R.id.mnuDocsFilterAll) {
            changeFilterMode(FILTER_ALL);
        }
        return true;
    }

    /**
     * The final else checks "All" for any value other than the two sent filters, which matches how
     * reload treats such values.
     */
    private void updateMenuFilter() {
        if (filterMode == FILTER_NONEXPORTED) {
            mnuFilterUnsent.setChecked(true);
        } else if (filterMode == FILTER_EXPORTED) {
            mnuFilterSent.setChecked(true);
        } else {
            mnuFilterAll.setChecked(true);
        }
    }

    /**
     * Reselecting the current filter does nothing. Otherwise the new filter is saved with apply,
     * the checked menu item is updated, and the list reloads and scrolls to the top.
     */
    private void changeFilterMode(int newFilter) {
        if (filterMode == newFilter)
            return;

        try {
            filterMode = newFilter;
            SharedPreferences.Editor e = Utils.getSharedPreferences(this).edit();
            e.putInt("DocsFilterMode", filterMode);
            e.apply();
            updateMenuFilter();
            adapter.reload(true);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    // -------------------------------------------------------------------------------------------

    private void editDoc(RecHead rec) {
        // Documents with a template open DocTemplActivity directly. The others go through
        // DocBiankoActivity.showAsync. Both use REQ_DOC_EDIT so that onActivityResult reloads the
        // list.
        if (rec.hasTemplate()) {
            Intent intent = new Intent(this, DocTemplActivity.class);
            intent.putExtra("id", rec.id);
            startActivityForResult(intent, REQ_DOC_EDIT);
        } else {
            DocBiankoActivity.showAsync(this, rec.id, REQ_DOC_EDIT);
        }
    }

    /**
     * A record that already has text is skipped, so the queries run at most once per record
     * object. Template documents show closed rows out of total rows, for example "vybavené: 3 z
     * 10"; other documents show the row count. Any failure stores "?", and because that is cached
     * too, the failed query is not retried for that record.
     */
    private void loadFetchInfo(RecHead rec) {
        if (rec.fetchInfo != null)
            return;
        try {
            if (rec.hasTemplate()) {
                int totalCount = sql.loadTemplRowsCount(rec.id);
                int closedCount = sql.loadTemplClosedCount(rec.id);
                rec.fetchInfo = "vybavené: " + Integer.toString(closedCount) + " z " + Integer.toString(totalCount);
            } else {
                int count = sql.loadRowsCount(rec.id);
                rec.fetchInfo = "záznamy: " + Integer.toString(count);
            }
        } catch (Throwable e) {
            rec.fetchInfo = "?";
        }
    }

    private void refreshTitle() {
        // Shows "?" while no list is loaded; otherwise the screen name is followed by the number
        // of visible heads in parentheses.
        final String count = (adapter == null || adapter.listData == null) ? "?" : Integer.toString(adapter.getCount());
        Utils.setActivityTitle(this, getString(R.string.activity_docs) + " (" + count + ")");
    }

} //class
