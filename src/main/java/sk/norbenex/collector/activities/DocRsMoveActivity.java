/*
 * Shows and edits one stock move document as a list of rows, with two modes: take-out, which lists
 * all rows, and put, which lists only rows where needPut() is true. Barcode scans, menu actions
 * and row clicks open other activities for a result. onActivityResult sends each result back by
 * request code, and the fields transferBarcodeData and transferGtin carry data from the scan to
 * that later result. Every change ends in refreshAsync, which rebuilds the adapter lists through
 * the REST layer and then posts title, empty-state and list updates to the UI thread. An empty id
 * marks a document not yet created; the first saved row returns its head id, and later reloads use
 * that id.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import sk.norbenex.collector.data.RecItemFull;
import sk.norbenex.collector.data.RecItemRs;
import sk.norbenex.collector.data.RecRsMoveRow;
import sk.norbenex.collector.data.RecSklDocInfo;
import sk.norbenex.collector.selectors.RowRsMoveSelector;

/**
 * Activity that owns the document id, the mode flag and the adapter. The nested ListAdapter reads
 * the activity's id and modePut directly, so changing either one needs a reload or
 * notifyDataSetChanged before the list reflects it.
 */
public final class DocRsMoveActivity extends AppCompatActivity {

    /**
     * The same extra key serves as input, the document to open (empty for a new one), and as
     * output through setResultChanged, so the caller learns which document changed.
     */
    public static final String EXTRAS_INOUT_ID = "id";

    /**
     * Request codes for the row editors. onActivityResult tells the two result paths apart by
     * these values.
     */
    private final static int REQ_ROW_OUT_OPERATION = 1;
    private final static int REQ_ROW_IN_OPERATION = 2;

    /**
     * Request codes for ItemsActivity launches: selecting after an ambiguous scan, selecting for a
     * manual insert, and choosing an item to receive an unknown GTIN.
     */
    private final static int REQ_ITEM_SELECT_ON_BARCODE = 3;
    private final static int REQ_ITEM_SELECT_ON_MANUAL = 4;
    private final static int REQ_ITEM_ASSIGN = 5;

    private Button btnOut;
    private Button btnIn;
    private TextView textListEmpty;
    private ListView listview;
    private ListAdapter adapter;

    private final DataSql sql = new DataSql();
    private final Scanner scanner = new Scanner();
    private final Barcode barcode = new Barcode();
    /**
     * Barcode details (quantity, batch, dates) kept from the last scan, because the item may be
     * chosen only later in ItemsActivity and doRowOnBarcode(Intent) must still see them.
     */
    private final BarcodeData transferBarcodeData = new BarcodeData();
    /**
     * GTIN waiting for assignment between doSelectItemAndAssignGtin and the REQ_ITEM_ASSIGN result
     * handled in assignGtin.
     */
    private String transferGtin;

    /**
     * Document head id. It is empty for a new document and set by reloadHead once a head exists.
     * modePut false means take-out mode; docShort is the head label shown in the title.
     */
    private String id;
    private boolean modePut;
    private String docShort;

    private int colorBtnSelected;
    private int colorBtnUnselected;
    private int colorQuantityRemainder;
    private int colorQuantityDone;

