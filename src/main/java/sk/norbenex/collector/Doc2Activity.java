/*
 * Shows one document's template rows (the requested items) in a list, and lets the user add, edit,
 * delete and close the records filed against them, either by tapping a row or by scanning a
 * barcode. A scan goes through Barcode and a DataSql lookup to find an item, then opens
 * RowActivity with a prefilled quantity. RowActivity's answer comes back in onActivityResult, is
 * saved through sql, and the list is reloaded. The head record is loaded once in onCreate from the
 * id extra, and most edits are refused once it is marked sent. The sort order, closed-row
 * visibility and detail display are kept in default shared preferences, and every change sets an
 * OK result carrying the head id.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import sk.norbenex.collector.data.BarcodeData;
import sk.norbenex.collector.data.BarcodeInfo;
import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.QuantityData;
import sk.norbenex.collector.data.RecHead;
import sk.norbenex.collector.data.RecItemFull;
import sk.norbenex.collector.data.RecRow;
import sk.norbenex.collector.data.RecTemplRow;

public final class Doc2Activity extends AppCompatActivity
{
    /**
     * Used twice: to read the document id from the launching intent in onCreate, and to return the
     * head id in setResultChanged.
     */
    public static final String EXTRAS_INOUT_ID = "id";

    /**
     * Opened in onCreate and closed in onDestroy. Every load and save in this activity goes
     * through it, so it must not be used after onDestroy.
     */
    private final DataSql sql = new DataSql();
    private final Scanner scanner = new Scanner();
    private final Barcode barcode = new Barcode();
    /**
     * Holds the quantity, batch and dates taken from the last scan until RowActivity is opened. It
     * must outlive the scan because an item chosen later through REQ_ITEM_SELECT reuses it;
     * insertRow(RecTemplRow) resets it for manual entries.
     */
    private final BarcodeData transferBarcodeData = new BarcodeData();
    /**
     * A GTIN waiting for the user to pick an item. It is set in doSelectItemAndAssignGtin and read
     * in assignGtin when the REQ_ITEM_ASSIGN result arrives.
     */
    private String transferGtin;

    /**
     * Request codes passed to startActivityForResult and dispatched in onActivityResult.
     * REQ_ROW_NEW and REQ_ROW_EDIT share the same save path.
     */
    private static final int REQ_HEAD_EDIT = 0;
    private static final int REQ_ROW_NEW = 1;
    private static final int REQ_ROW_EDIT = 2;
    private static final int REQ_ITEM_SELECT = 3;
    private static final int REQ_ITEM_ASSIGN = 4;

    private LinearLayout layoutRoot;

    private TextView textTemplate;
    private TextView textTemplNotice;
    private TextView textHeadNotice;
    private ListView listview;
    private ListAdapter adapter;

    private RecHead head;
    private int colorSentBackground;
    private int colorQuantityRemainder;
    private int colorQuantityDone;

    /**
     * Holds one of the ORDER_ constants and is persisted under "Docs2OrderMode". getOrder turns it
     * into the sort clause for loadTemplRows.
     */
    private int orderMode;
    private static final int ORDER_KO = 0;
    private static final int ORDER_R = 1;
    private static final int ORDER_CODE = 2;
    /**
     * When false, the adapter hides rows that are closed or done; when true, every template row is
     * listed.
     */
    private boolean showClosed;
    /**
     * Controls whether the template reference and the two notices are shown below the title.
     */
    private boolean showDetails;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // A failure anywhere in setup is shown through Utils rather than propagating out of
        // onCreate.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_doc2);
            Log.d("DocActivity", "Create");

            // The database must be open before the head is loaded and before the adapter's first
            // reload.
            sql.open(this);

            colorSentBackground = ContextCompat.getColor(this, R.color.sent_background);
            colorQuantityRemainder = ContextCompat.getColor(this, R.color.quantity_remainder);
            colorQuantityDone = ContextCompat.getColor(this, R.color.quantity_done);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            orderMode = prefs.getInt("Docs2OrderMode", ORDER_KO);
            showClosed = prefs.getBoolean("Doc2ShowClosed", false);
            showDetails = prefs.getBoolean("Doc2ShowDetails", true);

            layoutRoot = (LinearLayout) findViewById(R.id.layoutRoot);
            textTemplate = (TextView) findViewById(R.id.textTemplate);
            textTemplNotice = (TextView) findViewById(R.id.textTemplNotice);
            textHeadNotice = (TextView) findViewById(R.id.textHeadNotice);

            listview = (ListView) findViewById(R.id.listView);
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position is resolved through the adapter, so the click yields a row from
                    // the filtered list.
                    clickOnRow(view, adapter.getItem(position));
                }
            });

            // If the launching intent has no extras, getExtras returns null and the catch below
            // reports the resulting exception.
            String strId = getIntent().getExtras().getString(EXTRAS_INOUT_ID);
            head = sql.loadHead(strId);
            // The adapter does not exist yet at this point, so refreshTitle shows "?" as the row
            // count until reloadAll replaces it.
            showHead();

            // reloadAll reads head.id and the current order, so the adapter is created only after
            // the head is loaded.
            adapter = new ListAdapter(this);
            adapter.reloadAll();
            listview.setAdapter(adapter);

            // Scanned codes are routed to onReceivedBarcode, whose boolean result is ignored here.
            scanner.setListener(new Scanner.ScannerListener() {
                @Override
                public void onBarcode(String s) {
                    onReceivedBarcode(s);
                }
            });
        }
        catch (Throwable e) { Utils.showAsyncException(this, e); }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d("DocActivity", "Resume");
        // The scanner is started and stopped together with the activity's foreground state.
        scanner.onResume(this);
    }

    @Override
    protected void onPause()
    {
        Log.d("DocActivity", "Pause");
        super.onPause();
        scanner.onPause(this);
    }

    @Override
    protected void onDestroy()
    {
        Log.d("DocActivity", "Destroy");
        super.onDestroy();
        // The database is closed last, after the platform teardown.
        sql.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled child activities are ignored. Nothing is saved, and transferGtin and
        // transferBarcodeData keep their values.
        if (resultCode != RESULT_OK) return;

        try
        {
            // REQ_ITEM_SELECT continues a scan with the item chosen in ItemsActivity.
            // REQ_ITEM_ASSIGN links the pending transferGtin to the chosen item.
            if (requestCode == REQ_HEAD_EDIT) saveHead(data);
            else if (requestCode == REQ_ROW_NEW) saveRow(data);
            else if (requestCode == REQ_ROW_EDIT) saveRow(data);
            else if (requestCode == REQ_ITEM_SELECT) insertRowOnBarcode(data);
            else if (requestCode == REQ_ITEM_ASSIGN) assignGtin(data);
        }
        catch (Throwable e) { Utils.showAsyncException(this, e); }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_doc2, menu);
        // The items are kept in fields because updateMenuOrder, changeClosed and changeDetails set
        // their checked state later; those calls need this method to have run first.
        mnuOrderKo = menu.findItem(R.id.mnuOrderKo);
        mnuOrderR = menu.findItem(R.id.mnuOrderR);
        mnuOrderCode = menu.findItem(R.id.mnuOrderCode);
        updateMenuOrder();
        mnuShowClosed = menu.findItem(R.id.mnuShowClosed);
        mnuShowClosed.setChecked(showClosed);
        mnuShowDetails = menu.findItem(R.id.mnuShowDetails);
        mnuShowDetails.setChecked(showDetails);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try {
            int id = item.getItemId();
            if (id == R.id.mnuHead) editHead();
            else if (id == R.id.mnuSend) sendDoc();
            else if (id == R.id.mnuDeleteDoc) deleteDoc();
            else if (id == R.id.mnuDeleteRows) deleteRows();

            else if (id == R.id.mnuOrderKo) changeOrderMode(ORDER_KO);
            else if (id == R.id.mnuOrderR) changeOrderMode(ORDER_R);
            else if (id == R.id.mnuOrderCode) changeOrderMode(ORDER_CODE);
            else if (id == R.id.mnuShowClosed) changeClosed();
            else if (id == R.id.mnuShowDetails) changeDetails();
        }
        catch (Throwable e) { Utils.showAsyncException(this, e); }
        // Returns true for every id, including ids not handled above.
        return true;
    }

    private MenuItem mnuOrderKo;
    private MenuItem mnuOrderR;
    private MenuItem mnuOrderCode;

    /**
     * Only the item for the current mode is checked here. Any value other than ORDER_KO or ORDER_R
     * marks the code item.
     */
    private void updateMenuOrder()
    {
        if (orderMode == ORDER_KO) mnuOrderKo.setChecked(true);
        else if (orderMode == ORDER_R) mnuOrderR.setChecked(true);
        else mnuOrderCode.setChecked(true);
    }

    /**
     * Choosing the current mode again does nothing, which avoids a reload. Otherwise the mode is
     * written with commit, the menu is updated, and the list is reloaded and scrolled to the top.
     */
    private void changeOrderMode(int newMode)
    {
        if (orderMode == newMode) return;
        orderMode = newMode;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Docs2OrderMode", orderMode);
        editor.commit();

        updateMenuOrder();
        refresh(true);
    }

    private String getOrder()
    {
        if (orderMode == ORDER_KO) return "I.customkey asc,R.rownum asc";
        else if (orderMode == ORDER_R) return "R.rownum asc";
        else return "R.iditem asc,R.rownum asc";
    }

    private MenuItem mnuShowClosed;

    /**
     * Flipping visibility changes which rows exist in the filtered list, so the list is reloaded
     * and scrolled to the top.
     */
    private void changeClosed()
    {
        showClosed = !showClosed;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Doc2ShowClosed", showClosed);
        editor.commit();

        mnuShowClosed.setChecked(showClosed);
        refresh(true);
    }

    private MenuItem mnuShowDetails;

    /**
     * Only the head area depends on showDetails, so the list is not reloaded.
     */
    private void changeDetails()
    {
        showDetails = !showDetails;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Doc2ShowDetails", showDetails);
        editor.commit();

        mnuShowDetails.setChecked(showDetails);
        showHead();
    }

    /**
     * Reload errors are shown rather than thrown, so listener code calling this needs no try
     * block. toTop false keeps the scroll position.
     */
    private void refresh(boolean toTop)
    {
        try {
            adapter.reloadAll();
            if (toTop) listview.setSelection(0);
        }
        catch (Throwable e) { Utils.showAsyncException(this, e); }
    }

    /**
     * The checks run in order: a barcode was read, the document is not sent, the barcode has no
     * error, and it carries GTINs. Then the GTINs are looked up. No match offers to assign the
     * code; several matching items open ItemsActivity for a choice; one match opens RowActivity
     * directly.
     */
    private boolean onReceivedBarcode(String s)
    {
        try {
            if (!barcode.setBarcode(s)) return Utils.showAsyncMsgError(this, "Nenačítaný žiaden čiarový kód");
            if (head.sent) return Utils.showAsyncMsgError(this, "Odoslaný doklad už nie je možné zmeniť");

            if (barcode.isError()) return Utils.showAsyncMsgError(this, barcode.getError());
            Gtins gtins = barcode.loadGtins();
            if (gtins == null) return Utils.showAsyncMsgError(this, "Čiarový kód nemá GTIN");

            BarcodeInfo info = sql.loadBarcodeInfo(gtins);
            if (info == null) return assignGtinWithAsk(gtins);

            // The scan data is captured before branching, so both the direct insert and the later
            // REQ_ITEM_SELECT result use this scan's quantity, batch and dates.
            transferBarcodeData.loadFromBarcode(this, barcode);

            if (info.many) return selectItemAndInsertRow(gtins);
            else return insertRowOnBarcode(info.iditem, info.packing);
        }
        catch (Throwable e) { Utils.showAsyncException(this, e); return false; }
    }

    private boolean assignGtinWithAsk(Gtins gtins) throws  Exception
    {
        // Assignment is offered only for a single GTIN. With more than one, only an error listing
        // them is shown.
        if (gtins.getList().size() > 1)
        {
            Utils.showAsyncMsgError(this, "Nenájdený tovar s čiarovým kódom " + gtins.getStringShow());
            return false;
        }

        // The GTIN is held in a final local so the confirmation Runnable can capture it. The item
        // picker opens only if the user confirms.
        final String gtin = gtins.getList().get(0);
        Utils.showAsyncAsk(
                this,
                "Nenájdený tovar s čiarovým kódom "+gtin+".\n" +
                        "Želáte si čiarový kód prideliť k tovaru?",
                new Runnable() {
                    @Override
                    public void run() {
                        doSelectItemAndAssignGtin(gtin);
                    }
                }
        );

        return true;
    }

    private void doSelectItemAndAssignGtin(String gtin)
    {
        try
        {
            // The GTIN is stored in a field because the chosen item arrives in a separate
            // callback, onActivityResult with REQ_ITEM_ASSIGN.
            transferGtin = gtin;
            Intent intent = new Intent(this, ItemsActivity.class);
            intent.putExtra("choose", true);
            startActivityForResult(intent, REQ_ITEM_ASSIGN);
        }
        catch (Throwable e) { Utils.showAsyncException(this, e); }
    }

    private void assignGtin(Intent data) throws Exception
    {
        // transferGtin je vyplnene

        String id = data.getExtras().getString("id");

        // The id extra is the item picked in ItemsActivity. Choosing the packing and saving the
        // assignment are left to GtinAssigner.
        GtinAssigner.assignAsyncWithSelectPacking(this, sql, transferGtin, id);
    }

    private void insertRowOnBarcode(Intent data) throws Exception
    {
        // The item id and packing come from ItemsActivity, while the barcode data still comes from
        // the earlier scan.
        String strIditem = data.getExtras().getString("id");
        int packing = data.getExtras().getInt("packing");
        insertRowOnBarcode(strIditem, packing);
    }

    private boolean insertRowOnBarcode(String strIditem, int packing) throws Exception
    {
        RecItemFull recItem = sql.loadItem(strIditem);
        // The item must exist and appear on this document's template, and the matched row must be
        // open. Otherwise only an error is shown.
        if (!recItem.exists) return Utils.showAsyncMsgError(this, "Neexistujúci tovar "+recItem.id);

        // findRowForUse searches listDataAll rather than the filtered list, so rows hidden by
        // showClosed are matched too.
        RecTemplRow row = findRowForUse(recItem.id);
        if (row == null) return Utils.showAsyncMsgError(this, "V požiadavke nie je tovar\n" + recItem.id + " - " + recItem.name);
        if (row.closed) return Utils.showAsyncMsgError(this, "Uzatvorený riadok už nie je možné zmeniť");

        // Prefills RowActivity with what is still missing on the matched row, together with the
        // scanned data and packing.
        BigDecimal remainder = row.calcRemainder();
        insertRow(row.iditem, row.id, remainder, packing, transferBarcodeData);

        return true;
    }

    /**
     * Rows are scanned in the current sort order. For example, if item A has rows done, open,
     * open, the first open row is returned. If all of A's rows are done, the last one is returned.
     * If A has no rows, null is returned.
     */
    private RecTemplRow findRowForUse(String strIditem)
    {
        // Najde prvy nedokonceny, alebo posledny dokonceny, ak su vsetky uz dokoncene
        RecTemplRow find = null;
        for (RecTemplRow row : adapter.listDataAll)
            if (strIditem.equals(row.iditem)) {
                if (row.done) find = row; else return row;
            }
        return find;
    }

    /**
     * Counts rows that are neither done nor closed across all template rows, regardless of the
     * display filter.
     */
    private int calcRemainderRows()
    {
        int count = 0;
        for (RecTemplRow row : adapter.listDataAll)
            if (!row.done && !row.closed) count++;
        return count;
    }

    private boolean selectItemAndInsertRow(Gtins gtins)
    {
        // SPUSTI hladanie tovaru
        Intent intent = new Intent(this, ItemsActivity.class);
        // The candidate GTINs travel encoded as one string, and the chosen item returns through
        // REQ_ITEM_SELECT.
        intent.putExtra("gtins", gtins.encodeToString());
        intent.putExtra("choose", true);
        startActivityForResult(intent, REQ_ITEM_SELECT);

        // Returns false because no row has been opened yet; the scanner listener ignores this
        // value.
        return false;
    }

    private boolean sendDoc() throws Exception
    {
        // Emptiness is judged by the stored record rows, not by template rows.
        if (sql.loadRowsCount(head.id) == 0) return Utils.showAsyncMsgError(this, "Doklad ešte nemá žiaden záznam");

        String msg = "Naozaj si želáte odoslať doklad "+ head.docnum +"?";

        // A sent document gets a resend warning. An unsent one gets a prefix giving the number of
        // unfinished rows, if there are any.
        if (head.sent) msg = "Doklad už bol odoslaný.\nNaozaj si želáte odoslať doklad "+ head.docnum +" ešte raz?";
        else
        {
            int countRemainders = calcRemainderRows();
            if (countRemainders > 0) msg = "V doklade sú nevybavené riadky, počet: " +countRemainders + ".\n" + msg;
        }

        Utils.showAsyncAsk(this, msg, new Runnable() {
            @Override
            public void run() {
                sendDocForce();
            }
        });

        return true;
    }

    /**
     * The send runs in ProgressAsyncTask.work with the rows in rownum order. On success it redraws
     * the head and list and sets the changed result.
     */
    private void sendDocForce()
    {
        new ProgressAsyncTask(this, "Odosielanie dokladu") {
            @Override
            protected void work() throws Exception {
                DataSettings settings = new DataSettings();
                settings.load(getActivity());
                DataRest rest = new DataRest();
                List<RecRow> listRows = sql.loadRows(head.id, "rownum asc");
                rest.sendDocAlone(sql, settings, this, head, listRows);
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

    private boolean deleteRows()
    {
        // Deleting records is allowed only while the document is unsent, and only after
        // confirmation.
        if (head.sent) return Utils.showAsyncMsgError(this, "Odoslaný doklad už nie je možné zmeniť");

        Utils.showAsyncAsk(this, "Naozaj si želáte zmazať všetky záznamy v tomto doklade?", new Runnable() {
            @Override
            public void run() {
                deleteRowsForce();
            }
        });

        return true;
    }

    private void deleteRowsForce()
    {
        try
        {
            sql.deleteRows(head.id);

            setResultChanged();
            // The list is reloaded without scrolling to the top.
            refresh(false);

            Utils.showAsyncMsgSuccess(this, "Záznamy boli zmazané");
        }
        catch (Throwable e) { Utils.showAsyncException(this, e); }
    }

    /**
     * Deletion is allowed even for sent documents. An unsent document gets an extra warning line
     * before the question.
     */
    private void deleteDoc()
    {
        String msg = "Naozaj si želáte zmazať doklad "+head.docnum +"?";
        if (!head.sent) msg = "Doklad ešte nebol odoslaný.\n" + msg;

        Utils.showAsyncAsk(this, msg, new Runnable() {
            @Override
            public void run() {
                deleteDocForce();
            }
        });
    }

    private void deleteDocForce()
    {
        new ProgressAsyncTask(this, "Mazanie dokladu") {
            @Override
            protected void work() throws Exception {
                // An unsent document first has its template unlocked on the server. If that call
                // throws, the local delete below is skipped.
                if (!head.sent) {
                    DataSettings settings = new DataSettings();
                    settings.load(getActivity());
                    DataRest rest = new DataRest();
                    rest.setTemplUnlock(settings, head.t_type, head.id);
                }
                sql.deleteDoc(head.id, true);
            }
            @Override
            protected void onSuccess() {
                Utils.showAsyncMsgSuccess(getActivity(), "Doklad bol zmazaný");
                // The result is set before finish so the caller learns which document was removed.
                setResultChanged();
                getActivity().finish();
            }
        }.execute();
    }

    /**
     * Called after every change. It marks the result OK with the head id, and repeated calls
     * simply overwrite the same result.
     */
    private void setResultChanged()
    {
        Intent intent = new Intent();
        intent.putExtra(EXTRAS_INOUT_ID, head.id);
        setResult(RESULT_OK, intent);
    }

    private void showHead()
    {
        refreshTitle();

        // With details off, null is passed for all three texts instead of the head values.
        String templ = showDetails ? (Utils.addPrefix("podľa ", head.t_doc)) : null;
        String template = showDetails ? Utils.toOneLine(head.t_notice) : null;
        String notice = showDetails ? Utils.toOneLine(head.notice) : null;

        Utils.setTextOrHide(textTemplate, templ);
        Utils.setTextOrHide(textTemplNotice, template);
        Utils.setTextOrHide(textHeadNotice, notice);

        // A sent document is marked by the background colour.
        layoutRoot.setBackgroundColor(head.sent ? colorSentBackground : Color.WHITE);
    }

    private boolean editHead()
    {
        // Only an unsent head can be edited.
        if (head.sent) return Utils.showAsyncMsgError(this, "Odoslaný doklad už nie je možné zmeniť");

        Intent intent = new Intent(this, HeadActivity.class);
        intent.putExtra("t_type", head.t_type);
        intent.putExtra("date", head.date);
        // The "docnun" key must match the one read back in saveHead and the one used by
        // HeadActivity.
        intent.putExtra("docnun", head.docnum);
        intent.putExtra("category", head.category);
        intent.putExtra("notice", head.notice);

        startActivityForResult(intent, REQ_HEAD_EDIT);
        return true;
    }

    private void saveHead(Intent data) throws Exception
    {
        // Only docnum, category and notice are taken back; the type and date are left unchanged.
        head.docnum = data.getExtras().getInt("docnun");
        head.category = data.getExtras().getString("category");
        head.notice = data.getExtras().getString("notice");
        showHead();
        sql.saveHead(head);
        setResultChanged();
    }

    private boolean clickOnRow(View view, final RecTemplRow templRow)
    {
        // A sent document shows an error instead of the row popup.
        if (head.sent) return Utils.showAsyncMsgError(this, "Odoslaný doklad už nie je možné zmeniť");

        PopupMenu popup = new PopupMenu(this, view);
        Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(R.menu.menu_row2, menu);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onRowMenuItem(item, templRow);
            }
        });

        // The checkbox shows the row's current closed state. Toggling it goes through
        // changeCloseRow.
        menu.findItem(R.id.mnuClose).setChecked(templRow.closed);

        popup.show();

        return true;
    }

    public boolean onRowMenuItem(MenuItem item, RecTemplRow templRow)
    {
        int id = item.getItemId();
        if (id == R.id.mnuNew) insertRow(templRow);
        else if (id == R.id.mnuEdit) editRow(templRow);
        else if (id == R.id.mnuDelete) deleteRow(templRow);
        else if (id == R.id.mnuClose) changeCloseRow(templRow);
        // Returns true for every item, so the popup treats any click as handled.
        return true;
    }

    private boolean insertRow(RecTemplRow row)
    {
        // A manual new record starts with cleared barcode data and packing 0, so its quantity
        // comes from the remainder.
        if (row.closed) return Utils.showAsyncMsgError(this, "Uzatvorený riadok už nie je možné zmeniť");

        BigDecimal remainder = row.calcRemainder();
        transferBarcodeData.init();
        insertRow(row.iditem, row.id, remainder, 0, transferBarcodeData);
        return true;
    }

    private boolean changeCloseRow(final RecTemplRow templRow)
    {
        // Reopening a closed row only needs confirmation. Closing is refused for a row that is
        // already done.
        if (templRow.closed)
        {
            Utils.showAsyncAsk(this, "Naozaj si želáte označiť riadok za neuzatvorený?", new Runnable() {
                @Override
                public void run() {
                    changeCloseRowForce(templRow);
                }
            });
        }
        else
        {
            if (templRow.done) return Utils.showAsyncMsgError(this, "Riadok je už vybavený");

            Utils.showAsyncAsk(this, "Naozaj si želáte označiť riadok za uzatvorený?", new Runnable() {
                @Override
                public void run() {
                    changeCloseRowForce(templRow);
                }
            });
        }

        return true;
    }

    private void changeCloseRowForce(RecTemplRow row)
    {
        try
        {
            // The closed flag is flipped in the database. With showClosed on, the row stays listed
            // and is only redrawn; otherwise the list is reloaded so the row disappears or
            // reappears.
            sql.updateRowTemplateClosed(row, !row.closed);
            setResultChanged();
            if (showClosed) adapter.notifyDataSetChanged();
            else refresh(false);
        }
        catch (Throwable e) { Utils.showAsyncException(this, e); }
    }

    private boolean deleteRow(final RecTemplRow templRow)
    {
        // A closed row's records cannot be deleted. Otherwise all records of the template row are
        // removed after confirmation.
        if (templRow.closed) return Utils.showAsyncMsgError(this, "Uzatvorený riadok už nie je možné zmeniť");

        Utils.showAsyncAsk(this, "Naozaj si želáte zmazať záznamy riadka?", new Runnable() {
            @Override
            public void run() {
                deleteRowForce(templRow);
            }
        });

        return true;
    }

    private void deleteRowForce(RecTemplRow templRow)
    {
        try {
            sql.deleteRowsForTemplRow(templRow.id);
            setResultChanged();
            refresh(false);
        }
        catch (Throwable e) { Utils.showAsyncException(this, e); }
    }

    private boolean editRow(final RecTemplRow templRow)
    {
        try
        {
            // RowSelector lets the user pick which record of the template row to edit, and the
            // callback then opens it in RowActivity.
            RowSelector selector = new RowSelector();
            selector.selectAsync(this, sql, templRow, new RowSelector.SelectListener() {
                @Override
                public void onSelected(RecRow recRow){
                    editRow(templRow, recRow);
                }
            });
            return true;
        }
        catch (Throwable e) { Utils.showAsyncException(this, e); return false; }
    }

    private BigDecimal calcRemainderPure(RecTemplRow templRow, RecRow row)
    {
        // For a null template row the result is null.
        if (templRow == null) return null;

        // cisto matematicky zostatok bez transfer
        BigDecimal remainderPure = templRow.calcRemainder();
        // Adds back the edited record's own quantity. For example, a remainder of 3 with a record
        // of 2 gives 5, the remainder if that record were excluded.
        if (row != null) remainderPure = remainderPure.add(Utils.numFromStr(row.quantity));
        return remainderPure;
    }

    private boolean insertRow(String iditem, String idtempl, BigDecimal remainderPure, int packing, BarcodeData barcodeData)
    {
        // The quantity comes from the barcode if it has one, otherwise from the remainder,
        // otherwise "1". For example, no barcode quantity and a remainder of 4 gives "4"; both
        // missing gives "1".
        BigDecimal useQuantity = (barcodeData.quantity == null) ? remainderPure : barcodeData.quantity;
        String quantity1 = (useQuantity == null) ? "1" : Utils.numToStr(useQuantity);
        String batch = barcodeData.batch;
        String made = Utils.dateToText(barcodeData.made);
        String expire = Utils.dateToText(barcodeData.expire);
        String intentRemainder = Utils.numToStr(remainderPure);

        Intent intent = new Intent(this, RowActivity.class);
        // An id of 0 tells RowActivity this is a new record.
        intent.putExtra("id", (long) 0);
        intent.putExtra("idtempl", idtempl);
        intent.putExtra("iditem", iditem);
        intent.putExtra("quantinty", quantity1);
        intent.putExtra("batch", batch);
        intent.putExtra("made", made);
        intent.putExtra("expire", expire);
        intent.putExtra("initial_packing", packing);
        intent.putExtra("remainder", intentRemainder);

        startActivityForResult(intent, REQ_ROW_NEW);

        return true;
    }

    private void editRow(RecTemplRow templRow, RecRow row)
    {
        // The remainder sent to RowActivity excludes the record being edited.
        BigDecimal remainderPure = calcRemainderPure(templRow, row);

        Intent intent = new Intent(this, RowActivity.class);
        intent.putExtra("id", row.id);
        intent.putExtra("idtempl", row.idtempl);
        intent.putExtra("iditem", row.iditem);
        intent.putExtra("quantinty", row.quantity);
        intent.putExtra("batch", row.batch);
        intent.putExtra("made", row.made);
        intent.putExtra("expire", row.expire);
        intent.putExtra("notice", row.notice);
        intent.putExtra("initial_packing", "initial_packing");
        intent.putExtra("remainder", Utils.numToStr(remainderPure));

        startActivityForResult(intent, REQ_ROW_EDIT);
    }

    private void saveRow(Intent data) throws Exception
    {
        // When RowActivity reports delete, only that record is removed. Otherwise a RecRow is
        // rebuilt from the extras under this head and saved.
        if (data.getExtras().getBoolean("delete"))
        {
            String id = data.getExtras().getString("id");
            String templId = data.getExtras().getString("idtempl");
            sql.deleteRow(templId, id);
        }
        else
        {
            RecRow row = new RecRow();
            row.idhead = head.id;
            row.idtempl = data.getExtras().getString("idtempl");
            row.id = data.getExtras().getString("id");
            row.iditem = data.getExtras().getString("iditem");
            row.quantity = data.getExtras().getString("quantinty");
            row.batch = data.getExtras().getString("batch");
            row.made = data.getExtras().getString("made");
            row.expire = data.getExtras().getString("expire");
            row.notice = data.getExtras().getString("notice");
            sql.saveRow(row);
        }

        // Both paths mark the document changed and reload the list without scrolling.
        setResultChanged();
        refresh(false);
    }

    private void loadFetchItem(RecTemplRow templRow)
    {
        // Item details are loaded once per row object and cached on it. If loading fails, a
        // placeholder item whose name is the error text is stored so the list still renders.
        if (templRow.fetchItem != null) return; // uz je nacitane
        try { templRow.fetchItem = sql.loadItem(templRow.iditem); }
        catch (Throwable e) { templRow.fetchItem = new RecItemFull(); templRow. fetchItem.name = e.toString(); }
    }



    private void refreshTitle()
    {
        String count = "?";
        // Shows "?" until the adapter has loaded. After that it shows the filtered count, so
        // hidden rows are not counted.
        if (adapter != null) if (adapter.listDataFiltered != null) count = Integer.toString(adapter.getCount());

        String title = head.getCategoryName() + " " + head.getNumAndDate() + " ("+count+")";
        getSupportActionBar().setTitle(title);
    }

    /**
     * Holds the row's views, looked up once per inflated list item and stored as the view's tag.
     */
    private class ViewHolder {
        private TextView textIditem;
        private TextView textCustomkey;
        private TextView textName;
        private TextView textNotice;
        private TextView textQuantityTempl;
        private TextView textQuantityUsed;
        private TextView textQuantityRemainder;
    }

    /**
     * listDataAll holds every template row in the current order and is used for scan matching and
     * counting. listDataFiltered is the list actually displayed.
     */
    public class ListAdapter extends BaseAdapter
    {
        /**
         * calc overwrites need, used and remainder on every call, so they must be read before the
         * next row is calculated.
         */
        private QuantityData qd = new QuantityData(); // jedna instancia pre vypocet vsetkych riadkov

        public ListAdapter(Activity activity)
        {
            layoutInflater = activity.getLayoutInflater();
        }

        public void reloadAll() throws Exception
        {
            // Both lists are cleared first, so if the load throws, getCount reports 0 instead of
            // stale rows.
            listDataAll = null;
            listDataFiltered = null;

            String order = getOrder();

            listDataAll = sql.loadTemplRows(head.id, order);
            listDataFiltered = listDataAll;

            // With showClosed off, closed and done rows are dropped from a new list; with it on,
            // both fields point to the same list.
            if (!showClosed) {
                listDataFiltered = new ArrayList<>(listDataAll.size());
                for (RecTemplRow rec : listDataAll) if (!rec.closed && !rec.done) listDataFiltered.add(rec); // filter tu
            }

            refreshTitle();

            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return (listDataFiltered == null) ? 0 : listDataFiltered.size();
        }

        @Override
        public RecTemplRow getItem(int position)
        {
            // The position refers to the filtered list, not to listDataAll.
            return (RecTemplRow) listDataFiltered.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The position doubles as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_row2, null);

                holder = new ViewHolder();

                holder.textIditem = (TextView) convertView.findViewById(R.id.textIditem);
                holder.textCustomkey = (TextView) convertView.findViewById(R.id.textCustomkey);
                holder.textName = (TextView) convertView.findViewById(R.id.textName);
                holder.textNotice = (TextView) convertView.findViewById(R.id.textNotice);
                holder.textQuantityTempl = (TextView) convertView.findViewById(R.id.textQuantityTempl);
                holder.textQuantityUsed = (TextView) convertView.findViewById(R.id.textQuantityUsed);
                holder.textQuantityRemainder = (TextView) convertView.findViewById(R.id.textQuantityRemainder);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            RecTemplRow rec = listDataFiltered.get(position);
            // Fills fetchItem on first display, so later rows only hit the database as they scroll
            // into view.
            loadFetchItem(rec);

            holder.textIditem.setText(rec.iditem);
            // For example, customkey "K12" and rownum 3 give "K12 (r.3)"; an empty customkey gives
            // " (r.3)".
            holder.textCustomkey.setText(((Utils.isEmpty(rec.fetchItem.customkey)) ? "" : rec.fetchItem.customkey) + " (r."+ rec.rownum +")");
            Utils.setTextOrHide(holder.textName, rec.fetchItem.name);
            Utils.setTextOrHide(holder.textNotice, rec.notice);

            qd.calc(rec);

            holder.textQuantityTempl.setText(qd.need);
            holder.textQuantityUsed.setText(qd.used);

            holder.textQuantityRemainder.setText(qd.remainder);
            // Done rows are coloured differently from rows with quantity still outstanding.
            holder.textQuantityRemainder.setTextColor((rec.done) ? colorQuantityDone : colorQuantityRemainder);

            // The strike-through is both set and cleared because recycled views keep the paint
            // flags from the previous row.
            if (rec.closed) {
                holder.textQuantityRemainder.setPaintFlags(holder.textQuantityRemainder.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                holder.textQuantityRemainder.setPaintFlags(holder.textQuantityRemainder.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }

            return convertView;
        }

        private List<RecTemplRow> listDataAll;
        private List<RecTemplRow> listDataFiltered;

        private final LayoutInflater layoutInflater;
    }
}
