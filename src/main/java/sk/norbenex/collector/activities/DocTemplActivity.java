/*
 * Shows one document built from a template: onCreate loads the head by the id in the intent, and
 * ListAdapter lists the template rows from the local database, sorted in SQL by orderMode and then
 * filtered in memory by contract and by closed or done state. Scanned barcodes go through
 * onReceivedBarcode to a GTIN lookup, which leads to GTIN assignment, a choice of item, or a new
 * row. Head and row editing run in other activities started for result; onActivityResult
 * dispatches on the REQ_ codes, saves through DataSql and reloads the adapter. Every change calls
 * setResultChanged so the caller gets RESULT_OK with the document id, and the sort and visibility
 * choices persist in shared preferences.
 */
package sk.norbenex.collector.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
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
import android.widget.PopupMenu;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sk.norbenex.collector.AsyncTaskWait;
import sk.norbenex.collector.Barcode;
import sk.norbenex.collector.DataRest;
import sk.norbenex.collector.DataSql;
import sk.norbenex.collector.GtinAssigner;
import sk.norbenex.collector.Gtins;
import sk.norbenex.collector.ItemDetail;
import sk.norbenex.collector.R;
import sk.norbenex.collector.Scanner;
import sk.norbenex.collector.Utils;
import sk.norbenex.collector.data.BarcodeData;
import sk.norbenex.collector.data.BarcodeInfo;
import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.DocCategory;
import sk.norbenex.collector.data.QuantityData;
import sk.norbenex.collector.data.RecHead;
import sk.norbenex.collector.data.RecIdName;
import sk.norbenex.collector.data.RecItemFull;
import sk.norbenex.collector.data.RecRow;
import sk.norbenex.collector.data.RecTemplRow;
import sk.norbenex.collector.selectors.RecIdNameSelector;
import sk.norbenex.collector.selectors.RowSelector;

/**
 Obrazovka dokladu skladaneho zo sablony.
 */
public final class DocTemplActivity extends AppCompatActivity {
    /**
     * Intent extra key used twice: onCreate reads the head id from it, and setResultChanged writes
     * the same id back into the result.
     */
    public final static String EXTRAS_INOUT_ID = "id";

    //
    // DB
    //

    /** Pristup do databazy. */
    private final DataSql sql = new DataSql();

    // objekty
    //----------

    /** Skenovanie. */
    private final Scanner scanner = new Scanner();

    /** Spracovanie ciaroveho kodu tovaru. */
    private final Barcode barcode = new Barcode();

    // data
    //-------

    /** Zaznam hlavicky. */
    private RecHead head;

    /**
     * Carries the scan's quantity, batch, dates and SSCC to insertRow. It is filled before any
     * item choice, because the row may only be inserted later from onActivityResult.
     * insertRow(RecTemplRow) resets it with init() so a manual insert never reuses old scan data.
     */
    private final BarcodeData transferBarcodeData = new BarcodeData();

    /** docasne pri priradeni GTIN. */
    private String transferGtin;

    // nastavenia
    //-------------

    /**
     Typ zobrazenia riadkov.
     Pozri vstavane konstanty v tejto triede.
     */
    private int orderMode;

    /**
     Ci sa maju zobrazovat v zozname aj uzatvorene a vybavene riadky.
     Pri false su vyfiltrovane.
     */
    private boolean showClosed;

    /**
     Ci sa maju zobrazovat podrobnosti hlavicky.
     Tj. sablona a poznamky.
     */
    private boolean showDetails;

    // farby
    //--------

    private int colorSentBackground;
    /**
     * getView colours the remainder text with colorQuantityDone for done rows and with
     * colorQuantityRemainder for all others.
     */
    private int colorQuantityRemainder;
    private int colorQuantityDone;

    // views
    //--------

    private LinearLayout layoutRoot;

    /**
     * Filled by showHead; when showDetails is false they receive null instead of the template and
     * notice texts.
     */
    private TextView textTemplate;
    private TextView textTemplNotice;
    private TextView textHeadNotice;

    /**
     * The contract label and button are shown by reshowContracts only when the document has more
     * than one contract; textListEmpty takes the list's place when the filtered list is empty.
     */
    private TextView textFilterContract;
    private Button btnFilterContract;
    private TextView textListEmpty;
    private ListView listview;

    // menu
    //-------

    private MenuItem mnuShowClosed;
    /**
     * Kept so their checked state can follow preference changes; they stay null until
     * onCreateOptionsMenu has run.
     */
    private MenuItem mnuShowDetails;
    private MenuItem mnuOrderLocation;
    private MenuItem mnuOrderWeight;
    private MenuItem mnuOrderCode;
    private MenuItem mnuOrderR;

    // adapter
    //----------

    private ListAdapter adapter;

    /**
     * Holds every template row of the document and the subset that is shown. listDataAll is also
     * read directly by findRowForUse and calcRemainderRows, so those see all rows whatever the
     * current filters.
     */
    public class ListAdapter extends BaseAdapter {
        private final LayoutInflater layoutInflater;
        /** Vsetky riadky sablony. */
        private List<RecTemplRow> listDataAll;
        /** Zoznam aktualne vyfiltrovanych. */
        private List<RecTemplRow> listDataFiltered;
        /** Filter pre zakazku. */
        private RecIdName filterContract = RecIdName.ALL;

        /**
         * One scratch object that calcQuantity fills again for each row in getView, so no new
         * object is needed per row.
         */
        private final QuantityData qd = new QuantityData();

        public ListAdapter(Activity activity) {
            this.layoutInflater = activity.getLayoutInflater();
        }

