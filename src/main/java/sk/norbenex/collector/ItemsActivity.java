package sk.norbenex.collector;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import sk.norbenex.collector.data.Packing;
import sk.norbenex.collector.data.RecItemBrief;

/**
 *
 * Zoznam tovarov so stiahnutých sortimentov v mobile
 * (vyhľadávanie, výber tovaru, detaily, pridelenie GTIN, zmena zoradenia)
 *
 */
public final class ItemsActivity extends AppCompatActivity
{
    // IN parametre
    /** GTIN-y pre filter, String */
    public static final String EXTRAS_IN_GTINS = "gtins";
    /** Int mód */
    public static final String EXTRAS_IN_MODE = "choose";
    /** Mód pre zobrazenie len zoznamu tovarov */
    public static final int MODE_NONE = 0;
    /** Mód pre výber tovaru */
    public static final int MODE_SELECT = 1;
    /** Mód pre priradenie GTIN */
    public static final int MODE_ASSIGN = 2;

    // OUT parametre
    /** RecId tovaru */
    public static final String EXTRAS_OUT_ID = "id";
    /** Balenie */
    public static final String EXTRAS_OUT_PACKING = "packing";

    // request na priradnie GTIN k tovaru
    private final static int REQ_ITEM_ASSIGN = 1;

    // GUI
    private ListView listview;
    private MenuItem mnuSearch;
    private MenuItem mnuOrderCode;
    private MenuItem mnuOrderName;
    private EditText editSearch;
    private TextView textListEmpty;

    private final Handler handlerDelay = new Handler();
    private final DataSql sql = new DataSql();
    private final Scanner scanner = new Scanner();
    private final Barcode barcode = new Barcode();
    private ListAdapter adapter;

