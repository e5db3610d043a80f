/*
 * Shows the rows of one document loaded through DataRest and lets the user fill them, either by
 * scanning a barcode or by tapping a row, both of which open RowSklZActivity for one record. The
 * static showAsync fetches the document info in the background, rejects documents in the wrong
 * category or status, and only then starts this activity with the id, the document text and the
 * storaging flag. onCreate reads the saved sort and filter preferences and starts refreshAsync,
 * which has ListAdapter.reload read the rows on a background task and then posts the list refresh
 * to the UI thread. Results from the item chooser, GTIN assignment and row editor come back
 * through onActivityResult, which usually marks the result as changed and reloads. Scanning, row
 * editing and closing stay blocked until storaging is true, either from the start extra or after
 * storagingDoc succeeds.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import sk.norbenex.collector.AsyncTaskProgress;
import sk.norbenex.collector.AsyncTaskWait;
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
import sk.norbenex.collector.data.RecRowZ;
import sk.norbenex.collector.data.RecSklDocInfo;
import sk.norbenex.collector.data.RecSklRow;
import sk.norbenex.collector.selectors.RowSklZSelector;

/**
 * The fields transferBarcodeData and transferGtin carry data across a startActivityForResult round
 * trip, so they must be set before the child activity starts and are read again in
 * onActivityResult.
 */
public final class DocSklActivity extends AppCompatActivity {

    /**
     * EXTRAS_INOUT_ID is read from the start intent and also sent back in the result intent by
     * setResultChanged, so the caller can tell which document changed.
     */
    private static final String EXTRAS_INOUT_ID = "id";
    private static final String EXTRAS_IN_DOC = "doc";
    private static final String EXTRAS_IN_STORAGING = "storaging";

    /**
     * These request codes are matched in onActivityResult to choose between finishing a row edit,
     * inserting after an item choice and assigning a GTIN.
     */
    private static final int REQ_ROW_OPERATION = 1;
    private static final int REQ_ITEM_SELECT = 2;
    private static final int REQ_ITEM_ASSIGN = 3;


    /**
     * The chosen mode is saved under "DocSklOrderMode" and passed straight to readSklRows, so the
     * server query sets the row order, not this class; ORDER_PLACE is the default when nothing is
     * saved.
     */
    private static final int ORDER_R = 0;
    private static final int ORDER_CODE = 1;
    private static final int ORDER_NAME = 2;
    private static final int ORDER_LOCATION = 3;
    private static final int ORDER_PLACE = 4;

    /**
     * The local database is opened in onCreate and closed in onDestroy, and barcode lookups and
     * item loads run against it between those calls.
     */
    private final DataSql sql = new DataSql();
    private final Scanner scanner = new Scanner();
    private final Barcode barcode = new Barcode();
    /**
     * Holds the values parsed from the last scanned barcode until the item chooser returns;
     * insertRow reads its quantity, batch, dates and sscc, and init() clears it for inserts
     * started by hand.
     */
    private final BarcodeData transferBarcodeData = new BarcodeData();

    private int colorQuantityRemainder, colorQuantityDone;

    private int orderMode;
    private boolean showClosed;
    /**
     * When false, the document has not been locked yet: the lock button stays visible and
     * checkStoraging rejects scans, row menus and closing.
     */
    private boolean storaging;

    private String id;
    private String docShort;
    /**
     * Set just before ItemsActivity is opened to pick an item for an unknown GTIN, and read back
     * in assignGtin once that activity returns.
     */
    private String transferGtin;

    private ListView listview;
    private TextView textListEmpty;
    private ListAdapter adapter;
    private Button btnStoraging;