        /**
         @param scrollToTop true ak sa ma po nacitani scrollovat hore
         (pri zmene filtrov ap.) inak false (pri obcasnej zmene zoznamu).
         */
        public void reload(boolean scrollToTop) {
            // Both lists are cleared first so a failed load leaves no stale rows; getCount then
            // reports 0 and refreshTitle shows "?".
            try {
                listDataAll = null;
                listDataFiltered = null;

                // Sorting happens in the query through the ORDER BY text from getOrder; filtering
                // happens afterwards in memory.
                final String order = getOrder();

                listDataAll = sql.loadTemplRows(head.id, order);
                // The contract list must be rebuilt before the size check below and before
                // filtering, which both depend on it.
                extractContractsInDoc();
                // With zero or one contract reshowContracts hides the filter controls, so an
                // earlier chosen contract is reset to ALL; otherwise rows could stay filtered with
                // no way to change the filter.
                if (listContractsInDoc.size() <= 1) {
                    // nanajvys jedna zakazka, filter netreba
                    filterContract = RecIdName.ALL;
                }

                listDataFiltered = filterData(listDataAll);

                afterChanged(scrollToTop);
            } catch (Throwable e) {
                Utils.showAsyncException(DocTemplActivity.this, e);
            }
        }

        /**
         * Refreshes the title from the new count, the empty state and the contract label, then
         * redraws. Only a change of sort or filter asks to jump back to the first row.
         */
        private void afterChanged(boolean scrollToTop) {
            refreshTitle();
            resolveEmpty();
            reshowContracts();
            notifyDataSetChanged();
            if (scrollToTop) {
                listview.setSelection(0);
            }
        }

        /**
         * Filters the rows already loaded again without a database query and keeps the scroll
         * position.
         */
        private void changeFilterContract(RecIdName filterContract) {
            this.filterContract = filterContract;
            listDataFiltered = null;
            listDataFiltered = filterData(listDataAll);
            afterChanged(false);
        }

        /**
         * When neither filter applies, the same list instance is returned, so listDataFiltered may
         * be listDataAll itself. Otherwise a new list keeps the loaded order; e.g. with showClosed
         * false and filter ALL, a row with done=true is dropped.
         */
        private List<RecTemplRow> filterData(List<RecTemplRow> data) {
            if (filterContract == RecIdName.ALL && showClosed) {
                return data;
            }

            List<RecTemplRow> filtered = new ArrayList<>(data.size());
            for (RecTemplRow r : data) {
                if (isInFilterClosed(r) && isInFilterContract(r)) {
                    filtered.add(r);
                }
            }
            return filtered;
        }

        /**
         * With showClosed false a row passes only when it is neither closed nor done.
         */
        private boolean isInFilterClosed(RecTemplRow row) {
            if (showClosed) {
                return true;
            }
            return !row.closed && !row.done;
        }

        private boolean isInFilterContract(RecTemplRow row) {
            if (filterContract == RecIdName.ALL) {
                return true;
            }
            return filterContract.isId(row.contract);
        }

        /**
         * Builds the distinct, sorted contracts of the loaded rows, with ALL put first only when
         * there are at least two. For example, rows with contracts A, A, B give [ALL, A, B], while
         * rows all with A give [A]. The same list instance is reused across reloads and offered by
         * selectContract.
         */
        private void extractContractsInDoc() {
            if (listContractsInDoc == null) {
                listContractsInDoc = new ArrayList<>();
            } else {
                listContractsInDoc.clear();
            }
            for (RecTemplRow r : listDataAll) {
                addContractIfNeed(listContractsInDoc, r.contract);
            }
            Collections.sort(listContractsInDoc);

            if (listContractsInDoc.size() > 1) {
                listContractsInDoc.add(0, RecIdName.ALL);
            }
        }

        /**
         * Duplicates are skipped through findContract, and an empty id maps to RecIdName.EMPTY. An
         * id missing from listContractsAll still gets an entry with a placeholder name, so its
         * rows can still be filtered. This relies on listContractsAll being loaded before the
         * first reload, which onCreate ensures.
         */
        private void addContractIfNeed(List<RecIdName> contracts, String id) {
            RecIdName c = findContract(contracts, id);
            if (c != null) {
                return;
            }
            if (Utils.isEmpty(id)) {
                c = RecIdName.EMPTY;
            } else {
                // hladaj v zozname vsetkych zakazok
                c = findContract(listContractsAll, id);
                if (c == null) {
                    c = new RecIdName(id, "Neexistujúca zákazka");
                }
            }
            contracts.add(c);
        }

        /**
         * Linear search by isId; returns the first match or null.
         */
        private RecIdName findContract(List<RecIdName> contracts, String id) {
            for (RecIdName c : contracts) {
                if (c.isId(id)) {
                    return c;
                }
            }
            return null;
        }

        /**
         * Null means no contract filter; otherwise the filter's text is used to name the contract
         * in the error message of insertRowOnBarcode.
         */
        private String getFilterCodeContract() {
            if (filterContract == RecIdName.ALL) {
                return null;
            }
            return filterContract.toString();
        }

        private void resolveEmpty() {
            boolean empty = getCount() == 0;
            textListEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
            listview.setVisibility(empty ? View.GONE : View.VISIBLE);
        }

        // adaptacia
        //------------

        @Override
        public int getCount() {
            // The null check covers the time before the first reload and after a failed one.
            return listDataFiltered == null ? 0 : listDataFiltered.size();
        }

        /**
         * Assumes the filtered list is loaded; only positions that the list view shows are
         * requested.
         */
        @Override
        public RecTemplRow getItem(int position) {
            return listDataFiltered.get(position);
        }

