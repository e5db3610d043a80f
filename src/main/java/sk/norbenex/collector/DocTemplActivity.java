/*
 * Shows the template rows of one document head and lets the user add, edit, delete and close the
 * records filed against them, mostly by scanning barcodes. onCreate loads the head by the id
 * passed in the intent, then the adapter queries the template rows in the chosen order, collects
 * the contracts they use and filters by contract and by closed or done state. A scan is resolved
 * to an item and a template row, or the user is sent to ItemsActivity to pick or assign an item;
 * the record itself is entered in RowActivity. Each sub-activity result comes back through
 * onActivityResult keyed by a REQ_ code, is saved through DataSql, and ends with setResultChanged
 * and a list reload. transferBarcodeData and transferGtin carry scan data across those activity
 * round trips.
 */
package sk.norbenex.collector;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sk.norbenex.collector.data.BarcodeData;
import sk.norbenex.collector.data.BarcodeInfo;
import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.DocCategory;
import sk.norbenex.collector.data.Packing;
import sk.norbenex.collector.data.QuantityData;
import sk.norbenex.collector.data.RecHead;
import sk.norbenex.collector.data.RecIdName;
import sk.norbenex.collector.data.RecItemFull;
import sk.norbenex.collector.data.RecRow;
import sk.norbenex.collector.data.RecTemplRow;

public final class DocTemplActivity extends AppCompatActivity {
    /**
     * Extra key used both to receive the head id in the starting intent and to hand that id back
     * in the result from setResultChanged.
     */
    public static final String EXTRAS_INOUT_ID = "id";

    //---------------------------------------------------------------------------------------------

    private static final int REQ_HEAD_EDIT = 0;
    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on them, and new and
     * edited rows both end in saveRow.
     */
    private static final int REQ_ROW_NEW = 1;
    private static final int REQ_ROW_EDIT = 2;
    private static final int REQ_ITEM_SELECT = 3;
    private static final int REQ_ITEM_ASSIGN = 4;

    //using in menu and in preferences
    private static final int ORDER_LOCATION = 0;
    /**
     * These values are stored in preferences under PREF_ORDER_MODE, so existing numbers must keep
     * their meaning; getOrder turns each into an SQL ordering, and any unknown value falls back to
     * row-number order.
     */
    private static final int ORDER_WEIGHT = 1;
    private static final int ORDER_CODE = 2;
    private static final int ORDER_R = 3;

    /**
     * Keys in the default shared preferences; onCreate reads them and the change methods write
     * them back with apply.
     */
    private static final String PREF_ORDER_MODE = "DocTemplOrderMode";
    private static final String PREF_SHOW_CLOSED = "DocTemplShowClosed";
    private static final String PREF_SHOW_DETAILS = "DocTemplShowDetails";

    //---------------------------------------------------------------------------------------------

    private final DataSql sql = new DataSql();
    /**
     * Delivers scanned codes to onReceivedBarcode; it is resumed and paused together with the
     * activity.
     */
    private final Scanner scanner = new Scanner();
    /**
     * One parser reused for every scan; setBarcode replaces its state, so it only describes the
     * latest code.
     */
    private final Barcode barcode = new Barcode();

    /**
     * View settings read from preferences in onCreate and toggled from the options menu.
     */
    private int orderMode;
    private boolean showClosed;
    private boolean showDetails;
    /**
     * Colors resolved once in onCreate and reused by showHead and every getView call.
     */
    private int colorSentBackground;
    private int colorQuantityRemainder;
    private int colorQuantityDone;

    private LinearLayout layoutRoot;
    private TextView textTemplate;
    private TextView textTemplNotice;
    private TextView textHeadNotice;
    private Button btnFilterContract;
    private TextView textFilterContract;
    private ListView listview;
    private TextView textListEmpty;

    /**
     * Only set once onCreateOptionsMenu has run; the change methods update their check marks.
     */
    private MenuItem mnuOrderLocation;
    private MenuItem mnuOrderWeight;
    private MenuItem mnuOrderCode;
    private MenuItem mnuOrderR;
    private MenuItem mnuShowClosed;
    private MenuItem mnuShowDetails;

    //---------------------------------------------------------------------------------------------

    private RecHead head;
    /**
     * Created in onCreate after the head is loaded, because reload queries rows by head.id.
     */
    private ListAdapter adapter;
    /**
     * Distinct contracts used by the current rows, rebuilt on every reload; RecIdName.ALL sits at
     * index 0 when there are two or more.
     */
    private List<RecIdName> listContractsInDoc;
    /**
     * Every known contract, loaded once; used only to resolve contract ids from rows to named
     * entries.
     */
    private List<RecIdName> listContractsAll;

    //---------------------------------------------------------------------------------------------

    private final BarcodeData transferBarcodeData = new BarcodeData();
    /**
     * transferBarcodeData (above) and transferGtin hold scan data while another activity is open,
     * so the result handler can still use the batch, dates, SSCC, quantity or GTIN of the scan
     * that started it.
     */
    private String transferGtin;

    //---------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_doc_templ);
            Log.d("DocTemplActivity", "Create");

            // The database must be open before loadHead and loadContracts below; onDestroy closes
            // it.
            sql.open(this);

            colorSentBackground = ContextCompat.getColor(this, R.color.sent_background);
            colorQuantityRemainder = ContextCompat.getColor(this, R.color.quantity_remainder);
            colorQuantityDone = ContextCompat.getColor(this, R.color.quantity_done);

            // Defaults when nothing is stored: location order, closed and done rows hidden, head
            // details shown.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            orderMode = preferences.getInt(PREF_ORDER_MODE, ORDER_LOCATION);
            showClosed = preferences.getBoolean(PREF_SHOW_CLOSED, false);
            showDetails = preferences.getBoolean(PREF_SHOW_DETAILS, true);

