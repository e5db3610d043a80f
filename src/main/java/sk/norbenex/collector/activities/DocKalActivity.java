/*
 * Shows one document as a head record for an item plus a list of rows, loading both in the
 * background through DataRest and displaying them through the inner ListAdapter. Barcode scans,
 * row taps and head taps all end by launching RowKalZActivity with extras that describe the row,
 * its item and a suggested quantity. When that activity returns OK, this one marks its own result
 * as changed and reloads. The head and the row list are always replaced together by reload, which
 * then posts the UI refresh to the list view. The chosen sort order is kept in shared preferences
 * and decides the order in which rows are read.
 */
package sk.norbenex.collector.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.List;

import sk.norbenex.collector.AsyncTaskProgress;
import sk.norbenex.collector.Barcode;
import sk.norbenex.collector.DataRest;
import sk.norbenex.collector.DataSql;
import sk.norbenex.collector.GtinAssigner;
import sk.norbenex.collector.Gtins;
import sk.norbenex.collector.R;
import sk.norbenex.collector.Scanner;
import sk.norbenex.collector.Utils;
import sk.norbenex.collector.data.BarcodeData;
import sk.norbenex.collector.data.BarcodeInfo;
import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.QuantityData;
import sk.norbenex.collector.data.RecItemFull;
import sk.norbenex.collector.data.RecItemRs;
import sk.norbenex.collector.data.RecKalHead;
import sk.norbenex.collector.data.RecKalRow;
import sk.norbenex.collector.data.RecRowZ;
import sk.norbenex.collector.selectors.RowKalZSelector;

/**
 * Activity opened with an "id" extra naming the document; after any completed row operation it
 * returns that same id with RESULT_OK.
 */
public final  class DocKalActivity extends AppCompatActivity {
    /**
     * One key serves both the incoming document id and the id sent back in the result intent.
     */
    private final static String EXTRAS_INOUT_ID = "id";
    /**
     * Request codes tell onActivityResult which child activity returned, and each code maps to
     * exactly one follow-up action.
     */
    private final static int REQ_ROW_OPERATION = 1;
    private final static int REQ_ITEM_SELECT = 2;
    private final static int REQ_ITEM_ASSIGN = 3;
    /**
     * Sort modes passed to readKalRows as orderMode and stored under "DocKalOrderMode";
     * ORDER_PLACE is used when nothing has been stored yet.
     */
    private final static int ORDER_R = 0;
    private final static int ORDER_CODE = 1;
    private final static int ORDER_NAME = 2;
    private final static int ORDER_LOCATION = 3;
    private final static int ORDER_PLACE = 4;
    /**
     * Resolved once in onCreate and then read by getView for the remainder text color and the
     * unused-row background.
     */
    private int colorQuantityRemainder;
    private int colorQuantityDone;
    private int colorRowUnused;

    /**
     * Cached child views of one list row, stored as the row view's tag so a recycled view skips
     * the findViewById lookups.
     */
    private class ViewHolder {
        private TextView textStore;
        private TextView textIditem;
        private TextView textBarcode;
        private TextView textName;
        private TextView textExtValueAndRow;
        private TextView textNotice;
        private TextView textQuantityTempl;
        private TextView textQuantityUsed;
        private TextView textQuantityRemainder;
    }

    public class ListAdapter extends BaseAdapter {
        private final LayoutInflater layoutInflater;
        /**
         * Null before the first load finishes and after a reload that failed to read the rows;
         * getCount treats null as an empty list.
         */
        private List<RecKalRow> listData;
        /**
         * One instance is shared by every getView call; calcQuantity overwrites it before it is
         * read, so its contents hold only for the row being bound.
         */
        private QuantityData qd = new QuantityData();

        public ListAdapter(Activity activity) {
            layoutInflater = activity.getLayoutInflater();
        }

        /**
         * Runs inside the AsyncTaskProgress background action: it reads the head, then the rows in
         * the current orderMode, and reports progress through task. Any read exception still
         * propagates to the caller after the UI refresh has been posted.
         */
        public void reload(DataSettings settings, DataRest rest, final boolean positionFirst, AsyncTaskProgress task) throws Exception {
            RecKalHead newHead = null;
            List<RecKalRow> newData = null;
            try {
                // Starting both from null means a failed readKalHead leaves everything null, and a
                // failed readKalRows leaves a head with no rows, so stale data is never shown.
                newHead = rest.readKalHead(settings, id);
                newData = rest.readKalRows(settings, id, orderMode, task);
            } finally {
                final RecKalHead loadedHead = newHead;
                final List<RecKalRow> loadedData = newData;
                // The UI refresh is posted to the list view's thread because this method runs off
                // the main thread. Posting from finally makes the screen show the emptied state
                // even when loading failed.
                listview.post(new Runnable() {
                    @Override
                    public void run() {
                        head = loadedHead;
                        listData = loadedData;
                        refreshTitle();
                        setHead();
                        resolveEmpty();
                        adapter.notifyDataSetChanged();
                        // When positionFirst is set the list scrolls back to the top, which is
                        // what happens after a sort change or an insert or edit.
                        if (positionFirst) {
                            listview.setSelection(0);
                        }
                    }
                });
            }
        }