    // in/out hodnoty
    private Gtins gtinsFilter;          // filter tovarov podľa GTIN
    private int mode;
    private String transferGtin;
    private boolean orderByCode;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_items);

            Log.d("ItemsActivity", "Create");

            sql.open(this);

            // konfigurácia
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // getExtras is used without a null check, so callers must always start this activity
            // with extras, at least the mode.
            mode = getIntent().getExtras().getInt(EXTRAS_IN_MODE, MODE_NONE);
            orderByCode = prefs.getBoolean("ItemsOrderByCode", false);
            // The GTIN filter may be absent; getFilterGtin treats a null result as no filter.
            gtinsFilter = Gtins.createFromString(getIntent().getExtras().getString(EXTRAS_IN_GTINS));

            textListEmpty = (TextView)findViewById(R.id.textListEmpty);
            listview = (ListView)findViewById(R.id.listView);

            // krátke kliknutie podľa módu
            listview.setOnItemClickListener((parent, view, position, id) -> onClickShort(adapter.getItem(position)));

            // dlhé kliknutie zobrazí detail
            listview.setOnItemLongClickListener((parent, view, position, id) -> {
                onClickLong(adapter.getItem(position));
                return true;
            });

            editSearch = (EditText)findViewById(R.id.editSearch);
            editSearch.setVisibility(View.GONE);
            // Search text is forced to upper case as typed, which matches case-sensitive item ids
            // and barcodes; the name is matched through its lowercase ascii form instead.
            editSearch.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
            editSearch.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int i2, int i3) { }
                @Override
                public void onTextChanged(CharSequence s, int start, int i2, int i3) {  }
                @Override
                public void afterTextChanged(Editable s) { onSearchChanged(); }
            });

            adapter = new ListAdapter(this);
            listview.setAdapter(adapter);

            // čítačka čiarových kódov
            scanner.setListener(barcode -> onReceivedBarcode(barcode));
            // The first load happens here, so the list reflects the incoming GTIN filter and saved
            // order.
            refresh();
        } catch(Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("ItemsActivity", "Resume");
        scanner.onResume(this);
    }

    @Override
    protected void onPause() {
        Log.d("ItemsActivity", "Pause");
        super.onPause();
        scanner.onPause(this);
    }

    @Override
    protected void onDestroy() {
        Log.d("ItemsActivity", "Destroy");
        handlerDelay.removeCallbacks(refreshRunnable);
        super.onDestroy();
        sql.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // return ak nie je taka odpoveď, z odpovedí nič nie je potrebné
        if (resultCode != RESULT_OK) return;
        if (requestCode == REQ_ITEM_ASSIGN) {
            try {
                assignGtin(data);
            } catch(Throwable e) {
                Utils.showAsyncException(this, e);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_items, menu);
        mnuSearch = menu.findItem(R.id.mnuItemsSearch);
        mnuOrderCode = menu.findItem(R.id.mnuItemsOrderCode);
        mnuOrderName = menu.findItem(R.id.mnuItemsOrderName);
        updateMenuOrder();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.mnuItemsSearch) changeSearch();
        else if (id == R.id.mnuItemsOrderCode) changeOrder(true);
        else if (id == R.id.mnuItemsOrderName) changeOrder(false);
        return true;
    }

    /**
     * Prijaté skeneovanie čiarového kódu
     * s filtrovaním podľa prijatého čiarového kódu, alebo
     * s priradením prijatého čiarového kódu k výbranému tovaru
     * @param value Znenie čiarového kódu
     * @return boolean Či bolo prijaté
     */
    private boolean onReceivedBarcode(String value) {
        try {
            if (!scanner.checkActivityCanReceiveBarcode()) {
                return false;
            }

            barcode.setBarcode(value);
            if (barcode.isError()) {
                Utils.showAsyncMsgError(this, barcode.getError());
                // A faulty barcode that still yields GTINs is rejected after the error; one
                // without GTINs falls through to the no-GTIN message.
                if (barcode.loadGtins() != null) return false;
            }

            Gtins gtins = barcode.loadGtins();
            if (gtins == null) {
                // showAsyncMsgError's return value is passed back as the receive result.
                return Utils.showAsyncMsgError(this, "Čiarový kód nemá GTIN");
            }

            // tovar ktorý má prijatý čiarový kód
            if (sql.loadBarcodeInfo(gtins) == null) {
                // nie je nájdený tovar s takým čiarovým kódom
                // opýta sa či ho chce prideliť k nejakému tovaru,
                // čo dá vybrať zoznam tovarov a vráti sa tu
                return assignGtinWithAsk(gtins);
            } else {
                // aplikuje filter na zoznam, ako keby sa napísal čiarový kód do poľa hľadania
                gtinsFilter = gtins;
                refresh();
                return true;
            }
        } catch(Throwable e) {
            Utils.showAsyncException(this, e);
            return false;
        }
    }

    private boolean assignGtinWithAsk(Gtins gtins) throws Exception {
        // Assignment only works with exactly one GTIN; several candidates cannot be attached to
        // one item unambiguously.
        if (gtins.getList().size()>1) {
            Utils.showAsyncMsgError(this, "Nenájdený tovar s čiarovým kódom " + gtins.getStringShow());
            return false;
        }

        final String gtin = gtins.getList().get(0);
        Utils.showAsyncAsk(this,
                "Nenájdený tovar s čiarovým kódom " + gtin + ".\nŽeláte si čiarový kód prideliť k tovaru?",
                new Runnable() {
                    public void run() { doSelectItemAndAssignGtin(gtin); }
                });
        return true;
    }

    private void doSelectItemAndAssignGtin(String gtin) {
        try {
            // uloží GTIN ktorý je potrebné priradiť k vybranému tovaru
            // a zobrazí výber tovaru
            transferGtin = gtin;
            Intent intent = new Intent(this, ItemsActivity.class);
            // The child is opened without a GTIN filter, so it shows every item for choosing.
            intent.putExtra(ItemsActivity.EXTRAS_IN_MODE, ItemsActivity.MODE_ASSIGN);
            startActivityForResult(intent, REQ_ITEM_ASSIGN);
        } catch(Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    private void assignGtin(Intent intent) throws Exception {
        String itemId = intent.getExtras().getString(EXTRAS_OUT_ID);
        GtinAssigner.assignAsyncWithSelectPacking(this, sql, this.transferGtin, itemId);
    }

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() { refresh(); }
    };

    private void onSearchChanged() {
        // obnovit zoznam s oneskorením
        handlerDelay.removeCallbacks(refreshRunnable);
        handlerDelay.postDelayed(refreshRunnable, 800);
    }

    /** aktuálny výsledný filter */
    private String getFilter() {
        String filterGtin = getFilterGtin();
        String filterSearch = getFilterSearch();
        // Either part may be null; when both are, the result is null and the full unfiltered list
        // loads.
        if (filterGtin==null || filterSearch==null) {
            return filterGtin!=null? filterGtin: filterSearch;
        } else {
            return filterGtin + " AND " + filterSearch;
        }
    }

    /** filter ktorý nastaví vyhľadávaný čiarový kód */
    private String getFilterGtin() {
        // filter zoznamu tovarov pre vyhľadaný čiarový kód
        if (gtinsFilter == null) return null;

        return DataSql.filterSqlIn("B.barcode", gtinsFilter.getList());
    }

    /** filter ktorý nastaví textbox vyhľadávania */
    private String getFilterSearch() {
        String search = editSearch.getText().toString();
        if (Utils.isEmpty(search)) return null;

        // Id and barcode are matched against the text as typed, the name against its ascii
        // lowercase form, so diacritics and case do not matter for names.
        return "("
                + DataSql.filterSqlSubstring("I.id", search)
                + " OR "
                + DataSql.filterSqlSubstring("I.name_ascii", Utils.unicodeToAsciiLowerCase(search))
                + " OR "
                + DataSql.filterSqlSubstring("B.barcode", search)
                + ")";
    }

    /** zobrazenie/skrytie vyhľadávacieho textboxu */
    private void changeSearch() {
        boolean newVal = !mnuSearch.isChecked();
        mnuSearch.setChecked(newVal);
        if (newVal) {
            editSearch.setVisibility(View.VISIBLE);
            editSearch.requestFocus();
        } else {
            editSearch.setVisibility(View.GONE);
            // Clearing the text fires the watcher's delayed refresh too, but the explicit refresh
            // updates the list at once.
            editSearch.setText(null);
            refresh();
        }
    }

    /** označenie aktuálneho spôsobu zoradenia medzi menuItem */
    private void updateMenuOrder() {
        if (orderByCode) {
            mnuOrderCode.setChecked(true);
        } else {
            mnuOrderName.setChecked(true);
        }
    }

    /**
     * zmena spôsobu zoradenia tovarov,
     * zapisuje sa do konfigurácie
     */
    private void changeOrder(boolean byCode) {
        // Choosing the current order does nothing, avoiding a needless write and reload.
        if (orderByCode == byCode) return;
        orderByCode = byCode;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("ItemsOrderByCode", orderByCode);
        editor.apply();

        updateMenuOrder();
        refresh();
    }

    private void refresh() {
        try {
            adapter.reload(true);
        } catch(Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /** reakcia na krátke kliknutie, podľa módu vráti výber tovaru, detaily tovaru */
    private void onClickShort(RecItemBrief item) {
        if (mode == MODE_NONE) {
            showDetails(item.id);
        } else {
            saveAndFinish(item);
        }
    }

    /** reakcia na dlhé kliknutie, zobrazí detaily tovaru */
    private void onClickLong(RecItemBrief item) {
        showDetails(item.id);
    }

    /** vráti výber tovaru */
    private void saveAndFinish(RecItemBrief item) {
        Intent intent = new Intent();
        intent.putExtra(EXTRAS_OUT_ID, item.id);
        intent.putExtra(EXTRAS_OUT_PACKING, item.packing);
        setResult(RESULT_OK, intent);
        finish();
    }

    /** zobrazí detail vybraného tovaru */
    private void showDetails(String id) {
        ItemDetail.showDetailWithPlacesAsync(this, sql, id);
    }

    /** zmena záhlavia stránky */
    private void refreshTitle() {
        // nápis podľa módu a počtu tovarov
        String title = "Zoznam tovarov";
        if(mode == MODE_SELECT) title = "Výber tovaru";
        else if(mode == MODE_ASSIGN) title = "Pridelenie tovaru";
        // Shows "?" while listData is null, which happens when loading failed, instead of a
        // misleading zero.
        title += " (" + (adapter!=null && adapter.listData!=null? Integer.toString(adapter.getCount()): "?") + ")";
        getSupportActionBar().setTitle(title);
    }

    // #### adaptér zoznamu
    public class ListAdapter extends BaseAdapter
    {
        private final LayoutInflater layoutInflater;
        private List<RecItemBrief> listData;

        public ListAdapter(Activity activity) {
            layoutInflater = activity.getLayoutInflater();
        }

        public void reload(boolean goTop) throws Exception {
            try {
                // Cleared first so a failed load leaves an empty list with a consistent title and
                // status.
                listData = null;

                String filter = getFilter();
                // podľa filtra sa načítajú tovary bez čiarových kódov alebo s nimi
                String order = orderByCode? "I.id asc": "I.name asc,I.id asc";
                if (Utils.isEmpty(filter)) {
                    // bez filtra, zoznam všetkých tovarov
                    listData = sql.loadItemsWithoutBarcodes(filter, order);
                } else {
                    // s filtrom, zoznam vyfiltrovaných tovarov a ich čiarové kódy
                    listData = sql.loadItemsWithBarcodes(filter, order + ",B.package asc");
                }
            } finally {
                // Runs even when the load throws, so the view never shows stale rows after
                // listData was cleared.
                refreshTitle();
                actualizeStatus();
                notifyDataSetChanged();
                if (goTop) listview.setSelection(0);
            }
        }

        // zmení viditelnosť upozornenia na prázdny alebo neprázdny stav,
        // podľa čoho sa skrýva prázdny alebo neprázdny zoznam
        private void actualizeStatus()
        {
            boolean emptyList = (getCount() == 0);
            textListEmpty.setVisibility(emptyList? View.VISIBLE: View.GONE);
            listview.setVisibility(emptyList? View.GONE: View.VISIBLE);
        }

        /**
         * A null list counts as empty so the empty-list notice is shown rather than a crash.
         */
        @Override public int getCount() { return listData==null? 0: listData.size(); }
        @Override public RecItemBrief getItem(int i) { return listData.get(i); }
        /**
         * Positions double as ids, because with barcodes one item id can occur in several rows.
         */
        @Override public long getItemId(int i) { return i; }
        @Override public View getView(int i, View v, ViewGroup viewGroup) {
            ViewHolder h;
            if (v == null) {
                // Views are reused through the holder tag, so inflation happens only for new rows.
                v = layoutInflater.inflate(R.layout.list_item_item, null);
                h = new ViewHolder();
                h.textCode = (TextView)v.findViewById(R.id.textCode);
                h.textName = (TextView)v.findViewById(R.id.textName);
                h.textPrice = (TextView)v.findViewById(R.id.textPrice);
                h.textLocation = (TextView)v.findViewById(R.id.textLocation);
                h.textBarcode = (TextView)v.findViewById(R.id.textBarcode);
                v.setTag(h);
            } else {
                h = (ViewHolder)v.getTag();
            }

            RecItemBrief item = listData.get(i);
            h.textCode.setText(item.id);
            Utils.setTextOrHide(h.textName, item.name);
            h.textPrice.setText(Utils.formatPrice(item.price));
            Utils.setTextOrHide(h.textLocation, item.location);

            // barcod a packing ak je aj com
            String barcode = item.barcode;
            // Packing -1 marks a row with no packing, so only the barcode is shown.
            if (barcode!=null && item.packing!=-1) {
                barcode += Utils.NO_BREAK_SPACE + Packing.getDescriptionLowercase(item.packing);
            }
            Utils.setTextOrHide(h.textBarcode, barcode);

            return v;
        }
    }

    // #### evidované prvky zoznamu
    private class ViewHolder {
        private TextView textCode;         // kód tovaru
        private TextView textName;         // naze tovaru
        private TextView textPrice;        // cena tovaru
        private TextView textLocation;     // lokácia tovaru
        private TextView textBarcode;      // kód/i tovaru
    }

}
