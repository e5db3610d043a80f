/*
 * Home screen that shows the configured client name, the counts of stored items and documents, and
 * a list of the app's functions. Each function opens another screen, a dialog or a background
 * import. A list click passes the function key from createFunctions to fncRun, which dispatches to
 * one do method, and most of those first call checkItems, which reads itemsCount as set by
 * showStatus. showStatus runs on every resume and after the data import, so the counts follow
 * changes made on other screens. A scanned barcode opens a warehouse document or the items stored
 * at a place.
 */
package sk.norbenex.collector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.DocCategory;
import sk.norbenex.collector.data.DocumentId;

public final class MainActivity extends AppCompatActivity {

    /**
     * Local database, opened in onCreate and closed in onDestroy; the counts and the import both
     * use it.
     */
    private final DataSql sql = new DataSql();
    private final Scanner scanner = new Scanner();

    /**
     * Function keys; fncRun and FncListAdapter.getView both compare against them, so a new
     * function needs a branch in each.
     */
    private static final String FNC_LOAD_ITEMS = "LOAD_ITEMS";
    private static final String FNC_LOAD_TEMPL = "LOAD_TEMPL";
    private static final String FNC_STORAGE_PLACES = "STORAGE_PLACES";
    private static final String FNC_SHOW_ITEMS = "SHOW_ITEMS";
    private static final String FNC_SHOW_DOCS = "SHOW_DOCS";
    private static final String FNC_NEW_DOC = "NEW_DOC";
    private static final String FNC_SHOW_DOCS_SN = "SHOW_DOCS_SN";
    private static final String FNC_RS = "RS_FUNCTIONS";
    private static final String FNC_EXIT = "END";

    private TextView textCollector;
    private TextView textRecordsInfo;