            layoutRoot = (LinearLayout) findViewById(R.id.layoutRoot);
            textTemplate = (TextView) findViewById(R.id.textTemplate);
            textTemplNotice = (TextView) findViewById(R.id.textTemplNotice);
            textHeadNotice = (TextView) findViewById(R.id.textHeadNotice);
            textFilterContract = (TextView) findViewById(R.id.textFilterContract);
            btnFilterContract = (Button) findViewById(R.id.btnFilterContract);
            btnFilterContract.setOnClickListener(v-> selectContract());
            textListEmpty = (TextView) findViewById(R.id.textListEmpty);
            listview = (ListView) findViewById(R.id.listView);
            // The position indexes the filtered list, so the row passed on is the one the user
            // sees.
            listview.setOnItemClickListener((parent, view, position, id) ->
                    clickOnRow(view, adapter.getItem(position)));

            // The head id comes from the caller's extras; every later query and the returned
            // result use head.id.
            String idhead = getIntent().getExtras().getString(EXTRAS_INOUT_ID);
            head = sql.loadHead(idhead);
            // The adapter is still null here; refreshTitle copes with that by showing "?" as the
            // row count.
            showHead();

            adapter = new ListAdapter(this);
            listview.setAdapter(adapter);
            // Must be loaded before reload, because addContractIfNeed looks up contract names in
            // this list.
            listContractsAll = sql.loadContracts();
            adapter.reload(false);

