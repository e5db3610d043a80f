/*
 * Edits one stock document in an activity: a head record plus its rows, either created fresh or
 * loaded by id from the local database, with the rows shown in a list that can be filtered by
 * contract. Rows are added manually or by scanning. A scan is resolved to an item directly,
 * through an item picker, or through a GTIN assignment flow, and then the row editor opens. Every
 * child screen reports back through onActivityResult, which dispatches on the request code to a
 * saver. A new head is written to the database only when its first row is saved. Once the head is
 * marked sent, head and row edits are refused, but the document can still be sent again or
 * deleted.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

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
import sk.norbenex.collector.data.DocCategory;
import sk.norbenex.collector.data.RecHead;
import sk.norbenex.collector.data.RecIdName;
import sk.norbenex.collector.data.RecItemFull;
import sk.norbenex.collector.data.RecRow;
import sk.norbenex.collector.data.RecStore;
import sk.norbenex.collector.selectors.RecIdNameSelector;

/**
 * Owns the DataSql connection for its lifetime and keeps the current head in memory; the inner
 * ListAdapter reads that head and the contract lists directly.
 */
public final class DocBiankoActivity extends AppCompatActivity {

    /**
     * Extra keys read in onCreate and written by the showAsync launchers; an empty id makes
     * resolveHead build a new document.
     */
    private static final String EXTRAS_IN_ID = "id";
    private static final String EXTRAS_IN_CATEGORY = "category";

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to pick the
     * handler for each child screen's result.
     */
    private static final int REQ_HEAD_EDIT = 0;
    private static final int REQ_ROW_NEW = 1;
    private static final int REQ_ROW_EDIT = 2;
    private static final int REQ_ITEM_SELECT = 3;
    private static final int REQ_ITEM_ASSIGN = 4;

    /**
     * These helpers are built in the constructor so they exist before onCreate; sql is opened in
     * onCreate and closed in onDestroy.
     */
    private final DataSql sql;
    /**
     * A head whose id is null has not been saved yet; saveRow saves it just before the first row
     * so the row can take its id.
     */
    private RecHead head;
    private final Scanner scanner;
    private final Barcode barcode;
    /**
     * Carries the values parsed from the last scan across the asynchronous item picker so they can
     * prefill the new row; insertRow() resets it for manual rows.
     */
    private final BarcodeData transferBarcodeData;
    /**
     * Holds the scanned GTIN while ItemsActivity is open for assignment, because the result Intent
     * returns only the chosen item id.
     */
    private String transferGtin;

    /**
     * Toggles whether the head notice is shown; persisted under "DocBiankoShowDetails", defaulting
     * to true.
     */
    private boolean showDetails;
    private MenuItem mnuShowDetails;

    private LinearLayout layoutRoot;
    private TextView textHeadNotice;
    private TextView textFilterContract;
    /**
     * listContractsAll is the full contract catalogue used to name contracts; listContractsInDoc
     * holds only the contracts that occur in this document's rows and feeds the filter selector.
     */
    private List<RecIdName> listContractsAll;
    private List<RecIdName> listContractsInDoc;
    private Button btnFilterContract;
    private TextView textListEmpty;
    private ListView listview;
    private ListAdapter adapter;

    private int colorSentBackground;