    /**
     * Set by showStatus on each resume and after an import; a failed load keeps the previous
     * values.
     */
    private long docsCount;
    private long itemsCount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);

            Log.d("MainActivity", "Create");

            String title = getString(R.string.app_name) + " " + getString(R.string.app_version);
            getSupportActionBar().setTitle(title);

            textCollector = (TextView) findViewById(R.id.textCollector);
            textRecordsInfo = (TextView) findViewById(R.id.textRecordsInfo);

            sql.open(this);

            final ListView fncListView = (ListView) findViewById(R.id.fncListView);
            // The adapter keeps the list from createFunctions, whose order is the order on screen.
            final FncListAdapter fncListAdapter = new FncListAdapter(this, createFunctions());
            fncListView.setAdapter(fncListAdapter);
            fncListView.setOnItemClickListener((parent, view, position, id) -> fncRun(view, fncListAdapter.getItem(position)));

            scanner.setListener(barcode -> onReceivedBarcode(barcode));

        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("MainActivity", "Resume");
        // Refreshes before scanning resumes, so coming back from another screen shows current
        // counts.
        showStatus();
        scanner.onResume(this);
    }

    @Override
    protected void onPause() {
        Log.d("MainActivity", "Pause");
        super.onPause();
        scanner.onPause(this);
    }

    @Override
    protected void onDestroy() {
        Log.d("MainActivity", "Destroy");
        super.onDestroy();
        sql.close();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.mnuMainSettings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        }

        // Reports every menu item as handled, whether or not it matched.
        return true;
    }


    private void showStatus() {

        // Settings and counts each have their own try, so a failure in one still lets the other be
        // shown.
        try {
            DataSettings settings = DataSettings.get(this);
            textCollector.setText(settings.apiClient);
        } catch (Throwable e) {
            textCollector.setText("Chyba načítania nastavenia");
            Utils.showAsyncException(this, e);
        }

        try {
            itemsCount = sql.loadItemsCount();
            docsCount = sql.loadDocsCount();
            textRecordsInfo.setText("Tovary: " + itemsCount + "   Doklady: " + docsCount);
        } catch (Throwable e) {
            textRecordsInfo.setText("Chyba načítania záznamov");
            Utils.showAsyncException(this, e);
        }

    }


    /**
     * Dispatches a function key to its action, and unknown keys do nothing. The clicked row view
     * is used only by the RS popup, as its anchor.
     */
    private void fncRun(View view, String fnc) {

        if (FNC_EXIT.equals(fnc)) {
            // Ends the whole process immediately, not just this activity.
            System.exit(0);

        } else if (FNC_LOAD_TEMPL.equals(fnc)) {
            doLoadTemplate();

        } else if (FNC_NEW_DOC.equals(fnc)) {
            doNewDoc();

        } else if (FNC_SHOW_DOCS.equals(fnc)) {
            doShowDocs();

        } else if (FNC_SHOW_ITEMS.equals(fnc)) {
            doShowItems();

        } else if (FNC_LOAD_ITEMS.equals(fnc)) {
            doLoadData();

        } else if (FNC_STORAGE_PLACES.equals(fnc)) {
            doStoreLocations();

        } else if (FNC_SHOW_DOCS_SN.equals(fnc)) {
            doShowDocsSn();

        } else if (FNC_RS.equals(fnc)) {
            onRs(view);
        }
    }

    /**
     * Guards the functions that need imported items, using the count from the last showStatus.
     * Returns true when items exist; otherwise it shows an error and returns that call's result,
     * and callers go on only on true.
     */
    private boolean checkItems() {
        if (itemsCount == 0) {
            return Utils.showAsyncMsgError(this, "Neexistuje žiaden tovar, vykonajte najrpv aktualizáciu údajov");
        }
        return true;
    }


    private void doShowItems() {
        if (!checkItems()) {
            return;
        }

        Intent intent = new Intent(this, ItemsActivity.class);
        intent.putExtra(ItemsActivity.EXTRAS_IN_MODE, ItemsActivity.MODE_NONE);
        startActivity(intent);
    }

    private void doNewDoc() {
        if (!checkItems()) {
            return;
        }

        // The category is chosen in a dialog, and newDoc runs only after a choice is made.
        new DocCategorySelector().selectAsync(this, docCat -> newDoc(docCat));
    }

    private boolean newDoc(DocCategory category) {
        Intent intent = new Intent(this, DocBiankoActivity.class);
        // Passes the category by its enum constant name.
        intent.putExtra("category", category.name());
        startActivity(intent);
        return true;
    }

    private boolean doShowDocs() {

        // Documents are checked against their own count, not through checkItems.
        if (docsCount == 0) {
            return Utils.showAsyncMsgError(this, "Neexistuje žiaden doklad");
        }

        Intent intent = new Intent(this, DocsActivity.class);
        startActivity(intent);
        return true;
    }

    private void doLoadTemplate() {
        if (!checkItems()) {
            return;
        }

        TemplHeadsActivity.doLoad(this);
    }

    private void doStoreLocations() {
        if (!checkItems()) {
            return;
        }

        Intent intent = new Intent(this, LocationsActivity.class);
        startActivity(intent);
    }

    /**
     * Also reached from the RS popup, which has already run checkItems; the check runs again here.
     */
    private void doDocsSkl() {
        if (!checkItems()) {
            return;
        }

        Intent intent = new Intent(this, DocsSklActivity.class);
        startActivity(intent);
    }

    private void doShowDocsSn() {
        if (!checkItems()) {
            return;
        }

        Intent intent = new Intent(this, DocsSnActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the move screen with an empty id extra. This action and the next two do not call
     * checkItems themselves and rely on onRs having done it.
     */
    private void doDocsRsMoveNew() {
        Intent intent = new Intent(this, DocRsMoveActivity.class);
        intent.putExtra("id", "");
        startActivity(intent);
    }

    private void doDocsRsMove() {
        Intent intent = new Intent(this, DocsRsMoveActivity.class);
        startActivity(intent);
    }

    private void doPlaceItems() {
        Intent intent = new Intent(this, PlaceItemsActivity.class);
        startActivity(intent);
    }

    /**
     * Imports six data sets from the server into the local database in the background, and each
     * import gets this task for progress reports. setPhases(6) matches the six calls. The imports
     * run in order, and the first one that throws stops the rest.
     */
    private void doLoadData() {
        AsyncTaskProgress task = new AsyncTaskProgress(this, "Aktualizácia údajov") {

            @Override
            protected void work() throws Exception {
                DataSettings settings = DataSettings.get(getActivity());
                DataRest rest = new DataRest();
                setPhases(6);
                rest.importItems(sql, settings, this);
                rest.importBarcodes(sql, settings, this);
                rest.importStores(sql, settings, this);
                rest.importCentres(sql, settings, this);
                rest.importContracts(sql, settings, this);
                rest.importCalctags(sql, settings, this);
            }

            @Override
            protected void onSuccess() {
                Utils.showAsyncMsgSuccess(getActivity(), "Aktualizácia prebehla úspešne");
            }

            @Override
            protected void onFinish() {
                // Refreshes the counts, so checkItems sees newly imported items.
                showStatus();
            }
        };
        task.execute();
    }

    /**
     * The order here is the on-screen order, with FNC_EXIT last.
     */
    private List<String> createFunctions() {
        List<String> list = new ArrayList<>();
        list.add(FNC_LOAD_TEMPL);
        list.add(FNC_NEW_DOC);
        list.add(FNC_SHOW_DOCS);
        list.add(FNC_SHOW_ITEMS);
        list.add(FNC_LOAD_ITEMS);
        list.add(FNC_STORAGE_PLACES);
        list.add(FNC_RS);
        list.add(FNC_SHOW_DOCS_SN);
        list.add(FNC_EXIT);
        return list;
    }

    /**
     * Tries the scan first as a document id and then as a place barcode. A document id must belong
     * to the SKL module; for any other module the error names that module. Returns true when a
     * document or a place is opened, and false when scans are not accepted now or on an exception.
     */
    private boolean onReceivedBarcode(String barcodeString) {

        try {
            if (!scanner.checkActivityCanReceiveBarcode()) {
                return false;
            }

            DocumentId docId = new DocumentId();
            if (docId.setBarcode(barcodeString)) {
                if (docId.isModuleSkl()) {
                    showSklDocAsync(docId.getId());
                } else {
                    return Utils.showAsyncMsgError(this, "Čiarový kód obsahuje ID pre modul " + docId.getModule() + ", očakáva sa modul SKL");
                }
                return true;
            }

            Barcode barcode = new Barcode();
            barcode.setBarcode(barcodeString);
            if (barcode.isError()) {
                return Utils.showAsyncMsgError(this, barcode.getError());
            }

            // A null place id means the barcode is not a place; any other id opens that place's
            // items.
            String locId = barcode.loadPlace();
            if (locId != null) {
                PlaceItems.showItemsAsync(this, locId);
                return true;
            }

            return Utils.showAsyncMsgError(this, "Čiarový kód nie je ID dokumentu ani miesto");

        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
        return false;
    }

    private void showSklDocAsync(String docId) {
        if (!checkItems()) {
            return;
        }

        DocSklActivity.showAsync(this, docId, -1);
    }


    /**
     * Shows the RS submenu, anchored at the clicked row, only when items exist.
     */
    private void onRs(View view) {

        if (!checkItems()) {
            return;
        }

        PopupMenu popupMenu = new PopupMenu(this, view);
        Menu menu = popupMenu.getMenu();

        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.menu_rs, menu);

        popupMenu.setOnMenuItemClickListener(item -> onRsMenuItem(item));
        popupMenu.show();
    }


    /**
     * Maps RS submenu entries to their actions and reports every click as handled.
     */
    public boolean onRsMenuItem(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.mnuDocRsSarzovanie) {
            doDocsSkl();
        } else if (id == R.id.mnuDocRsMoveNew) {
            doDocsRsMoveNew();
        } else if (id == R.id.mnuDocsRsMove) {
            doDocsRsMove();
        } else if (id == R.id.mnuPlaceItems) {
            doPlaceItems();
        }

        return true;
    }


    /**
     * Adapter over the function keys; each row shows the key's label and icon.
     */
    public class FncListAdapter extends BaseAdapter {

        private final List<String> listData;
        private final LayoutInflater layoutInflater;


        public FncListAdapter(Activity activity, List<String> listData) {
            layoutInflater = activity.getLayoutInflater();
            this.listData = listData;
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public String getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses a recycled row when the list supplies one and inflates a new row only when
            // none is given.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.list_item_fnc, parent, false);
            }

            TextView textFnc = (TextView) view.findViewById(R.id.textFnc);
            ImageView imageFnc = (ImageView) view.findViewById(R.id.iconFnc);

            int iconId;
            String fnc = listData.get(position);
            String fncDesc;
            if (FNC_LOAD_ITEMS.equals(fnc)) {
                fncDesc = "Aktualizácia údajov";
                iconId = R.drawable.ic_load;
            } else if (FNC_SHOW_ITEMS.equals(fnc)) {
                fncDesc = "Zoznam tovarov";
                iconId = R.drawable.ic_items;
            } else if (FNC_LOAD_TEMPL.equals(fnc)) {
                fncDesc = "Nový doklad podľa";
                iconId = R.drawable.ic_new_document;
            } else if (FNC_NEW_DOC.equals(fnc)) {
                fncDesc = "Nový doklad bianko";
                iconId = R.drawable.ic_new_document;
            } else if (FNC_SHOW_DOCS.equals(fnc)) {
                fncDesc = "Zoznam dokladov";
                iconId = R.drawable.ic_documents;
            } else if (FNC_STORAGE_PLACES.equals(fnc)) {
                fncDesc = "Uloženie tovaru";
                iconId = R.drawable.ic_places;
            } else if (FNC_RS.equals(fnc)) {
                fncDesc = "RS funkcie";
                iconId = R.drawable.ic_documents;
            } else if (FNC_SHOW_DOCS_SN.equals(fnc)) {
                fncDesc = "Výrobné čísla";
                iconId = R.drawable.ic_documents;
            } else {
                fncDesc = "Koniec";
                iconId = R.drawable.ic_exit;
            }

            textFnc.setText(fncDesc);
            imageFnc.setImageResource(iconId);

            return view;
        }

    }

}