        /**
         * Shows the empty-list text instead of the list whenever there are no rows, including when
         * loading failed and listData is null.
         */
        private void resolveEmpty() {
            boolean listEmpty = getCount() == 0;
            textListEmpty.setVisibility(listEmpty ? View.VISIBLE : View.GONE);
            listview.setVisibility(listEmpty ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getCount() {
            return listData == null ? 0 : listData.size();
        }

        @Override
        public RecKalRow getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so ids do not stay stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unnecessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // Reading listData directly means getView relies on the list size having been reported
            // through getCount after the last notifyDataSetChanged.
            final RecKalRow row = listData.get(position);

            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_row_kal, parent, false);

                // Creates a ViewHolder and stores references to the children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.textStore = (TextView) convertView.findViewById(R.id.textStore);
                holder.textIditem = (TextView) convertView.findViewById(R.id.textIditem);
                holder.textExtValueAndRow = (TextView) convertView.findViewById(R.id.textExtValueAndRow);
                holder.textBarcode = (TextView) convertView.findViewById(R.id.textBarcode);
                holder.textName = (TextView) convertView.findViewById(R.id.textName);
                holder.textNotice = (TextView) convertView.findViewById(R.id.textNotice);
                holder.textQuantityTempl = (TextView) convertView.findViewById(R.id.textQuantityTempl);
                holder.textQuantityUsed = (TextView) convertView.findViewById(R.id.textQuantityUsed);
                holder.textQuantityRemainder = (TextView) convertView.findViewById(R.id.textQuantityRemainder);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.textStore.setText(row.store);
            holder.textIditem.setText(row.item.id);

            // For extValue "A1" and rownum 3 this gives "A1 (r.3)"; a null extValue gives just
            // "(r.3)".
            String extValueAndRow = (row.extValue == null ? "" : (row.extValue + " ")) + "(r." + row.rownum + ")";
            holder.textExtValueAndRow.setText(extValueAndRow);

            // Barcode, name and notice go through setTextOrHide, while store and item id are
            // always set directly.
            Utils.setTextOrHide(holder.textBarcode, row.item.barcode);
            Utils.setTextOrHide(holder.textName, row.item.name);
            Utils.setTextOrHide(holder.textNotice, row.notice);
            // Fills qd.need, qd.used and qd.remainder for this row, replacing whatever the
            // previous row left in the shared instance.
            row.calcQuantity(qd);
            // An unused row shows only its planned quantity; used and remainder are cleared so no
            // figures appear for it.
            if (row.isRowUnused()) {
                qd.used.setLength(0);
                qd.remainder.setLength(0);
            }
            holder.textQuantityTempl.setText(qd.need);
            holder.textQuantityUsed.setText(qd.used);
            holder.textQuantityRemainder.setText(qd.remainder);
            // The remainder turns to the done color once the row is fully used.
            holder.textQuantityRemainder.setTextColor(row.isUsedAll() ? colorQuantityDone : colorQuantityRemainder);

            // The background is always set explicitly, because a recycled view would otherwise
            // keep the color of the row it showed before.
            int colorRowBackground = row.isRowUnused() ? colorRowUnused : Color.WHITE;
            convertView.setBackgroundColor(colorRowBackground);

            return convertView;
        }
    }

    /**
     * Opened in onCreate and closed in onDestroy; used for barcode and item lookups.
     */
    private final DataSql sql = new DataSql();
    private final Scanner scanner = new Scanner();
    private final Barcode barcode = new Barcode();
    /**
     * Carries the fields parsed from the last scanned barcode (quantity, batch, dates) to the
     * insert methods, including across the ItemsActivity round trip; init() clears it for manual
     * inserts.
     */
    private final BarcodeData transferBarcodeData = new BarcodeData();

    private LinearLayout layoutHead;
    private TextView textStore;
    private TextView textIditem;
    private TextView textBarcode;
    private TextView textName;
    private TextView textNotice;
    private TextView textQuantityPlan;
    private TextView textQuantityMade;
    private TextView textQuantityRemainder;

    private ListView listview;
    private TextView textListEmpty;
    private ListAdapter adapter;
    private MenuItem mnuOrderPlace;
    private MenuItem mnuOrderR;
    private MenuItem mnuOrderCode;
    private MenuItem mnuOrderName;
    private MenuItem mnuOrderLocation;
    /**
     * Current sort mode, loaded from preferences in onCreate and changed only through
     * changeOrderMode.
     */
    private int orderMode;
    /**
     * Null until a load succeeds; docError treats null as "document not available" and blocks
     * scans and the head menu.
     */
    private RecKalHead head;
    private String id;
    /**
     * Holds the scanned GTIN while ItemsActivity picks the item it should be assigned to;
     * assignGtin reads it when the result arrives.
     */
    private String transferGtin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure during setup is shown to the user through showAsyncException instead of
        // ending the activity.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_doc_kal);
            Log.d("DocKalActivity", "Create");
            sql.open(this);