        /**
         * The position serves as the id, so ids are not stable across reloads or filter changes.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Uses the holder pattern: a row view is inflated and its child views looked up only once,
         * then the holder stored in the tag is reused when the view is recycled.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_row_templ, parent, false);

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

            RecTemplRow rec = listDataFiltered.get(position);
            // Item details are loaded on the first display of the row and then cached on the row
            // object.
            loadItemFull(rec);

            holder.textStore.setText(rec.store);
            holder.textIditem.setText(rec.iditem);

            // When formatWeightWithUnit returns null only the row number shows, e.g. "(r.3)";
            // otherwise " (r.3)" is added after the weight text.
            String weight = rec.formatWeightWithUnit();
            weight = weight == null
                    ? ("(r." + rec.rownum + ")")
                    : (weight + " (r." + rec.rownum + ")");
            holder.textWeightAndRow.setText(weight);

            Utils.setTextOrHide(holder.textBarcode, rec.itemFull.barcode);
            Utils.setTextOrHide(holder.textLocation, rec.itemFull.location);

            Utils.setTextOrHide(holder.textName, rec.itemFull.name);
            Utils.setTextOrHide(holder.textNotice, rec.notice);

            // calcQuantity fills the needed, used and remaining texts into the shared qd object.
            rec.calcQuantity(qd);
            holder.textQuantityTempl.setText(qd.need);
            holder.textQuantityUsed.setText(qd.used);
            holder.textQuantityRemainder.setText(qd.remainder);
            holder.textQuantityRemainder.setTextColor(rec.done ? colorQuantityDone : colorQuantityRemainder);

            // The strike-through flag is added or removed rather than assigned, because a recycled
            // view may carry it from another row, and the other paint flags must be kept.
            if (rec.closed) {
                holder.textQuantityRemainder.setPaintFlags(holder.textQuantityRemainder.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                holder.textQuantityRemainder.setPaintFlags(holder.textQuantityRemainder.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }

            return convertView;
        }
    }

    /**
     * Caches the child views of one recycled row view, stored in that view's tag.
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

    // triedenie a filter zoznamu
    //-----------------------------

    /** zobrazenie podla lokacii */
    private static final int ORDER_LOCATION = 0;
    /** zobrazenie podla hmotnosti */
    private static final int ORDER_WEIGHT = 1;
    /** zobrazenie podla kodu */
    private static final int ORDER_CODE = 2;
    /** zobrazenie podla r */
    private static final int ORDER_R = 3;

    /** Zoznam vsetkych kontraktov v DB. */
    private List<RecIdName> listContractsAll;

    /** Zoznam vsetkych kontraktov v doklade. */
    private List<RecIdName> listContractsInDoc;

    /**
     * Tell onActivityResult which child activity returned; new and edited rows both end in
     * saveRow.
     */
    private static final int REQ_HEAD_EDIT = 0;
    private static final int REQ_ROW_NEW = 1;
    private static final int REQ_ROW_EDIT = 2;
    private static final int REQ_ITEM_SELECT = 3;
    private static final int REQ_ITEM_ASSIGN = 4;

    // init
    //=======

    @Override // AppCompatActivity
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. The database opens before any load. Preferences are read before
        // reload, because getOrder and filterData use them. The head loads before showHead and
        // reload, which both read it. listContractsAll loads before reload, because
        // addContractIfNeed searches it. Any failure is shown as an error and the activity stays
        // open.
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_doc_templ);
            Log.d("DocTemplActivity", "Create");

            // data
            //-------

            sql.open(this);

            // farby
            //--------

            colorSentBackground = ContextCompat.getColor(this, R.color.sent_background);
            colorQuantityRemainder = ContextCompat.getColor(this, R.color.quantity_remainder);
            colorQuantityDone = ContextCompat.getColor(this, R.color.quantity_done);

            // nastavenia
            //-------------

            SharedPreferences prefs = Utils.getSharedPreferences(this);
            // Defaults: sort by location, hide closed and done rows, show header details.
            orderMode = prefs.getInt("DocTemplOrderMode", ORDER_LOCATION);
            showClosed = prefs.getBoolean("DocTemplShowClosed", false);
            showDetails = prefs.getBoolean("DocTemplShowDetails", true);

            // views
            //--------

            layoutRoot = (LinearLayout) findViewById(R.id.layoutRoot);

            textTemplate = (TextView) findViewById(R.id.textTemplate);
            textTemplNotice = (TextView) findViewById(R.id.textTemplNotice);
            textHeadNotice = (TextView) findViewById(R.id.textHeadNotice);

            textFilterContract = (TextView) findViewById(R.id.textFilterContract);
            btnFilterContract = (Button) findViewById(R.id.btnFilterContract);
            btnFilterContract.setOnClickListener(view -> selectContract());
            textListEmpty = (TextView) findViewById(R.id.textListEmpty);
            listview = (ListView) findViewById(R.id.listView);
            // The row is taken from the filtered list at the clicked position, which matches what
            // the list shows.
            listview.setOnItemClickListener((adapterView, view, i, l) -> clickOnRow(view, adapter.getItem(i)));

            // head
            //-------

            String id = getIntent().getStringExtra(EXTRAS_INOUT_ID);
            head = sql.loadHead(id);
            showHead();

            // zoznam
            //---------

            adapter = new ListAdapter(this);
            listview.setAdapter(adapter);
            listContractsAll = sql.loadContracts();
            adapter.reload(false);

            // scanner
            //----------

            scanner.setListener(barcode -> onReceivedBarcode(barcode));
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    @Override // AppCompatActivity
    protected void onResume() {
        super.onResume();
        Log.d("DocTemplActivity", "Resume");
        // The scanner is given the activity on resume and pause, tying scanning to the time the
        // screen is in front.
        scanner.onResume(this);
    }

    @Override // AppCompatActivity
    protected void onPause() {
        Log.d("DocTemplActivity", "Pause");
        super.onPause();
        scanner.onPause(this);
    }

    @Override
    protected void onDestroy() {
        Log.d("DocTemplActivity", "Destroy");
        super.onDestroy();
        // The database stays open for the whole life of the activity, including background send
        // and delete tasks, and is closed only here.
        sql.close();
    }

    @Override // AppCompatActivity
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled children change nothing; transferGtin and transferBarcodeData keep their
        // values until the next scan or insert.
        if (resultCode != Activity.RESULT_OK) {
            // zrusene
            return;
        }