    private MenuItem mnuOrderPlace, mnuOrderR, mnuOrderCode, mnuOrderName, mnuOrderLocation;
    private MenuItem mnuShowClosed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_doc_skl);

            Log.d("DocSklActivity", "Create");

            {
                // The database must be open before any scan can arrive, because onReceivedBarcode
                // and insertRowOnBarcode query it.
                sql.open(this);
                colorQuantityRemainder = ContextCompat.getColor(this, R.color.quantity_remainder);
                colorQuantityDone = ContextCompat.getColor(this, R.color.quantity_done);
                SharedPreferences sp = Utils.getSharedPreferences(this);
                // Restores the sort mode and the show-closed filter from the last session; both
                // are written back whenever the user changes them in the menu.
                orderMode = sp.getInt("DocSklOrderMode", ORDER_PLACE);
                showClosed = sp.getBoolean("DocSklShowClosed", false);
            }

            btnStoraging = findViewById(R.id.btnLock);
            textListEmpty = findViewById(R.id.textListEmpty);
            {
                listview = findViewById(R.id.listView);
                // The listeners read the adapter field when they fire, not when they are set, so
                // assigning the adapter a few lines later still works; positions index the
                // filtered list.
                listview.setOnItemClickListener((parent, view, position, id) -> onClickShort(view, adapter.getItem(position)));
                listview.setOnItemLongClickListener((parent, view, position, id) -> {
                    onClickLong(adapter.getItem(position));
                    return true;
                });
            }
            {
                Intent intent = getIntent();
                id = intent.getStringExtra(EXTRAS_INOUT_ID);
                docShort = RecSklDocInfo.getDocShort(intent.getStringExtra(EXTRAS_IN_DOC));
                storaging = intent.getBooleanExtra(EXTRAS_IN_STORAGING, false);
                // Status '2' from showAsync arrives here as true, which hides the lock button at
                // once.
                if (storaging) setStoraging();
            }
            btnStoraging.setOnClickListener((View v) -> storagingDoc());

            adapter = new ListAdapter(this);
            listview.setAdapter(adapter);
            // Scanned codes go to onReceivedBarcode, and scanner.onResume/onPause turn delivery on
            // and off with the activity's lifecycle.
            scanner.setListener(this::onReceivedBarcode);
            // The first load keeps the current scroll position; only menu changes and most row
            // edits reset it.
            refreshAsync(false);

        } catch (Throwable e) {
            // Any failure during setup is shown as a message instead of crashing the activity, so
            // the screen may stay partly set up.
            Utils.showAsyncException(this, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("DocSklActivity", "Resume");
        scanner.onResume(this);
    }

    @Override
    protected void onPause() {
        Log.d("DocSklActivity", "Pause");
        super.onPause();
        scanner.onPause(this);
    }

    @Override
    protected void onDestroy() {
        Log.d("DocSklActivity", "Destroy");
        super.onDestroy();
        sql.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled child activities are ignored completely, so transferGtin and
        // transferBarcodeData keep their values until the next scan or selection.
        if (resultCode != Activity.RESULT_OK) return;
        try {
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
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_doc_skl, menu);
            Utils.menuAdapt(menu);
        }
        {
            mnuOrderPlace = menu.findItem(R.id.mnuDocSklOrderPlace);
            mnuOrderR = menu.findItem(R.id.mnuDocSklOrderR);
            mnuOrderCode = menu.findItem(R.id.mnuDocSklOrderCode);
            mnuOrderName = menu.findItem(R.id.mnuDocSklOrderName);
            mnuOrderLocation = menu.findItem(R.id.mnuDocSklOrderLocation);
            // updateMenuOrder needs the menu item fields, so it can only run after findItem has
            // filled them here and not in onCreate.
            updateMenuOrder();
        }
        {
            mnuShowClosed = menu.findItem(R.id.mnuDocSklShowClosed);
            mnuShowClosed.setChecked(showClosed);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            if (id == R.id.mnuDocSklDone) {
                doneDoc();
            } else if (id == R.id.mnuDocSklOrderPlace) {
                changeOrderMode(ORDER_PLACE);
            } else if (id == R.id.mnuDocSklOrderR) {
                changeOrderMode(ORDER_R);
            } else if (id == R.id.mnuDocSklOrderCode) {
                changeOrderMode(ORDER_CODE);
            } else if (id == R.id.mnuDocSklOrderName) {
                changeOrderMode(ORDER_NAME);
            } else if (id == R.id.mnuDocSklOrderLocation) {
                changeOrderMode(ORDER_LOCATION);
            } else if (id == R.id.mnuDocSklShowClosed) {
                changeShowClosed();
            }
            // Every menu item is reported as handled, even ids not listed here and calls that
            // threw an exception.
            return true;
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
            return true;
        }
    }

    /**
     * Checks only the item that matches the current mode; an unknown mode changes no item.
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

    private void changeOrderMode(int orderMode) {
        // Choosing the mode already in use returns before saving or reloading, so the list keeps
        // its scroll position.
        if (this.orderMode == orderMode) return;
        try {
            this.orderMode = orderMode;

            SharedPreferences.Editor ed = Utils.getSharedPreferences(this).edit();
            ed.putInt("DocSklOrderMode", this.orderMode);
            // apply() writes the preference in the background; the new mode is already in the
            // field, and the reload below uses that field.
            ed.apply();

            updateMenuOrder();
            refreshAsync(true);


        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    private void changeShowClosed() {
        // Toggles the filter, saves it, updates the check mark and reloads with the scroll reset,
        // because the filtered list changes length.
        showClosed = !showClosed;

        SharedPreferences.Editor ed = Utils.getSharedPreferences(this).edit();
        ed.putBoolean("DocSklShowClosed", showClosed);
        ed.apply();

        mnuShowClosed.setChecked(showClosed);
        refreshAsync(true);
    }

    /**
     * Creates a fresh DataRest and settings on the background thread for each reload; the task has
     * a single phase, which reload reports its progress into.
     */
    private void refreshAsync(boolean resetScroll) {
        try {
            final AsyncTaskProgress task = new AsyncTaskProgress(this, "Načítanie dokladu");
            task.setActionBackground(() -> {
                DataSettings dsettings = DataSettings.get(this);
                DataRest dr = new DataRest();

                task.setPhases(1);
                adapter.reload(dsettings, dr, resetScroll, task);
            });
            task.execute();

        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * Checks in this order: lock state, scanner readiness, barcode parse, GTIN present, local item
     * lookup; an unknown GTIN goes to assignment, a GTIN shared by several items opens the
     * chooser, and one match inserts at once.
     */
    private boolean onReceivedBarcode(String barcodeString) {
        try {
            if (!checkStoraging()) return false;
            if (!scanner.checkActivityCanReceiveBarcode()) return false;
            barcode.setBarcode(barcodeString);
            if (barcode.isError()) return Utils.showAsyncMsgError(this, barcode.getError());

            Gtins gtins = barcode.loadGtins();
            if (gtins == null) return Utils.showAsyncMsgError(this, "Čiarový kód nemá GTIN");

            BarcodeInfo barcodeInfo = sql.loadBarcodeInfo(gtins);
            if (barcodeInfo == null) return assignGtinWithAsk(gtins);

            // The barcode's extra data is saved only once the GTIN is known locally, so the
            // assignment path never reads it; the chooser path reads it when REQ_ITEM_SELECT
            // returns.
            transferBarcodeData.load(barcode);

            if (barcodeInfo.many) return selectItemAndInsertRow(gtins);
            return insertRowOnBarcode(barcodeInfo.iditem, barcodeInfo.packing);

        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
            return false;
        }
    }

    private boolean assignGtinWithAsk(Gtins gtins) throws Exception {
        // Only a barcode with exactly one GTIN can be assigned to an item; with several, none of
        // them is picked and an error is shown.
        if (gtins.getList().size() > 1) {
            Utils.showAsyncMsgError(this, "Nenájdený tovar s čiarovým kódom " + gtins.getStringShow());
            return false;
        }

        final String gtin = gtins.getList().get(0);
        Utils.showAsyncAsk(
                this,
                "Nenájdený tovar s čiarovým kódom " + gtin + ".\nŽeláte si čiarový kód priradiť k tovaru?",
                () -> doSelectItemAndAssignGtin(gtin));
        // Returns true as soon as the question is shown; the item choice and assignment only
        // happen if the user confirms.
        return true;
    }

    private void doSelectItemAndAssignGtin(String gtin) {
        try {
            this.transferGtin = gtin;
            Intent intent = new Intent(this, ItemsActivity.class);
            // choose 2 asks ItemsActivity to pick an item for assignment, while
            // selectItemAndInsertRow uses choose 1 together with the gtins list.
            intent.putExtra("choose", 2);
            startActivityForResult(intent, REQ_ITEM_ASSIGN);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    private void assignGtin(Intent data) throws Exception {
        // Links the GTIN saved before the chooser opened to the chosen item; no row is inserted
        // afterwards, so the user has to scan again to book the quantity.
        String iditem = data.getStringExtra("id");
        GtinAssigner.assignAsyncWithSelectPacking(this, sql, transferGtin, iditem);
    }

    private void insertRowOnBarcode(Intent data) throws Exception {
        String iditemParam = data.getStringExtra("id");
        // When the chooser returns no packing, 0 is used, the same value a manual insert passes.
        int packingParam = data.getIntExtra("packing", 0);
        insertRowOnBarcode(iditemParam, packingParam);
    }

    private boolean insertRowOnBarcode(String iditemParam, int packingParam) throws Exception {
        // The item id is first checked against the local database, then matched to a row of the
        // loaded document; either failure shows an error and inserts nothing.
        RecItemFull itemFull = sql.loadItem(iditemParam);
        if (!itemFull.exists) return Utils.showAsyncMsgError(this, "Neexistujúci tovar " + iditemParam);

        RecSklRow row = findRowForUse(itemFull.id);
        if (row == null) return Utils.showAsyncMsgError(this, "V doklade nie je tovar\n" + itemFull.id + " - " + itemFull.name);

        // The row's remaining quantity becomes the default quantity when the barcode itself
        // carries none.
        BigDecimal remainder = row.calcRemainderPositive();
        return insertRow(row, remainder, packingParam, transferBarcodeData);
    }

    // Prefers the first unfinished row of the item, otherwise the last finished one.
    private RecSklRow findRowForUse(String iditem) {
        RecSklRow res = null;
        // This searches listDataAll, not the filtered list, so rows hidden by the closed filter
        // can still be used. For example, with rows done, open, done for the same item, the open
        // one is returned; if all three are done, the last one is.
        for (RecSklRow item : adapter.listDataAll) {
            if (iditem.equals(item.item.id)) {
                if (item.isDone()) {
                    res = item;
                    continue;
                } else {
                    return item;
                }
            }
        }
        return res;
    }

    private boolean selectItemAndInsertRow(Gtins gtins) {
        Intent intent = new Intent(this, ItemsActivity.class);
        intent.putExtra("choose", 1);
        intent.putExtra("gtins", gtins.encodeToString());
        startActivityForResult(intent, REQ_ITEM_SELECT);
        // Always returns false; the row is inserted later, from onActivityResult, once an item has
        // been chosen.
        return false;
    }

    private void onClickShort(View view, RecSklRow item) {
        // Row actions need the document locked first; the long-click places view below skips this
        // check.
        if (!checkStoraging()) return;
        PopupMenu menu = new PopupMenu(this, view);
        Menu popupMenu = menu.getMenu();
        {
            MenuInflater inflater = menu.getMenuInflater();
            inflater.inflate(R.menu.menu_row_skl, popupMenu);
        }
        menu.setOnMenuItemClickListener(menuItem -> onRowMenuItem(menuItem, item));
        menu.show();
    }

    private void onClickLong(RecSklRow item) {
        showPlaces(item);
    }

    public boolean onRowMenuItem(MenuItem item, RecSklRow row) {
        int id = item.getItemId();
        if (id == R.id.mnuRowSklNew) {
            // A new record always starts from the row's remainder, with no barcode data.
            insertRow(row);
        } else if (id == R.id.mnuRowSklEdit) {
            editRow(row);
        } else if (id == R.id.mnuRowSklClear) {
            clearRow(row);
        } else if (id == R.id.mnuRowSklPlaces) {
            showPlaces(row);
        }
        return true;
    }

    private boolean insertRow(RecSklRow row) {
        BigDecimal remainder = row.calcRemainderPositive();
        // Clears any data left from an earlier scan so a manual record does not inherit its batch,
        // dates or sscc.
        transferBarcodeData.init();
        insertRow(row, remainder, 0, transferBarcodeData);
        return true;
    }

    private void clearRow(RecSklRow row) {
        Utils.showAsyncAsk(
                this,
                "Naozaj si želáte zmazať záznamy riadka?",
                () -> deleteRowForceAndRefreshAsync(row));
    }

    /**
     * Uses two progress phases: the first deletes all records of the row on the server, and reload
     * then fills the second on the same background thread.
     */
    private void deleteRowForceAndRefreshAsync(RecSklRow row) {
        try {
            final AsyncTaskProgress task = new AsyncTaskProgress(this, "Mazanie záznamov riadka");
            task.setActionBackground(() -> {
                DataSettings dsettings = DataSettings.get(this);
                DataRest dr = new DataRest();

                task.setPhases(2);
                task.nextPhase();
                dr.deleteSklRowsZ(dsettings, row.id);

                adapter.reload(dsettings, dr, false, task);
            });
            task.execute();
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    private boolean editRow(RecSklRow row) {
        try {
            RowSklZSelector rowSelector = new RowSklZSelector();
            // The selector picks one existing record of the row asynchronously, and only then is
            // the editor opened for it.
            rowSelector.selectAsync(this, row, rowz -> editRow(row, rowz));
            return true;
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
            return false;
        }
    }

    /**
     * Adds the edited record's own quantity back to the row remainder, because that amount is
     * freed while the record is being changed. Example: remainder 3 and record quantity 2 give 5;
     * with no record, the remainder alone; with no row, null.
     */
    private BigDecimal calcRemainderPure(RecSklRow rowSel, RecRowZ rowzSel) {
        if (rowSel == null) return null;
        BigDecimal res = rowSel.calcRemainderPositive();
        if (rowzSel != null) res = res.add(rowzSel.quantity);
        return res;
    }

    /**
     * The quantity comes from the barcode, else from the remainder, else "1". initialPacking is
     * kept only when the barcode carries a quantity. Example: no barcode quantity and remainder 4
     * give "4" and packing 0.
     */
    private boolean insertRow(RecSklRow row, BigDecimal remainder, int initialPacking, BarcodeData barcodeData) {
        {
            BigDecimal quantity = barcodeData.quantity;
            if (quantity == null) quantity = remainder;
            if (barcodeData.quantity == null) initialPacking = 0;
            String quantityStr = (quantity == null ? "1" : Utils.numToStr(quantity));

            String batch = barcodeData.batch;
            String made = Utils.dateToText(barcodeData.made);
            String expire = Utils.dateToText(barcodeData.expire);
            String sscc = barcodeData.sscc;

            Intent intent = new Intent(this, RowSklZActivity.class);
            intent.putExtra("idrow", row.id);
            intent.putExtra("receive", row.receive);
            intent.putExtra("store", row.store);
            // The key is spelled "quantinty" and must stay exactly as RowSklZActivity reads it;
            // editRow uses the same key.
            intent.putExtra("quantinty", quantityStr);
            intent.putExtra("batch", batch);
            intent.putExtra("made", made);
            intent.putExtra("expire", expire);
            intent.putExtra("sscc", sscc);
            {
                RecItemRs item = row.item;
                intent.putExtra("item_id", item.id);
                intent.putExtra("item_name", item.name);
                intent.putExtra("item_unit", item.unit);
                intent.putExtra("item_pck_unit", item.pckunit);
                intent.putExtra("item_pck_value", item.pckvalue);
                intent.putExtra("item_pal_unit", item.palunit);
                intent.putExtra("item_pal_value", item.palvalue);
                intent.putExtra("item_warranty_months", item.warrantyMonths);
                intent.putExtra("item_warranty_days", item.warrantyDays);
                intent.putExtra("item_flags", item.flags);
            }
            // Receiving rows pass the inbound minimum expiry and issuing rows the outbound one.
            intent.putExtra("min_expire", row.receive ? row.minExpireIn : row.minExpireOut);
            {
                intent.putExtra("quantity_order_ok", row.isQuantityOrderOk());
                intent.putExtra("quantity_order_info", row.getQuantityOrderInfo());
            }
            intent.putExtra("initial_packing", initialPacking);
            intent.putExtra("remainder", Utils.numToStr(remainder));
            startActivityForResult(intent, REQ_ROW_OPERATION);
            return true;
        }
    }

    private void editRow(RecSklRow row, RecRowZ rowz) {
        // Unlike a new record, the editor gets the record's own id, direction, place and notice,
        // and initial_packing -1 marks the case apart from the 0 or barcode packing used for
        // inserts.
        BigDecimal remainder = calcRemainderPure(row, rowz);
        {
            Intent intent = new Intent(this, RowSklZActivity.class);
            intent.putExtra("idrow", row.id);
            intent.putExtra("id", rowz.id);
            // The direction comes from the record, not from the row, although store and limits
            // still come from the row.
            intent.putExtra("receive", rowz.receive);
            intent.putExtra("store", row.store);
            intent.putExtra("quantinty", Utils.numToStr(rowz.quantity));
            intent.putExtra("batch", rowz.batch);
            intent.putExtra("made", Utils.dateToText(rowz.made));
            intent.putExtra("expire", Utils.dateToText(rowz.expire));
            intent.putExtra("sscc", rowz.sscc);
            intent.putExtra("place", rowz.place);
            intent.putExtra("notice", rowz.notice);
            {
                RecItemRs item = row.item;
                intent.putExtra("item_id", item.id);
                intent.putExtra("item_name", item.name);
                intent.putExtra("item_unit", item.unit);
                intent.putExtra("item_pck_unit", item.pckunit);
                intent.putExtra("item_pck_value", item.pckvalue);
                intent.putExtra("item_pal_unit", item.palunit);
                intent.putExtra("item_pal_value", item.palvalue);
                intent.putExtra("item_warranty_months", item.warrantyMonths);
                intent.putExtra("item_warranty_days", item.warrantyDays);
                intent.putExtra("item_flags", item.flags);
            }
            intent.putExtra("min_expire", row.receive ? row.minExpireIn : row.minExpireOut);
            {
                intent.putExtra("quantity_order_ok", row.isQuantityOrderOk());
                intent.putExtra("quantity_order_info", row.getQuantityOrderInfo());
            }
            intent.putExtra("initial_packing", -1);
            intent.putExtra("remainder", Utils.numToStr(remainder));
            startActivityForResult(intent, REQ_ROW_OPERATION);
        }
    }

    private void afterRowOperation(Intent data) throws Exception {
        setResultChanged();
        // The list scrolls back to the top after every row operation except "deleted", and a
        // missing operation extra also counts as not deleted.
        boolean needScrollToStart = !"deleted".equals(data.getStringExtra("operation"));
        refreshAsync(needScrollToStart);
    }

    private void showPlaces(RecSklRow row) {
        try {
            // Receiving rows open PlacesInActivity with only store and item basics; issuing rows
            // open PlacesOutActivity with the outbound expiry and packing data as well. Both use
            // choose false and expect no result.
            if (row.receive) {
                Intent intent = new Intent(this, PlacesInActivity.class);
                intent.putExtra("choose", false);
                intent.putExtra("store", row.store);
                intent.putExtra("item_id", row.item.id);
                intent.putExtra("item_name", row.item.name);
                intent.putExtra("item_unit", row.item.unit);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, PlacesOutActivity.class);
                intent.putExtra("choose", false);
                intent.putExtra("min_expire", row.minExpireOut);
                intent.putExtra("store", row.store);
                intent.putExtra("item_id", row.item.id);
                intent.putExtra("item_name", row.item.name);
                intent.putExtra("item_unit", row.item.unit);
                intent.putExtra("item_pck_unit", row.item.pckunit);
                intent.putExtra("item_pck_value", row.item.pckvalue);
                intent.putExtra("item_pal_unit", row.item.palunit);
                intent.putExtra("item_pal_value", row.item.palvalue);
                intent.putExtra("item_flags", row.item.flags);
                startActivity(intent);
            }
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    private void refreshTitle() {
        // Shows "?" until the first load has built the filtered list; after that the count is the
        // number of visible rows, not all rows.
        String cnt = (adapter == null || adapter.listDataFiltered == null ? "?" : Integer.toString(adapter.getCount()));
        Utils.setActivityTitle(this, docShort + " (" + cnt + ")");
    }

    private void storagingDoc() {
        try {
            AsyncTaskProgress task = new AsyncTaskProgress(this, "Uzamknutie dokladu");
            // The lock is set on the server in the background; only after success is the result
            // marked changed and the local flag set, so after a failure the button stays and
            // actions remain blocked.
            task.setActionBackground(() -> {
                {
                    DataSettings dataSettings = DataSettings.get(this);
                    DataRest dataRest = new DataRest();
                    dataRest.setSklDocStoraging(dataSettings, id);
                }
            });
            task.setActionUiSuccess(() -> {
                setResultChanged();
                setStoraging();
            });
            task.execute();
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    private void setStoraging() {
        storaging = true;
        btnStoraging.setVisibility(View.GONE);
    }

    private boolean checkStoraging() {
        // Returns true when locked; otherwise it shows the hint to press the continue button and
        // returns whatever showAsyncMsgError returns.
        return (storaging ? true : Utils.showAsyncMsgError(this, "Najprv je potrebné stlačiť Pokračovať"));
    }

    private void setResultChanged() {
        // The result carries only the document id, so the caller has to reload it to see what
        // changed.
        Intent resIntent = new Intent();
        {
            resIntent.putExtra(EXTRAS_INOUT_ID, id);
        }
        setResult(Activity.RESULT_OK, resIntent);
    }

    private void doneDoc() throws Exception {
        // Closing needs the lock first and then a confirmation; the server call itself runs in
        // doneDocForce.
        if (!checkStoraging()) return;
        Utils.showAsyncAsk(
                this,
                "Naozaj si želáte zmeniť stav dokladu na spracovaný?",
                this::doneDocForce);
    }

    private void doneDocForce() {
        try {
            AsyncTaskProgress task = new AsyncTaskProgress(this, "Uzatvorenie dokladu");
            task.setActionBackground(() -> {
                {
                    DataSettings dataSettings = DataSettings.get(this);
                    DataRest dataRest = new DataRest();
                    dataRest.setSklDocDone(dataSettings, id);
                }
            });
            // On success the activity reports the change and finishes itself, so the user goes
            // back to the caller; on failure it stays open.
            task.setActionUiSuccess(() -> {
                Utils.showAsyncMsgSuccess(this, "Uzatvorenie dokladu prebehlo úspešne");
                setResultChanged();
                finish();
            });
            task.execute();
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * The static entry point: the document info is read in the background and passed to the UI
     * callback through the AtomicReference, because the lambdas cannot assign a local variable.
     */
    public static void showAsync(Activity activity, String id, int requestCode) {
        try {
            AtomicReference<RecSklDocInfo> docInfoReference = new AtomicReference<>();
            AsyncTaskWait task = new AsyncTaskWait(activity, "Vyhľadanie dokladu");
            task.setActionBackground(() -> {
                {
                    DataSettings dataSettings = DataSettings.get(activity);
                    DataRest dataRest = new DataRest();
                    RecSklDocInfo docInfo = dataRest.readSklInfo(dataSettings, id);
                    docInfoReference.set(docInfo);
                }
            });
            task.setActionUiSuccess(() -> {
                RecSklDocInfo docInfo = docInfoReference.get();
                {
                    if (docInfo.categ == 'I' || docInfo.categ == 'J') {
                        Utils.showAsyncMsgError(activity, "Doklad kategorie " + docInfo.doc + " nie je možné spracovať");
                    } else if (docInfo.status == '0') {
                        Utils.showAsyncMsgError(activity, "Doklad " + docInfo.doc + " ešte nie je pripravený");
                    } else if (docInfo.status == '1') {
                        Utils.showAsyncMsgError(activity, "Doklad " + docInfo.doc + " je už uzatvorený");
                    } else if (docInfo.status == '3') {
                        Utils.showAsyncMsgError(activity, "Doklad " + docInfo.doc + " ešte nie je pripravený");
                    } else if (docInfo.status == '2' || docInfo.status == '4') {
                        Intent intent = new Intent(activity, DocSklActivity.class);
                        intent.putExtra(EXTRAS_INOUT_ID, id);
                        intent.putExtra(EXTRAS_IN_DOC, docInfo.doc);
                        // Only status '2' opens already locked; status '4' opens with the lock
                        // button shown, and storagingDoc has to succeed before anything can be
                        // edited.
                        intent.putExtra(EXTRAS_IN_STORAGING, docInfo.status == '2');
                        // A negative requestCode means the caller wants no result, so the activity
                        // is started without one.
                        if (requestCode < 0) {
                            activity.startActivity(intent);
                        } else {
                            activity.startActivityForResult(intent, requestCode);
                        }
                    } else {
                        Utils.showAsyncMsgError(activity, "Doklad " + docInfo.doc + " má neočakávaný stav " + docInfo.status);
                    }

                }
            });
            task.execute();
        } catch (Throwable e) {
            Utils.showAsyncException(activity, e);
        }
    }

    /**
     * listDataAll keeps every row in server order for findRowForUse, while listDataFiltered is
     * what the list shows: the same list object when closed rows are shown, or a copy without done
     * rows otherwise.
     */
    public class ListAdapter extends BaseAdapter {

        private final LayoutInflater layoutInflater;
        private List<RecSklRow> listDataAll;
        private List<RecSklRow> listDataFiltered;
        /**
         * One QuantityData is reused for every row in getView; this only works because getView
         * runs on the UI thread and the values are copied into the views at once.
         */
        private QuantityData qd = new QuantityData();

        public ListAdapter(Activity activity) {
            layoutInflater = activity.getLayoutInflater();
        }

        /**
         * Runs on the background thread. The lists are built in locals and handed to the UI
         * thread, so a failed read leaves them null, and the finally block still posts the title,
         * empty-state and list refresh, so the screen shows "?" and the empty text after an error.
         */
        public void reload(DataSettings dsettings, DataRest dr, boolean resetScroll, AsyncTaskProgress task) throws Exception {
            List<RecSklRow> all = null;
            List<RecSklRow> filtered = null;
            try {
                filtered = all = dr.readSklRows(dsettings, id, orderMode, task);
                if (!showClosed) {
                    // The copy is sized to the full list, since at most every row can stay when
                    // none is done.
                    filtered = new ArrayList<>(all.size());
                    for (RecSklRow row : all) if (!row.isDone()) filtered.add(row);
                }
            } finally {
                final List<RecSklRow> newAll = all;
                final List<RecSklRow> newFiltered = filtered;
                // post moves the list swap and view updates onto the UI thread, because reload
                // itself runs in the task's background action.
                listview.post(() -> {
                    listDataAll = newAll;
                    listDataFiltered = newFiltered;
                    refreshTitle();
                    resolveEmpty();
                    adapter.notifyDataSetChanged();
                    if (resetScroll) listview.setSelection(0);
                });
            }
        }

        private void resolveEmpty() {
            // Switches between the empty-text view and the list, so only one of them is visible at
            // a time.
            boolean empty = getCount() == 0;
            textListEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
            listview.setVisibility(empty ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getCount() {
            return listDataFiltered == null ? 0 : listDataFiltered.size();
        }

        @Override
        public RecSklRow getItem(int position) {
            // Positions refer to the filtered list, so click handlers get the visible row even
            // when done rows are hidden.
            return listDataFiltered.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids change whenever the filter or sort order
            // changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Views are inflated once and then reused through the holder kept in the tag, so
            // findViewById runs only for new views.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_row_skl, parent, false);
                holder = new ViewHolder();
                holder.textStore = convertView.findViewById(R.id.textStore);
                holder.textIditem = convertView.findViewById(R.id.textIditem);
                holder.textExtValueAndRow = convertView.findViewById(R.id.textExtValueAndRow);
                holder.textStoreInOut = convertView.findViewById(R.id.textStoreInOut);
                holder.textBarcode = convertView.findViewById(R.id.textBarcode);
                holder.textName = convertView.findViewById(R.id.textName);
                holder.textNotice = convertView.findViewById(R.id.textNotice);
                holder.textQuantityOrderWarning = convertView.findViewById(R.id.textQuantityOrderWarning);
                holder.textQuantityTempl = convertView.findViewById(R.id.textQuantityTempl);
                holder.textQuantityUsed = convertView.findViewById(R.id.textQuantityUsed);
                holder.textQuantityRemainder = convertView.findViewById(R.id.textQuantityRemainder);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            RecSklRow item = listDataFiltered.get(position);
            {
                holder.textStore.setText(item.store);
                holder.textIditem.setText(item.item.id);
                // Example: extValue null and rownum 5 give "(r.5)"; extValue "X" gives "X (r.5)".
                String extValue = (item.extValue == null ? "(r." + item.rownum + ")" : item.extValue + " (r." + item.rownum + ")");
                holder.textExtValueAndRow.setText(extValue);
                holder.textStoreInOut.setText(item.receive ? "naskladniť" : "vyskladniť");
                Utils.setTextOrHide(holder.textBarcode, item.item.barcode);
                Utils.setTextOrHide(holder.textName, item.item.name);
                Utils.setTextOrHide(holder.textNotice, item.notice);
                Utils.setTextOrHide(holder.textQuantityOrderWarning, item.getQuantityOrderWarning());
            }
            {
                // calcQuantity fills the shared qd with the required, used and remaining text; the
                // remainder color shows whether the row is done.
                item.calcQuantity(qd);
                holder.textQuantityTempl.setText(qd.need);
                holder.textQuantityUsed.setText(qd.used);
                holder.textQuantityRemainder.setText(qd.remainder);
                holder.textQuantityRemainder.setTextColor(item.isDone() ? colorQuantityDone : colorQuantityRemainder);
            }
            return convertView;
        }
    }

    /**
     * Caches the row's text views so that recycled list items can be filled without searching the
     * layout again.
     */
    private class ViewHolder {
        private TextView textStore;
        private TextView textIditem;
        private TextView textExtValueAndRow;
        private TextView textStoreInOut;
        private TextView textBarcode;
        private TextView textName;
        private TextView textNotice;
        private TextView textQuantityOrderWarning;
        private TextView textQuantityTempl;
        private TextView textQuantityUsed;
        private TextView textQuantityRemainder;
    }
}