            colorQuantityRemainder = ContextCompat.getColor(this, R.color.quantity_remainder);
            colorQuantityDone = ContextCompat.getColor(this, R.color.quantity_done);
            colorRowUnused = ContextCompat.getColor(this, R.color.row_unused);

            SharedPreferences pref = Utils.getSharedPreferences(this);
            orderMode = pref.getInt("DocKalOrderMode", ORDER_PLACE);

            this.textListEmpty = (TextView) findViewById(R.id.textListEmpty);

            listview = (ListView) findViewById(R.id.listView);
            // A short tap opens the row popup menu, while a long tap goes straight to the places
            // screen.
            listview.setOnItemClickListener((parent, view, position, id) -> onClickShort(view, adapter.getItem(position)));
            listview.setOnItemLongClickListener((parent, view, position, id) -> {
                onClickLong(adapter.getItem(position));
                // Returning true consumes the long click, so the short-click handler does not also
                // run.
                return true;
            });

            layoutHead = (LinearLayout) findViewById(R.id.layoutHead);
            textStore = (TextView) findViewById(R.id.textStore);
            textIditem = (TextView) findViewById(R.id.textIditem);
            textBarcode = (TextView) findViewById(R.id.textBarcode);
            textName = (TextView) findViewById(R.id.textName);
            textNotice = (TextView) findViewById(R.id.textNotice);
            textQuantityPlan = (TextView) findViewById(R.id.textQuantityPlan);
            textQuantityMade = (TextView) findViewById(R.id.textQuantityMade);
            textQuantityRemainder = (TextView) findViewById(R.id.textQuantityRemainder);

            layoutHead.setOnClickListener(v -> onClickShortHead(v));


            Intent it = getIntent();
            this.id = it.getStringExtra(EXTRAS_INOUT_ID);

            adapter = new ListAdapter(this);
            listview.setAdapter(adapter);