    private MenuItem mnuOrderR;
    private MenuItem mnuOrderCode;
    private MenuItem mnuOrderName;
    private MenuItem mnuOrderLocation;
    private static final int ORDER_R = 0;
    private static final int ORDER_CODE = 1;
    private static final int ORDER_NAME = 2;
    private static final int ORDER_LOCATION = 3;
    /**
     * One of the ORDER_* values. It is persisted under "DocRsMoveOrderMode" and passed to
     * readRsMoveRows as the sort order.
     */
    private int orderMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_doc_rs_move);

            Log.d("DocRsMoveActivity", "Create");
            sql.open(this);
            colorBtnSelected = ContextCompat.getColor(this, R.color.btn_selected);
            colorBtnUnselected = ContextCompat.getColor(this, R.color.btn_unselected);
            colorQuantityRemainder = ContextCompat.getColor(this, R.color.quantity_remainder);
            colorQuantityDone = ContextCompat.getColor(this, R.color.quantity_done);
            // Restores the last chosen sort order, falling back to ORDER_R on first use.
            orderMode = Utils.getSharedPreferences(this).getInt("DocRsMoveOrderMode", ORDER_R);

            btnOut = (Button) findViewById(R.id.btnOut);
            btnIn = (Button) findViewById(R.id.btnIn);
            textListEmpty = (TextView) findViewById(R.id.textListEmpty);
            listview = (ListView) findViewById(R.id.listView);

            btnOut.setOnClickListener(b -> changeModePut(false));
            btnIn.setOnClickListener(b -> changeModePut(true));
            // adapter.getItem resolves the position against the list of the current mode, so in
            // put mode the position indexes the filtered list.
            listview.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> onClickShort(view, adapter.getItem(position)));

            Intent intent = getIntent();
            id = intent.getStringExtra(EXTRAS_INOUT_ID);
            // Always opens in take-out mode. The button colours are set to match before the first
            // load.
            modePut = false;
            showBtnModePut();

            adapter = new ListAdapter(this);
            listview.setAdapter(adapter);
            scanner.setListener(this::onReceivedBarcode);
            // Passes the intent id, so a non-empty id makes reload also read and check the
            // document head. Passing false keeps the current scroll position.
            refreshAsync(false, id);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * Highlights the button of the active mode. For example, with modePut false btnOut gets
     * colorBtnSelected and btnIn gets colorBtnUnselected.
     */
    private void showBtnModePut() {
        btnOut.setTextColor(modePut ? colorBtnUnselected : colorBtnSelected);
        btnIn.setTextColor(modePut ? colorBtnSelected : colorBtnUnselected);
    }

    /**
     * Switching mode reloads the rows without re-reading the head (id null), then scrolls to the
     * top because the visible list changes from all rows to put-pending rows or back.
     */
    private void changeModePut(boolean modePut) {
        this.modePut = modePut;
        showBtnModePut();
        refreshAsync(true, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("DocRsMoveActivity", "Resume");
        scanner.onResume(this);
    }

    @Override
    protected void onPause() {
        Log.d("DocRsMoveActivity", "Pause");
        super.onPause();
        scanner.onPause(this);
    }

    @Override
    protected void onDestroy() {
        Log.d("DocRsMoveActivity", "Destroy");
        super.onDestroy();
        // The local database opened in onCreate is released here, after the activity is torn down.
        sql.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed child activities leave the document untouched. Only RESULT_OK
        // results are sent to a handler.
        if (resultCode != RESULT_OK) {
            return;
        }
        try {
            if (requestCode == REQ_ROW_OUT_OPERATION) {
                afterRowOutOperation(data);
            } else if (requestCode == REQ_ROW_IN_OPERATION) {
                afterRowInOperation(data);
            } else if (requestCode == REQ_ITEM_SELECT_ON_BARCODE) {
                doRowOnBarcode(data);
            } else if (requestCode == REQ_ITEM_SELECT_ON_MANUAL) {
                insertRowOnManual(data);
            } else if (requestCode == REQ_ITEM_ASSIGN) {
                assignGtin(data);
            }
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_doc_rs_move, menu);
        Utils.menuAdapt(menu);

        mnuOrderR = menu.findItem(R.id.mnuDocRsMoveOrderR);
        mnuOrderCode = menu.findItem(R.id.mnuDocRsMoveOrderCode);
        mnuOrderName = menu.findItem(R.id.mnuDocRsMoveOrderName);
        mnuOrderLocation = menu.findItem(R.id.mnuDocRsMoveOrderLocation);
        updateMenuOrder();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            if (id == R.id.mnuDocRsMoveInsert) {
                selectItemAndInsert();
            } else if (id == R.id.mnuDocRsMoveFinish) {
                finishDoc();
            } else if (id == R.id.mnuDocRsMoveDelete) {
                deleteDoc();
            } else if (id == R.id.mnuDocRsMoveOrderR) {
                changeOrderMode(ORDER_R);
            } else if (id == R.id.mnuDocRsMoveOrderCode) {
                changeOrderMode(ORDER_CODE);
            } else if (id == R.id.mnuDocRsMoveOrderName) {
                changeOrderMode(ORDER_NAME);
            } else if (id == R.id.mnuDocRsMoveOrderLocation) {
                changeOrderMode(ORDER_LOCATION);
            }
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
        return true;
    }

    /**
     * Checks the menu item that matches orderMode. An unknown value leaves every item unchecked.
     */
    private void updateMenuOrder() {
        if (orderMode == ORDER_R) {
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
     * Does nothing if the order is unchanged. Otherwise it saves the new order with apply(),
     * updates the menu checks and reloads the rows from the top without re-reading the head.
     */
    private void changeOrderMode(int newValue) {
        if (orderMode == newValue) {
            return;
        }
        orderMode = newValue;
        SharedPreferences prefs = Utils.getSharedPreferences(this);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putInt("DocRsMoveOrderMode", orderMode);
        prefsEdit.apply();
        updateMenuOrder();
        refreshAsync(true, null);
    }

    private int getOrderType() {
        return orderMode;
    }

    /**
     * Runs adapter.reload inside an AsyncTaskProgress. A non-empty id also reloads and checks the
     * head; null or empty only rereads the rows of the current document.
     */
    private void refreshAsync(boolean topPosition, String id) {
        try {
            AsyncTaskProgress at = new AsyncTaskProgress(this, "Načítanie dokladu");
            at.setActionBackground(() -> {
                DataSettings settings = DataSettings.get(this);
                DataRest rest = new DataRest();
                adapter.reload(settings, rest, topPosition, id, at);
            });
            at.execute();
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * Scan pipeline: parse the barcode, extract its GTINs and look them up locally. An unknown
     * GTIN goes to assignment. A GTIN that maps to several items opens a picker. A single match
     * goes straight to doRowOnBarcode.
     */
    private boolean onReceivedBarcode(String barcodeSrc) {
        try {
            // When the scanner reports the activity cannot take a barcode now, the scan is dropped
            // with false.
            if (!scanner.checkActivityCanReceiveBarcode()) {
                return false;
            }
            barcode.setBarcode(barcodeSrc);
            if (barcode.isError()) {
                return Utils.showAsyncMsgError(this, barcode.getError());
            }
            Gtins gtins = barcode.loadGtins();
            if (gtins == null) {
                return Utils.showAsyncMsgError(this, "Čiarový kód nemá GTIN");
            }
            // A null result means no local item carries any of these GTINs.
            BarcodeInfo barcodeInfo = sql.loadBarcodeInfo(gtins);
            if (barcodeInfo == null) {
                return assignGtinWithAsk(gtins);
            }

            // Captured before either branch, because the picker branch reads it only later in
            // onActivityResult, and a newer scan would overwrite it.
            transferBarcodeData.load(barcode);
            if (barcodeInfo.many) {
                return selectItemAndDoRowOnBarcode(gtins);
            } else {
                return doRowOnBarcode(barcodeInfo.iditem, barcodeInfo.packing);
            }
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
            return false;
        }
    }


    /**
     * Only a single GTIN can be offered for assignment; a barcode with several GTINs just reports
     * them all as not found. On the single-GTIN path the question is asked asynchronously, so
     * returning true says nothing about the user's answer.
     */
    private boolean assignGtinWithAsk(Gtins gtins) throws Exception {
        if (gtins.getList().size() > 1) {
            Utils.showAsyncMsgError(this, "Nenájdený tovar s čiarovým kódom " + gtins.getStringShow());
            return false;
        }

        String gtin = gtins.getList().get(0);
        Utils.showAsyncAsk(this, "Nenájdený tovar s čiarovým kódom " + gtin + ".\nŽeláte si čiarový kód priradiť k tovaru?", () -> doSelectItemAndAssignGtin(gtin));
        return true;
    }


    /**
     * Stores the GTIN first, so that assignGtin can read it when the REQ_ITEM_ASSIGN result
     * arrives, then opens the item list in choose mode 2.
     */
    private void doSelectItemAndAssignGtin(String gtin) {
        try {
            transferGtin = gtin;
            Intent intent = new Intent(this, ItemsActivity.class);
            intent.putExtra("choose", 2);
            startActivityForResult(intent, REQ_ITEM_ASSIGN);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * Links the GTIN kept from the scan to the item chosen in ItemsActivity. Packing selection and
     * saving happen in GtinAssigner.
     */
    private void assignGtin(Intent data) throws Exception {
        String idItem = data.getStringExtra("id");
        GtinAssigner.assignAsyncWithSelectPacking(this, sql, transferGtin, idItem);
    }

    private void doRowOnBarcode(Intent data) throws Exception {
        String iditem = data.getStringExtra("id");
        int packing = data.getIntExtra("packing", 0);
        doRowOnBarcode(iditem, packing);
    }

    /**
     * In take-out mode a scan starts a new row prefilled from the scan. In put mode it finds
     * existing put-pending rows of that item, narrowed by batch when the barcode carries one, and
     * lets the user pick a row to edit.
     */
    private boolean doRowOnBarcode(String iditem, int packing) throws Exception {
        RecItemFull item = sql.loadItem(iditem);
        if (!item.exists) {
            return Utils.showAsyncMsgError(this, "Neexistujúci tovar " + iditem);
        }
        if (!modePut) {
            return insertRow(item, packing, transferBarcodeData);
        }
        // A null batch matches rows of any batch. For example, a scan of item A without batch
        // matches rows A/B1 and A/B2, while a scan with batch B1 matches only A/B1.
        String batch = transferBarcodeData.batch;
        List<RecRsMoveRow> listOk = findRowsForPut(iditem, batch);
        if (listOk.isEmpty()) {
            if (batch != null) {
                return Utils.showAsyncMsgError(this, "V doklade nenájdený tovar " + iditem + " šarže " + batch);
            } else {
                return Utils.showAsyncMsgError(this, "V doklade nenájdený tovar " + iditem);
            }
        }
        return selectAndEditRowIn(listOk);
    }

    /**
     * Uses a fresh BarcodeData, so the quantity, batch and dates of an earlier scan never carry
     * into a manual insert. The quantity starts at one.
     */
    private boolean insertRowOnManual(Intent data) throws Exception {
        String iditem = data.getStringExtra("id");
        int packing = data.getIntExtra("packing", 0);
        RecItemFull item = sql.loadItem(iditem);
        if (!item.exists) {
            return Utils.showAsyncMsgError(this, "Neexistujúci tovar " + iditem);
        }
        return insertRow(item, packing, new BarcodeData());
    }

    /**
     * Searches only listDataFilteredPut, so rows already put away are never offered again.
     */
    private List<RecRsMoveRow> findRowsForPut(String itemid, String batch) {
        List<RecRsMoveRow> listOk = new ArrayList<>();
        for (RecRsMoveRow row : adapter.listDataFilteredPut) {
            if (rowHasItemOrAndBatch(row, itemid, batch)) {
                listOk.add(row);
            }
        }
        return listOk;
    }

    private boolean rowHasItemOrAndBatch(RecRsMoveRow row, String itemid, String batch) {
        if (!itemid.equals(row.item.id)) {
            return false;
        }
        if (batch != null && !batch.equals(row.batch)) {
            return false;
        }
        return true;
    }

    /**
     * Only opens ItemsActivity with the scanned GTINs. The row work continues in
     * doRowOnBarcode(Intent) when REQ_ITEM_SELECT_ON_BARCODE returns.
     */
    private boolean selectItemAndDoRowOnBarcode(Gtins gtins) {
        Intent intent = new Intent(this, ItemsActivity.class);
        intent.putExtra("gtins", gtins.encodeToString());
        intent.putExtra("choose", 1);
        startActivityForResult(intent, REQ_ITEM_SELECT_ON_BARCODE);
        return false;
    }

    /**
     * In put mode a tap goes straight to the put editor. In take-out mode a popup offers edit out,
     * edit in or delete for the tapped row.
     */
    private void onClickShort(View view, RecRsMoveRow row) {
        if (modePut) {
            editRowIn(row);
        } else {
            PopupMenu popupMenu = new PopupMenu(this, view);
            Menu menu = popupMenu.getMenu();
            popupMenu.getMenuInflater().inflate(R.menu.menu_row_rs_move, menu);
            popupMenu.setOnMenuItemClickListener((MenuItem menuItem) -> onRowMenuItem(menuItem, row));
            popupMenu.show();
        }
    }

    /**
     * Always returns true, so the popup treats every item as handled, including ids it does not
     * match.
     */
    public boolean onRowMenuItem(MenuItem item, RecRsMoveRow row) {
        int id = item.getItemId();
        if (id == R.id.mnuRowRsMoveOutEdit) {
            editRowOut(row);
        }
        if (id == R.id.mnuRowRsMoveInEdit) {
            editRowIn(row);
        } else if (id == R.id.mnuRowRsMoveDelete) {
            deleteRow(row);
        }
        return true;
    }

    /**
     * Asks for confirmation first. The deletion runs only from the confirm callback.
     */
    private boolean deleteRow(RecRsMoveRow row) {
        Utils.showAsyncAsk(this, "Naozaj si želáte zmazať zvolený riadok?", () -> deleteRowForceAndRefreshAsync(row));
        return true;
    }

    /**
     * Deletes the row through REST, then reloads the rows of the current document without
     * re-reading the head. reload sets the phase count again itself.
     */
    private void deleteRowForceAndRefreshAsync(RecRsMoveRow row) {
        try {
            AsyncTaskProgress at = new AsyncTaskProgress(this, "Mazanie riadka");
            at.setActionBackground(() -> {
                DataSettings settings = DataSettings.get(this);
                DataRest rest = new DataRest();
                at.setPhases(2);
                at.nextPhase();
                rest.deleteSklRowZ(settings, row.id);
                adapter.reload(settings, rest, false, null, at);
            });
            at.execute();
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * Opens the take-out editor for a new row: idz null marks it new. The quantity defaults to 1
     * when the barcode has none; for example, a barcode without a quantity field starts at 1,
     * while one carrying 12 starts at 12. The id extra may be empty, and the editor returns the
     * head id it used.
     */
    private boolean insertRow(RecItemFull item, int packing, BarcodeData barcodeData) {
        BigDecimal quantityInit = barcodeData.quantity == null ? BigDecimal.ONE : barcodeData.quantity;
        Intent intent = new Intent(this, RowRsMoveOutActivity.class);

        intent.putExtra("idh", id);
        intent.putExtra("idz", (String) null);
        intent.putExtra("quantinty", Utils.numToStr(quantityInit));
        intent.putExtra("batch", barcodeData.batch);
        intent.putExtra("made", Utils.dateToText(barcodeData.made));
        intent.putExtra("expire", Utils.dateToText(barcodeData.expire));

        intent.putExtra("item_id", item.id);
        intent.putExtra("item_name", item.name);
        intent.putExtra("item_unit", item.unit);
        intent.putExtra("item_pck_unit", item.pckunit);
        intent.putExtra("item_pck_value", item.pckvalue);
        intent.putExtra("item_pal_unit", item.palunit);
        intent.putExtra("item_pal_value", item.palvalue);
        intent.putExtra("item_flags", item.flags);
        intent.putExtra("initial_packing", packing);
        startActivityForResult(intent, REQ_ROW_OUT_OPERATION);
        return true;
    }

    /**
     * Same editor as insertRow, but with the row id and all of its stored values. initial_packing
     * 0 takes no packing choice from a scan.
     */
    private void editRowOut(RecRsMoveRow row) {
        Intent intent = new Intent(this, RowRsMoveOutActivity.class);
        intent.putExtra("idh", id);
        intent.putExtra("idz", row.id);
        intent.putExtra("quantinty", Utils.numToStr(row.quantity));
        intent.putExtra("batch", row.batch);
        intent.putExtra("made", Utils.dateToText(row.made));
        intent.putExtra("expire", Utils.dateToText(row.expire));
        intent.putExtra("place_out", row.placeOut);
        intent.putExtra("place_in", row.placeIn);
        intent.putExtra("notice", row.notice);

        RecItemRs item = row.item;
        intent.putExtra("item_id", item.id);
        intent.putExtra("item_name", item.name);
        intent.putExtra("item_unit", item.unit);
        intent.putExtra("item_pck_unit", item.pckunit);
        intent.putExtra("item_pck_value", item.pckvalue);
        intent.putExtra("item_pal_unit", item.palunit);
        intent.putExtra("item_pal_value", item.palvalue);
        intent.putExtra("item_flags", item.flags);

        intent.putExtra("initial_packing", 0);
        startActivityForResult(intent, REQ_ROW_OUT_OPERATION);
    }

    /**
     * Opens the put editor for an existing row. The id extra here is the row id, not the document
     * id.
     */
    private void editRowIn(RecRsMoveRow row) {
        Intent intent = new Intent(this, RowRsMoveInActivity.class);
        intent.putExtra("id", row.id);
        intent.putExtra("store", row.store);
        intent.putExtra("quantinty", Utils.numToStr(row.quantity));
        intent.putExtra("batch", row.batch);
        intent.putExtra("made", Utils.dateToText(row.made));
        intent.putExtra("expire", Utils.dateToText(row.expire));
        intent.putExtra("place_out", row.placeOut);
        intent.putExtra("place_in", row.placeIn);
        intent.putExtra("notice", row.notice);

        intent.putExtra("item_id", row.item.id);
        intent.putExtra("item_name", row.item.name);
        intent.putExtra("item_unit", row.item.unit);
        intent.putExtra("item_pck_unit", row.item.pckunit);
        intent.putExtra("item_pck_value", row.item.pckvalue);
        intent.putExtra("item_pal_unit", row.item.palunit);
        intent.putExtra("item_pal_value", row.item.palvalue);
        intent.putExtra("item_flags", row.item.flags);
        startActivityForResult(intent, REQ_ROW_IN_OPERATION);
    }

    /**
     * Lets the user choose among the matching rows; the chosen row opens in the put editor.
     * Returns false only when setting up the selector throws.
     */
    private boolean selectAndEditRowIn(List<RecRsMoveRow> listOk) {
        try {
            RowRsMoveSelector selector = new RowRsMoveSelector();
            selector.selectAsync(this, listOk, row -> editRowIn(row));
            return true;
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
            return false;
        }
    }

    /**
     * Reports the current document as changed to the caller, then rereads the rows so the
     * put-pending filter reflects the edit.
     */
    private void afterRowInOperation(Intent data) throws Exception {
        setResultChanged(id);
        refreshAsync(false, null);
    }

    /**
     * After a take-out edit the editor returns the head id it used. For a new document (id empty)
     * that id is required and the reload also reads the head, which sets id. An existing document
     * only rereads its rows. The caller always receives the returned head id.
     */
    private boolean afterRowOutOperation(Intent data) throws Exception {
        String idHead2 = data.getStringExtra("idh");
        setResultChanged(idHead2);
        if (id.isEmpty()) {
            if (Utils.isEmpty(idHead2)) {
                return Utils.showAsyncMsgError(this, "Nebola vrátená hlavička dokladu");
            }
            refreshAsync(false, idHead2);
        } else {
            refreshAsync(false, null);
        }
        return true;
    }

    /**
     * A new document gets a fixed title. Otherwise the title is docShort plus the row count of the
     * current mode, or "?" while the list is loading. For example, 3 put-pending rows in put mode
     * give "docShort (3)".
     */
    private void refreshTitle() {
        String title;
        if (id.isEmpty()) {
            title = "Nový doklad presunu";
        } else {
            String count;
            if (adapter == null || adapter.getListDataByMode() == null) {
                count = "?";
            } else {
                count = Integer.toString(adapter.getCount());
            }
            title = docShort + " (" + count + ")";
        }
        Utils.setActivityTitle(this, title);
    }

    /**
     * Each call replaces the earlier result, so the caller sees the last document id reported.
     */
    private void setResultChanged(String id) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRAS_INOUT_ID, id);
        setResult(RESULT_OK, resultIntent);
    }

    /**
     * Manual inserts are allowed only in take-out mode, because put mode works only on existing
     * rows.
     */
    private boolean selectItemAndInsert() throws Exception {
        if (modePut) {
            return Utils.showAsyncMsgError(this, "Nie je zapnutý režim 'Vyberanie'");
        }
        Intent intent = new Intent(this, ItemsActivity.class);
        intent.putExtra("choose", 1);
        startActivityForResult(intent, REQ_ITEM_SELECT_ON_MANUAL);
        return true;
    }

    /**
     * A document can be finished only when it exists, has rows, and every row has a source place
     * and no put still pending. The first failing row stops the check with an error. Finishing
     * still needs confirmation.
     */
    private boolean finishDoc() throws Exception {
        if (id.isEmpty()) {
            return Utils.showAsyncMsgError(this, "Doklad ešte nebol vytvorený");
        }
        // Checks listDataAll, not the mode-filtered list, so finishing from put mode still sees
        // every row.
        List<RecRsMoveRow> list = adapter.listDataAll;
        if (list.isEmpty()) {
            return Utils.showAsyncMsgError(this, "Doklad je prázdny");
        }
        for (int i = 0; i < list.size(); i++) {
            RecRsMoveRow row = list.get(i);
            if (Utils.isEmpty(row.placeOut)) {
                return Utils.showAsyncMsgError(this, "Niektoré záznamy nemajú pôvodné miesto");
            }
            if (row.needPut()) {
                return Utils.showAsyncMsgError(this, "Niektoré záznamy nemajú nové miesto");
            }
        }

        Utils.showAsyncAsk(this, "Ukončený doklad už nebude zobrazený v žiadnom kolektore.\nNaozaj si želáte ukončiť doklad?", () -> finishDocForce());
        return true;
    }

    /**
     * After a successful REST finish, it reports the id to the caller and closes. On failure the
     * activity stays open.
     */
    private void finishDocForce() {
        try {
            AsyncTaskProgress at = new AsyncTaskProgress(this, "Ukončenie dokladu");
            at.setActionBackground(() -> {
                DataSettings settings = DataSettings.get(this);
                DataRest rest = new DataRest();
                rest.finishRsMoveDoc(settings, id);
            });
            at.setActionUiSuccess(() -> {
                Utils.showAsyncMsgSuccess(this, "Ukončenie dokladu prebehlo úspešne");
                setResultChanged(id);
                finish();
            });
            at.execute();
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * Only an existing document with no rows can be deleted. Rows must be deleted first, one by
     * one.
     */
    private boolean deleteDoc() {
        if (id.isEmpty()) {
            return Utils.showAsyncMsgError(this, "Doklad ešte nebol vytvorený");
        }
        if (!adapter.listDataAll.isEmpty()) {
            return Utils.showAsyncMsgError(this, "Zmazať je možné len prázdny doklad");
        }
        Utils.showAsyncAsk(this, "Naozaj si želáte zmazať celý doklad?", () -> deleteRowForce());
        return true;
    }

    /**
     * Deletes the whole document head through REST, then reports the id and closes the activity on
     * success.
     */
    private void deleteRowForce() {
        try {
            AsyncTaskProgress at = new AsyncTaskProgress(this, "Mazanie dokladu");
            at.setActionBackground(() -> {
                DataSettings settings = DataSettings.get(this);
                DataRest rest = new DataRest();
                rest.deleteRsMoveDoc(settings, id);
            });
            at.setActionUiSuccess(() -> {
                Utils.showAsyncMsgSuccess(this, "Doklad bol zmazaný");
                setResultChanged(id);
                finish();
            });
            at.execute();
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * Advances one progress phase and adopts idHead as the document id before reading the head.
     * docShort is reset to "?" first, so the title shows "?" if the read throws. A head whose
     * categ is not 'I' or whose status is not '0' is rejected with an exception, which stops the
     * reload before any rows are read.
     */
    private void reloadHead(DataSettings settings, DataRest rest, String idHead, AsyncTaskProgress at) throws Exception {
        at.nextPhase();
        id = idHead;
        docShort = "?";
        RecSklDocInfo docInfo = rest.readSklInfo(settings, id);
        docShort = docInfo.getDocShort();
        if (docInfo.categ != 'I') {
            throw new Exception("Doklad je kategorie " + docInfo.doc + ", očakáva sa kategoria I");
        }
        if (docInfo.status != '0') {
            throw new Exception("Doklad " + docInfo.doc + " už nie je v stave rozpracovaný");
        }
    }

    /**
     * Entry point for other activities. A negative requestCode starts the document without waiting
     * for a result; any other value uses startActivityForResult with that code.
     */
    public static void showAsync(Activity activity, String id, int requestCode) {
        try {
            Intent intent = new Intent(activity, DocRsMoveActivity.class);
            intent.putExtra(EXTRAS_INOUT_ID, id);
            if (requestCode < 0) {
                activity.startActivity(intent);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
        } catch (Throwable e) {
            Utils.showAsyncException(activity, e);
        }
    }


    /**
     * Holds two lists built on each reload: all rows, and the subset that still needs a put. It
     * shows the one chosen by modePut, so switching mode needs no server call to filter.
     */
    public class ListAdapter extends BaseAdapter {
        private final LayoutInflater layoutInflater;

        /**
         * Both lists are null while a reload is in progress. getCount treats null as empty and
         * refreshTitle shows "?" then.
         */
        private List<RecRsMoveRow> listDataAll;
        private List<RecRsMoveRow> listDataFilteredPut;

        public ListAdapter(Activity activity) {
            this.layoutInflater = activity.getLayoutInflater();
        }

        private List<RecRsMoveRow> getListDataByMode() {
            return modePut ? listDataFilteredPut : listDataAll;
        }


        /**
         * Clears both lists, optionally reloads the head (two progress phases instead of one),
         * then reads the rows of the activity's current id in the chosen order. A new document
         * gets an empty list without a server call. The put subset keeps the server order.
         */
        public void reload(DataSettings settings, DataRest rest, boolean topPosition, String id, AsyncTaskProgress at) throws Exception {
            List<RecRsMoveRow> newAll = null;
            List<RecRsMoveRow> newPut = null;
            try {
                listview.post(() -> {
                    this.listDataAll = null;
                    this.listDataFilteredPut = null;
                    notifyDataSetChanged();
                });
                boolean reloadHead = !Utils.isEmpty(id);
                at.setPhases(reloadHead ? 2 : 1);
                if (reloadHead) {
                    reloadHead(settings, rest, id, at);
                }
                int orderType = getOrderType();
                // Reads the activity's id, which reloadHead may just have set, not the id
                // parameter, which is null on plain reloads.
                List<RecRsMoveRow> all;
                if (DocRsMoveActivity.this.id.isEmpty()) {
                    all = new ArrayList<>(0);
                } else {
                    all = rest.readRsMoveRows(settings, DocRsMoveActivity.this.id, orderType, at);
                }

                List<RecRsMoveRow> put = new ArrayList<>(all.size());
                for (RecRsMoveRow it : all) {
                    if (it.needPut()) {
                        put.add(it);
                    }
                }
                newAll = all;
                newPut = put;
            } finally {
                List<RecRsMoveRow> doneAll = newAll;
                List<RecRsMoveRow> donePut = newPut;
                listview.post(() -> {
                    listDataAll = doneAll;
                    listDataFilteredPut = donePut;
                    refreshTitle();
                    resolveEmpty();
                    adapter.notifyDataSetChanged();
                    if (topPosition) {
                        listview.setSelection(0);
                    }
                });
            }
        }

        /**
         * Swaps the list for the empty-state text when the current mode has no rows, for example
         * in put mode once every row is done.
         */
        private void resolveEmpty() {
            boolean emptyList = getCount() == 0;
            textListEmpty.setVisibility(emptyList ? View.VISIBLE : View.GONE);
            listview.setVisibility(emptyList ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getCount() {
            List<RecRsMoveRow> list = getListDataByMode();
            return (list == null) ? 0 : list.size();
        }

        @Override
        public RecRsMoveRow getItem(int i) {
            List<RecRsMoveRow> list = getListDataByMode();
            // Indexes the list of the current mode, so positions are valid only for the list most
            // recently shown through notifyDataSetChanged.
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the row id, since positions change with mode and order.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            ViewHolder holder;

            // Recycled views keep their ViewHolder in the tag, so findViewById runs only when a
            // row view is first inflated.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.list_item_row_rs_move, parent, false);
                holder = new ViewHolder();
                holder.textStore = (TextView) view.findViewById(R.id.textStore);
                holder.textIditem = (TextView) view.findViewById(R.id.textIditem);
                holder.textExtValue = (TextView) view.findViewById(R.id.textExtValue);
                holder.textName = (TextView) view.findViewById(R.id.textName);
                holder.textBatch = (TextView) view.findViewById(R.id.textBatch);
                holder.textNotice = (TextView) view.findViewById(R.id.textNotice);
                holder.textPlaceOut = (TextView) view.findViewById(R.id.textPlaceOut);
                holder.textPlaceIn = (TextView) view.findViewById(R.id.textPlaceIn);
                holder.textQuantity = (TextView) view.findViewById(R.id.textQuantity);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            RecRsMoveRow row = getItem(i);
            holder.textStore.setText(row.store);
            holder.textIditem.setText(row.item.id);
            // The row number is always appended, even with no extValue. For example, an empty
            // extValue and rownum 3 give " (r.3)".
            holder.textExtValue.setText((Utils.isEmpty(row.extValue) ? "" : row.extValue) + " (r." + row.rownum + ")");
            holder.textBatch.setText(row.batch);
            Utils.setTextOrHide(holder.textName, row.item.name);
            Utils.setTextOrHide(holder.textNotice, row.notice);
            holder.textPlaceOut.setText(row.getPlaceOutPure());
            holder.textPlaceIn.setText(row.getPlaceInPure());

            holder.textQuantity.setText(row.item.formatQuantityWithPackages(row.quantity));
            // The quantity colour shows whether the row is done, so finished rows differ from rows
            // that still need work.
            holder.textQuantity.setTextColor(row.isDone() ? colorQuantityDone : colorQuantityRemainder);

            return view;
        }
    }

    /**
     * Caches the text views of one row layout so that getView does not look them up again for
     * recycled views.
     */
    private class ViewHolder {
        private TextView textStore;
        private TextView textIditem;
        private TextView textExtValue;
        private TextView textName;
        private TextView textBatch;
        private TextView textNotice;
        private TextView textPlaceOut;
        private TextView textPlaceIn;
        private TextView textQuantity;
    }
}
