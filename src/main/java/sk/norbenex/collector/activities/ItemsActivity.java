/*
 * Shows a searchable list of items loaded from DataSql, either for browsing or for picking an item
 * to return to the caller. The list can be filtered by GTINs, which come from the intent or from a
 * scanned barcode, and by typed search text. It is sorted by code or by name, and the chosen order
 * is kept in shared preferences. ListAdapter.reload builds the SQL filter and order from that
 * shared state and refreshes the title and the empty-list view. Scanning a single GTIN that no
 * item has asks the user, then starts another ItemsActivity in MODE_ASSIGN for a result.
 * onActivityResult then passes the picked item id and the remembered transferGtin to GtinAssigner.
 */
package sk.norbenex.collector.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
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

import sk.norbenex.collector.Barcode;
import sk.norbenex.collector.DataSql;
import sk.norbenex.collector.GtinAssigner;
import sk.norbenex.collector.Gtins;
import sk.norbenex.collector.ItemDetail;
import sk.norbenex.collector.R;
import sk.norbenex.collector.Scanner;
import sk.norbenex.collector.Utils;
import sk.norbenex.collector.data.Packing;
import sk.norbenex.collector.data.RecItemBrief;

public final class ItemsActivity extends AppCompatActivity {
    // typ zobrazenia a riadenie načitania
    public final static String EXTRAS_IN_MODE             = "choose";       // vstup: režim
    // vstupné údaje
    public final static String EXTRAS_IN_GTINS            = "gtins";        // vstup: GTINy
    // výstupné údaje (pri výbere z číselníka)
    public final static String EXTRAS_OUT_ID              = "id";           // výstup: ID
    public final static String EXTRAS_OUT_PACKING         = "packing";      // výstup: balenie (jednotka)
    // konštanty
    public final static int MODE_NONE    = 0;
    public final static int MODE_SELECT  = 1;
    public final static int MODE_ASSIGN  = 2;
    // zdieľané údaje
    private final Handler handlerDelay = new Handler();
    /**
     * The same Runnable instance must be posted and removed, otherwise removeCallbacks in
     * onSearchChanged could not cancel a pending refresh.
     */
    private Runnable refreshRunnable = this::refresh;
    private final DataSql sql = new DataSql();
    private final Scanner scanner = new Scanner();
    /**
     * One parser is reused for every scan; setBarcode replaces its previous state.
     */
    private final Barcode barcode = new Barcode();
    // stav zoznamu a zobrazenie
    private int mode;
    private boolean orderByCode;
    /**
     * Null means no GTIN restriction; a scan of a known GTIN replaces it.
     */
    private Gtins gtinsFilter;
    private ListView listview;
    private TextView textListEmpty;
    private EditText editSearch;
    // adapter
    private ListAdapter adapter;
    // menu (áno/nie)
    private MenuItem mnuSearch;
    private MenuItem mnuOrderCode;
    private MenuItem mnuOrderName;
    // request code priradenia GTINu k tovaru
    private final static int REQ_ITEM_ASSIGN = 1;
    // aktuálny GTIN v procese priraďovania k tovaru
    private String transferGtin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_items);
            Log.d("ItemsActivity", "Create");

            sql.open(this);

            final SharedPreferences prefs = Utils.getSharedPreferences(this);

            // získať vstupné parametre
            final Intent intent = getIntent();
            mode = intent.getIntExtra(EXTRAS_IN_MODE, MODE_NONE);
            // Same preference key that changeOrder writes, so the order survives restarts.
            orderByCode = prefs.getBoolean("ItemsOrderByCode", false);
            gtinsFilter = Gtins.createFromString(intent.getStringExtra(EXTRAS_IN_GTINS));

            // zobrazenie
            textListEmpty = (TextView)findViewById(R.id.textListEmpty);
            listview = (ListView)findViewById(R.id.listView);
            // The click position indexes listData directly, matching getItemId returning the
            // position.
            listview.setOnItemClickListener((parent,view,pos,id) -> onClickShort(adapter.getItem(pos)));
            listview.setOnItemLongClickListener((parent,view,pos,id) -> { onClickLong(adapter.getItem(pos)); return true; });
            editSearch = (EditText)findViewById(R.id.editSearch);
            // Hidden until search is switched on from the menu; while hidden its text is empty, so
            // no search filter applies.
            editSearch.setVisibility(View.GONE);
            Utils.addFilterAllCaps(editSearch);
            editSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    onSearchChanged();
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });

            adapter = new ListAdapter(this);
            listview.setAdapter(adapter);

            // odchytenie čiarového kódu
            scanner.setListener(ean -> onReceivedBarcode(ean));

            // refresh údajov a zobrazenie
            refresh();

        } catch (Throwable e) {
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
        // neúspešny výber
        if (resultCode != RESULT_OK) return;

        if (requestCode == REQ_ITEM_ASSIGN) {
            try {
                assignGtin(data); // vstup: transferGtin
            } catch (Throwable e) {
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
        final int id = item.getItemId();
        if (id == R.id.mnuItemsSearch) changeSearch();
        else if (id == R.id.mnuItemsOrderCode) changeOrder(true);
        else if (id == R.id.mnuItemsOrderName) changeOrder(false);
        return true;
    }

    // akcia pri odchytení čiarového kódu
    private boolean onReceivedBarcode(String barstr) {
        try {
            // práve môže prijať čiarový kód?
            if (!scanner.checkActivityCanReceiveBarcode()) return false;

            // rozpoznať čiarový kód
            barcode.setBarcode(barstr);
            if (barcode.isError()) {
                Utils.showAsyncMsgError(this, barcode.getError());
                // ak chyba a je načítaný GTIN tak skončiť
                if (barcode.loadGtins() != null) return false;
            }
            final Gtins gtins = barcode.loadGtins();
            if (gtins == null) return Utils.showAsyncMsgError(this, "Čiarový kód nemá GTIN");

            // zistí či je GTIN priradený k tovaru
            // ak je, tak aktualizuje zoznam tovarov podľa tohto GTINu
            if (sql.loadBarcodeInfo(gtins) != null) {
                gtinsFilter = gtins;
                refresh();
                return true;
            }

            // GTIN nieje priradený k tovaru - opýta sa a prideliť ho k vybranému tovaru (ak použivateľ súhlasí)
            return assignGtinWithAsk(gtins);

        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
            return false;
        }
    }

    // pridelenie GTINu k tovaru, vráti true ak sa DOPYTAL na priradenie GTINu (inak false)
    private boolean assignGtinWithAsk(Gtins gtins) throws Exception {
        // pre viacero GTIN vráti informáciu o zlyhaní
        if (gtins.getList().size() > 1) {
            Utils.showAsyncMsgError(this, "Nenájdený tovar s čiarovým kódom "+gtins.getStringShow());
            return false;
        }

        // pre jeden GTIN sa opýtať a priradiť to k vybranému tovaru ...
        final String gtin = gtins.getList().get(0);
        // Returns true as soon as the question is shown; the assignment flow starts from the
        // lambda, not from this return.
        Utils.showAsyncAsk(this, "Nenájdený tovar s čiarovým kódom "+gtin+".\nŽeláte si čiarový kód priradiť k tovaru?",
            () -> doSelectItemAndAssignGtin(gtin));

        // dopytanie realizovane
        return true;
    }

    // spustí aktivitu výberu tovaru (MODE_ASSIGN) ktorý odpovie na onActivityResult
    private void doSelectItemAndAssignGtin(String gtin) {
        try {
            // Stored before launching, because the child result carries only the item id and
            // onActivityResult needs both.
            transferGtin = gtin;
            // A second instance of this same activity in MODE_ASSIGN; its saveAndFinish returns
            // the tapped item's id under EXTRAS_OUT_ID.
            Intent intent = new Intent(this, ItemsActivity.class);
            intent.putExtra(ItemsActivity.EXTRAS_IN_MODE, ItemsActivity.MODE_ASSIGN);
            startActivityForResult(intent, REQ_ITEM_ASSIGN);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    // priradenie GTIN tovaru na základe výberu (v "data" je ID a v "transferGtin" je GTIN)
    private void assignGtin(Intent data) throws Exception {
        // Pairs the id picked in the child list with the GTIN remembered when the child was
        // started.
        final String id = data.getStringExtra(EXTRAS_OUT_ID);
        GtinAssigner.assignAsyncWithSelectPacking(this, sql, transferGtin, id);
    }

    // akcia pri zmene zadania filtra
    private void onSearchChanged() {
        // odložiť refresh (ak je ešte čas odložiť)
        handlerDelay.removeCallbacks(refreshRunnable);
        handlerDelay.postDelayed(refreshRunnable, 800L);
    }

    // vráti aktuálny celý filter (alebo null)
    private String getFilter() {
        final String filterGtin = getFilterGtin();
        final String filterSearch = getFilterSearch();

        if (filterGtin != null && filterSearch != null) return filterGtin+" AND "+filterSearch;
        if (filterGtin == null) return filterSearch;
        return filterGtin;
    }

    // vráti filter podľa GTINov alebo null ak žiadny
    private String getFilterGtin() {
        if (gtinsFilter == null) return null;
        // Restricts rows to barcodes in the GTIN list, so the query must join the barcode table as
        // B.
        return DataSql.filterSqlIn("B.barcode", gtinsFilter.getList());
    }

    // pridá filtráciu podľa zadaného reťazca v hľadacej zóne (ak je)
    private String getFilterSearch() {
        final String search = editSearch.getText().toString();
        if (Utils.isEmpty(search)) return null;
        // Parenthesised so the OR terms stay grouped when getFilter prefixes an AND. The name is
        // matched against an ASCII lowercase form of the input, while id and barcode use the input
        // as typed, which the all-caps filter upper-cases.
        return "("+
                    DataSql.filterSqlSubstring("I.id", search)+ // substring
            " OR "+ DataSql.filterSqlSubstring("I.name_ascii", Utils.unicodeToAsciiLowerCase(search))+
            " OR "+ DataSql.filterSqlSubstring("B.barcode", search)+
        ")";
    }

    // nastaví nový režim vyhľadávania
    private void changeSearch() {
        // The menu check state is the only record of whether search is on.
        final boolean newMode = !mnuSearch.isChecked();
        mnuSearch.setChecked(newMode);

        // nastaviť zobrazenie hľadanie
        if (newMode) {
            // zobraziť editor pre hľadanie
            editSearch.setVisibility(View.VISIBLE);
            editSearch.requestFocus();
        } else {
            // skryť editor pre hľadanie (a zmazať jeho obsah)
            editSearch.setVisibility(View.GONE);
            // Clearing the text also triggers the watcher's delayed refresh; the immediate refresh
            // applies the cleared filter without waiting.
            editSearch.setText(null);
            refresh();
        }
    }

    // aktualizuje zaškrtnute položky
    private void updateMenuOrder() {
        if (orderByCode) mnuOrderCode.setChecked(true);
        else mnuOrderName.setChecked(true);
    }

    // prepne triedenie
    private void changeOrder(boolean orderByCode) {
        // Selecting the current order does nothing, avoiding a preference write and a reload.
        if (this.orderByCode == orderByCode) return;
        this.orderByCode = orderByCode;

        // uložiť
        SharedPreferences.Editor editorPref = Utils.getSharedPreferences(this).edit();
        editorPref.putBoolean("ItemsOrderByCode", this.orderByCode);
        editorPref.apply();

        updateMenuOrder();
        refresh();
    }

    // celý refresh zoznamu
    private void refresh() {
        try {
            // kompletný refresh zoznamu
            adapter.reload(true);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    // akcia pri krátkom kliknutí na položku
    private void onClickShort(RecItemBrief rec) {
        // ak sa nič nevyberá len zobraziť detaily položky a jej umiestnenia
        if (mode == MODE_NONE) showDetails(rec.id);
        // v režime výberu položky sa uloží výsledok a ukončí aktivita
        else saveAndFinish(rec);

    }

    // akcia pri dlhom kliknutí na položku
    private void onClickLong(RecItemBrief rec) {
        // zobraziť detaily položky a jej umiestnenia
        showDetails(rec.id);
    }

    // v režime výberu položky sa uloží výsledok a ukončí aktivita
    private void saveAndFinish(RecItemBrief rec) {
        // The caller receives the item id and its packing from the tapped row.
        final Intent intent = new Intent();
        intent.putExtra(EXTRAS_OUT_ID, rec.id);
        intent.putExtra(EXTRAS_OUT_PACKING, rec.packing);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Zobrazí detail položky.
     *
     * @param id ID položky
     */
    private void showDetails(String id) {
        ItemDetail.showDetailWithPlacesAsync(this, sql, id);
    }

    /**
     * Nastaví názov okna zoznamu.
     * Ak je zoznam aj v adaptéri nastavený tak zobrazí aj počet záznamov.
     */
    private void refreshTitle() {
        // základný názov podla režimu
        final String title;
        if (mode == MODE_SELECT) title = "Výber tovaru";
        else if (mode == MODE_ASSIGN) title = "Pridelenie tovaru";
        else title = "Zoznam tovarov";
        // dopísanie počtu záznamov
        final String rows;
        // "?" means the data is not loaded, for example after a failed reload, which leaves
        // listData null.
        if (adapter == null || adapter.listData == null) rows = "?";
        else rows = Integer.toString(adapter.getCount());
        // nastavenie titulku
        Utils.setActivityTitle(this, title+" ("+rows+")");
    }

    /**
     * Držiak pohľadov pre riadok zoznamu.
     */
    private class ViewHolder {
        private TextView textCode;
        private TextView textName;
        private TextView textPrice;
        private TextView textLocation;
        private TextView textBarcode;
    }

    /**
     * Zoznamový adaptér.
     */
    public class ListAdapter extends BaseAdapter {
        private final LayoutInflater layoutInflater;
        /**
         * Null before the first load and after a failed one; getCount treats null as empty.
         */
        private List<RecItemBrief> listData;

        public ListAdapter(Activity activity) {
            this.layoutInflater = activity.getLayoutInflater();
        }

        public void reload(boolean refreshView) throws Exception {
            try {
                // Cleared first so a failing query leaves an empty list and a "?" count rather
                // than stale rows.
                listData = null;
                final String filter = getFilter();
                final String order;
                if (orderByCode) order = "I.id asc";
                else order = "I.name asc,I.id asc";

                // Without a filter the query without barcodes is used; any filter may reference
                // B.barcode, so the barcode query is needed and rows are also ordered by
                // B.package.
                if (Utils.isEmpty(filter)) {
                    listData = sql.loadItemsWithoutBarcodes(filter, order);
                } else {
                    listData = sql.loadItemsWithBarcodes(filter, order + ",B.package asc");
                }

            } finally {
                // aktualizovať adaptér
                refreshTitle();
                actualizeStatus();
                notifyDataSetChanged();
                if (refreshView) listview.setSelection(0);
            }
        }

        /**
         * Prispôsobí stav adaptéra.
         */
        private void actualizeStatus() {
            // Swaps the list for the empty-state text when there are no rows, including when
            // listData is null.
            boolean noRows = getCount() == 0;
            textListEmpty.setVisibility(noRows ? View.VISIBLE : View.GONE);
            listview.setVisibility(noRows ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getCount() {
            return listData == null ? 0 : listData.size();
        }

        @Override
        public RecItemBrief getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // view holder pattern
            final ViewHolder holder;
            // Only a freshly inflated row gets a new holder; a recycled row reuses the holder
            // stored in its tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_item, parent, false);
                // získať pohľady
                holder = new ViewHolder();
                holder.textCode = (TextView) convertView.findViewById(R.id.textCode);
                holder.textName = (TextView) convertView.findViewById(R.id.textName);
                holder.textPrice = (TextView) convertView.findViewById(R.id.textPrice);
                holder.textLocation = (TextView) convertView.findViewById(R.id.textLocation);
                holder.textBarcode = (TextView) convertView.findViewById(R.id.textBarcode);
                // uložiť
                convertView.setTag(holder);
            } else {
                // pohľady získané skôr
                holder = (ViewHolder) convertView.getTag();
            }

            final RecItemBrief rec = listData.get(position);
            holder.textCode.setText(rec.id);
            Utils.setTextOrHide(holder.textName, rec.name);
            holder.textPrice.setText(Utils.formatPrice(rec.price));
            Utils.setTextOrHide(holder.textLocation, rec.location);
            // čiarový kód spolu s balením
            String barcode = rec.barcode;
            // Packing -1 means no packing text; the non-breaking space keeps the barcode and its
            // packing description on one line.
            if (barcode != null && rec.packing != -1) barcode = barcode+"\u00A0"+ Packing.getDescriptionLowercase(rec.packing);
            Utils.setTextOrHide(holder.textBarcode, barcode);
            return convertView;
        }
    }
}