            // The scanner callback receives the result of onReceivedBarcode for every scanned
            // code.
            scanner.setListener(barcode -> onReceivedBarcode(barcode));
            // The first load keeps the list position, because there is nothing shown yet to reset.
            refreshAsync(false);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("DocKalActivity", "Resume");
        // The scanner follows the activity lifecycle, resumed after super.onResume and paused
        // after super.onPause.
        scanner.onResume(this);
    }

    @Override
    protected void onPause() {
        Log.d("DocKalActivity", "Pause");
        super.onPause();
        scanner.onPause(this);
    }

    @Override
    protected void onDestroy() {
        Log.d("DocKalActivity", "Destroy");
        super.onDestroy();
        sql.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed child activities are ignored; in the assign case transferGtin then
        // simply remains set until the next scan.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        try {
            // REQ_ROW_OPERATION reloads the list, REQ_ITEM_SELECT continues a barcode insert, and
            // REQ_ITEM_ASSIGN links the stored GTIN to the chosen item.
            if (requestCode == REQ_ROW_OPERATION) {
                afterRowOperation(data);
            } else if (requestCode == REQ_ITEM_SELECT) {
                insertRowOnBarcode(data);
            } else if (requestCode == REQ_ITEM_ASSIGN) {
                assignGtin(data);
            }
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_doc_kal, menu);
        // The order menu items are captured here so updateMenuOrder can mark one as checked; they
        // remain null until the menu has been created.
        mnuOrderPlace = menu.findItem(R.id.mnuDocKalOrderPlace);
        mnuOrderR = menu.findItem(R.id.mnuDocKalOrderR);
        mnuOrderCode = menu.findItem(R.id.mnuDocKalOrderCode);
        mnuOrderName = menu.findItem(R.id.mnuDocKalOrderName);
        mnuOrderLocation = menu.findItem(R.id.mnuDocKalOrderLocation);

        updateMenuOrder();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // This local id shadows the document id field within this method.
            int id = item.getItemId();
            if (id == R.id.mnuDocKalOrderPlace) {
                changeOrderMode(ORDER_PLACE);
            } else if (id == R.id.mnuDocKalOrderR) {
                changeOrderMode(ORDER_R);
            } else if (id == R.id.mnuDocKalOrderCode) {
                changeOrderMode(ORDER_CODE);
            } else if (id == R.id.mnuDocKalOrderName) {
                changeOrderMode(ORDER_NAME);
            } else if (id == R.id.mnuDocKalOrderLocation) {
                changeOrderMode(ORDER_LOCATION);
            }
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
        // Every item is reported as handled, including any that match none of the branches.
        return true;
    }

    /**
     * Checks the menu item that matches orderMode; a mode outside the five constants leaves every
     * item as it was.
     */
    private void updateMenuOrder() {
        if (orderMode == ORDER_PLACE) {
            mnuOrderPlace.setChecked(true);
        } else if (orderMode == ORDER_R) {
            mnuOrderR.setChecked(true);
        } else if (orderMode == ORDER_CODE) {
            mnuOrderCode.setChecked(true);
        } else if (orderMode == ORDER_NAME) {
            mnuOrderName.setChecked(true);
        } else if (orderMode == ORDER_LOCATION) {
            mnuOrderLocation.setChecked(true);
        }
    }

    /**
     * Choosing the current mode again does nothing, so no reload happens. Otherwise the new mode
     * is stored, the menu is updated and the list reloads scrolled to the top.
     */
    private void changeOrderMode(int newOrder) {
        if (orderMode == newOrder) {
            return;
        }
        this.orderMode = newOrder;
        SharedPreferences.Editor pref = Utils.getSharedPreferences(this).edit();
        pref.putInt("DocKalOrderMode", orderMode);
        pref.apply();
        updateMenuOrder();
        refreshAsync(true);
    }

    /**
     * Wraps adapter.reload in a one-phase progress task, with settings and a new DataRest created
     * inside the background action.
     */
    private void refreshAsync(final boolean positionFirst) {
        try {
            final AsyncTaskProgress task = new AsyncTaskProgress(this, "Načítanie dokladu");
            task.setActionBackground(() -> {
                DataSettings settings = DataSettings.get(DocKalActivity.this);
                DataRest rest = new DataRest();

                task.setPhases(1);
                adapter.reload(settings, rest, positionFirst, task);
            });
            task.execute();
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }


    /**
     * Scan flow: the scanner and the loaded document must accept the code, the barcode must parse
     * and yield GTINs, and the GTINs are looked up locally. No match leads to an offer to assign
     * the code, several matching items lead to a choice in ItemsActivity, and a single match goes
     * straight to insertRowOnBarcode.
     */
    private boolean onReceivedBarcode(final String ean) {
        try {
            if (!scanner.checkActivityCanReceiveBarcode()) {
                return false;
            }
            if (docError()) {
                return false;
            }
            barcode.setBarcode(ean);
            if (barcode.isError()) {
                return Utils.showAsyncMsgError(this, barcode.getError());
            }

            Gtins gtins = barcode.loadGtins();
            if (gtins == null) {
                return Utils.showAsyncMsgError(this, "Čiarový kód nemá GTIN");
            }

            BarcodeInfo info = sql.loadBarcodeInfo(gtins);
            if (info == null) {
                return assignGtinWithAsk(gtins);
            }

            // The parsed barcode fields are copied only after a match is found, and they must stay
            // intact until an item chosen in ItemsActivity comes back.
            transferBarcodeData.load(barcode);

            if (info.many) {
                return selectItemAndInsertRow(gtins);
            } else {
                return insertRowOnBarcode(info.iditem, info.packing);
            }
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
            return false;
        }
    }

    /**
     * When several GTINs all fail to match, only an error listing them is shown. A single
     * unmatched GTIN triggers a question, and on a yes the user picks an item to assign it to.
     */
    private boolean assignGtinWithAsk(Gtins gtins) throws Exception {
        if (gtins.getList().size() > 1) {
            Utils.showAsyncMsgError(this, "Nenájdený tovar s čiarovým kódom " + gtins.getStringShow());
            return false;
        }
        String gtin = gtins.getList().get(0);
        Utils.showAsyncAsk(this, "Nenájdený tovar s čiarovým kódom " + gtin + ".\nŽeláte si čiarový kód prideliť k tovaru?", () -> doSelectItemAndAssignGtin(gtin));
        return true;
    }

    private void doSelectItemAndAssignGtin(String gtin) {
        try {
            // Stored before the activity launches, because the chosen item only arrives later in
            // onActivityResult under REQ_ITEM_ASSIGN.
            this.transferGtin = gtin;
            Intent it = new Intent(this, ItemsActivity.class);
            // The choose value 2 pairs with REQ_ITEM_ASSIGN, whereas selectItemAndInsertRow uses 1
            // together with the encoded GTINs.
            it.putExtra("choose", 2);
            startActivityForResult(it, REQ_ITEM_ASSIGN);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    private void assignGtin(Intent data) throws Exception {
        final String idItem = data.getStringExtra("id");
        GtinAssigner.assignAsyncWithSelectPacking(this, sql, transferGtin, idItem);
    }

    private void insertRowOnBarcode(Intent data) throws Exception {
        final String id = data.getStringExtra("id");
        // The packing defaults to 0 when ItemsActivity sends no packing extra.
        final int packing = data.getIntExtra("packing", 0);
        insertRowOnBarcode(id, packing);
    }

    /**
     * Resolves which record to open for a scanned item. The head item takes precedence over rows;
     * otherwise the row from findRowForUse is used, and unused rows are refused.
     */
    private boolean insertRowOnBarcode(String idItem, final int packing) throws Exception {
        RecItemFull full = sql.loadItem(idItem);
        if (!full.exists) {
            return Utils.showAsyncMsgError(this, "Neexistujúci tovar " + idItem);
        }

        // If the document's head item is scanned, a head record is created, even when a row holds
        // the same item.
        if (head != null && head.item.id.equals(idItem)) {
            return insertRowHead(head.calcRemainderPositive(), packing, transferBarcodeData);
        }

        RecKalRow kalRow = findRowForUse(full.id);
        if (kalRow == null) {
            return Utils.showAsyncMsgError(this, "V doklade nie je tovar\n" + full.id + " - " + full.name);
        }
        if (kalRow.isRowUnused()) {
            Utils.showAsyncMsgError(this, "Riadok je označený ako nepoužitý");
            return false;
        } else {
            return insertRow(kalRow, kalRow.calcRemainderPositive(), packing, transferBarcodeData);
        }
    }

    // Returns the first row of the item that is not fully used, otherwise the last fully used one.
    private RecKalRow findRowForUse(String idItem) {
        // For item X with rows r1 fully used, r2 partial and r3 partial, r2 is returned; if all
        // three are fully used, r3 is returned so an over-delivery still lands somewhere.
        RecKalRow lastRow = null;
        if (adapter.listData == null) {
            return null;
        }
        for (RecKalRow row : adapter.listData) {
            if (idItem.equals(row.item.id)) {
                if (row.isUsedAll()) {
                    lastRow = row;
                } else {
                    return row;
                }
            }
        }
        return lastRow;
    }

    /**
     * Returns false at once, because the actual insert happens later through onActivityResult with
     * REQ_ITEM_SELECT.
     */
    private boolean selectItemAndInsertRow(Gtins gtins) {
        Intent it = new Intent(this, ItemsActivity.class);
        it.putExtra("choose", 1);
        it.putExtra("gtins", gtins.encodeToString());
        startActivityForResult(it, REQ_ITEM_SELECT);
        return false;
    }

    private void onClickShort(View v, final RecKalRow row) {
        // The popup is anchored to the tapped row view and bound to that row for onRowMenuItem.
        PopupMenu popup = new PopupMenu(this, v);
        Menu m = popup.getMenu();
        popup.getMenuInflater().inflate(R.menu.menu_row_kal, m);
        popup.setOnMenuItemClickListener(item -> onRowMenuItem(item, row));
        popup.show();
    }

    private void onClickLong(final RecKalRow row) {
        showPlaces(row);
    }

    /**
     * Dispatches the row popup menu; every branch acts on the row captured when the popup opened.
     */
    public boolean onRowMenuItem(MenuItem item, RecKalRow row) {
        int id = item.getItemId();
        if (id == R.id.mnuRowKalNew) {
            insertRow(row);
        } else if (id == R.id.mnuRowKalEdit) {
            editRow(row);
        } else if (id == R.id.mnuRowKalUnuse) {
            unuseRow(row);
        } else if (id == R.id.mnuRowKalClear) {
            clearRow(row);
        } else if (id == R.id.mnuRowKalPlaces) {
            showPlaces(row);
        }
        return true;
    }

    /**
     * A manual insert clears transferBarcodeData first, so insertRow falls back to the row's
     * remainder as the quantity and to packing 0.
     */
    private boolean insertRow(RecKalRow row) {
        if (row.isRowUnused()) {
            Utils.showAsyncMsgError(this, "Riadok je označený ako nepoužitý");
            return false;
        }
        BigDecimal remainder = row.calcRemainderPositive();
        transferBarcodeData.init();
        insertRow(row, remainder, 0, transferBarcodeData);
        return true;
    }

    /**
     * Deletes only after the user confirms the question.
     */
    private void clearRow(final RecKalRow row) {
        Utils.showAsyncAsk(this, "Naozaj si želáte zmazať záznamy riadka?", () -> deleteRowForceAndRefreshAsync(row));
    }

    /**
     * Two-phase task: the first phase covers the deletion of the row's records under row.id, and
     * then the reload shares the same progress task without scrolling.
     */
    private void deleteRowForceAndRefreshAsync(final RecKalRow row) {
        try {
            final AsyncTaskProgress task = new AsyncTaskProgress(this, "Mazanie záznamov riadka");
            task.setActionBackground(() -> {
                DataSettings settings = DataSettings.get(DocKalActivity.this);
                DataRest rest = new DataRest();

                task.setPhases(2);
                task.nextPhase();

                rest.deleteKalRowsZ(settings, row.id);
                adapter.reload(settings, rest, false, task);
            });
            task.execute();
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * Unused rows are refused; otherwise RowKalZSelector lets the user pick one existing record of
     * the row, and the callback opens it for editing.
     */
    private boolean editRow(final RecKalRow row) {
        if (row.isRowUnused()) {
            Utils.showAsyncMsgError(this, "Riadok je označený ako nepoužitý");
            return false;
        }
        try {
            new RowKalZSelector().selectAsync(this, row.id, row.item, rowz -> editRow(row, rowz));
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
            return false;
        }
        return true;
    }

    private boolean editRowHead() {
        try {
            // For the head, records are selected under head.kalrxx, the same id
            // deleteHeadForceAndRefreshAsync deletes by.
            new RowKalZSelector().selectAsync(this, head.kalrxx, head.item, rowz -> editRowHead(rowz));
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
            return false;
        }
        return true;
    }

    /**
     * A row can be marked unused only if it is not already unused and has no records yet, which is
     * signalled here by a non-null quantityUsed.
     */
    private void unuseRow(final RecKalRow row) {
        if (row.isRowUnused()) {
            Utils.showAsyncMsgError(this, "Riadok už je označený ako nepoužitý");
            return;
        }
        if (row.quantityUsed != null) {
            Utils.showAsyncMsgError(this, "Riadok nemôže byť označený ako nepoužitý, pretože už obsahuje rozpis");
            return;
        }
        try {
            final AsyncTaskProgress task = new AsyncTaskProgress(this, "Označenie nepoužitého riadka");
            task.setActionBackground(() -> {
                DataSettings settings = DataSettings.get(DocKalActivity.this);
                DataRest rest = new DataRest();

                task.setPhases(2);
                task.nextPhase();

                rest.unuseKalRow(settings, row.id);
                adapter.reload(settings, rest, false, task);
            });
            task.execute();
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }


    /**
     * Remainder as if the record being edited did not exist: the row's calcRemainderPositive value
     * plus the record's quantity. For example 2 plus a record of 5 gives 7; a null row gives null.
     */
    private BigDecimal calcRemainderPure(final RecKalRow row, final RecRowZ rowz) {
        if (row == null) {
            return null;
        }
        BigDecimal remainder = row.calcRemainderPositive();
        if (rowz != null) {
            remainder = remainder.add(rowz.quantity);
        }
        return remainder;
    }

    /**
     * Same as calcRemainderPure, but computed against the head, and null when no head is loaded.
     */
    private BigDecimal calcHeadRemainderPure(final RecRowZ rowz) {
        if (head == null) {
            return null;
        }
        BigDecimal remainder = head.calcRemainderPositive();
        if (rowz != null) {
            remainder = remainder.add(rowz.quantity);
        }
        return remainder;
    }

    /**
     * The quantity is the barcode's quantity when one is present, otherwise the remainder, and "1"
     * when both are null. Packing is kept only with a barcode quantity: remainder 4 and no barcode
     * quantity give "4" with packing 0, while a barcode quantity of 12 with packing 6 gives 12 and
     * 6.
     */
    private boolean insertRow(final RecKalRow row, final BigDecimal remainder, final int packing, final BarcodeData bd) {
        final BigDecimal quantity = bd.quantity == null ? remainder : bd.quantity;
        final int packingValue = bd.quantity == null ? 0 : packing;
        final String quantityText = quantity == null ? "1" : Utils.numToStr(quantity);
        final String batch = bd.batch;
        final String made = Utils.dateToText(bd.made);
        final String expire = Utils.dateToText(bd.expire);
        final String sscc = bd.sscc;

        Intent it = new Intent(DocKalActivity.this, RowKalZActivity.class);
        it.putExtra("is_head", false);
        it.putExtra("iddoc", head.id);
        it.putExtra("idrow", row.id);
        // Row records are sent with receive false, whereas head records are sent with true.
        it.putExtra("receive", false);
        it.putExtra("store", row.store);
        it.putExtra("quantinty", quantityText);
        it.putExtra("batch", batch);
        it.putExtra("made", made);
        it.putExtra("expire", expire);
        RecItemRs item = row.item;
        it.putExtra("item_id", item.id);
        it.putExtra("item_name", item.name);
        it.putExtra("item_unit", item.unit);
        it.putExtra("item_pck_unit", item.pckunit);
        it.putExtra("item_pck_value", item.pckvalue);
        it.putExtra("item_pal_unit", item.palunit);
        it.putExtra("item_pal_value", item.palvalue);
        it.putExtra("item_flags", item.flags);
        it.putExtra("initial_packing", packingValue);
        // The remainder is passed as text through numToStr, the same form used for the quantity.
        it.putExtra("remainder", Utils.numToStr(remainder));
        startActivityForResult(it, REQ_ROW_OPERATION);
        return true;
    }

    /**
     * Opens an existing record for editing, prefilled with its own fields and with the remainder
     * from calcRemainderPure so its own quantity counts as available.
     */
    private void editRow(final RecKalRow row, final RecRowZ rowz) {
        BigDecimal remainder = calcRemainderPure(row, rowz);

        Intent it = new Intent(DocKalActivity.this, RowKalZActivity.class);
        it.putExtra("is_head", false);
        it.putExtra("iddoc", head.id);
        it.putExtra("idrow", row.id);
        it.putExtra("id", rowz.id);
        it.putExtra("receive", rowz.receive);
        it.putExtra("store", row.store);
        it.putExtra("quantinty", Utils.numToStr(rowz.quantity));
        it.putExtra("batch", rowz.batch);
        it.putExtra("made", Utils.dateToText(rowz.made));
        it.putExtra("expire", Utils.dateToText(rowz.expire));
        it.putExtra("place", rowz.place);
        it.putExtra("notice", rowz.notice);
        RecItemRs item = row.item;
        it.putExtra("item_id", item.id);
        it.putExtra("item_name", item.name);
        it.putExtra("item_unit", item.unit);
        it.putExtra("item_pck_unit", item.pckunit);
        it.putExtra("item_pck_value", item.pckvalue);
        it.putExtra("item_pal_unit", item.palunit);
        it.putExtra("item_pal_value", item.palvalue);
        it.putExtra("item_flags", item.flags);
        // -1 marks an edit; inserts always send either 0 or a packing from a barcode.
        it.putExtra("initial_packing", -1);
        it.putExtra("remainder", Utils.numToStr(remainder));
        startActivityForResult(it, REQ_ROW_OPERATION);
    }

    /**
     * Mirrors insertRow for the head, using the same quantity and packing rules, with head.id sent
     * as both the document and the row id.
     */
    private boolean insertRowHead(final BigDecimal remainder, final int packing, final BarcodeData bd) {
        final BigDecimal quantity = bd.quantity == null ? remainder : bd.quantity;
        final int packingValue = bd.quantity == null ? 0 : packing;
        final String quantityText = quantity == null ? "1" : Utils.numToStr(quantity);
        final String batch = bd.batch;
        final String made = Utils.dateToText(bd.made);
        final String expire = Utils.dateToText(bd.expire);
        final String sscc = bd.sscc;

        Intent it = new Intent(DocKalActivity.this, RowKalZActivity.class);
        it.putExtra("is_head", true);
        it.putExtra("iddoc", head.id);
        it.putExtra("idrow", head.id);
        it.putExtra("receive", true);
        it.putExtra("store", head.store);
        it.putExtra("quantinty", quantityText);
        it.putExtra("batch", batch);
        it.putExtra("made", made);
        it.putExtra("expire", expire);
        RecItemRs item = head.item;
        it.putExtra("item_id", item.id);
        it.putExtra("item_name", item.name);
        it.putExtra("item_unit", item.unit);
        it.putExtra("item_pck_unit", item.pckunit);
        it.putExtra("item_pck_value", item.pckvalue);
        it.putExtra("item_pal_unit", item.palunit);
        it.putExtra("item_pal_value", item.palvalue);
        it.putExtra("item_flags", item.flags);
        it.putExtra("initial_packing", packingValue);
        it.putExtra("remainder", Utils.numToStr(remainder));
        startActivityForResult(it, REQ_ROW_OPERATION);
        return true;
    }

    /**
     * Mirrors editRow for a head record, using calcHeadRemainderPure so the record's own quantity
     * is added back.
     */
    private void editRowHead(final RecRowZ rowz) {
        BigDecimal remainder = calcHeadRemainderPure(rowz);

        Intent it = new Intent(DocKalActivity.this, RowKalZActivity.class);
        it.putExtra("is_head", true);
        it.putExtra("iddoc", head.id);
        it.putExtra("idrow", head.id);
        it.putExtra("id", rowz.id);
        it.putExtra("receive", rowz.receive);
        it.putExtra("store", head.store);
        it.putExtra("quantinty", Utils.numToStr(rowz.quantity));
        it.putExtra("batch", rowz.batch);
        it.putExtra("made", Utils.dateToText(rowz.made));
        it.putExtra("expire", Utils.dateToText(rowz.expire));
        it.putExtra("place", rowz.place);
        it.putExtra("notice", rowz.notice);
        RecItemRs item = head.item;
        it.putExtra("item_id", item.id);
        it.putExtra("item_name", item.name);
        it.putExtra("item_unit", item.unit);
        it.putExtra("item_pck_unit", item.pckunit);
        it.putExtra("item_pck_value", item.pckvalue);
        it.putExtra("item_pal_unit", item.palunit);
        it.putExtra("item_pal_value", item.palvalue);
        it.putExtra("item_flags", item.flags);
        it.putExtra("initial_packing", -1);
        it.putExtra("remainder", Utils.numToStr(remainder));
        startActivityForResult(it, REQ_ROW_OPERATION);
    }

    /**
     * Any completed operation makes this activity return RESULT_OK to its caller. After a deletion
     * the list keeps its position; after an insert or edit it scrolls back to the top.
     */
    private void afterRowOperation(final Intent data) throws Exception {
        setResultChanged();
        boolean deleted = "deleted".equals(data.getStringExtra("operation"));
        refreshAsync(!deleted);
    }

    /**
     * Opens the places screen for the row's store and item in view mode (choose false), with no
     * result expected.
     */
    private void showPlaces(RecKalRow row) {
        try {
            Intent it = new Intent(this, PlacesOutActivity.class);
            it.putExtra("choose", false);
            it.putExtra("store", row.store);
            it.putExtra("item_id", row.item.id);
            it.putExtra("item_name", row.item.name);
            it.putExtra("item_unit", row.item.unit);
            it.putExtra("item_pck_unit", row.item.pckunit);
            it.putExtra("item_pck_value", row.item.pckvalue);
            it.putExtra("item_pal_unit", row.item.palunit);
            it.putExtra("item_pal_value", row.item.palvalue);
            it.putExtra("item_flags", row.item.flags);
            startActivity(it);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * With 12 rows loaded the title becomes the document's short form followed by "(12)". It is
     * "?" when no head is loaded, and the count shows "?" while the rows are missing.
     */
    private void refreshTitle() {
        if (head == null) {
            Utils.setActivityTitle(this, "?");
        } else {
            String rc = adapter == null || adapter.listData == null ? "?" : Integer.toString(adapter.getCount());
            Utils.setActivityTitle(this,
                    head.getDocShort() + " (" + rc + ")");
        }
    }

    /**
     * The result carries the document id, so the caller can tell which document changed.
     */
    private void setResultChanged() {
        Intent data = new Intent();
        data.putExtra(EXTRAS_INOUT_ID, id);
        setResult(RESULT_OK, data);
    }

    private void onClickShortHead(View v) {
        // Head taps are ignored while no document is loaded.
        if (docError()) return;

        PopupMenu popup = new PopupMenu(this, v);
        Menu m = popup.getMenu();
        popup.getMenuInflater().inflate(R.menu.menu_head_kal, m);
        popup.setOnMenuItemClickListener(item -> onRowMenuItem(item));
        popup.show();
    }

    /**
     * Overload for the head popup menu, reached only through onClickShortHead after docError has
     * passed.
     */
    public boolean onRowMenuItem(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.mnuHeadKalNew) {
            insertRowHead();
        } else if (id == R.id.mnuHeadKalEdit) {
            editRowHead();
        } else if (id == R.id.mnuHeadKalClear) {
            clearHead();
        }
        return true;
    }

    /**
     * Like the row version: the barcode data is cleared so the head's remainder becomes the
     * suggested quantity with packing 0.
     */
    private boolean insertRowHead() {
        BigDecimal remainder = head.calcRemainderPositive();
        transferBarcodeData.init();
        insertRowHead(remainder, 0, transferBarcodeData);
        return true;
    }

    /**
     * Hides the head panel when no head is loaded. Barcode and name are always set here, while the
     * notice hides when it is empty.
     */
    private void setHead() {
        if (head == null) {
            layoutHead.setVisibility(View.GONE);
            return;
        }

        layoutHead.setVisibility(View.VISIBLE);
        textStore.setText(head.store);
        textIditem.setText(head.item.id);
        textBarcode.setText(head.item.barcode);
        textName.setText(head.item.name);
        Utils.setTextOrHide(textNotice, head.notice);

        // A fresh QuantityData is used here rather than the adapter's shared instance.
        QuantityData qd = new QuantityData();
        head.calcQuantity(qd);

        textQuantityPlan.setText(qd.need);
        textQuantityMade.setText(qd.used);
        textQuantityRemainder.setText(qd.remainder);
    }

    private void clearHead() {
        Utils.showAsyncAsk(this, "Naozaj si želáte zmazať záznamy výrobkov?", () -> deleteHeadForceAndRefreshAsync());
    }

    /**
     * The only document check is whether the head has been loaded.
     */
    private boolean docError() {
        return head == null;
    }

    private void deleteHeadForceAndRefreshAsync() {
        try {
            final AsyncTaskProgress task = new AsyncTaskProgress(this, "Mazanie záznamov výrobkov");
            task.setActionBackground(() -> {
                DataSettings settings = DataSettings.get(DocKalActivity.this);
                DataRest rest = new DataRest();

                task.setPhases(2);
                task.nextPhase();

                // head is read when the background action runs, not when the deletion is
                // confirmed.
                rest.deleteKalRowsZ(settings, head.kalrxx);
                adapter.reload(settings, rest, false, task);
            });
            task.execute();
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * Opens the document by id. A negative requestCode starts it with no result expected;
     * otherwise the caller receives RESULT_OK with the id after any change.
     */
    public static void showAsync(final Activity activity, String id, int requestCode) {
        try {
            Intent it = new Intent(activity, DocKalActivity.class);
            it.putExtra(EXTRAS_INOUT_ID, id);
            if (requestCode < 0) {
                activity.startActivity(it);
            } else {
                activity.startActivityForResult(it, requestCode);
            }
        } catch (Throwable e) {
            Utils.showAsyncException(activity, e);
        }
    }
}