            // Registered last, so a scan is only handled once head and adapter are in place.
            scanner.setListener(this::onReceivedBarcode);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("DocTemplActivity", "Resume");
        scanner.onResume(this);
    }

    @Override
    protected void onPause() {
        Log.d("DocTemplActivity", "Pause");

        super.onPause();

        scanner.onPause(this);
    }

    @Override
    protected void onDestroy() {
        Log.d("DocTemplActivity", "Destroy");
        super.onDestroy();
        // The database is closed after the superclass has been destroyed; no query should run
        // after this.
        sql.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed sub-activities change nothing; only RESULT_OK results are applied.
        if (resultCode != RESULT_OK)
            return;

        try {
            // New and edited rows both go to saveRow, which tells them apart by the id and delete
            // extras from RowActivity.
            if (requestCode == REQ_HEAD_EDIT)
                saveHead(intent);
            else if (requestCode == REQ_ROW_NEW)
                saveRow(intent);
            else if (requestCode == REQ_ROW_EDIT)
                saveRow(intent);
            else if (requestCode == REQ_ITEM_SELECT)
                insertRowOnBarcode(intent);
            else if (requestCode == REQ_ITEM_ASSIGN)
                assignGtin(intent);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps references to the checkable items so later toggles can update them without
        // searching the menu again.
        getMenuInflater().inflate(R.menu.menu_doc_templ, menu);

        mnuOrderLocation = menu.findItem(R.id.mnuDocTemplOrderLocation);
        mnuOrderWeight = menu.findItem(R.id.mnuDocTemplOrderWeight);
        mnuOrderCode = menu.findItem(R.id.mnuDocTemplOrderCode);
        mnuOrderR = menu.findItem(R.id.mnuDocTemplOrderR);
        updateMenuOrder();

        mnuShowClosed = menu.findItem(R.id.mnuDocTemplShowClosed);
        mnuShowClosed.setChecked(showClosed);

        mnuShowDetails = menu.findItem(R.id.mnuDocTemplShowDetails);
        mnuShowDetails.setChecked(showDetails);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        try {
            // Failures from any action are shown to the user instead of crashing; the method
            // returns true in every case, so each item counts as handled.
            switch (item.getItemId()) {
                case R.id.mnuDocTemplHead:
                    editHead();
                    break;
                case R.id.mnuDocTemplSend:
                    sendDoc();
                    break;
                case R.id.mnuDocTemplDeleteDoc:
                    deleteDoc();
                    break;
                case R.id.mnuDocTemplDeleteRows:
                    deleteRows();
                    break;
                case R.id.mnuDocTemplOrderLocation:
                    changeOrderMode(ORDER_LOCATION);
                    break;
                case R.id.mnuDocTemplOrderWeight:
                    changeOrderMode(ORDER_WEIGHT);
                    break;
                case R.id.mnuDocTemplOrderCode:
                    changeOrderMode(ORDER_CODE);
                    break;
                case R.id.mnuDocTemplOrderR:
                    changeOrderMode(ORDER_R);
                    break;
                case R.id.mnuDocTemplShowClosed:
                    changeShowClosed();
                    break;
                case R.id.mnuDocTemplShowDetails:
                    changeDetails();
                    break;
            }
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
        return true;
    }

    /**
     * Checks the item for the current mode; if orderMode holds none of the four values, nothing is
     * checked.
     */
    private void updateMenuOrder() {
        if (orderMode == ORDER_LOCATION)
            mnuOrderLocation.setChecked(true);
        else if (orderMode == ORDER_WEIGHT)
            mnuOrderWeight.setChecked(true);
        else if (orderMode == ORDER_CODE)
            mnuOrderCode.setChecked(true);
        else if (orderMode == ORDER_R)
            mnuOrderR.setChecked(true);
    }

    /**
     * Selecting the mode already in use is ignored; otherwise the mode is saved, the menu updated
     * and the rows reloaded and scrolled to the top, because the order changed.
     */
    private void changeOrderMode(int newMode) {
        if (orderMode == newMode)
            return;

        orderMode = newMode;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt(PREF_ORDER_MODE, orderMode);
        editor.apply();

        updateMenuOrder();

        adapter.reload(true);
    }

    private String getOrder() {
        if (orderMode == ORDER_LOCATION)
            return "I.location asc,R.rownum asc";
        else if (orderMode == ORDER_WEIGHT)
            return "R.weight desc,R.rownum asc";
        else if (orderMode == ORDER_CODE)
            return "R.iditem asc,R.rownum asc";
        else
            return "R.rownum asc";
    }

    /**
     * Toggles, saves and reloads from the database with a scroll to the top, since rows may appear
     * or disappear.
     */
    private void changeShowClosed() {
        showClosed = !showClosed;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean(PREF_SHOW_CLOSED, showClosed);
        editor.apply();

        mnuShowClosed.setChecked(showClosed);
        adapter.reload(true);
    }

    /**
     * Only the head texts depend on this flag, so only showHead is redrawn and the list is not
     * reloaded.
     */
    private void changeDetails() {
        showDetails = !showDetails;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean(PREF_SHOW_DETAILS, showDetails);
        editor.apply();

        mnuShowDetails.setChecked(showDetails);
        showHead();
    }

    /**
     * Handles a scanned code; the boolean goes back to the scanner and is false whenever the scan
     * was not taken. The checks run in order: the activity can receive a scan, the document is not
     * sent, the code parses, it has a GTIN, and the GTIN is known locally.
     */
    private boolean onReceivedBarcode(final String codeFromScanner) {
        try {
            if (!scanner.checkActivityCanReceiveBarcode())
                return false;

            barcode.setBarcode(codeFromScanner);

            if (head.sent)
                return Utils.showAsyncMsgError(this, "Odoslaný doklad už nie je možné zmeniť");

            if (barcode.isError())
                return Utils.showAsyncMsgError(this, barcode.getError());

            Gtins listGtin = barcode.loadGtins();
            if (listGtin == null)
                return Utils.showAsyncMsgError(this, "Čiarový kód nemá GTIN");

            BarcodeInfo barcodeInfo = sql.loadBarcodeInfo(listGtin);
            // An unknown GTIN is not an error yet: the user may assign it to an item.
            if (barcodeInfo == null)
                return assignGtinWithAsk(listGtin);

            // Copied before both branches, because the many-items branch finishes later in
            // onActivityResult and reads the scan data from here.
            transferBarcodeData.load(barcode);
            // many means several items share this GTIN, so the user chooses one in ItemsActivity;
            // otherwise the single item and packing are used directly.
            if (barcodeInfo.many)
                return selectItemAndInsertRow(listGtin);
            else
                return insertRowOnBarcode(barcodeInfo.iditem, barcodeInfo.packing);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
            return false;
        }
    }

    /**
     * A GTIN can only be assigned when the barcode yields exactly one; with several, only an error
     * listing them is shown. Returns true once the question has been shown.
     */
    private boolean assignGtinWithAsk(final Gtins listGtin) throws Exception {
        if (listGtin.getList().size() > 1) {
            Utils.showAsyncMsgError(this, "Nenájdený tovar s čiarovým kódom " + listGtin.getStringShow());
            return false;
        }

        final String gtin = listGtin.getList().get(0);
        Utils.showAsyncAsk(this, "Nenájdený tovar s čiarovým kódom " + gtin + ".\nŽeláte si čiarový kód prideliť k tovaru?",
                () -> doSelectItemAndAssignGtin(gtin));
        return true;
    }

    /**
     * Stores the GTIN for assignGtin and opens ItemsActivity in assign mode; the chosen item comes
     * back under REQ_ITEM_ASSIGN.
     */
    private void doSelectItemAndAssignGtin(String gtin) {
        try {
            transferGtin = gtin;

            Intent intent = new Intent(this, ItemsActivity.class);
            intent.putExtra(ItemsActivity.EXTRAS_IN_MODE, ItemsActivity.MODE_ASSIGN);
            startActivityForResult(intent, REQ_ITEM_ASSIGN);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * Binds the GTIN kept in transferGtin to the returned item, and GtinAssigner asks for the
     * packing; no row is inserted here, so the user scans again to add one.
     */
    private void assignGtin(Intent intent) throws Exception {
        String iditem = intent.getExtras().getString("id");
        GtinAssigner.assignAsyncWithSelectPacking(this, sql, transferGtin, iditem);
    }

    /**
     * Result of the item choice made for a many-items barcode: the item id and packing extras feed
     * the same path as a direct scan.
     */
    private void insertRowOnBarcode(Intent intent) throws Exception {
        String iditem = intent.getExtras().getString("id");
        int packing = intent.getExtras().getInt("packing");
        insertRowOnBarcode(iditem, packing);
    }

    /**
     * Matches a scanned item to a template row and opens RowActivity for a new record, prefilled
     * from transferBarcodeData. An item missing from the database, absent from the rows in the
     * contract filter, or found only on a closed row gives an error instead.
     */
    private boolean insertRowOnBarcode(String iditem, int packing) throws Exception {
        RecItemFull itemFull = sql.loadItem(iditem);
        if (!itemFull.exists)
            return Utils.showAsyncMsgError(this, "Neexistujúci tovar " + iditem);

        RecTemplRow rowForUse = findRowForUse(itemFull.id);
        if (rowForUse == null) {
            // The message names the active contract filter, because a row under another contract
            // is not searched.
            String contract = adapter.getFilterCodeContract();
            String askMore = contract == null ? "V požiadavke nie je tovar\n" + itemFull.id + " - " + itemFull.name :
                    "V požiadavke pre zákazku " + contract + " nie je tovar\n" + itemFull.id + " - " + itemFull.name;
            return Utils.showAsyncMsgError(this, askMore);
        }

        if (rowForUse.closed)
            return Utils.showAsyncMsgError(this, "Uzatvorený riadok už nie je možné zmeniť");

        BigDecimal remainder = rowForUse.calcRemainder();
        insertRow(rowForUse.iditem, rowForUse.id, rowForUse.store, rowForUse.centre, rowForUse.contract, rowForUse.calctag, remainder, packing, transferBarcodeData);
        return true;
    }

    /**
     * Searches every loaded row, so rows hidden by the closed/done view filter still match, but
     * only within the contract filter. The first matching row that is not done wins, even if it is
     * closed, in which case the caller refuses it. Otherwise the last done match is returned.
     * Example: rows A (done) and B (open) for one item give B; if only A exists, A is used.
     */
    private RecTemplRow findRowForUse(String iditem) {
        RecTemplRow forDone = null;
        for (RecTemplRow row : adapter.listDataAll)
            if (adapter.isInFilterContract(row) && iditem.equals(row.iditem)) {
                if (row.done)
                    forDone = row;
                else
                    return row;
            }

        return forDone;
    }

    /**
     * Counts rows neither done nor closed across all loaded rows, ignoring both filters; sendDoc
     * uses it to warn about unfinished rows.
     */
    private int calcRemainderRows() {
        int sum = 0;
        for (RecTemplRow row : adapter.listDataAll)
            if (!row.done && !row.closed)
                sum = sum + 1;

        return sum;
    }

    /**
     * Opens item selection restricted to the encoded GTINs; the choice returns under
     * REQ_ITEM_SELECT. False is returned to the scanner because no row was inserted yet.
     */
    private boolean selectItemAndInsertRow(Gtins listGtin) {
        Intent intent = new Intent(this, ItemsActivity.class);
        intent.putExtra(ItemsActivity.EXTRAS_IN_MODE, ItemsActivity.MODE_SELECT);
        intent.putExtra("gtins", listGtin.encodeToString());
        startActivityForResult(intent, REQ_ITEM_SELECT);
        return false;
    }

    private boolean sendDoc() throws Exception {
        // A document with no rows can't be sent.
        boolean noRows = sql.loadRowsCount(head.id) == 0;
        if (noRows)
            return Utils.showAsyncMsgError(this, "Doklad ešte nemá žiaden záznam");

        // A sent document gets a resend warning; an unsent one with, for example, 3 unfinished
        // rows gets that count put before the question.
        String msg = "Naozaj si želáte odoslať doklad " + head.docnum + "?";
        if (head.sent)
            msg = "Doklad už bol odoslaný.\nNaozaj si želáte odoslať doklad " + head.docnum + " ešte raz?";
        else {
            int remainderRows = calcRemainderRows();
            if (remainderRows > 0)
                msg = "V doklade sú nevybavené riadky, počet: " + remainderRows + ".\n" + msg;
        }

        Utils.showAsyncAsk(this, msg, this::sendDocForce);
        return true;
    }

    /**
     * Work runs off the UI thread: it loads all records of the head in row-number order and sends
     * them with the head through DataRest. onSuccess redraws the head, whose background reflects
     * head.sent, refreshes the list and marks the result changed.
     */
    private void sendDocForce() {
        new AsyncTaskWait(this, "Odosielanie dokladu") {
            @Override
            protected void work() throws Exception {
                DataSettings settings = DataSettings.get(getActivity());
                DataRest dataRest = new DataRest();
                List<RecRow> rows = sql.loadRows(head.id, "rownum asc");
                dataRest.sendDocAlone(sql, settings, head, rows);
            }

            @Override
            protected void onSuccess() {
                Utils.showAsyncMsgSuccess(getActivity(), "Odoslanie dokladu prebehlo úspešne");
                showHead();
                adapter.notifyDataSetChanged();
                setResultChanged();
            }
        }.execute();
    }

    /**
     * Deletes the records of all rows, not the template rows; sent documents are refused before
     * asking.
     */
    private boolean deleteRows() {
        if (head.sent)
            return Utils.showAsyncMsgError(this, "Odoslaný doklad už nie je možné zmeniť");

        Utils.showAsyncAsk(this, "Naozaj si želáte zmazať všetky záznamy v tomto doklade?", this::deleteRowsForce);
        return true;
    }

    /**
     * Reloads without scrolling, so the user stays at the same place in the list.
     */
    private void deleteRowsForce() {
        try {
            sql.deleteRows(head.id);
            setResultChanged();
            adapter.reload(false);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * Deleting is allowed even for sent documents; an unsent one gets an extra warning in the
     * question.
     */
    private void deleteDoc() {
        String msg = "Naozaj si želáte zmazať doklad " + head.docnum + "?";
        if (!head.sent)
            msg = "Doklad ešte nebol odoslaný.\n" + msg;

        Utils.showAsyncAsk(this, msg, this::deleteDocForce);
    }

    /**
     * For an unsent document the server-side template is unlocked first; if that call throws, the
     * local delete below is skipped, so nothing is deleted while the template stays locked. On
     * success the activity closes, as its head no longer exists.
     */
    private void deleteDocForce() {
        new AsyncTaskWait(this, "Mazanie dokladu") {
            @Override
            protected void work() throws Exception {
                //ked doklad nie je odoslany, tak odomkni sablonu dokladu
                if (!head.sent) {
                    DataSettings settings = DataSettings.get(getActivity());
                    DataRest dataRest = new DataRest();
                    dataRest.setTemplUnlock(settings, head.t_type, head.id);
                }

                sql.deleteDoc(head.id, true);
            }

            @Override
            protected void onSuccess() {
                Utils.showAsyncMsgSuccess(getActivity(), "Doklad bol zmazaný");
                setResultChanged();
                getActivity().finish();
            }
        }.execute();
    }

    /**
     * Sets RESULT_OK with the head id so the caller learns which document changed; it is called
     * after every change, and repeated calls just set the same result again.
     */
    private void setResultChanged() {
        Intent intent = new Intent();
        intent.putExtra(EXTRAS_INOUT_ID, head.id);
        setResult(RESULT_OK, intent);
    }

    /**
     * Redraws the title and head texts; with details off each text is null, which setTextOrHide
     * uses to hide its view. A sent document gets the sent background.
     */
    private void showHead() {
        refreshTitle();

        String word = "podľa ";

        // A fixed word is put before the template document; addPrefix combines them.
        String txt1 = showDetails ? Utils.addPrefix(word, head.t_doc) : null;
        String txt2 = showDetails ? Utils.toOneLine(head.t_notice) : null;
        String txt3 = showDetails ? Utils.toOneLine(head.notice) : null;

        Utils.setTextOrHide(textTemplate, txt1);
        Utils.setTextOrHide(textTemplNotice, txt2);
        Utils.setTextOrHide(textHeadNotice, txt3);

        layoutRoot.setBackgroundColor(head.sent ? colorSentBackground : Color.WHITE);
    }

    /**
     * Sent documents can't be edited. The head fields go to HeadActivity under these keys, and
     * saveHead reads back the same keys, including "docnun".
     */
    private boolean editHead() {
        if (head.sent)
            return Utils.showAsyncMsgError(this, "Odoslaný doklad už nie je možné zmeniť");

        Intent intent = new Intent(this, HeadActivity.class);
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
     * Only the document number, category, external document and notice are taken back; the other
     * head fields keep their values. The screen is refreshed before the save, so if saving throws,
     * the shown values are ahead of the database.
     */
    private void saveHead(Intent intent) throws Exception {
        head.docnum = intent.getExtras().getInt("docnun");
        head.category = intent.getExtras().getString("category");
        head.extdoc = intent.getExtras().getString("extdoc");
        head.notice = intent.getExtras().getString("notice");
        showHead();

        sql.saveHead(head);
        setResultChanged();
    }

    /**
     * Opens the row action menu at the tapped view; sent documents are refused. The close item's
     * check mark shows the row's current closed state.
     */
    private boolean clickOnRow(View holderView, final RecTemplRow row) {
        if (head.sent)
            return Utils.showAsyncMsgError(this, "Odoslaný doklad už nie je možné zmeniť");

        PopupMenu popupMenu = new PopupMenu(this, holderView);
        Menu menu = popupMenu.getMenu();
        popupMenu.getMenuInflater().inflate(R.menu.menu_row_templ, menu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onRowMenuItem(item, row);
            }
        });

        MenuItem mnuClose = menu.findItem(R.id.mnuRowTemplClose);
        mnuClose.setChecked(row.closed);

        popupMenu.show();
        return true;
    }

    /**
     * Dispatches row menu actions; returns true for every item, so the popup treats each as
     * handled.
     */
    public boolean onRowMenuItem(final MenuItem item, final RecTemplRow row) {
        switch (item.getItemId()) {
            case R.id.mnuRowTemplNew:
                insertRow(row);
                break;
            case R.id.mnuRowTemplEdit:
                editRow(row);
                break;
            case R.id.mnuRowTemplDelete:
                deleteRow(row);
                break;
            case R.id.mnuRowTemplClose:
                changeCloseRow(row);
                break;
            case R.id.mnuRowSklPlaces:
                showPlaces(row);
                break;
            case R.id.mnuRowSklItemDetail:
                ItemDetail.showDetailAsync(this, sql, row.iditem);
                break;
        }

        return true;
    }

    /**
     * Manual insert from the row menu: transferBarcodeData is reset so no batch, dates or quantity
     * from an earlier scan leak in, and the base packing is used.
     */
    private boolean insertRow(final RecTemplRow row) {
        if (row.closed)
            return Utils.showAsyncMsgError(this, "Uzatvorený riadok už nie je možné zmeniť");

        BigDecimal remainder = row.calcRemainder();
        transferBarcodeData.init();
        insertRow(row.iditem, row.id, row.store, row.centre, row.contract, row.calctag, remainder, Packing.BASE, transferBarcodeData);
        return true;
    }

    /**
     * Reopening a closed row only needs confirmation; closing is refused for a row that is already
     * done.
     */
    private boolean changeCloseRow(final RecTemplRow row) {
        if (row.closed) {
            Utils.showAsyncAsk(this, "Naozaj si želáte označiť riadok za neuzatvorený?", () -> changeCloseRowForce(row));
        } else {
            if (row.done)
                return Utils.showAsyncMsgError(this, "Riadok už je vybavený");

            Utils.showAsyncAsk(this, "Naozaj si želáte označiť riadok za uzatvorený?", () -> changeCloseRowForce(row));
        }

        return true;
    }

    /**
     * Flips the stored closed flag. When closed rows are shown, the row stays in the list, so only
     * a redraw is needed; otherwise a reload drops the row from, or brings it back into, the
     * filtered list.
     */
    private void changeCloseRowForce(final RecTemplRow row) {
        try {
            sql.updateRowTemplateClosed(row, !row.closed);
            setResultChanged();

            if (showClosed)
                adapter.notifyDataSetChanged();
            else
                adapter.reload(false);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * Removes the records filed against the template row, not the template row; closed rows are
     * refused.
     */
    private boolean deleteRow(final RecTemplRow row) {
        if (row.closed)
            return Utils.showAsyncMsgError(this, "Uzatvorený riadok už nie je možné zmeniť");

        Utils.showAsyncAsk(this, "Naozaj si želáte zmazať záznamy riadka?", () -> deleteRowForce(row));
        return true;
    }

    private void deleteRowForce(final RecTemplRow row) {
        try {
            sql.deleteRowsForTemplRow(row.id);
            setResultChanged();
            adapter.reload(false);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * RowSelector lets the user pick one of the row's records asynchronously; the pick then opens
     * RowActivity through editRow(row, rec).
     */
    private boolean editRow(final RecTemplRow row) {
        try {
            RowSelector selector = new RowSelector();
            selector.selectAsync(this, sql, row, new RowSelector.SelectListener() {
                @Override
                public void onSelected(RecRow rec) {
                    editRow(row, rec);
                }
            });
            return true;
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
            return false;
        }
    }

    /**
     * Adds the edited record's own quantity back to the row's remainder, because that quantity is
     * already counted as used. Example: if calcRemainder gives 3 and the record quantity is "4",
     * RowActivity gets 7. Returns null when there is no template row.
     */
    private BigDecimal calcRemainderPure(RecTemplRow rowTempl, final RecRow rowRec) {
        if (rowTempl == null)
            return null;

        BigDecimal result = rowTempl.calcRemainder();
        if (rowRec != null)
            result = result.add(Utils.numFromStr(rowRec.quantity));

        return result;
    }

    /**
     * A quantity read from the barcode takes precedence over the remainder, and only then is the
     * given packing kept; otherwise the base packing applies. Example: remainder 5 and no barcode
     * quantity give "5" in base packing; a barcode quantity of 2 gives "2" in the passed packing.
     * "1" is used when both are null.
     */
    private boolean insertRow(String iditem, String idtempl, String store, String centre, String contract, String calctag, BigDecimal remainder, int initial_packing, BarcodeData barcodeData) {
        BigDecimal def_quantity = barcodeData.quantity == null ? remainder : barcodeData.quantity;
        int def_initial_packing = barcodeData.quantity == null ? Packing.BASE : initial_packing;
        String quantity = def_quantity == null ? "1" : Utils.numToStr(def_quantity);

        String batch = barcodeData.batch;
        String made = Utils.dateToText(barcodeData.made);
        String expire = Utils.dateToText(barcodeData.expire);
        String sscc = barcodeData.sscc;

        Intent intent = new Intent(this, RowActivity.class);
        // Id 0 tells RowActivity this is a new record.
        intent.putExtra("id", (long) 0);
        intent.putExtra("idtempl", idtempl);
        intent.putExtra("ttype", head.t_type);
        intent.putExtra("iditem", iditem);
        intent.putExtra("receive", isQuantityReceive());
        intent.putExtra("store", store);
        intent.putExtra("quantinty", quantity);
        intent.putExtra("batch", batch);
        intent.putExtra("made", made);
        intent.putExtra("expire", expire);
        intent.putExtra("sscc", sscc);
        intent.putExtra("centre", centre);
        intent.putExtra("contract", contract);
        intent.putExtra("calctag", calctag);
        intent.putExtra("initial_packing", def_initial_packing);
        intent.putExtra("remainder", Utils.numToStr(remainder));
        startActivityForResult(intent, REQ_ROW_NEW);
        return true;
    }

    /**
     * Prefills RowActivity from the chosen record; the store comes from the template row, and
     * initial_packing -1 is sent instead of a packing.
     */
    private void editRow(RecTemplRow rowTempl, RecRow rowRec) {
        BigDecimal remainder = calcRemainderPure(rowTempl, rowRec);

        Intent intent = new Intent(this, RowActivity.class);
        intent.putExtra("id", rowRec.id);
        intent.putExtra("idtempl", rowRec.idtempl);
        intent.putExtra("ttype", head.t_type);
        intent.putExtra("iditem", rowRec.iditem);
        intent.putExtra("receive", isQuantityReceive());
        intent.putExtra("store", rowTempl.store);
        intent.putExtra("quantinty", rowRec.quantity);
        intent.putExtra("batch", rowRec.batch);
        intent.putExtra("made", rowRec.made);
        intent.putExtra("expire", rowRec.expire);
        intent.putExtra("sscc", rowRec.sscc);
        intent.putExtra("place", rowRec.place);
        intent.putExtra("centre", rowRec.centre);
        intent.putExtra("contract", rowRec.contract);
        intent.putExtra("calctag", rowRec.calctag);
        intent.putExtra("notice", rowRec.notice);
        intent.putExtra("initial_packing", -1);
        intent.putExtra("remainder", Utils.numToStr(remainder));
        startActivityForResult(intent, REQ_ROW_EDIT);
    }

    /**
     * RowActivity returns either a delete request or the full record under the same keys sent to
     * it; the record is tied to this head and saved. Both cases report a change and reload the
     * list without scrolling.
     */
    private void saveRow(Intent intent) throws Exception {
        boolean isDelete = intent.getExtras().getBoolean("delete");
        if (isDelete) {
            String id = intent.getExtras().getString("id");
            String idtempl = intent.getExtras().getString("idtempl");
            sql.deleteRow(idtempl, id);
        } else {
            RecRow row = new RecRow();
            row.idhead = head.id;
            row.idtempl = intent.getExtras().getString("idtempl");
            row.id = intent.getExtras().getString("id");
            row.iditem = intent.getExtras().getString("iditem");
            row.quantity = intent.getExtras().getString("quantinty");
            row.batch = intent.getExtras().getString("batch");
            row.made = intent.getExtras().getString("made");
            row.expire = intent.getExtras().getString("expire");
            row.sscc = intent.getExtras().getString("sscc");
            row.place = intent.getExtras().getString("place");
            row.centre = intent.getExtras().getString("centre");
            row.contract = intent.getExtras().getString("contract");
            row.calctag = intent.getExtras().getString("calctag");
            row.notice = intent.getExtras().getString("notice");

            sql.saveRow(row);
        }

        setResultChanged();
        adapter.reload(false);
    }

    /**
     * The document category decides between receiving and issuing; this picks the RowActivity mode
     * and the places screen.
     */
    private boolean isQuantityReceive() {
        return DocCategory.isReceive(head.category);
    }

    /**
     * Loads the item once per row object and caches it on the row until reload replaces the rows.
     * A failed load stores a placeholder whose name is the exception text, so drawing still works
     * and the error shows in the list.
     */
    private void loadItemFull(RecTemplRow row) {
        if (row.itemFull != null)
            return;

        try {
            row.itemFull = sql.loadItem(row.iditem);
        } catch (Throwable e) {
            row.itemFull = new RecItemFull();
            row.itemFull.name = e.toString();
        }
    }

    /**
     * Receiving documents open PlacesInActivity with the basic item data; others open
     * PlacesOutActivity, which also gets packing and pallet units, their values and flags. choose
     * is false in both.
     */
    private void showPlaces(RecTemplRow row) {
        try {
            loadItemFull(row);

            if(isQuantityReceive()) {
                Intent intent = new Intent(this, PlacesInActivity.class);
                intent.putExtra("choose", false);
                intent.putExtra("store", row.store);
                intent.putExtra("item_id", row.iditem);
                intent.putExtra("item_name", row.itemFull.name);
                intent.putExtra("item_unit", row.itemFull.unit);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, PlacesOutActivity.class);
                intent.putExtra("choose", false);
                intent.putExtra("store", row.store);
                intent.putExtra("item_id", row.iditem);
                intent.putExtra("item_name", row.itemFull.name);
                intent.putExtra("item_unit", row.itemFull.unit);
                intent.putExtra("item_pck_unit", row.itemFull.pckunit);
                intent.putExtra("item_pck_value", row.itemFull.pckvalue);
                intent.putExtra("item_pal_unit", row.itemFull.palunit);
                intent.putExtra("item_pal_value", row.itemFull.palvalue);
                intent.putExtra("item_flags", row.itemFull.flags);
                startActivity(intent);
            }
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * The count is the number of rows visible after filtering; "?" is shown until the adapter has
     * loaded data.
     */
    private void refreshTitle() {
        String cnt = adapter == null || adapter.listDataFiltered == null ? "?" : Integer.toString(adapter.getCount());
        String title = head.getCategoryName() + " " + head.getNumAndDate() + " (" + cnt + ")";
        getSupportActionBar().setTitle(title);
    }

    /**
     * With no contracts known at all, the contract line and button are hidden. Otherwise the
     * picker appears only when listContractsInDoc has more than one entry, that is ALL plus at
     * least two contracts.
     */
    private void reshowContracts() {
        if (listContractsAll.isEmpty()) {
            textFilterContract.setText(null);
            textFilterContract.setVisibility(View.GONE);
            btnFilterContract.setVisibility(View.GONE);
        } else {
            textFilterContract.setText("Zákazka: " + adapter.filterContract.toString());

            boolean show = listContractsInDoc.size() > 1;
            textFilterContract.setVisibility(show ? View.VISIBLE : View.GONE);
            btnFilterContract.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The user picks from the contracts in this document; the choice refilters in memory without a
     * database query.
     */
    private void selectContract() {
        try {
            RecIdNameSelector selector = new RecIdNameSelector();
            selector.selectAsync(this, "Zákazka", listContractsInDoc, recIdName-> adapter.changeFilterContract(recIdName));
        } catch(Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    //---------------------------------------------------------------------------------------------

    public class ListAdapter extends BaseAdapter {
        /**
         * Every template row of the head in the current order, ignoring filters; findRowForUse and
         * calcRemainderRows read this list.
         */
        private List<RecTemplRow> listDataAll;
        /**
         * Rows actually shown; null while reloading, and then getCount reports 0.
         */
        private List<RecTemplRow> listDataFiltered;
        /**
         * RecIdName.ALL is a sentinel compared by identity and means no contract filter.
         */
        private RecIdName filterContract = RecIdName.ALL;

        /**
         * One calculator reused for every drawn row; its results are read right after calc.
         */
        private final QuantityData qd = new QuantityData();

        private final LayoutInflater layoutInflater;

        public ListAdapter(Activity activity) {
            layoutInflater = activity.getLayoutInflater();
        }

        /**
         * Clears both lists first so a failed query leaves no stale rows behind. Rows are queried
         * in getOrder order, the contracts are rebuilt, and the filter is applied before the view
         * is refreshed.
         */
        public void reload(boolean toTopAfter) {
            try {
                listDataAll = null;
                listDataFiltered = null;

                String order = getOrder();

                listDataAll = sql.loadTemplRows(head.id, order);

                extractContractsInDoc();

                // With one contract or none the picker is hidden, so a filter left from before is
                // dropped to keep it from hiding rows.
                if (listContractsInDoc.size() <= 1)
                    filterContract = RecIdName.ALL;

                listDataFiltered = filterData(listDataAll);

                afterChanged(toTopAfter);
            } catch (Throwable e) {
                Utils.showAsyncException(DocTemplActivity.this, e);
            }
        }

        /**
         * Title first, as it shows the new count; then the empty state and contract picker, and
         * finally the list redraw. toTopAfter scrolls back to the first row.
         */
        private void afterChanged(boolean toTopAfter) {
            refreshTitle();
            resolveEmpty();
            reshowContracts();
            notifyDataSetChanged();

            if (toTopAfter)
                listview.setSelection(0);
        }

        /**
         * Refilters the rows already loaded; order and contents don't change, so no database query
         * is needed.
         */
        private void changeFilterContract(RecIdName newFilter) {
            filterContract = newFilter;
            listDataFiltered = null;
            listDataFiltered = filterData(listDataAll);

            afterChanged(false);
        }

        /**
         * With no contract filter and closed rows shown, the loaded list itself is returned, so
         * the two fields then point to the same object. Otherwise a new list keeps the rows that
         * pass both filters, in their order.
         */
        private List<RecTemplRow> filterData(List<RecTemplRow> listAll) {
            if (filterContract == RecIdName.ALL) {
                if (showClosed) {
                    return listAll;
                }
            }

            List<RecTemplRow> listFiltered = new ArrayList<>(listAll.size());
            for (RecTemplRow row : listAll)
                if (isInFilterClosed(row) && isInFilterContract(row))
                    listFiltered.add(row);

            return listFiltered;
        }

        /**
         * When closed rows are hidden, done rows are hidden too.
         */
        private boolean isInFilterClosed(RecTemplRow row) {
            if (showClosed)
                return true;
            else
                return !row.closed && !row.done;
        }

        /**
         * Rows match by contract id through isId; RecIdName.ALL matches every row.
         */
        private boolean isInFilterContract(RecTemplRow row) {
            if (filterContract == RecIdName.ALL)
                return true;
            else
                return filterContract.isId(row.contract);
        }

        /**
         * Builds the distinct, sorted contracts of the loaded rows and puts ALL first only when
         * there are at least two to choose between.
         */
        private void extractContractsInDoc() {
            if (listContractsInDoc == null)
                listContractsInDoc = new ArrayList<>();
            else
                listContractsInDoc.clear();

            for (RecTemplRow row : listDataAll) {
                addContractIfNeed(listContractsInDoc, row.contract);
            }

            Collections.sort(listContractsInDoc);
            if (listContractsInDoc.size() > 1)
                listContractsInDoc.add(0, RecIdName.ALL);
        }

        /**
         * Skips ids already listed. An empty contract id maps to RecIdName.EMPTY, and an id
         * missing from listContractsAll gets a placeholder entry with a fixed name.
         */
        private void addContractIfNeed(List<RecIdName> existList, String idContract) {
            RecIdName find = findContract(existList, idContract);
            if (find != null)
                return;

            RecIdName newContract;
            if (Utils.isEmpty(idContract)) {
                newContract = RecIdName.EMPTY;
            } else {
                RecIdName add = findContract(listContractsAll, idContract);
                newContract = add != null ? add : new RecIdName(idContract, "Neexistujúca zákazka");
            }

            existList.add(newContract);
        }

        private RecIdName findContract(List<RecIdName> list, String id) {
            for (RecIdName rec : list)
                if (rec.isId(id))
                    return rec;
            return null;
        }

        /**
         * Null when no filter is active; used only to word the missing-item message.
         */
        private String getFilterCodeContract() {
            if (filterContract == RecIdName.ALL)
                return null;
            else
                return filterContract.toString();
        }

        /**
         * Swaps the list for the empty-list text when no row passes the filters.
         */
        private void resolveEmpty() {
            boolean empty = getCount() == 0;
            textListEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
            listview.setVisibility(empty ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getCount() {
            return listDataFiltered == null ? 0 : listDataFiltered.size();
        }

        @Override
        public RecTemplRow getItem(int i) {
            return listDataFiltered.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position is used as the id, as rows are only looked up by position.
            return i;
        }

        /**
         * Reuses recycled views through ViewHolder, loads the item on first draw and fills texts,
         * quantities and remainder styling for one filtered row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_row_templ, null);

                holder = new ViewHolder();
                holder.textStore = (TextView) convertView.findViewById(R.id.textStore);
                holder.textIditem = (TextView) convertView.findViewById(R.id.textIditem);
                holder.textWeightAndRow = (TextView) convertView.findViewById(R.id.textWeightAndRow);
                holder.textLocation = (TextView) convertView.findViewById(R.id.textLocation);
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

            RecTemplRow row = listDataFiltered.get(position);
            loadItemFull(row);

            holder.textStore.setText(row.store);
            holder.textIditem.setText(row.iditem);
            String txtW = row.formatWeightWithUnit();
            String txtR = "(r." + row.rownum + ")";
            // A row with weight text W and rownum 5 shows "W (r.5)"; without weight only "(r.5)".
            holder.textWeightAndRow.setText(txtW == null ? txtR : txtW + " " + txtR);
            Utils.setTextOrHide(holder.textBarcode, row.itemFull.barcode);
            Utils.setTextOrHide(holder.textLocation, row.itemFull.location);
            Utils.setTextOrHide(holder.textName, row.itemFull.name);
            Utils.setTextOrHide(holder.textNotice, row.notice);

            qd.calc(row);
            holder.textQuantityTempl.setText(qd.need);
            holder.textQuantityUsed.setText(qd.used);
            holder.textQuantityRemainder.setText(qd.remainder);
            // Both branches set the strike-through explicitly, because a recycled view keeps the
            // flags of the row it showed before.
            holder.textQuantityRemainder.setTextColor(row.done ? colorQuantityDone : colorQuantityRemainder);
            if (row.closed)
                holder.textQuantityRemainder.setPaintFlags(holder.textQuantityRemainder.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            else
                holder.textQuantityRemainder.setPaintFlags(holder.textQuantityRemainder.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

            return convertView;
        }
    }

    /**
     * Caches the view lookups of one list item; stored as the item view's tag.
     */
    private class ViewHolder {
        private TextView textStore;
        private TextView textIditem;
        private TextView textWeightAndRow;
        private TextView textLocation;
        private TextView textBarcode;
        private TextView textName;
        private TextView textNotice;
        private TextView textQuantityTempl;
        private TextView textQuantityUsed;
        private TextView textQuantityRemainder;
    }
}