        try {
            if (requestCode == REQ_HEAD_EDIT) {
                saveHead(data);
            } else if (requestCode == REQ_ROW_NEW) {
                saveRow(data);
            } else if (requestCode == REQ_ROW_EDIT) {
                saveRow(data);
            } else if (requestCode == REQ_ITEM_SELECT) {
                insertRowOnBarcode(data);
            } else if (requestCode == REQ_ITEM_ASSIGN) {
                assignGtin(data);
            }
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    // menu
    //=======

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the sort and toggle items and sets their checked state from the preferences loaded
        // in onCreate.
        getMenuInflater().inflate(R.menu.menu_doc_templ, menu);

        Utils.menuAdapt(menu);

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
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled; exceptions from the actions are shown as errors
        // instead of propagating.
        try {
            int id = item.getItemId();
            if (id == R.id.mnuDocTemplHead) {
                editHead();
            } else if (id == R.id.mnuDocTemplSend) {
                sendDoc();
            } else if (id == R.id.mnuDocTemplDeleteDoc) {
                deleteDoc();
            } else if (id == R.id.mnuDocTemplDeleteRows) {
                deleteRows();
            } else if (id == R.id.mnuDocTemplOrderLocation) {
                changeOrderMode(ORDER_LOCATION);
            } else if (id == R.id.mnuDocTemplOrderWeight) {
                changeOrderMode(ORDER_WEIGHT);
            } else if (id == R.id.mnuDocTemplOrderCode) {
                changeOrderMode(ORDER_CODE);
            } else if (id == R.id.mnuDocTemplOrderR) {
                changeOrderMode(ORDER_R);
            } else if (id == R.id.mnuDocTemplShowClosed) {
                changeShowClosed();
            } else if (id == R.id.mnuDocTemplShowDetails) {
                changeDetails();
            }
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
        return true;
    }

    // triedenie
    //------------

    private void updateMenuOrder() {
        // Only the current mode's item is checked; an unknown orderMode checks nothing, while
        // getOrder falls back to row-number order.
        if (orderMode == ORDER_LOCATION) {
            mnuOrderLocation.setChecked(true);
        } else if (orderMode == ORDER_WEIGHT) {
            mnuOrderWeight.setChecked(true);
        } else if (orderMode == ORDER_CODE) {
            mnuOrderCode.setChecked(true);
        } else if (orderMode == ORDER_R) {
            mnuOrderR.setChecked(true);
        }
    }

    /**
     * Choosing the current mode again is ignored to avoid a reload. A new mode is stored with
     * apply() and the list reloads from the top.
     */
    private void changeOrderMode(int newOrderMode) {
        if (orderMode == newOrderMode) {
            return;
        }
        orderMode = newOrderMode;

        SharedPreferences.Editor edtr = Utils.getSharedPreferences(this).edit();
        edtr.putInt("DocTemplOrderMode", orderMode);
        edtr.apply();

        updateMenuOrder();
        adapter.reload(true);
    }

    /**
     * Returns the ORDER BY text for loadTemplRows. Every variant ends with R.rownum, so rows with
     * an equal location, weight or code keep template order, and weight sorts heaviest first. The
     * last branch serves ORDER_R and any unknown value.
     */
    private String getOrder() {
        if (orderMode == ORDER_LOCATION) {
            return "I.location asc,R.rownum asc";
        } else if (orderMode == ORDER_WEIGHT) {
            return "R.weight desc,R.rownum asc";
        } else if (orderMode == ORDER_CODE) {
            return "R.iditem asc,R.rownum asc";
        } else {
            return "R.rownum asc";
        }
    }

    // zobrazenie
    //-------------

    private void changeShowClosed() {
        // Toggles, stores and reloads from the top, since the set of visible rows changes.
        showClosed = !showClosed;

        SharedPreferences.Editor edtr = Utils.getSharedPreferences(this).edit();
        edtr.putBoolean("DocTemplShowClosed", showClosed);
        edtr.apply();

        mnuShowClosed.setChecked(showClosed);

        adapter.reload(true);
    }

    /**
     * Only the header texts depend on this flag, so showHead is enough and the list is not
     * reloaded.
     */
    private void changeDetails() {
        showDetails = !showDetails;

        SharedPreferences.Editor edtr = Utils.getSharedPreferences(this).edit();
        edtr.putBoolean("DocTemplShowDetails", showDetails);
        edtr.apply();

        mnuShowDetails.setChecked(showDetails);

        showHead();
    }

    // scanner
    //==========

    /**
     Spracuj prijaty ciarovy kod.
     */
    private boolean onReceivedBarcode(String brc) {
        // Steps: check that this screen may take the code, parse it, refuse sent documents and
        // parse errors, get the GTINs, then look them up. An unknown GTIN offers assignment,
        // several matching items open item choice, and a single item inserts a row at once. The
        // return value comes from the error helpers or from the chosen branch.
        try {
            if (!scanner.checkActivityCanReceiveBarcode()) {
                // ukonci bez zobrazenia kedze tu sa nemoze spracovat
                return false;
            }

            barcode.setBarcode(brc);

            if (head.sent) {
                return Utils.showAsyncMsgError(this, "Odoslaný doklad už nie je možné zmeniť");
            }

            if (barcode.isError()) {
                return Utils.showAsyncMsgError(this, barcode.getError());
            }

            // priprav pre priradenie GTIN
            //-----------------------------

            Gtins gtins = barcode.loadGtins();
            if (gtins == null) {
                return Utils.showAsyncMsgError(this, "Čiarový kód nemá GTIN");
            }

            // nie je priradeny ?
            //---------------------

            BarcodeInfo bi = sql.loadBarcodeInfo(gtins);
            if (bi == null) {
                return assignGtinWithAsk(gtins);
            }

            // priradeny
            //------------

            transferBarcodeData.load(barcode);

            if (bi.many) {
                return selectItemAndInsertRow(gtins);
            } else {
                return insertRowOnBarcode(bi.iditem, bi.packing);
            }
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
            return false;
        }
    }

    // assign
    //=========

    private boolean assignGtinWithAsk(final Gtins gtins) throws Exception {
        // A code carrying several GTINs can't be assigned, so only a single GTIN is offered for
        // assignment after the user confirms.
        if (gtins.getList().size() > 1) {
            Utils.showAsyncMsgError(this, "Nenájdený tovar s čiarovým kódom " + gtins.getStringShow());
            return false;
        }

        final String gtin = gtins.getList().get(0);
        String msg = "Nenájdený tovar s čiarovým kódom " + gtin + ".\nŽeláte si čiarový kód priradiť k tovaru?";

        Utils.showAsyncAsk(this, msg, () -> doSelectItemAndAssignGtin(gtin));
        return true;
    }

    /**
     * The GTIN is kept in a field because the chosen item only comes back later, in
     * onActivityResult with REQ_ITEM_ASSIGN.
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
     * Pairs the stored GTIN with the item id returned by ItemsActivity; GtinAssigner then asks for
     * the packing. No row is inserted here.
     */
    private void assignGtin(Intent data) throws Exception {
        String iditem = data.getStringExtra("id");
        GtinAssigner.assignAsyncWithSelectPacking(this, sql, transferGtin, iditem);
    }

    // akcie
    //========

    private void insertRowOnBarcode(Intent data) throws Exception {
        // The packing falls back to 0 when the result has no packing extra.
        String iditem = data.getStringExtra("id");
        int packing = data.getIntExtra("packing", 0);

        insertRowOnBarcode(iditem, packing);
    }

    /**
     Vloz novy riadok a otvor ho na editaciu
     s datami zo skenovania ciarovky.
     <p>
     Najde riadok sablony a podla jeho zostatku vytvori novy zaznam.
     */
    private boolean insertRowOnBarcode(String iditem, int packing) throws Exception {
        // Looks for the template row through findRowForUse, which applies the contract filter but
        // not the closed filter, and then refuses a closed row. The row's remainder goes to
        // insertRow together with the stored scan data and the scanned packing.
        RecItemFull itemFull = sql.loadItem(iditem);
        if (!itemFull.exists) {
            return Utils.showAsyncMsgError(this, "Neexistujúci tovar " + iditem);
        }

        RecTemplRow rec = findRowForUse(itemFull.id);
        if (rec == null) {
            // The message names the contract only while a contract filter is active.
            String filterContract = adapter.getFilterCodeContract();
            return Utils.showAsyncMsgError(this, filterContract == null
                            ? ("V požiadavke nie je tovar\n" + itemFull.id + " - " + itemFull.name)
                            : ("V požiadavke pre zákazku " + filterContract + " nie je tovar\n" + itemFull.id + " - " + itemFull.name)
            );
        } else if (rec.closed) {
            return Utils.showAsyncMsgError(this, "Uzatvorený riadok už nie je možné zmeniť");
        } else {
            BigDecimal remainder = rec.calcRemainder();
            insertRow(rec.iditem, rec.id, rec.store, rec.centre, rec.contract, rec.calctag, remainder, packing, transferBarcodeData);
            return true;
        }
    }


    /**
     * Searches all loaded rows that pass the contract filter and returns the first not-done row
     * for the item. If every match is done, it returns the last done match so a row can still be
     * added. For example, done r1, open r2, done r3 give r2, and done r1 and r3 alone give r3. The
     * closed flag is not checked here.
     */
    private RecTemplRow findRowForUse(String iditem) {
        RecTemplRow rec = null;
        for (RecTemplRow act : adapter.listDataAll) {
            if (adapter.isInFilterContract(act)
                    && iditem.equals(act.iditem)) {
                if (!act.done) {
                    return act;
                }
                rec = act;
            }
        }
        return rec;
    }

    /**
     * Counts rows that are neither done nor closed across all loaded rows, ignoring the filters;
     * used only for the warning before sending.
     */
    private int calcRemainderRows() {
        int n = 0;
        for (RecTemplRow act : adapter.listDataAll) {
            if (!act.done && !act.closed) {
                n++;
            }
        }
        return n;
    }

    /**
     * Returns false because the row is inserted later, when ItemsActivity returns with
     * REQ_ITEM_SELECT and the stored scan data.
     */
    private boolean selectItemAndInsertRow(Gtins gtins) {
        Intent intent = new Intent(this, ItemsActivity.class);
        intent.putExtra("choose", 1);
        intent.putExtra("gtins", gtins.encodeToString());
        startActivityForResult(intent, REQ_ITEM_SELECT);
        return false;
    }

    /**
     * Refuses a document without records. For an unsent document with open rows, e.g. two, the
     * question is prefixed with their count. An already sent document gets a resend question
     * instead.
     */
    private boolean sendDoc() throws Exception {
        int nRows = sql.loadRowsCount(head.id);
        if (nRows == 0) {
            return Utils.showAsyncMsgError(this, "Doklad ešte nemá žiaden záznam");
        }

        String msg = "Naozaj si želáte odoslať doklad " + head.docnum + "?";
        if (head.sent) {
            msg = "Doklad už bol odoslaný.\nNaozaj si želáte odoslať doklad " + head.docnum + " ešte raz?";
        } else {
            int n = calcRemainderRows();
            if (n > 0) {
                msg = "V doklade sú nevybavené riadky, počet: " + n + ".\n" + msg;
            }
        }

        Utils.showAsyncAsk(this, msg, () -> sendDocForce());
        return true;
    }

    /**
     * Rows are loaded and sent on a background task. On success, showHead repaints the title,
     * texts and background from head, and the rows are redrawn without a reload.
     */
    private void sendDocForce() {
        try {
            AsyncTaskWait aw = new AsyncTaskWait(this, "Odosielanie dokladu");

            aw.setActionBackground(() -> {
                DataSettings settings = DataSettings.get(this);
                DataRest rest = new DataRest();
                List<RecRow> rows = sql.loadRows(head.id, "rownum asc");
                rest.sendDocAlone(sql, settings, head, rows);
            });

            aw.setActionUiSuccess(() -> {
                Utils.showAsyncMsgSuccess(this, "Odoslanie dokladu prebehlo úspešne");
                showHead();
                adapter.notifyDataSetChanged();
                setResultChanged();
            });

            aw.execute();
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    // zmazanie / odomknutie
    //========================

    private boolean deleteRows() {
        // Only unsent documents may lose their records, and only after the user confirms.
        if (head.sent) {
            return Utils.showAsyncMsgError(this, "Odoslaný doklad už nie je možné zmeniť");
        }

        Utils.showAsyncAsk(this, "Naozaj si želáte zmazať všetky záznamy v tomto doklade?", () -> deleteRowsForce());
        return true;
    }

    private void deleteRowsForce() {
        try {
            // Deletes every record of the head and reloads while keeping the scroll position.
            sql.deleteRows(head.id);
            setResultChanged();
            adapter.reload(false);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * Sent documents may be deleted too; for unsent ones the question first warns that the
     * document was never sent.
     */
    private void deleteDoc() {
        String msg = "Naozaj si želáte zmazať doklad " + head.docnum + "?";
        if (!head.sent) {
            msg = "Doklad ešte nebol odoslaný.\n" + msg;
        }

        Utils.showAsyncAsk(this, msg, () -> deleteDocForce());
    }

    private void deleteDocForce() {
        try {
            AsyncTaskWait aw = new AsyncTaskWait(this, "Mazanie dokladu");

            // For an unsent document the template is unlocked on the server first. If that call
            // throws, the local delete in the same lambda does not run.
            aw.setActionBackground(() -> {
                if (!head.sent) {
                    // doklad este nebol odoslany, treba odomknut sablonu
                    DataSettings settings = DataSettings.get(this);
                    DataRest rest = new DataRest();
                    rest.setTemplUnlock(settings, head.t_type, head.id);
                }
                sql.deleteDoc(head.id, true);
            });

            aw.setActionUiSuccess(() -> {
                Utils.showAsyncMsgSuccess(this, "Doklad bol zmazaný");
                setResultChanged();
                // The document no longer exists, so the screen closes right after reporting
                // success.
                finish();
            });

            aw.execute();
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * Marks the result OK with the head id so the caller knows this document changed; repeated
     * calls simply set the same result.
     */
    private void setResultChanged() {
        Intent data = new Intent();
        data.putExtra(EXTRAS_INOUT_ID, head.id);
        setResult(Activity.RESULT_OK, data);
    }

    // hlavicka
    //============

    private void showHead() {
        // Details are hidden by passing null texts. Sent documents get the sent background colour,
        // all others white.
        refreshTitle();

        String t_doc=showDetails? Utils.addPrefix("podľa ", head.t_doc) :null;
        String t_notice=showDetails? Utils.toOneLine(head.t_notice) : null;
        String notice=showDetails? Utils.toOneLine(head.notice) : null;

        Utils.setTextOrHide(textTemplate, t_doc);
        Utils.setTextOrHide(textTemplNotice, t_notice);
        Utils.setTextOrHide(textHeadNotice, notice);

        int color=head.sent
                ? colorSentBackground
                : Color.WHITE;
        layoutRoot.setBackgroundColor(color);
    }

    /**
     * Sent documents can't be edited. The extra keys here must match those that saveHead reads
     * back.
     */
    private boolean editHead() {
        if (head.sent) {
            return Utils.showAsyncMsgError(this, "Odoslaný doklad už nie je možné zmeniť");
        }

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
     * Only docnum, category, extdoc and notice are taken from the result; docnum falls back to 0
     * if missing. The screen is refreshed before the head is saved.
     */
    private void saveHead(Intent data) throws Exception {
        head.docnum = data.getIntExtra("docnun", 0);
        head.category = data.getStringExtra("category");
        head.extdoc = data.getStringExtra("extdoc");
        head.notice = data.getStringExtra("notice");

        showHead();

        sql.saveHead(head);
        setResultChanged();
    }

    // riadok
    //=========

    private boolean clickOnRow(View viewWhere, final RecTemplRow rec) {
        // In a sent document the row menu does not open at all. The close item is checked when the
        // row is closed.
        if (head.sent) {
            return Utils.showAsyncMsgError(this, "Odoslaný doklad už nie je možné zmeniť");
        }

        PopupMenu popup = new PopupMenu(this, viewWhere);
        Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(R.menu.menu_row_templ, menu);

        popup.setOnMenuItemClickListener(item -> onRowMenuItem(item, rec));

        MenuItem mnuClose = menu.findItem(R.id.mnuRowTemplClose);
        mnuClose.setChecked(rec.closed);

        popup.show();
        return true;
    }

    /**
     * Dispatches the popup choice for the row that was clicked; every choice is reported as
     * handled.
     */
    public boolean onRowMenuItem(final MenuItem item, RecTemplRow rec) {
        int id = item.getItemId();

        if (id == R.id.mnuRowTemplNew) {
            insertRow(rec);
        } else if (id == R.id.mnuRowTemplEdit) {
            editRow(rec);
        } else if (id == R.id.mnuRowTemplDelete) {
            deleteRow(rec);
        } else if (id == R.id.mnuRowTemplClose) {
            changeCloseRow(rec);
        } else if (id == R.id.mnuRowSklPlaces) {
            showPlaces(rec);
        } else if (id == R.id.mnuRowSklItemDetail) {
            ItemDetail.showDetailAsync(this, sql, rec.iditem);
        }
        return true;
    }

    /**
     * Manual insert: the scan data is cleared, so insertRow proposes the row's remainder with
     * packing 0.
     */
    private boolean insertRow(RecTemplRow rec) {
        if (rec.closed) {
            return Utils.showAsyncMsgError(this, "Uzatvorený riadok už nie je možné zmeniť");
        } else {
            BigDecimal remainder = rec.calcRemainder();
            transferBarcodeData.init();
            insertRow(rec.iditem, rec.id, rec.store, rec.centre, rec.contract, rec.calctag, remainder, 0, transferBarcodeData);
            return true;
        }
    }

    /**
     * A closed row may be reopened after confirmation. A done row that is not closed is refused,
     * and any other row may be closed after confirmation.
     */
    private boolean changeCloseRow(final RecTemplRow rec) {
        if (rec.closed) {
            Utils.showAsyncAsk(this, "Naozaj si želáte označiť riadok za neuzatvorený?", () -> changeCloseRowForce(rec));
        } else if (rec.done) {
            return Utils.showAsyncMsgError(this, "Riadok už je vybavený");
        } else {
            Utils.showAsyncAsk(this, "Naozaj si želáte označiť riadok za uzatvorený?", () -> changeCloseRowForce(rec));
        }
        return true;
    }

    /**
     * Flips the stored closed flag. When closed rows are shown the row stays in the list, so a
     * redraw is enough. Otherwise a reload filters again, so a newly closed row leaves the list.
     */
    private void changeCloseRowForce(final RecTemplRow rec) {
        try {
            sql.updateRowTemplateClosed(rec, !rec.closed);
            setResultChanged();
            if (showClosed) {
                adapter.notifyDataSetChanged();
            } else {
                adapter.reload(false);
            }
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * Removes the records entered against this template row, not the template row itself; closed
     * rows are refused.
     */
    private boolean deleteRow(RecTemplRow rec) {
        if (rec.closed) {
            return Utils.showAsyncMsgError(this, "Uzatvorený riadok už nie je možné zmeniť");
        } else {
            Utils.showAsyncAsk(this, "Naozaj si želáte zmazať záznamy riadka?", () -> deleteRowForce(rec));
            return true;
        }
    }

    private void deleteRowForce(final RecTemplRow rec) {
        try {
            sql.deleteRowsForTemplRow(rec.id);
            setResultChanged();
            adapter.reload(false);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    // edit riadku zoznamu z DB
    //===========================

    private boolean editRow(final RecTemplRow rec) {
        // RowSelector lets the user pick one of the records of this template row asynchronously;
        // the chosen record opens in editRow(rec, rec2).
        try {
            new RowSelector().selectAsync(this, sql, rec, new RowSelector.SelectListener() {
                @Override
                public void onSelected(RecRow rec2) {
                    editRow(rec, rec2);
                }
            });
            return true;
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
            return false;
        }
    }

    // edit riadku
    //===============

    /**
     Zostatok riadku sablony, pri editacii zvyseny o mnozstvo upravovaneho zaznamu.
     Pri rec null vrati null.
     */
    private BigDecimal calcRemainderPure(RecTemplRow rec, RecRow load) {
        if (rec == null) return null;

        BigDecimal remainder = rec.calcRemainder();
        if (load != null) {
            // Example: a remainder of 5 and an edited record holding 3 give 8, the amount
            // available as if this record were absent.
            remainder = remainder.add(Utils.numFromStr(load.quantity));
        }
        return remainder;
    }

    /**
     * The scanned quantity wins and keeps the scanned packing. Without it, the remainder is
     * proposed and the packing is reset to 0, and if both are null the proposal is "1". For
     * example, a manual insert with remainder 4 proposes "4" with packing 0. The row opens in
     * RowActivity with id 0 as a new record, and its result returns through REQ_ROW_NEW to
     * saveRow.
     */
    private boolean insertRow(String iditem, String idtempl,
                              String store,
                              String centre, String contract, String calctag,
                              BigDecimal remainder,
                              int initialPacking,
                              BarcodeData brcdData) {
        BigDecimal quantity;
        if (brcdData.quantity != null) {
            quantity = brcdData.quantity;
        } else {
            quantity = remainder;
            initialPacking = 0;//balenie nie je zo skenu
        }
        String strQuantity = quantity == null ? "1" : Utils.numToStr(quantity);

        String strBatch = brcdData.batch;
        String strMade = Utils.dateToText(brcdData.made);
        String strExpire = Utils.dateToText(brcdData.expire);
        String strSscc = brcdData.sscc;

        // The head's t_type is sent to RowActivity under the key "ttype".
        String priznak = head.t_type;  // pouzity priznak

        Intent intent = new Intent(this, RowActivity.class);
        intent.putExtra("id", 0L); // novy
        intent.putExtra("idtempl", idtempl); // id riadku sablony
        intent.putExtra("ttype", priznak);

        intent.putExtra("iditem", iditem);
        intent.putExtra("receive", isQuantityReceive());
        intent.putExtra("exo", head.t_minexpire);

        intent.putExtra("store", store);
        intent.putExtra("quantinty", strQuantity);
        intent.putExtra("batch", strBatch);
        intent.putExtra("made", strMade);
        intent.putExtra("expire", strExpire);
        intent.putExtra("sscc", strSscc);

        //place nie je
        intent.putExtra("centre", centre);
        intent.putExtra("contract", contract);
        intent.putExtra("calctag", calctag);

        intent.putExtra("initial_packing", initialPacking);
        intent.putExtra("remainder", Utils.numToStr(remainder));

        startActivityForResult(intent, REQ_ROW_NEW);
        return true;
    }

    /**
     Rucne opravenie existujuceho zaznamu, nie z ciarovky.
     */
    private void editRow(RecTemplRow rec, RecRow load) {
        // Unlike insertRow, it sends the existing record's own values, initial_packing -1 and a
        // remainder raised by this record's quantity. The result returns through REQ_ROW_EDIT to
        // saveRow.
        BigDecimal remainder = calcRemainderPure(rec, load);

        String priznak = head.t_type;  // pouzity priznak

        Intent intent = new Intent(this, RowActivity.class);
        intent.putExtra("id", load.id);
        intent.putExtra("idtempl", load.idtempl);
        intent.putExtra("ttype", priznak);

        intent.putExtra("iditem", load.iditem);
        intent.putExtra("receive", isQuantityReceive());
        intent.putExtra("exo", head.t_minexpire);

        intent.putExtra("store", rec.store);
        intent.putExtra("quantinty", load.quantity);
        intent.putExtra("batch", load.batch);
        intent.putExtra("made", load.made);
        intent.putExtra("expire", load.expire);
        intent.putExtra("sscc", load.sscc);
        intent.putExtra("place", load.place);
        intent.putExtra("centre", load.centre);
        intent.putExtra("contract", load.contract);
        intent.putExtra("calctag", load.calctag);
        intent.putExtra("notice", load.notice);

        intent.putExtra("initial_packing", -1);
        intent.putExtra("remainder", Utils.numToStr(remainder));

        startActivityForResult(intent, REQ_ROW_EDIT);
    }

    /**
     * With the delete flag set, the record is removed by template row id and record id. Otherwise
     * a RecRow is built from the extras, which use the same keys that insertRow and editRow wrote,
     * and is attached to this head. Both paths set the result and reload while keeping the scroll
     * position.
     */
    private void saveRow(Intent data) throws Exception {
        boolean del = data.getBooleanExtra("delete", false);
        if (del) {
            // zmazanie
            String id = data.getStringExtra("id");
            String idtempl = data.getStringExtra("idtempl");
            sql.deleteRow(idtempl, id);
        } else {
            RecRow rec = new RecRow();
            rec.idhead = head.id;
            rec.idtempl = data.getStringExtra("idtempl");

            rec.id = data.getStringExtra("id");
            rec.iditem = data.getStringExtra("iditem");

            rec.quantity = data.getStringExtra("quantinty");
            rec.batch = data.getStringExtra("batch");
            rec.made = data.getStringExtra("made");
            rec.expire = data.getStringExtra("expire");
            rec.sscc = data.getStringExtra("sscc");
            rec.place = data.getStringExtra("place");
            rec.centre = data.getStringExtra("centre");
            rec.contract = data.getStringExtra("contract");
            rec.calctag = data.getStringExtra("calctag");
            rec.notice = data.getStringExtra("notice");

            sql.saveRow(rec);
        }

        setResultChanged();
        adapter.reload(false);
    }

    /**
     Ci ide o prijmovy doklad podla kategorie hlavicky.
     */
    private boolean isQuantityReceive() {
        // The head category decides whether quantities count as received; this drives
        // RowActivity's "receive" extra and the place screen that showPlaces opens.
        return DocCategory.isReceive(head.category);
    }

    // supportne funkcie
    //===================

    private void loadItemFull(RecTemplRow rec) {
        // Details are loaded once per row and cached. A failed load is stored as an empty item
        // whose name is the error text, so getView still shows something and the load is not
        // retried.
        if (rec.itemFull != null) return;

        try {
            rec.itemFull = sql.loadItem(rec.iditem);
        } catch (Throwable e) {
            rec.itemFull = new RecItemFull();
            rec.itemFull.name = e.toString();
        }
    }

    /**
     * Receiving documents open PlacesInActivity; all others open PlacesOutActivity, which also
     * gets the packing, pallet and flag data of the item. Item details are loaded first because
     * both screens need the name and unit.
     */
    private void showPlaces(RecTemplRow rec) {
        try {
            loadItemFull(rec);

            if (isQuantityReceive()) {
                Intent intent = new Intent(this, PlacesInActivity.class);
                intent.putExtra("choose", false);
                intent.putExtra("store", rec.store);
                intent.putExtra("item_id", rec.iditem);
                intent.putExtra("item_name", rec.itemFull.name);
                intent.putExtra("item_unit", rec.itemFull.unit);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, PlacesOutActivity.class);
                intent.putExtra("choose", false);
                intent.putExtra("store", rec.store);
                intent.putExtra("item_id", rec.iditem);
                intent.putExtra("item_name", rec.itemFull.name);
                intent.putExtra("item_unit", rec.itemFull.unit);
                intent.putExtra("item_pck_unit", rec.itemFull.pckunit);
                intent.putExtra("item_pck_value", rec.itemFull.pckvalue);
                intent.putExtra("item_pal_unit", rec.itemFull.palunit);
                intent.putExtra("item_pal_value", rec.itemFull.palvalue);
                intent.putExtra("item_flags", rec.itemFull.flags);
                startActivity(intent);
            }
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    private void refreshTitle() {
        // Shows "?" until the adapter exists and has loaded, e.g. when showHead runs in onCreate
        // before the adapter is created; otherwise it shows the count of visible rows.
        String n = (adapter == null || adapter.listDataFiltered == null)
                ? "?"
                : Integer.toString(adapter.getCount());
        Utils.setActivityTitle(this,
                head.getCategoryName() + " " + head.getNumAndDate() + " (" + n + ")");
    }

    private void reshowContracts() {
        // With no contracts in the database at all, the filter controls are cleared and hidden;
        // otherwise they show the current filter and stay visible only when the document has at
        // least two contracts.
        if (listContractsAll.isEmpty()) {
            // ziadne zakazky ani nie su
            textFilterContract.setText(null);
            textFilterContract.setVisibility(View.GONE);
            btnFilterContract.setVisibility(View.GONE);
            return;
        }

        textFilterContract.setText("Zákazka: " + adapter.filterContract.toString());
        boolean show = listContractsInDoc.size() > 1;
        textFilterContract.setVisibility(show ? View.VISIBLE : View.GONE);
        btnFilterContract.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void selectContract() {
        try {
            // Offers the contracts of this document, with ALL first when there are several; the
            // choice filters the loaded rows again without a database query.
            RecIdNameSelector sel = new RecIdNameSelector();
            sel.selectAsync(this, "Zákazka", listContractsInDoc, choose -> {
                adapter.changeFilterContract(choose);
            });
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }
}