    public DocBiankoActivity() {
        sql = new DataSql();
        scanner = new Scanner();
        barcode = new Barcode();
        transferBarcodeData = new BarcodeData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure during setup is reported through Utils.showAsyncException, leaving the
        // activity open with whatever was initialised.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_doc_bianko);
            Log.d("DocBiankoActivity", "Create");
            
            // The database must be open before resolveHead and the adapter reload query it.
            sql.open(this);
            SharedPreferences sp = Utils.getSharedPreferences(this);
            showDetails = sp.getBoolean("DocBiankoShowDetails", true);
            colorSentBackground = ContextCompat.getColor(this, R.color.sent_background);

            layoutRoot = findViewById(R.id.layoutRoot);
            textHeadNotice = findViewById(R.id.textHeadNotice);
            textFilterContract = findViewById(R.id.textFilterContract);
            btnFilterContract = findViewById(R.id.btnFilterContract);
            btnFilterContract.setOnClickListener(v -> selectContract());
            textListEmpty = findViewById(R.id.textListEmpty);
            listview = findViewById(R.id.listView);
            // The position indexes the filtered list, so getItem returns the row the user actually
            // sees.
            listview.setOnItemClickListener((parent, view, position, id) -> {
                RecRow data = adapter.getItem(position);
                editRow(data);
            });
            // resolveHead runs before the adapter exists; refreshTitle copes with this by showing
            // "?" as the row count.
            resolveHead(getIntent().getStringExtra(EXTRAS_IN_ID), getIntent().getStringExtra(EXTRAS_IN_CATEGORY));

            adapter = new ListAdapter(this);
            listview.setAdapter(adapter);
            // The catalogue must be loaded before reload, because addContractIfNeed looks contract
            // names up in it.
            listContractsAll = sql.loadContracts();
            adapter.reload(false);

            // The scanner pushes decoded text into onReceivedBarcode, whose boolean result is
            // handed back to the scanner.
            scanner.setListener(barcodeText -> onReceivedBarcode(barcodeText));
        }
        catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("DocBiankoActivity", "Resume");
        scanner.onResume(this);
    }

    @Override
    protected void onPause() {
        Log.d("DocBiankoActivity", "Pause");
        super.onPause();
        scanner.onPause(this);
    }

    @Override
    protected void onDestroy() {
        Log.d("DocBiankoActivity", "Destroy");
        super.onDestroy();
        sql.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed child screens change nothing, including a row-delete request from
        // the editor.
        if (resultCode != RESULT_OK) return;
        try {
            switch (requestCode) {
                case REQ_HEAD_EDIT:
                    saveHead(data);
                    break;

                // New and edited rows share saveRow, which tells them apart by whether the
                // returned id is null.
                case REQ_ROW_NEW:
                    saveRow(data);
                    break;

                case REQ_ROW_EDIT:
                    saveRow(data);
                    break;

                // The item picker returns the chosen id and packing for a barcode that matched
                // several items.
                case REQ_ITEM_SELECT:
                    insertRowOnBarcode(data);
                    break;

                // The picker's chosen item is paired with the GTIN stored in transferGtin.
                case REQ_ITEM_ASSIGN:
                    assignGtin(data);
                    break;
            }
        }
        catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_doc_bianko, menu);
        mnuShowDetails = menu.findItem(R.id.mnuDocBiankoShowDetails);
        mnuShowDetails.setChecked(showDetails);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.mnuDocBiankoNew) insertRow();
        else if (id == R.id.mnuDocBiankoHead) editHead();
        else if (id == R.id.mnuDocBiankoSend) sendDoc();
        else if (id == R.id.mnuDocBiankoDelete) deleteDoc();
        else if (id == R.id.mnuDocBiankoShowDetails) changeDetails();

        // Every menu item is reported as handled, including ids not matched above.
        return true;
    }
    
    /**
     * apply writes the preference asynchronously; showHead then re-evaluates whether the notice
     * line is visible.
     */
    private void changeDetails() {
        showDetails = !showDetails;

        SharedPreferences sp = Utils.getSharedPreferences(this);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("DocBiankoShowDetails", showDetails);
        ed.apply();

        mnuShowDetails.setChecked(showDetails);
        showHead();
    }

    /**
     * Checks run in order: the scanner gate, the sent lock, barcode parse errors, and GTIN
     * presence. A database lookup then chooses the path: no match offers assignment, several
     * matches open the picker, and one match inserts directly.
     */
    private boolean onReceivedBarcode(String barcodeText) {
        try {
            if (!scanner.checkActivityCanReceiveBarcode()) return false;

            barcode.setBarcode(barcodeText);
            if (head.sent) return Utils.showAsyncMsgError(this, "Odoslaný doklad už nie je možné zmeniť");
            if (barcode.isError()) return Utils.showAsyncMsgError(this, barcode.getError());
            Gtins gtins = barcode.loadGtins();
            if (gtins == null) return Utils.showAsyncMsgError(this, "Čiarový kód nemá GTIN");

            BarcodeInfo barcodeInfo = sql.loadBarcodeInfo(gtins);

            if (barcodeInfo == null) return assignGtinWithAsk(gtins);
            // Loaded only for the two paths that go on to create a row; the assignment path does
            // not use the scan's extra data.
            transferBarcodeData.load(barcode);
            if (barcodeInfo.many) return selectItemAndInsertRow(gtins);

            return insertRowOnBarcode(barcodeInfo.iditem, barcodeInfo.packing);
        }
        catch (Throwable e) {
            Utils.showAsyncException(this, e);
            return false;
        }
    }

    /**
     * Assignment is offered only when the barcode yields exactly one GTIN; with several, it only
     * reports the full list. Returning true means the question was shown, and the real work runs
     * only if the user confirms.
     */
    private boolean assignGtinWithAsk(Gtins gtins) throws Exception {
        if (gtins.getList().size() > 1) {
            Utils.showAsyncMsgError(this, "Nenájdený tovar s čiarovým kódom " + gtins.getStringShow());
            return false;
        }

        String gtin = (String) gtins.getList().get(0);
        Utils.showAsyncAsk(this, "Nenájdený tovar s čiarovým kódom " + gtin + ".\nŽeláte si čiarový kód prideliť k tovaru?",
                () -> doSelectItemAndAssignGtin(gtin));
        return true;
    }

    /**
     * Opens ItemsActivity with "choose" set to 2; its result returns as REQ_ITEM_ASSIGN and is
     * handled by assignGtin.
     */
    private void doSelectItemAndAssignGtin(String gtin) {
        try {
            transferGtin = gtin;
            Intent intent = new Intent(this, ItemsActivity.class);
            intent.putExtra("choose", 2);
            startActivityForResult(intent, REQ_ITEM_ASSIGN);
        }
        catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * Links the GTIN saved before the picker opened to the chosen item; GtinAssigner handles the
     * packing choice.
     */
    private void assignGtin(Intent data) throws Exception {
        String iditem = data.getStringExtra("id");
        GtinAssigner.assignAsyncWithSelectPacking(this, sql, transferGtin, iditem);
    }

    /**
     * A missing "packing" extra falls back to 0, the same initial packing a manual row uses.
     */
    private void insertRowOnBarcode(Intent data) throws Exception {
        String iditem = data.getStringExtra("id");
        int packing = data.getIntExtra("packing", 0);
        insertRowOnBarcode(iditem, packing);
    }

    /**
     * Verifies the item still exists locally before opening the row editor prefilled from the last
     * scan in transferBarcodeData.
     */
    private boolean insertRowOnBarcode(String iditem, int packing) throws Exception {
        RecItemFull itemFull = sql.loadItem(iditem);
        if (!itemFull.exists) return Utils.showAsyncMsgError(this, "Neexistujúci tovar " + iditem);

        insertRow(iditem, packing, transferBarcodeData);
        return true;
    }

    /**
     * Opens ItemsActivity with "choose" set to 1, restricted by the encoded GTINs; the pick
     * returns as REQ_ITEM_SELECT.
     */
    private boolean selectItemAndInsertRow(Gtins gtins) {
        Intent intent = new Intent(this, ItemsActivity.class);
        intent.putExtra("choose", 1);
        intent.putExtra("gtins", gtins.encodeToString());
        startActivityForResult(intent, REQ_ITEM_SELECT);

        return true;
    }

    /**
     * Emptiness is judged on all rows, not the filtered ones, and an unsaved head counts as empty.
     * A document already sent gets a stronger confirmation before sendDocForce runs.
     */
    private boolean sendDoc() {
        if (head.id == null || adapter.listDataAll.isEmpty()) return Utils.showAsyncMsgError(this, "Doklad je prázdny");

        String q = "Želáte si odoslať doklad " + head.docnum + "?";
        if (head.sent) q = "Doklad " + head.docnum + " už bol odoslaný.\nNaozaj si želáte odoslať doklad ešte raz?";
        Utils.showAsyncAsk(this, q, this::sendDocForce);

        return true;
    }

    /**
     * The REST call runs in the background with the in-memory head and the full row list. On
     * success, the UI step redraws the head colouring and the list from the objects already held,
     * without reloading rows.
     */
    private void sendDocForce() {
        try {
            AsyncTaskWait task = new AsyncTaskWait(this, "Odosielanie dokladu");
            task.setActionBackground(() -> {
                DataSettings set = DataSettings.get(this);
                new DataRest().sendDocAlone(sql, set, head, adapter.listDataAll);
            });
            task.setActionUiSuccess(() -> {
                Utils.showAsyncMsgSuccess(this, "Odoslanie dokladu prebehlo úspešne");
                showHead();
                adapter.notifyDataSetChanged();
                setResultChanged();
            });

            task.execute();
        }
        catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * A document that was never saved has nothing to delete, so the screen just closes without
     * asking; an unsent document adds a warning to the question.
     */
    private void deleteDoc() {
        if (head.id == null) {
            finish();
            return;
        }

        String q = "Naozaj si želáte zmazať doklad " + head.docnum + "?";
        if (!head.sent) q = "Doklad ešte nebol odoslaný.\n" + q;
        Utils.showAsyncAsk(this, q, this::deleteDocForce);
    }

    /**
     * After deletion the caller is told something changed and the screen closes, since the head no
     * longer exists.
     */
    private void deleteDocForce() {
        try {
            sql.deleteDoc(head.id, false);
            Utils.showAsyncMsgSuccess(this, "Doklad bol zmazaný");
            setResultChanged();
            finish();
        }
        catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * Lets a caller that used startActivityForResult know it should refresh; the category launcher
     * uses plain startActivity and ignores this.
     */
    private void setResultChanged() {
        setResult(RESULT_OK, new Intent());
    }

    /**
     * A new head gets today's date, the next number after the last stored one (for example, a last
     * number of 41 gives 42), the requested category and the main store's id. An existing head is
     * loaded as stored.
     */
    private void resolveHead(String idhead, String category) throws Exception {
        if (Utils.isEmpty(idhead)) {
            head = new RecHead();
            head.date = Utils.dateToText(new Date());
            head.docnum = sql.loadDocnumLast() + 1;
            head.category = category;
            RecStore store = sql.loadMainStore();
            head.store = store.id;
        }
        else {
            head = sql.loadHead(idhead);
        }

        showHead();
    }

    /**
     * The notice is shown on one line only when details are on. A sent document is tinted with
     * sent_background, otherwise white, so its locked state is visible.
     */
    private void showHead() {
        refreshTitle();

        String notice = null;
        if (showDetails) notice = Utils.toOneLine(head.notice);
        Utils.setTextOrHide(textHeadNotice, notice);
        layoutRoot.setBackgroundColor(head.sent ? colorSentBackground : Color.WHITE);
    }

    /**
     * Passes the current head values for editing; saveHead later reads back docnum, category,
     * store, extdoc and notice, leaving t_type and date as they are.
     */
    private boolean editHead() {
        if (head.sent) return Utils.showAsyncMsgError(this, "Odoslaný doklad už nie je možné zmeniť");

        Intent intent = new Intent(this, HeadActivity.class);
        // put for edit
        intent.putExtra("t_type", head.t_type);
        intent.putExtra("date", head.date);
        intent.putExtra("docnun", head.docnum);
        intent.putExtra("category", head.category);
        intent.putExtra("store", head.store);
        intent.putExtra("extdoc", head.extdoc);
        intent.putExtra("notice", head.notice);

        startActivityForResult(intent, REQ_HEAD_EDIT);
        return true;
    }
    
    /**
     * Fields are applied and shown before the database write; a missing "docnun" extra becomes 0.
     */
    private void saveHead(Intent data) throws Exception {
        head.docnum = data.getIntExtra("docnun", 0);
        head.category = data.getStringExtra("category");
        head.store = data.getStringExtra("store");
        head.extdoc = data.getStringExtra("extdoc");
        head.notice = data.getStringExtra("notice");
        showHead();
        
        sql.saveHead(head);
        setResultChanged();
    }
    
    /**
     * A manual row starts with no item, initial packing 0 and barcode data reset to its initial
     * values.
     */
    private boolean insertRow() {
        transferBarcodeData.init();
        return insertRow(null, 0, transferBarcodeData);
    }
    
    /**
     * Quantity defaults to "1" when the scan carried none; otherwise the scanned number is
     * formatted as text, and the made and expire dates are converted to text the same way the head
     * date is.
     */
    private boolean insertRow(String iditem, int initialPacking, BarcodeData barcodeData) {
        if (head.sent) return Utils.showAsyncMsgError(this, "Odoslaný doklad už nie je možné zmeniť");

        String quantity = barcodeData.quantity == null ? "1" : Utils.numToStr(barcodeData.quantity);
        String batch = barcodeData.batch;
        String dmade = Utils.dateToText(barcodeData.made);
        String dexpire = Utils.dateToText(barcodeData.expire);
        String sscc = barcodeData.sscc;

        Intent intent = new Intent(this, RowActivity.class);
        // required parameters
        intent.putExtra("idhead", head.id);
        // An id of 0 marks the row as new for RowActivity; idhead may still be null for an unsaved
        // document.
        intent.putExtra("id", 0L);
        intent.putExtra("iditem", iditem);
        // The category decides whether the row editor treats the quantity as received.
        intent.putExtra("receive", isQuantityReceive());
        // put for create
        intent.putExtra("quantinty", quantity);
        intent.putExtra("batch", batch);
        intent.putExtra("made", dmade);
        intent.putExtra("expire", dexpire);
        intent.putExtra("sscc", sscc);

        intent.putExtra("store", head.store);
        intent.putExtra("initial_packing", initialPacking);
        startActivityForResult(intent, REQ_ROW_NEW);

        return true;
    }
    
    /**
     * Edits send every stored field of the row; initial_packing -1 separates an edit from a new
     * row, which sends 0 or the scanned packing.
     */
    private boolean editRow(RecRow data) {
        if (head.sent) return Utils.showAsyncMsgError(this, "Odoslaný doklad už nie je možné zmeniť");

        Intent intent = new Intent(this, RowActivity.class);
        // required parameters
        intent.putExtra("id", data.id);
        intent.putExtra("iditem", data.iditem);
        intent.putExtra("receive", isQuantityReceive());
        // put for edit
        intent.putExtra("store", head.store);
        intent.putExtra("quantinty", data.quantity);
        intent.putExtra("batch", data.batch);
        intent.putExtra("made", data.made);
        intent.putExtra("expire", data.expire);
        intent.putExtra("sscc", data.sscc);
        intent.putExtra("place", data.place);
        intent.putExtra("centre", data.centre);
        intent.putExtra("contract", data.contract);
        intent.putExtra("calctag", data.calctag);
        intent.putExtra("notice", data.notice);

        intent.putExtra("initial_packing", -1);
        startActivityForResult(intent, REQ_ROW_EDIT);

        return true;
    }
    
    /**
     * On delete, row stays null, so the reload below never scrolls. On save, a new head is written
     * first so row.idhead is set: for example, the first row of a new document saves the head and
     * then the row under the new head id.
     */
    private void saveRow(Intent data) throws Exception {
        RecRow row = null;
        boolean deleteRequired = data.getBooleanExtra("delete", false);
        if (deleteRequired) {
            String idrow = data.getStringExtra("id");
            sql.deleteRow(null, idrow);
        }
        else {
            row = new RecRow();
            row.id = data.getStringExtra("id");
            row.iditem = data.getStringExtra("iditem");
            row.quantity = data.getStringExtra("quantinty");
            row.batch = data.getStringExtra("batch");
            row.made = data.getStringExtra("made");
            row.expire = data.getStringExtra("expire");
            row.sscc = data.getStringExtra("sscc");
            row.place = data.getStringExtra("place");
            row.centre = data.getStringExtra("centre");
            row.contract = data.getStringExtra("contract");
            row.calctag = data.getStringExtra("calctag");
            row.notice = data.getStringExtra("notice");
                    
            // head
            if (head.id == null) sql.saveHead(head);
            row.idhead = head.id;

            // row
            sql.saveRow(row);
        }
        
        setResultChanged();
        // Scrolls to the last entry only for a saved row whose id is still null after saving and
        // which passes the current contract filter, so it is visible in the list.
        adapter.reload(row != null && row.id == null && adapter.isInFilter(row));
    }
    
    private boolean isQuantityReceive() {
        return DocCategory.isReceive(head.category);
    }

    /**
     * Item details load lazily on first display and are cached on the row until the next reload.
     * If loading fails, a placeholder whose name holds the exception text lets the row still
     * render, and the load is not retried.
     */
    private void loadItemFull(RecRow data) {
        if (data.itemFull != null) return;

        try {
            data.itemFull = sql.loadItem(data.iditem);
        }
        catch (Throwable e) {
            data.itemFull = new RecItemFull();
            data.itemFull.name = e.toString();
        }
    }

    /**
     * The count is of filtered rows: a filter showing 3 of 10 rows gives "(3)"; "?" appears while
     * the adapter or its list is not set.
     */
    private void refreshTitle() {
        String count = "?";
        if (adapter != null && adapter.listDataFiltered != null) count = Integer.toString(adapter.getCount());
        Utils.setActivityTitle(this, head.getCategoryName() + " " + head.getNumAndDate() + " (" + count + ")");
    }

    /**
     * With an empty catalogue, the filter controls are always hidden. Otherwise they appear only
     * when the document's list has more than one entry, which after ALL is prepended means at
     * least two distinct contracts.
     */
    private void reshowContracts() {
        if (listContractsAll.isEmpty()) {
            textFilterContract.setText(null);
            textFilterContract.setVisibility(View.GONE);
            btnFilterContract.setVisibility(View.GONE);
            return;
        }

        textFilterContract.setText("Zákazka: " + adapter.filterContract.toString());
        boolean more = listContractsInDoc.size() > 1;
        textFilterContract.setVisibility(more ? View.VISIBLE : View.GONE);
        btnFilterContract.setVisibility(more ? View.VISIBLE : View.GONE);
    }

    /**
     * Offers only contracts found in this document; the chosen entry becomes the adapter's filter.
     */
    private void selectContract() {
        try {
            new RecIdNameSelector().selectAsync(this, "Zákazka", listContractsInDoc,
                    name -> adapter.changeFilterContract(name));
        }
        catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * Opens an existing document by id and expects a result, so the caller learns of edits through
     * setResultChanged.
     */
    public static void showAsync(final Activity ctx, String id, int requestCode) {
        try {
            Intent intent = new Intent(ctx, DocBiankoActivity.class);
            intent.putExtra(EXTRAS_IN_ID, id);
            ctx.startActivityForResult(intent, requestCode);
        }
        catch (Throwable e) {
            Utils.showAsyncException(ctx, e);
        }
    }

    /**
     * Starts a new document of the given category, passed by enum name; no result is expected.
     */
    public static void showAsync(final Activity ctx, DocCategory category) {
        try {
            Intent intent = new Intent(ctx, DocBiankoActivity.class);
            intent.putExtra(EXTRAS_IN_CATEGORY, category.name());
            ctx.startActivity(intent);
        }
        catch (Throwable e) {
            Utils.showAsyncException(ctx, e);
        }
    }

    /**
     * Inner class that reads the activity's head, sql, contract lists and views directly, so it
     * must be created after those are set up in onCreate.
     */
    public class ListAdapter extends BaseAdapter {
        private List<RecRow> listDataAll;
        /**
         * With the ALL filter this is the same list instance as listDataAll, not a copy.
         */
        private List<RecRow> listDataFiltered;
        private final LayoutInflater layoutInflater;
        private RecIdName filterContract;

        public ListAdapter(Activity ctx) {
            filterContract = RecIdName.ALL;
            layoutInflater = ctx.getLayoutInflater();
        }

        /**
         * Both lists are cleared first so that, if loading throws, getCount returns 0 rather than
         * stale rows. The filter falls back to ALL when the document no longer has several
         * contracts to choose from.
         */
        private void reload(boolean scrollToLast) {
            try {
                listDataAll = null;
                listDataFiltered = null;
                if (head.id == null) listDataAll = new ArrayList<>();
                else listDataAll = sql.loadRows(head.id, "rownum asc");
                extractContractsInDoc();
                if (listContractsInDoc.size() <= 1) filterContract = RecIdName.ALL;
                listDataFiltered = filterData(listDataAll);
                afterChanged(scrollToLast);
            }
            catch (Throwable e) {
                Utils.showAsyncException(DocBiankoActivity.this, e);
            }
        }

        /**
         * The title, empty-state view and contract controls are refreshed before
         * notifyDataSetChanged so they match the new list; scrolling targets the last filtered
         * row.
         */
        private void afterChanged(boolean scrollToLast) {
            refreshTitle();
            resolveEmpty();
            reshowContracts();
            notifyDataSetChanged();

            if (scrollToLast) Utils.visibleListItem(listview, getCount() - 1);
        }

        /**
         * Re-filters the already loaded rows without going back to the database.
         */
        private void changeFilterContract(RecIdName newSelectedItem) {
            filterContract = newSelectedItem;
            listDataFiltered = null;
            listDataFiltered = filterData(listDataAll);
            afterChanged(false);
        }

        /**
         * ALL returns the input list itself; any other filter builds a new list that keeps the
         * original row order.
         */
        private List<RecRow> filterData(List<RecRow> listAll) {
            if (filterContract == RecIdName.ALL) return listAll;

            List<RecRow> list = new ArrayList<>(listAll.size());
            for (RecRow row : listAll) if (isInFilter(row)) list.add(row);
            return list;
        }

        /**
         * A row matches when the selected contract's id matches the row's contract, as decided by
         * RecIdName.isId.
         */
        private boolean isInFilter(RecRow row) {
            if (filterContract == RecIdName.ALL) return true;

            return filterContract.isId(row.contract);
        }

        /**
         * The same list instance is reused across reloads. Entries are distinct and sorted, and
         * ALL is put first only when there are at least two, for example rows with contracts A, A
         * and empty give ALL followed by the two sorted entries.
         */
        private void extractContractsInDoc() {
            if (listContractsInDoc == null) {
                listContractsInDoc = new ArrayList<>();
            }
            else {
                listContractsInDoc.clear();
            }

            for (RecRow row : listDataAll) {
                addContractIfNeed(listContractsInDoc, row.contract);
            }

            Collections.sort(listContractsInDoc);
            if (listContractsInDoc.size() > 1) {
                listContractsInDoc.add(0, RecIdName.ALL);
            }
        }

        /**
         * Skips contracts already listed. An empty contract maps to RecIdName.EMPTY, a known one
         * to its catalogue entry, and an unknown id to a new entry named as nonexistent, so every
         * row's contract can be selected.
         */
        private void addContractIfNeed(List<RecIdName> list, String contract) {
            RecIdName idname = findContract(list, contract);
            if (idname != null) return;

            if (Utils.isEmpty(contract)) idname = RecIdName.EMPTY;
            else {
                idname = findContract(listContractsAll, contract);
                if (idname == null) idname = new RecIdName(contract, "Neexistujúca zákazka");
            }

            list.add(idname);
        }

        /**
         * Linear search using RecIdName.isId; returns null when nothing matches.
         */
        private RecIdName findContract(List<RecIdName> list, String contract) {
            for (RecIdName idname : list) {
                if (idname.isId(contract)) return idname;
            }

            return null;
        }

        /**
         * Swaps the list for the empty-text view whenever the filtered list is empty, which also
         * covers a new document or a failed load.
         */
        private void resolveEmpty() {
            boolean empty = getCount() == 0;
            textListEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
            listview.setVisibility(empty ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getCount() {
            // The list is null during reload or after a load failure, and is then reported as
            // empty.
            if (listDataFiltered == null) return 0;
            return listDataFiltered.size();
        }

        @Override
        public RecRow getItem(int position) {
            return listDataFiltered.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are stable only until the list is reloaded or
            // re-filtered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_row_bianko, parent, false);

                holder = new ViewHolder();
                holder.textIditem = convertView.findViewById(R.id.textIditem);
                holder.textQuantity = convertView.findViewById(R.id.textQuantity);
                holder.textName = convertView.findViewById(R.id.textName);
                holder.textBarcode = convertView.findViewById(R.id.textBarcode);
                holder.textLocation = convertView.findViewById(R.id.textLocation);
                holder.textNotice = convertView.findViewById(R.id.textNotice);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            RecRow data = listDataFiltered.get(position);
            loadItemFull(data);

            holder.textIditem.setText(data.iditem);
            Utils.setTextOrHide(holder.textName, data.itemFull.name);
            Utils.setTextOrHide(holder.textBarcode, data.itemFull.barcode);
            Utils.setTextOrHide(holder.textLocation, data.itemFull.location);
            Utils.setTextOrHide(holder.textNotice, data.notice);
            holder.textQuantity.setText(data.itemFull.formatQuantityWithPackages(data.quantity));

            return convertView;
        }
    }

    /**
     * Caches the child views of one list row so getView avoids repeated findViewById calls.
     */
    private class ViewHolder {
        private TextView textIditem;
        private TextView textName;
        private TextView textQuantity;
        private TextView textBarcode;
        private TextView textLocation;
        private TextView textNotice;
    }
}
