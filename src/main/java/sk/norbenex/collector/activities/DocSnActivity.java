/*
 * Shows the rows of one warehouse document as a list of RecSnRow records and lets the user open
 * the row editor by tapping a row or scanning a barcode. The rows come from DataRest.readSnRows on
 * an AsyncTaskProgress background thread, and the list views are updated by a task posted back to
 * the UI thread. A scan goes through Barcode, then the GTINs, then a local DataSql lookup to find
 * the matching row; a GTIN shared by several items first detours through ItemsActivity for a
 * choice. After RowSnActivity reports a change, the activity returns RESULT_OK with the document
 * id and reloads. The static showAsync checks the document category before this screen is started.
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
import java.util.concurrent.atomic.AtomicReference;

import sk.norbenex.collector.AsyncTaskProgress;
import sk.norbenex.collector.AsyncTaskWait;
import sk.norbenex.collector.Barcode;
import sk.norbenex.collector.DataRest;
import sk.norbenex.collector.DataSql;
import sk.norbenex.collector.Gtins;
import sk.norbenex.collector.R;
import sk.norbenex.collector.Scanner;
import sk.norbenex.collector.Utils;
import sk.norbenex.collector.data.BarcodeInfo;
import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.RecItemFull;
import sk.norbenex.collector.data.RecSklDocInfo;
import sk.norbenex.collector.data.RecSnRow;

public final class DocSnActivity extends AppCompatActivity {

    /**
     * Set by showAsync as the document name, and passed to RecSklDocInfo.getDocShort to build the
     * title prefix.
     */
    public static final String EXTRAS_IN_DOC = "doc";
    /**
     * Read in onCreate as the document id, and also put back into the result intent by
     * setResultChanged, so it works both as input and output.
     */
    public static final String EXTRAS_INOUT_ID = "id";

    /**
     * Request codes that onActivityResult uses to tell a row-editor return from an item-picker
     * return.
     */
    private static final int REQ_ROW_EDIT = 1;
    private static final int REQ_ITEM_SELECT = 2;

    /**
     * Sort modes passed to readSnRows and stored in preferences under "DocSnOrderMode";
     * updateMenuOrder maps each to a menu item.
     */
    private static final int ORDER_CODE = 0;
    private static final int ORDER_NAME = 1;
    private static final int ORDER_R = 2;

    /**
     * Cached in the row view's tag, so that recycled views skip the findViewById lookups.
     */
    private class ViewHolder {
        private TextView textIditem;
        private TextView textName;
        private TextView textQaQt;
    }

    public class ListAdapter extends BaseAdapter {

        private final LayoutInflater layoutInflater;
        /**
         * Replaced as a whole by reload; findRowForUse and refreshTitle read it directly.
         */
        private List<RecSnRow> listData;

        public ListAdapter(Activity activity) {
            layoutInflater = activity.getLayoutInflater();
        }

        /**
         * Runs on the task's background thread. listData is replaced on the UI thread, with null
         * if readSnRows throws, so the list then shows as empty and the title shows "?". The
         * finally block still schedules the UI refresh, and the exception then continues on to
         * the task.
         */
        public void reload(DataSettings settings, DataRest dataRest, boolean refreshScroll, AsyncTaskProgress task) throws Exception {
            List<RecSnRow> loaded = null;
            try {
                int orderMode = getOrderType();
                //vo vonkajsom BG vlakne
                loaded = dataRest.readSnRows(settings, id, orderMode, task);
            } finally {
                final List<RecSnRow> result = loaded;
                // Posted to the list view because view calls are only allowed on the UI thread,
                // and this method runs off it.
                listview.post(() -> {
                    listData = result;
                    refreshTitle();
                    resolveEmpty();
                    adapter.notifyDataSetChanged();
                    // Only a change of sort order asks for the jump to the top; reloads after an
                    // edit keep the user's place.
                    if (refreshScroll) {
                        listview.setSelection(0);
                    }
                });
            }
        }

        /**
         * Swaps the list for the empty-state text when there are no rows, so only one of the two
         * is ever visible.
         */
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
        public RecSnRow getItem(int position) {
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
                convertView = layoutInflater.inflate(R.layout.list_item_row_sn, parent, false);
                holder = new ViewHolder();
                holder.textIditem = (TextView) convertView.findViewById(R.id.textIditem);
                holder.textName = (TextView) convertView.findViewById(R.id.textName);
                holder.textQaQt = (TextView) convertView.findViewById(R.id.textQaQt);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            RecSnRow rec = listData.get(position);
            holder.textIditem.setText(rec.code);
            Utils.setTextOrHide(holder.textName, rec.name);
            holder.textQaQt.setText(rec.getQaQt());
            // The colour is picked by the record from the three colours resolved once in onCreate.
            holder.textQaQt.setTextColor(rec.getColor(colorDone, colorBelow, colorAbove));
            return convertView;
        }

    } //ListAdapter

    // -------------------------------------------------------------------------------------------

    private String id; //id dokladu
    private String doc;
    private String docShort;

    private final DataSql sql = new DataSql();
    private final Scanner scanner = new Scanner();

    private final Barcode barcode = new Barcode();

    private TextView textListEmpty;
    private ListView listview;
    private ListAdapter adapter;

    private MenuItem mnuOrderCode;
    private MenuItem mnuOrderName;
    private MenuItem mnuOrderR;
    /**
     * Loaded from preferences in onCreate and updated only by changeOrderMode.
     */
    private int orderMode; //pouzivatelov vyber usporiadania listu

    private int colorDone;
    private int colorBelow;
    private int colorAbove;

    // -------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_doc_sn);
            Log.d("DocSnActivity", "Create");

            // The local database stays open for the activity's whole lifetime and is closed in
            // onDestroy; barcode and item lookups depend on it.
            sql.open(this);

            colorDone = ContextCompat.getColor(this, R.color.sn_assigned_done);
            colorBelow = ContextCompat.getColor(this, R.color.sn_assigned_below);
            colorAbove = ContextCompat.getColor(this, R.color.sn_assigned_above);
            orderMode = Utils.getSharedPreferences(this).getInt("DocSnOrderMode", ORDER_CODE);

            textListEmpty = (TextView) findViewById(R.id.textListEmpty);
            listview = (ListView) findViewById(R.id.listView);
            listview.setOnItemClickListener((parent, view, position, id) -> {
                editRow(adapter.getItem(position));
            });

            // Both extras come from showAsync; the lambda parameter named id above is unrelated to
            // this field.
            id = getIntent().getStringExtra(EXTRAS_INOUT_ID);
            doc = getIntent().getStringExtra(EXTRAS_IN_DOC);
            docShort = RecSklDocInfo.getDocShort(doc);

            adapter = new ListAdapter(this);
            listview.setAdapter(adapter);

            // The listener's boolean result is whatever onReceivedBarcode returns for that scan.
            scanner.setListener((barcodeStr) -> {
                return onReceivedBarcode(barcodeStr);
            });

            // The first load starts asynchronously; until it finishes, listData is null and the
            // list counts as empty.
            refreshAsync(false);

        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("DocSnActivity", "Resume");
        // The scanner is attached only while the activity is in the foreground, paired with
        // onPause.
        scanner.onResume(this);
    }

    @Override
    protected void onPause() {
        Log.d("DocSnActivity", "Pause");
        super.onPause();
        scanner.onPause(this);
    }

    @Override
    protected void onDestroy() {
        Log.d("DocSnActivity", "Destroy");
        super.onDestroy();
        sql.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK)
            return; //nic sa nezmenilo cize neukladam ani nerefreshujem

        try {
            if (requestCode == REQ_ITEM_SELECT) {
                editRowAfterSelect(data);
            } else if (requestCode == REQ_ROW_EDIT) {
                afterRowEdited();
            }
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu item references are captured here so that updateMenuOrder can check the item
        // matching the stored order; changeOrderMode also relies on them being set.
        getMenuInflater().inflate(R.menu.menu_doc_sn, menu);
        mnuOrderCode = menu.findItem(R.id.mnuDocSnOrderCode);
        mnuOrderName = menu.findItem(R.id.mnuDocSnOrderName);
        mnuOrderR= menu.findItem(R.id.mnuDocSnOrderR);
        updateMenuOrder();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            final int id = item.getItemId();
            if (id == R.id.mnuDocSnOrderCode) {
                changeOrderMode(ORDER_CODE);
            } else if (id == R.id.mnuDocSnOrderName) {
                changeOrderMode(ORDER_NAME);
            } else if (id == R.id.mnuDocSnOrderR) {
                changeOrderMode(ORDER_R);
            }
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
        // Returns true for every item, including unrecognised ones.
        return true;
    }

    private void updateMenuOrder() {
        if (orderMode == ORDER_CODE) {
            mnuOrderCode.setChecked(true);
        } else if (orderMode == ORDER_NAME) {
            mnuOrderName.setChecked(true);
        } else if (orderMode == ORDER_R) {
            mnuOrderR.setChecked(true);
        }
    }

    /**
     * Choosing the current mode again does nothing. Otherwise the new mode is saved with apply,
     * which writes in the background, and the reload asks for a jump to the top because the order
     * has changed.
     */
    private void changeOrderMode(int newMode) {
        if (orderMode == newMode)
            return;
        orderMode = newMode;
        SharedPreferences.Editor e = Utils.getSharedPreferences(this).edit();
        e.putInt("DocSnOrderMode", orderMode);
        e.apply();
        updateMenuOrder();
        refreshAsync(true);
    }


    private int getOrderType() {
        return orderMode;
    }

    /**
     * Builds a progress task whose background action gets the settings, creates a fresh DataRest
     * and runs the adapter reload as a single phase. This catch only covers setting up and
     * starting the task.
     */
    private void refreshAsync(boolean refreshScroll) {
        try {
            AsyncTaskProgress task = new AsyncTaskProgress(this, "Načítanie dokladu");

            task.setActionBackground(() -> {
                final DataSettings settings = DataSettings.get(this);
                final DataRest dataRest = new DataRest();
                task.setPhases(1);
                //vo vonkajsom BG vlakne sa nemá dotýkať UI
                adapter.reload(settings, dataRest, refreshScroll, task);
            });

            task.execute();
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * The lookup chain is scanner gate, barcode parse, GTIN extraction, local item lookup, then
     * row editor or item picker. Each error path returns the result of showAsyncMsgError. The
     * method returns false when the activity cannot take a scan, when the picker is started, or on
     * an exception, and true once a row editor is opened.
     */
    private boolean onReceivedBarcode(String barCodeText) {
        try {
            if (!scanner.checkActivityCanReceiveBarcode())
                return false;

            barcode.setBarcode(barCodeText);
            if (barcode.isError())
                return Utils.showAsyncMsgError(this, barcode.getError());

            final Gtins gtins = barcode.loadGtins();
            if (gtins == null)
                return Utils.showAsyncMsgError(this, "Čiarový kód nemá GTIN");

            final BarcodeInfo info = sql.loadBarcodeInfo(gtins);
            if (info == null)
                return Utils.showAsyncMsgError(this, "Nenájdený tovar s čiarovým kódom " + gtins.getStringShow());

            // When info.many is set, the user picks the item; otherwise info.iditem is used
            // directly.
            if (info.many) {
                return selectItemAndEditRow(gtins);
            } else {
                return editRowOnBarcode(info.iditem);
            }
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
            return false;
        }
    }

    /**
     * The picker returns the chosen item id in the "id" extra, and from here it follows the same
     * path as a direct scan.
     */
    private void editRowAfterSelect(Intent data) throws Exception {
        final String iditem = data.getStringExtra("id");
        editRowOnBarcode(iditem);
    }

    /**
     * The item must exist in the local database, and then must also appear among the loaded
     * document rows; each failure shows its own message.
     */
    private boolean editRowOnBarcode(String iditem) throws Exception {
        final RecItemFull recItem = sql.loadItem(iditem);
        if (!recItem.exists)
            return Utils.showAsyncMsgError(this, "Neexistujúci tovar " + iditem);

        final RecSnRow row = findRowForUse(recItem.id);
        if (row == null) {
            return Utils.showAsyncMsgError(this, "V doklade nie je tovar\n" + recItem.id + " - " + recItem.name);
        }

        editRow(row);
        return true;
    }

    /**
     * Compares the item id with each row's code and returns the first row that matches, or null if
     * none does.
     */
    private RecSnRow findRowForUse(String iditem) {
        if (adapter.listData == null)
            return null;
        for (RecSnRow row : adapter.listData) {
            if (iditem.equals(row.code))
                return row;
        }
        return null;
    }

    private boolean selectItemAndEditRow(Gtins gtins) {
        final Intent intent = new Intent(this, ItemsActivity.class);
        // Puts the picker into choose mode and limits it to the scanned GTINs; the selection comes
        // back through REQ_ITEM_SELECT.
        intent.putExtra("choose", 1);
        intent.putExtra("gtins", gtins.encodeToString());
        startActivityForResult(intent, REQ_ITEM_SELECT);
        // Returns false so the scan is not counted as finished while the picker is open.
        return false; // scan neskoncil, pokracuje sa vyberom tovaru
    }

    private void editRow(RecSnRow row) {
        // The editor returns to onActivityResult under REQ_ROW_EDIT; it receives both the document
        // id and its name.
        RowSnActivity.showAsync(this, id, doc, row, REQ_ROW_EDIT);
    }

    /**
     * Marks this activity's own result as changed, so the caller can refresh too, then reloads
     * while keeping the scroll position.
     */
    private void afterRowEdited() {
        setResultChanged();
        refreshAsync(false);
    }

    private void refreshTitle() {
        // Shows "?" until rows are loaded; with 12 rows the title becomes docShort followed by "
        // (12)".
        final String count = (adapter == null || adapter.listData == null) ? "?" : Integer.toString(adapter.getCount());
        Utils.setActivityTitle(this, docShort + " (" + count + ")");
    }

    private void setResultChanged() {
        final Intent data = new Intent();
        data.putExtra(EXTRAS_INOUT_ID, id);
        setResult(RESULT_OK, data);
    }

    // -------------------------------------------------------------------------------------------

    public static void showAsync(Activity activity, String id, int request) {
        try {
            // Carries the record from the background action to the UI success callback.
            final AtomicReference<RecSklDocInfo> docRec = new AtomicReference<>();
            AsyncTaskWait task = new AsyncTaskWait(activity, "Vyhľadanie dokladu");

            task.setActionBackground(() -> {
                DataSettings settings = DataSettings.get(activity);
                DataRest dataRest = new DataRest();
                RecSklDocInfo ret = dataRest.readSklInfo(settings, id);
                docRec.set(ret);
            });

            task.setActionUiSuccess(() -> {
                RecSklDocInfo doc = docRec.get();

                if (doc.categ == 'I' || doc.categ == 'J') {
                    Utils.showAsyncMsgError(activity, "Doklad kategorie " + doc.doc + " nie je vhodný pre výrobné čísla");
                } else {
                    Intent intent = new Intent(activity, DocSnActivity.class);
                    intent.putExtra(DocSnActivity.EXTRAS_INOUT_ID, id);
                    intent.putExtra(DocSnActivity.EXTRAS_IN_DOC, doc.doc);
                    if (request < 0) {
                        activity.startActivity(intent);
                    } else {
                        activity.startActivityForResult(intent, request);
                    }
                }

            });

            task.execute();
        } catch (Throwable e) {
            Utils.showAsyncException(activity, e);
        }
    }

} //class
