/*
 * Shows and edits the rows of a stock move document, in which each row is taken out of one place
 * and put into another. Rows are read from the REST backend by ListAdapter.reload on an
 * AsyncTaskProgress worker and then handed to the list on the UI thread. modePut switches the list
 * between all rows and only the rows that still need a put. Scans, manual item picks and row taps
 * start other activities for a result; onActivityResult routes each result by its REQ_ code, and
 * most handlers end in refreshAsync. The header id can start empty for a new document, is filled
 * in once the out-row editor returns one, and is passed back to the caller through setResult.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import sk.norbenex.collector.data.BarcodeData;
import sk.norbenex.collector.data.BarcodeInfo;
import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.Packing;
import sk.norbenex.collector.data.RecItemFull;
import sk.norbenex.collector.data.RecRsMoveRow;
import sk.norbenex.collector.data.RecSklDoc;
import sk.norbenex.collector.data.RecSklDocInfo;
import sk.norbenex.collector.data.RecSklItem;

/**
 * Lifecycle order matters: sql is opened in onCreate and closed in onDestroy, and the scanner only
 * delivers barcodes between onResume and onPause.
 */
public final class DocRsMoveActivity extends AppCompatActivity {
    /**
     * The same key is read from the starting intent and written into the result intent, so the
     * caller gets the header id in both directions.
     */
    public final static String EXTRAS_INOUT_ID = "id"; // extras vstup+vystup
    /**
     * The request codes below are matched in onActivityResult, and each one decides which handler
     * reads the returned extras.
     */
    private final static int REQ_ROW_OUT_OPERATION = 1;
    private final static int REQ_ROW_IN_OPERATION = 2;
    private final static int REQ_ITEM_SELECT_ON_BARCODE = 3; // call z barcode
    private final static int REQ_ITEM_SELECT_ON_MANUAL = 4; // call z manual
    private final static int REQ_ITEM_ASSIGN = 5;
    private final DataSql sql = new DataSql();
    private final Scanner scanner = new Scanner();
    private final Barcode barcode = new Barcode();
    /**
     * Holds the quantity, batch and dates parsed from the last scan across an ItemsActivity round
     * trip, so doRowOnBarcode still has them after REQ_ITEM_SELECT_ON_BARCODE comes back.
     */
    private final BarcodeData transferBarcodeData = new BarcodeData();
    /**
     * Keeps the scanned GTIN while ItemsActivity picks the item to assign it to; assignGtin reads
     * it when the result arrives.
     */
    private String transferGtin;
    private ListView listview;
    private Button btnIn;
    private Button btnOut;
    private TextView textListEmpty;
    private ListAdapter adapter;
    /**
     * Header id of the document; an empty string means no header exists yet on the server, and
     * reloadHead replaces it with the loaded one.
     */
    private String id;
    /**
     * Short document label used in the title; it is "?" until reloadHead has read the header info.
     */
    private String docShort;
    private int colorBtnSelected;
    private int colorBtnUnselected;
    private int colorQuantityRemainder;
    private int colorQuantityDone;
    /**
     * false means out mode, where the list shows every row; true means put mode, where only rows
     * with needPut() are shown.
     */
    private boolean modePut;
    /**
     * Values 0 to 3 match the R, code, name and location order menu items; the value is saved in
     * preferences and passed to readRsMoveRows.
     */
    private int orderMode;
    /**
     * These menu items stay null until onCreateOptionsMenu has inflated the menu.
     */
    private MenuItem mnuOrderR;
    private MenuItem mnuOrderCode;
    private MenuItem mnuOrderName;
    private MenuItem mnuOrderLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure during setup is reported through Utils.showAsyncException rather than ending
        // the activity with an uncaught error.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_doc_rs_move);
            Log.d("DocRsMoveActivity", "Create");
            //
            sql.open(this);
            //
            colorBtnSelected = ContextCompat.getColor(this, R.color.btn_selected);
            colorBtnUnselected = ContextCompat.getColor(this, R.color.btn_unselected);
            colorQuantityRemainder = ContextCompat.getColor(this, R.color.quantity_remainder);
            colorQuantityDone = ContextCompat.getColor(this, R.color.quantity_done);
            //
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            // The saved sort order survives restarts, and it falls back to 0 when nothing is
            // stored.
            orderMode = pref.getInt("DocRsMoveOrderMode", 0); // default 0-usporiadane
            //
            btnOut = findViewById(R.id.btnOut);
            btnIn = findViewById(R.id.btnIn);
            textListEmpty = findViewById(R.id.textListEmpty);
            listview = findViewById(R.id.listView);
            //
            btnOut.setOnClickListener(v -> changeModePut(false));
            btnIn.setOnClickListener(v -> changeModePut(true));
            // The lambda reads the adapter field at click time, and that field is set before any
            // row can be tapped.
            listview.setOnItemClickListener((adapterView, view, i, l) -> onClickShort(view, adapter.getItem(i)));
            //
            Bundle b = getIntent().getExtras();
            // Later code calls id.isEmpty(), so the caller must pass a non-null string; an empty
            // one opens a new, not yet created document.
            id = b.getString(EXTRAS_INOUT_ID);
            //
            modePut = false;
            showBtnModePut();
            //
            adapter = new ListAdapter(this);
            listview.setAdapter(adapter);
            //
            scanner.setListener(this::onReceivedBarcode);
            //
            refreshAsync(false, id);
        } catch (Throwable th) {
            Utils.showAsyncException(this, th);
        }
    }

    /**
     * Highlights whichever of the two mode buttons matches modePut and dims the other.
     */
    private void showBtnModePut() {
        btnOut.setTextColor(modePut ? colorBtnUnselected : colorBtnSelected);
        btnIn.setTextColor(modePut ? colorBtnSelected : colorBtnUnselected);
    }

    private void changeModePut(boolean modePut) {
        this.modePut = modePut;
        showBtnModePut();
        // Switching mode changes which list getListDataByMode returns. The rows are reloaded with
        // no new header id, so the header is not read again, and the list scrolls back to the top.
        refreshAsync(true, null); // = TRUE => vzdy na zaciatok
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
        // The database is closed only here, matching the open in onCreate.
        sql.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is dropped, so a cancelled editor or picker leaves the
        // list and the result unchanged.
        if (resultCode != RESULT_OK) return;  // RESULT_CANCELED = user sa vratil bez toho aby vybral (User chce von)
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
        } catch (Throwable th) {
            Utils.showAsyncException(this, th);
        }
    }

    // == Menu =====================================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // updateMenuOrder needs the four order items, so it can only run after they are looked up
        // here.
        getMenuInflater().inflate(R.menu.menu_doc_rs_move, menu);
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
            // This local id shadows the header id field inside this method.
            int id = item.getItemId();
            if (id == R.id.mnuDocRsMoveInsert) {
                selectItemAndInsert();
            } else if (id == R.id.mnuDocRsMoveFinish) {
                finishDoc();
            } else if (id == R.id.mnuDocRsMoveDelete) {
                deleteDoc();
            } else if (id == R.id.mnuDocRsMoveOrderR) {
                // Each order item maps to a fixed mode number: R is 0, code is 1, name is 2 and
                // location is 3.
                changeOrderMode(0);
            } else if (id == R.id.mnuDocRsMoveOrderCode) {
                changeOrderMode(1);
            } else if (id == R.id.mnuDocRsMoveOrderName) {
                changeOrderMode(2);
            } else if (id == R.id.mnuDocRsMoveOrderLocation) {
                changeOrderMode(3);
            }
        } catch (Throwable th) {
            Utils.showAsyncException(this, th);
        }
        // Returns true for every item, including ones not handled above.
        return true;
    }

    // == Usporiadanie zaznamov ====================================================================

    private void updateMenuOrder() {
        // If orderMode is outside 0 to 3, no order item is checked.
        if (orderMode == 0) mnuOrderR.setChecked(true);
        else if (orderMode == 1) mnuOrderCode.setChecked(true);
        else if (orderMode == 2) mnuOrderName.setChecked(true);
        else if (orderMode == 3) mnuOrderLocation.setChecked(true);
    }

    private void changeOrderMode(int mode) {
        // Picking the current order again does nothing: there is no save and no reload.
        if (orderMode == mode) return;
        orderMode = mode;
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
        e.putInt("DocRsMoveOrderMode", orderMode);
        // apply() writes the preference in the background, so the in-memory orderMode is what the
        // reload actually uses.
        e.apply();
        updateMenuOrder();
        // The reload reads the rows in the new order from the server and scrolls to the first row.
        refreshAsync(true, null); // vratane spravneho selectnutia
    }

    /**
     * Returns the order mode that reload passes to readRsMoveRows.
     */
    private int getOrderType() {
        return orderMode;
    }

    // == Scanner ==================================================================================

    private void refreshAsync(final boolean resetPosition, final String idnew) {
        try {
            // A non-empty idnew makes reload read that header first, using two progress phases;
            // null reloads only the rows of the current header.
            new AsyncTaskProgress(this, "Načítanie dokladu") {
                @Override
                protected void work() throws Exception {
                    DataSettings settings = DataSettings.get(getActivity());
                    DataRest rest = new DataRest();
                    adapter.reload(settings, rest, resetPosition, idnew, this);
                }
            }.execute();
        } catch (Throwable th) {
            Utils.showAsyncException(this, th);
        }
    }

    private boolean onReceivedBarcode(String code) {
        try {
            // Returns false without handling the code when the scanner reports that this activity
            // cannot take a barcode now.
            if (!scanner.checkActivityCanReceiveBarcode()) return false;
            barcode.setBarcode(code);
            // Order of steps: parse the code, take its GTINs, look them up in the local database,
            // then either offer to assign an unknown code, let the user pick among several items,
            // or handle a single item directly.
            if (barcode.isError()) return Utils.showAsyncMsgError(this, barcode.getError());
            Gtins gtins = barcode.loadGtins();
            if (gtins == null) return Utils.showAsyncMsgError(this, "Čiarový kód nemá GTIN");
            BarcodeInfo item = sql.loadBarcodeInfo(gtins);
            if (item == null) return assignGtinWithAsk(gtins);
            // The barcode data is stored before both branches, so the multi-item path still has
            // the batch and quantity when the picked item returns.
            transferBarcodeData.load(barcode);
            if (item.many) return selectItemAndDoRowOnBarcode(gtins);
            else return doRowOnBarcode(item.iditem, item.packing);
        } catch (Throwable th) {
            Utils.showAsyncException(this, th);
            return false;
        }
    }

    // priraď kód
    private boolean assignGtinWithAsk(final Gtins gtins) throws Exception {
        // Only a single GTIN can be assigned. With two or more, the user gets an error listing all
        // of them and false is returned.
        if (gtins.getList().size() > 1) {
            Utils.showAsyncMsgError(this, "Nenájdený tovar s čiarovým kódom " + gtins.getStringShow());
            return false;
        } else {
            final String gtin = gtins.getList().get(0);
            Utils.showAsyncAsk(this, "Nenájdený tovar s čiarovým kódom " + gtin + ".\nŽeláte si čiarový kód priradiť k tovaru?", new Runnable() {
                @Override
                public void run() {
                    doSelectItemAndAssignGtin(gtin);
                }
            });
            // true here only means the question was shown; the assignment starts later, if the
            // user confirms.
            return true;
        }
    }

    private void doSelectItemAndAssignGtin(String gtin) {
        try {
            // Stored before starting ItemsActivity, because the result comes back in a separate
            // onActivityResult call.
            transferGtin = gtin;
            Intent intent = new Intent(this, ItemsActivity.class);
            intent.putExtra(ItemsActivity.EXTRAS_IN_MODE, ItemsActivity.MODE_ASSIGN);
            startActivityForResult(intent, REQ_ITEM_ASSIGN); // v onActivityResult
        } catch (Throwable th) {
            Utils.showAsyncException(this, th);
        }
    }

    private void assignGtin(Intent data) throws Exception {
        String id = data.getExtras().getString("id");
        // The item id comes from ItemsActivity in assign mode; GtinAssigner links the stored GTIN
        // to that item after a packing is chosen.
        GtinAssigner.assignAsyncWithSelectPacking(this, sql, transferGtin, id);
    }

    private void doRowOnBarcode(Intent data) throws Exception {
        // Reads the item id and packing that ItemsActivity returns after a pick triggered by a
        // barcode.
        doRowOnBarcode(data.getExtras().getString("id"), data.getExtras().getInt("packing"));
    }

    /**
     * In out mode a new row is created from the scanned data. In put mode, existing rows still
     * waiting for a put are matched by item and batch, and the user chooses one to edit.
     */
    private boolean doRowOnBarcode(String iditem, int packing) throws Exception {
        RecItemFull item = sql.loadItem(iditem);
        if (!item.exists) return Utils.showAsyncMsgError(this, "Neexistujúci tovar " + iditem);
        if (!modePut) return insertRow(item, packing, transferBarcodeData);
        String barcodeIditem = iditem;
        // The batch is null when the barcode carries none, and then any waiting row of that item
        // matches.
        String barcodeBatch = transferBarcodeData.batch;// MAY-NULL
        List<RecRsMoveRow> rows = findRowsForPut(barcodeIditem, barcodeBatch);
        // The error names the batch only when the scan had one.
        if (rows.isEmpty())
            if (barcodeBatch != null)
                return Utils.showAsyncMsgError(this, "V doklade nenájdený tovar " + barcodeIditem + " šarže " + barcodeBatch);
            else
                return Utils.showAsyncMsgError(this, "V doklade nenájdený tovar " + barcodeIditem);
        return selectAndEditRowIn(rows);
    }

    // == Ruce manual insert =======================================================================

    private boolean insertRowOnManual(Intent data) throws Exception {
        String iditem = data.getExtras().getString("id"); // musí sedieť s ItemsActivity.java
        int packing = data.getExtras().getInt("packing"); // musí sedieť s ItemsActivity.java
        RecItemFull item = sql.loadItem(iditem);
        if (!item.exists) return Utils.showAsyncMsgError(this, "Neexistujúci tovar " + iditem);
        // A fresh BarcodeData is used so data from an earlier scan, kept in transferBarcodeData,
        // is not applied to a manual insert; the quantity then defaults to 1 in insertRow.
        return insertRow(item, packing, new BarcodeData());
    }

    // == Filter PUT (NEREALIZOVANE NIECO) =========================================================

    private List<RecRsMoveRow> findRowsForPut(String barcodeIditem, String barcodeBatch) {
        // Searches only the rows that needed a put at the last reload. Before the first load that
        // list is null, so the result is empty and the caller reports "not found".
        List<RecRsMoveRow> rows = new ArrayList<>();
        if (adapter.listDataFilteredPut == null) return rows;
        for (RecRsMoveRow item : adapter.listDataFilteredPut) {
            if (rowHasItemOrAndBatch(item, barcodeIditem, barcodeBatch)) rows.add(item);
        }
        return rows;
    }

    private boolean rowHasItemOrAndBatch(RecRsMoveRow row, String barcodeIditem, String barcodeBatch) {
        // Example: a scan of item A with no batch matches every waiting row of A; with batch B1 it
        // matches only A rows whose batch is B1, and an A row with a null batch does not match.
        if (!barcodeIditem.equals(row.item.id)) return false;
        if (barcodeBatch == null) return true; // bez sarze staci zhoda tovaru
        if (barcodeBatch.equals(row.batch)) return true;
        return false;
    }

    /**
     * Returns false even though ItemsActivity is started; the row is handled when
     * REQ_ITEM_SELECT_ON_BARCODE returns.
     */
    private boolean selectItemAndDoRowOnBarcode(Gtins gtins) {
        Intent intent = new Intent(this, ItemsActivity.class);
        // The GTINs are passed to ItemsActivity encoded as a string.
        intent.putExtra("gtins", gtins.encodeToString());
        intent.putExtra(ItemsActivity.EXTRAS_IN_MODE, ItemsActivity.MODE_SELECT);
        startActivityForResult(intent, REQ_ITEM_SELECT_ON_BARCODE); // v onActivityResult
        return false;
    }

    // == Editacia =================================================================================

    private void onClickShort(View view, RecRsMoveRow row) {
        // In put mode a tap opens the in editor directly; in out mode it shows the row popup menu.
        if (modePut) {
            editRowIn(row);
        } else {
            PopupMenu popup = new PopupMenu(this, view);
            Menu menu = popup.getMenu();
            popup.getMenuInflater().inflate(R.menu.menu_row_rs_move, menu);
            //
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return onRowMenuItem(item, row);
                }
            });
            popup.show();
        }
    }

    // == Delete item ==============================================================================

    public boolean onRowMenuItem(MenuItem item, RecRsMoveRow row) {
        // Always returns true, so the popup treats every item as handled.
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
     * The delete runs only after the user confirms; the method returns true once the question is
     * shown.
     */
    private boolean deleteRow(final RecRsMoveRow row) {
        Utils.showAsyncAsk(this, "Naozaj si želáte zmazať zvolený riadok?", new Runnable() {
            @Override
            public void run() {
                deleteRowForceAndRefreshAsync(row);
            }
        });
        return true;
    }

    private void deleteRowForceAndRefreshAsync(final RecRsMoveRow row) {
        new AsyncTaskProgress(this, "Mazanie riadka") {
            @Override
            protected void work() throws Exception {
                DataSettings settings = DataSettings.get(getActivity());
                DataRest rest = new DataRest();
                // Declares two phases for the delete step; reload then sets its own phase count
                // for the row read.
                setPhases(2);
                nextPhase();
                rest.deleteSklRowZ(settings, row.id);
                // Reloads with no new header and keeps the scroll position, so the list shows the
                // rows without the deleted one.
                adapter.reload(settings, rest, false, null, this);
            }
        }.execute();
    }

    // == Insert ===================================================================================

    private boolean insertRow(RecItemFull item, int packing, BarcodeData barcodeData) {
        // Uses the quantity from the barcode when it has one; otherwise a new row starts at 1.
        BigDecimal quantity = barcodeData.quantity;
        if (quantity == null) quantity = BigDecimal.ONE;
        //
        Intent intent = new Intent(this, RowRsMoveOutActivity.class);
        intent.putExtra("idh", this.id); // may be empty
        intent.putExtra("idz", (String) null); // NULL means New row, "" unused here
        // All three editor launches use the same "quantinty" extra key.
        intent.putExtra("quantinty", Utils.numToStr(quantity));
        intent.putExtra("batch", barcodeData.batch);
        intent.putExtra("made", Utils.dateToText(barcodeData.made));
        intent.putExtra("expire", Utils.dateToText(barcodeData.expire));
        //
        intent.putExtra("item_id", item.id);
        intent.putExtra("item_name", item.name);
        intent.putExtra("item_unit", item.unit);
        intent.putExtra("item_pck_unit", item.pckunit);
        intent.putExtra("item_pck_value", item.pckvalue);
        intent.putExtra("item_pal_unit", item.palunit);
        intent.putExtra("item_pal_value", item.palvalue);
        intent.putExtra("item_flags", item.flags);
        // The packing comes from the barcode lookup or the item pick, so the editor opens in the
        // unit that was scanned or chosen.
        intent.putExtra("initial_packing", packing);
        // The result is handled in afterRowOutOperation, which may get a newly created header id
        // back.
        startActivityForResult(intent, REQ_ROW_OUT_OPERATION); // v onActivityResult
        return true;
    }

    // == EditRow - OUT ============================================================================

    private void editRowOut(RecRsMoveRow row) {
        Intent intent = new Intent(this, RowRsMoveOutActivity.class);
        intent.putExtra("idh", this.id); // may be empty
        intent.putExtra("idz", row.id); // the value != NULL means Edit mode, "" unused here
        intent.putExtra("quantinty", Utils.numToStr(row.quantity));
        intent.putExtra("batch", row.batch);
        intent.putExtra("made", Utils.dateToText(row.made));
        intent.putExtra("expire", Utils.dateToText(row.expire));
        intent.putExtra("place_out", row.placeOut);
        intent.putExtra("place_in", row.placeIn);
        intent.putExtra("notice", row.notice);
        RecSklItem item = row.item;
        intent.putExtra("item_id", item.id);
        intent.putExtra("item_name", item.name);
        intent.putExtra("item_unit", item.unit);
        intent.putExtra("item_pck_unit", item.pckunit);
        intent.putExtra("item_pck_value", item.pckvalue);
        intent.putExtra("item_pal_unit", item.palunit);
        intent.putExtra("item_pal_value", item.palvalue);
        intent.putExtra("item_flags", item.flags);
        // Editing an existing row always opens in base packing, however the row was first entered.
        intent.putExtra("initial_packing", Packing.BASE); // default
        startActivityForResult(intent, REQ_ROW_OUT_OPERATION); // v onActivityResult
    }

    // == EditRow - IN =============================================================================

    private void editRowIn(RecRsMoveRow row) {
        // Opens the in editor for an existing row, passing the row id and store but no header id;
        // the result goes to afterRowInOperation.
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
        startActivityForResult(intent, REQ_ROW_IN_OPERATION); // v onActivityResult
    }

    // == after Insert =============================================================================

    private boolean selectAndEditRowIn(List<RecRsMoveRow> rows) {
        try {
            // The row the user picks from the matches opens in the in editor through onSelected.
            new RowRsMoveSelector().selectAsync(this, rows, new RowRsMoveSelector.SelectListener() {
                @Override
                public void onSelected(RecRsMoveRow row) {
                    editRowIn(row);
                }
            });
            return true;
        } catch (Throwable th) {
            Utils.showAsyncException(this, th);
            return false;
        }
    }

    // == Menu Operations ==========================================================================

    private void afterRowInOperation(Intent data) throws Exception {
        // An in edit does not change the header, so the current id is returned and only the rows
        // are reloaded.
        setResultChanged(id); // vsetko sa da dohladat podla id
        refreshAsync(false, null);
    }

    private boolean afterRowOutOperation(Intent data) throws Exception {
        // The out editor returns the header id, which is newly created when this document had none
        // yet.
        String newid = data.getExtras().getString("idh");
        setResultChanged(newid);
        // Example: id is "" and newid is "123", so refreshAsync(false, "123") makes reload call
        // reloadHead, which sets id to "123". An existing document only reloads its rows.
        if (id.isEmpty()) {
            // Without a returned header, a new document cannot be loaded, so an error is shown and
            // nothing is refreshed.
            if (Utils.isEmpty(newid)) return Utils.showAsyncMsgError(this, "Nebola vrátená hlavička dokladu");
            refreshAsync(false, newid);
        } else {
            refreshAsync(false, null);
        }
        return true;
    }

    /**
     * The title shows a new-document text while id is empty; otherwise it shows docShort and the
     * row count of the list for the current mode, with "?" when that list is not loaded or the
     * last load failed.
     */
    private void refreshTitle() {
        String s;
        if (id.isEmpty()) {
            s = "Nový doklad presunu";
        } else {
            // === data tu mozu byt null
            String dataCount = adapter != null && adapter.getListDataByMode() != null ? Integer.toString(adapter.getCount()) : "?";
            s = docShort + " (" + dataCount + ")";
        }
        getSupportActionBar().setTitle(s);
    }

    /**
     * Each call replaces the pending result, so the caller receives the latest header id when this
     * activity finishes.
     */
    private void setResultChanged(String id) {
        Intent data = new Intent();
        data.putExtra(EXTRAS_INOUT_ID, id);
        setResult(RESULT_OK, data);
    }

    // == Ostatne ==================================================================================

    private boolean selectItemAndInsert() throws Exception {
        // Items can be added manually only in out mode.
        if (modePut) return Utils.showAsyncMsgError(this, "Nie je zapnutý režim 'Vyberanie'");
        Intent intent = new Intent(this, ItemsActivity.class);
        intent.putExtra(ItemsActivity.EXTRAS_IN_MODE, ItemsActivity.MODE_SELECT);
        startActivityForResult(intent, REQ_ITEM_SELECT_ON_MANUAL); // v onActivityResult
        return true;
    }

    // == Doc ======================================================================================

    private boolean finishDoc() throws Exception {
        // Before asking for confirmation, the document must exist and have rows, and every row
        // needs an out place and must no longer need a put.
        if (id.isEmpty()) return Utils.showAsyncMsgError(this, "Doklad ešte nebol vytvorený");
        List<RecRsMoveRow> data = adapter.listDataAll;
        if (data.isEmpty()) return Utils.showAsyncMsgError(this, "Doklad je prázdny");
        //
        for (int i = 0; i < data.size(); i++) {
            RecRsMoveRow row = data.get(i);
            // The check stops at the first row that fails, and a single message covers all such
            // rows.
            if (Utils.isEmpty(row.placeOut)) return Utils.showAsyncMsgError(this, "Niektoré záznamy nemajú pôvodné miesto");
            if (row.needPut()) return Utils.showAsyncMsgError(this, "Niektoré záznamy nemajú nové miesto");
        }
        Utils.showAsyncAsk(this, "Ukončený doklad už nebude zobrazený v žiadnom kolektore.\nNaozaj si želáte ukončiť doklad?", new Runnable() {
            @Override
            public void run() {
                finishDocForce();
            }
        });
        return true;
    }

    /**
     * Closes the document on the server; only after success is the id returned and the activity
     * finished.
     */
    private void finishDocForce() {
        new AsyncTaskProgress(this, "Ukončenie dokladu") {
            @Override
            protected void work() throws Exception {
                DataSettings settings = DataSettings.get(getActivity());
                DataRest rest = new DataRest();
                rest.finishRsMoveDoc(settings, id);
            }

            @Override
            protected void onSuccess() {
                Utils.showAsyncMsgSuccess(getActivity(), "Ukončenie dokladu prebehlo úspešne");
                setResultChanged(id);
                finish();
            }
        }.execute();
    }

    private boolean deleteDoc() {
        if (id.isEmpty()) return Utils.showAsyncMsgError(this, "Doklad ešte nebol vytvorený");
        // Only a document with no rows can be deleted.
        if (!adapter.listDataAll.isEmpty()) return Utils.showAsyncMsgError(this, "Zmazať je možné len prázdny doklad");
        Utils.showAsyncAsk(this, "Naozaj si želáte zmazať celý doklad?", new Runnable() {
            @Override
            public void run() {
                deleteDocForce();
            }
        });
        return true;
    }

    /**
     * Deletes the header on the server; on success the id is returned so the caller can refresh,
     * and the activity closes.
     */
    private void deleteDocForce() {
        new AsyncTaskProgress(this, "Mazanie dokladu") {
            @Override
            protected void work() throws Exception {
                DataSettings settings = DataSettings.get(getActivity());
                DataRest rest = new DataRest();
                rest.deleteRsMoveDoc(settings, id);
            }

            @Override
            protected void onSuccess() {
                Utils.showAsyncMsgSuccess(getActivity(), "Doklad bol zmazaný");
                setResultChanged(id);
                finish();
            }
        }.execute();
    }

    /**
     * The id field is set before the server read, so later calls use the new header even if the
     * read or the checks below throw. docShort stays "?" until the info arrives. The header must
     * be a move document still being created, or this throws.
     */
    private void reloadHead(DataSettings settings, DataRest rest, String id, AsyncTaskProgress asyncTask) throws Exception {
        asyncTask.nextPhase();
        this.id = id; // a.t.m. este nenacitane riadky
        this.docShort = "?";
        RecSklDocInfo info = rest.readSklInfo(settings, id);
        this.docShort = info.getDocShort();
        if (info.categ != RecSklDocInfo.CATEG_MOVE) throw new Exception("Doklad je kategorie " + info.categ + ", očakáva sa kategoria I");
        if (info.status != RecSklDoc.STATUS_CREATING) throw new Exception("Doklad " + info.doc + " už nie je v stave rozpracovaný");
    }

    // == Call =====================================================================================

    public static void showAsync(Activity activity, String id, int requestCode) {
        try {
            Intent intent = new Intent(activity, DocRsMoveActivity.class);
            intent.putExtra(EXTRAS_INOUT_ID, id);
            if (requestCode < 0) {
                activity.startActivity(intent);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
        } catch (Throwable th) {
            Utils.showAsyncException(activity, th);
        }
    }

    // == Adapter ==================================================================================

    private class ViewHolder {
        private TextView textBatch;
        private TextView textExtValue;
        private TextView textIditem;
        private TextView textName;
        private TextView textNotice;
        private TextView textPlaceIn;
        private TextView textPlaceOut;
        private TextView textQuantity;
        private TextView textStore;
    }

    /**
     * Keeps two lists: every row, and the subset that still needs a put. The subset holds the same
     * row objects.
     */
    public class ListAdapter extends BaseAdapter {
        private final LayoutInflater layoutInflater;
        private List<RecRsMoveRow> listDataAll;
        private List<RecRsMoveRow> listDataFilteredPut;

        public ListAdapter(Activity activity) {
            this.layoutInflater = activity.getLayoutInflater();
        }

        /**
         * The mode flag is read at call time, so a mode change takes effect on the next notify
         * even before the reload finishes.
         */
        private List<RecRsMoveRow> getListDataByMode() {
            return modePut ? listDataFilteredPut : listDataAll;
        }

        /**
         * Runs on the AsyncTaskProgress worker. The rows are read into local lists and handed to
         * the adapter on the UI thread, so the shown list stays as it was during the load; after a
         * failed one, getCount returns 0 and refreshTitle shows "?". The UI update is
         * posted in finally, so the list and title are refreshed even when the read throws.
         */
        public void reload(DataSettings settings, DataRest rest, boolean resetToRow0, String idNewHead, AsyncTaskProgress asyncTask) throws Exception {
            List<RecRsMoveRow> newAll = null;
            List<RecRsMoveRow> newPut = null;
            try {
                // A non-empty idNewHead adds one phase for reading the header before the rows.
                boolean loadHead = !Utils.isEmpty(idNewHead);
                asyncTask.setPhases(loadHead ? 2 : 1);
                if (loadHead) {
                    reloadHead(settings, rest, idNewHead, asyncTask);
                }
                int order = getOrderType();
                // A document without a header has no rows on the server, so an empty list is used
                // and no request is made.
                if (id.isEmpty()) {
                    newAll = new ArrayList<>(0);
                } else {
                    newAll = rest.readRsMoveRows(settings, id, order, asyncTask);
                }
                // The put list is built from the same row objects, keeping only those where
                // needPut() is true.
                newPut = new ArrayList<>(newAll.size());
                for (RecRsMoveRow item : newAll) {
                    if (item.needPut()) newPut.add(item);
                }
            } finally {
                // Final copies for the runnable; both are null if the header or row read threw.
                final List<RecRsMoveRow> all = newAll;
                final List<RecRsMoveRow> put = newPut;
                listview.post(new Runnable() {
                    @Override
                    public void run() {
                        listDataAll = all;
                        listDataFilteredPut = put;
                        refreshTitle();
                        resolveEmpty();
                        adapter.notifyDataSetChanged();
                        // Scrolls to the first row only when the caller asked for it, as after a
                        // mode or order change.
                        if (resetToRow0) {
                            listview.setSelection(0);
                        }
                    }
                });
            }
        }

        private void resolveEmpty() {
            // Counts the list of the current mode, so an unloaded list or an empty put list shows
            // the empty text instead of the list.
            boolean empty = getCount() == 0;
            textListEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
            listview.setVisibility(empty ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getCount() {
            List<RecRsMoveRow> listData = getListDataByMode();
            return listData == null ? 0 : listData.size();
        }

        @Override
        public RecRsMoveRow getItem(int position) {
            // Assumes the list for the current mode is loaded; ListView asks only for positions
            // below getCount, which is 0 while the list is null.
            return getListDataByMode().get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row view is inflated only when no recycled one is offered; otherwise the
            // holder stored in its tag is reused.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_row_rs_move, null);
                viewHolder = new ViewHolder();
                viewHolder.textStore = convertView.findViewById(R.id.textStore);
                viewHolder.textIditem = convertView.findViewById(R.id.textIditem);
                viewHolder.textExtValue = convertView.findViewById(R.id.textExtValue);
                viewHolder.textName = convertView.findViewById(R.id.textName);
                viewHolder.textBatch = convertView.findViewById(R.id.textBatch);
                viewHolder.textNotice = convertView.findViewById(R.id.textNotice);
                viewHolder.textPlaceOut = convertView.findViewById(R.id.textPlaceOut);
                viewHolder.textPlaceIn = convertView.findViewById(R.id.textPlaceIn);
                viewHolder.textQuantity = convertView.findViewById(R.id.textQuantity);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            RecRsMoveRow item = getItem(position);
            //
            viewHolder.textStore.setText(item.store);
            viewHolder.textIditem.setText(item.item.id);
            // Example: extValue "X" and rownum 5 give "X (r.5)"; an empty extValue gives " (r.5)".
            viewHolder.textExtValue.setText((Utils.isEmpty(item.extValue) ? "" : item.extValue) + " (r." + item.rownum + ")");
            viewHolder.textBatch.setText(item.batch);
            Utils.setTextOrHide(viewHolder.textName, item.item.name);
            Utils.setTextOrHide(viewHolder.textNotice, item.notice);
            viewHolder.textPlaceOut.setText(item.getPlaceOutPure());
            viewHolder.textPlaceIn.setText(item.getPlaceInPure());
            viewHolder.textQuantity.setText(item.item.formatQuantityWithPackages(item.quantity));
            // The quantity color shows whether isDone() holds for this row.
            viewHolder.textQuantity.setTextColor(item.isDone() ? colorQuantityDone : colorQuantityRemainder);
            return convertView;
        }

    }

}
