package sk.norbenex.collector.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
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

import sk.norbenex.collector.AsyncTaskProgress;
import sk.norbenex.collector.Barcode;
import sk.norbenex.collector.DataRest;
import sk.norbenex.collector.DataSql;
import sk.norbenex.collector.PlaceItems;
import sk.norbenex.collector.R;
import sk.norbenex.collector.Scanner;
import sk.norbenex.collector.Utils;
import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.DocCategory;
import sk.norbenex.collector.data.DocumentId;
import sk.norbenex.collector.data.TemplType;
import sk.norbenex.collector.selectors.DocCategorySelector;

/**
 * Main screen of the collector. It shows a list of function keys, sends taps and scanned barcodes
 * to other activities, and runs the data import and the APK download as background tasks. The
 * cached record counts in itemsCount and docsCount decide whether most functions may start.
 */
public final class AppActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * results that arrive with any other code are ignored.
     */
    private static final int REQUEST_PERMISSIOS_DOWNLOAD_APK = 1;

    /**
     * Function keys. These strings are the list adapter's items: fncRun compares them to choose an
     * action, and FncListAdapter.getView compares them to choose a label and an icon. The keys
     * themselves are never displayed.
     */
    private static final String FNC_NEW_DOC = "NEW_DOC";
    private static final String FNC_SHOW_DOCS = "SHOW_DOCS";
    private static final String FNC_SHOW_ITEMS = "SHOW_ITEMS";
    private static final String FNC_LOAD_ITEMS = "LOAD_ITEMS";
    private static final String FNC_STORAGE_PLACES = "STORAGE_PLACES";
    private static final String FNC_RS = "RS_FUNCTIONS";
    private static final String FNC_SHOW_DOCS_SN = "SHOW_DOCS_SN";
    private static final String FNC_EXIT = "END";

    /**
     * Single database helper, opened in onCreate and closed in onDestroy; all count reads and all
     * imports go through this one instance.
     */
    private final DataSql sql = new DataSql();
    /**
     * Hands each scanned value to onReceivedBarcode; it is resumed and paused together with the
     * activity.
     */
    private final Scanner scanner = new Scanner();

    private TextView textCollector;
    private TextView textRecordsInfo;
    /**
     * Cached counts that only showStatus writes, on every resume and when the import task
     * finishes. checkItems and doShowDocs read them, so a count of zero blocks those functions
     * until the next refresh.
     */
    private long itemsCount;
    private long docsCount;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The whole setup sits in one try block, so a failure such as the database not opening is
        // shown as a message instead of ending the activity.
        try {
            super.onCreate(savedInstanceState);
            this.setContentView(R.layout.activity_main);
            Log.d("MainActivity", "Create");
            Utils.setActivityTitle(this, this.getString(R.string.app_name) + " " + this.getString(R.string.app_version));
            textCollector = this.findViewById(R.id.textCollector);
            textRecordsInfo = this.findViewById(R.id.textRecordsInfo);
            // The database is opened here, before the first onResume, so that showStatus can read
            // the counts when the screen first appears.
            this.sql.open(this);
            final ListView listFunctions = this.findViewById(R.id.fncListView);
            final FncListAdapter fncListAdapter = new FncListAdapter(this, this.createFunctions());
            listFunctions.setAdapter(fncListAdapter);
            // The tapped row's view is passed along so that the popup menus of NEW_DOC and
            // RS_FUNCTIONS open anchored to that row.
            listFunctions.setOnItemClickListener( (parent, view, position, id) -> fncRun(view, fncListAdapter.getItem(position)));
            this.scanner.setListener( v -> this.onReceivedBarcode(v) );
        } catch (Throwable ex) {
            Utils.showAsyncException(this, ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("MainActivity", "Resume");
        // Refreshed on every resume so the counts reflect changes made in activities started from
        // this screen.
        this.showStatus();
        this.scanner.onResume(this);
    }

    @Override
    protected void onPause() {
        Log.d("MainActivity", "Pause");
        super.onPause();
        this.scanner.onPause(this);
    }

    @Override
    protected void onDestroy() {
        Log.d("MainActivity", "Destroy");
        super.onDestroy();
        this.sql.close();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.mnuMainSettings) {
            this.startActivity(new Intent(this, SettingsActivity.class));
        }
        if (id == R.id.mnuMainDownloadApk) {
            this.doDownloadApk();
        }
        return true;
    }

    // Zobrazí údaje zo settingsov a o počte záznamov v databáze
    private void showStatus() {
        // Settings and counts load in separate try blocks, so a settings failure does not stop the
        // counts from loading, and the reverse. If a count fails, the error text is written to
        // textCollector, and any count read before the failure is kept.
        try {
            final DataSettings settings = DataSettings.get(this);
            this.textCollector.setText(settings.apiClient);
        } catch (Throwable ex) {
            this.textCollector.setText("Chyba načítania nastavenia");
            Utils.showAsyncException(this, ex);
        }
        try {
            this.itemsCount = this.sql.loadItemsCount();
            this.docsCount = this.sql.loadDocsCount();
            this.textRecordsInfo.setText("Tovary: " + this.itemsCount + "   Doklady: " + this.docsCount);
        } catch (Throwable ex) {
            this.textCollector.setText("Chyba načítania záznamov");
            Utils.showAsyncException(this, ex);
        }
    }

    // Spustí funkciu, ktorá vznikla kliknutím na jej názov v hlavnom menu
    private void fncRun(final View btn, final String fnc) {
        try {
            if (FNC_EXIT.equals(fnc)) {
                System.exit(0);
            } else if (FNC_NEW_DOC.equals(fnc)) {
                this.onNewDoc(btn);
            } else if (FNC_SHOW_DOCS.equals(fnc)) {
                this.doShowDocs();
            } else if (FNC_SHOW_ITEMS.equals(fnc)) {
                this.doShowItems();
            } else if (FNC_LOAD_ITEMS.equals(fnc)) {
                this.doLoadData();
            } else if (FNC_STORAGE_PLACES.equals(fnc)) {
                this.doStoreLocations();
            } else if (FNC_SHOW_DOCS_SN.equals(fnc)) {
                this.doShowDocsSn();
            } else if (FNC_RS.equals(fnc)) {
                this.onRs(btn);
            }
        } catch (Throwable ex) {
            Utils.showAsyncException(this, ex);
        }
    }

    /**
     * Gate for the functions that need imported goods. When itemsCount is 0 it shows an error and
     * returns the value of showAsyncMsgError, and callers then stop; otherwise it returns true.
     */
    private boolean checkItems() {
        if (this.itemsCount == 0) {
            return Utils.showAsyncMsgError(this, "Neexistuje žiaden tovar, vykonajte najrpv aktualizáciu údajov");
        }
        return true;
    }

    private void doShowItems() {
        if (!this.checkItems()) return;
        final Intent intent = new Intent(this, ItemsActivity.class);
        intent.putExtra("choose", 0);
        this.startActivity(intent);
    }

    private void doNewDocBianco() {
        // Two steps: the category is picked asynchronously first, and only when the selector calls
        // back does the overload below open a blank document for that category.
        new DocCategorySelector().selectAsync(this, (DocCategory c) -> this.doNewDocBianco(c) );
    }

    private void doNewDocBianco(final DocCategory category) {
        DocBiankoActivity.showAsync(this, category);
    }

    private void doNewDocs(final TemplType type) {
        TemplHeadsActivity.showAsync(this, type);
    }

    /**
     * Unlike the other gates, this one tests docsCount rather than itemsCount, so saved documents
     * can be listed even when no goods are loaded. fncRun ignores the returned value.
     */
    private boolean doShowDocs() {
        if (this.docsCount == 0) {
            return Utils.showAsyncMsgError(this, "Neexistuje žiaden doklad");
        }
        this.startActivity(new Intent(this, DocsActivity.class));
        return true;
    }

    private void doStoreLocations() {
        if (!this.checkItems()) return;
        this.startActivity(new Intent(this, LocationsActivity.class));
    }

    private void doDocsSkl() {
        this.startActivity(new Intent(this, DocsSklActivity.class));
    }

    private void doShowDocsSn() {
        if (!this.checkItems()) return;
        this.startActivity(new Intent(this, DocsSnActivity.class));
    }

    private void doDocsRsMoveNew() {
        final Intent intent = new Intent(this, DocRsMoveActivity.class);
        // An empty string is sent as the id extra instead of an existing document id; the
        // mnuRsMoveNew menu entry routes here.
        intent.putExtra("id", "");
        this.startActivity(intent);
    }

    private void doDocsRsMove() {
        this.startActivity(new Intent(this, DocsRsMoveActivity.class));
    }

    private void doPlaceItems() {
        this.startActivity(new Intent(this, PlaceItemsActivity.class));
    }

    private void doDocsKal() {
        this.startActivity(new Intent(this, DocsKalActivity.class));
    }

    /**
     * Runs six imports in a fixed order on the task's background action. setPhases(6) matches
     * those six calls, so adding or removing an import needs the number changed too. If one import
     * throws, the later ones do not run.
     */
    private void doLoadData() {
        final AsyncTaskProgress task = new AsyncTaskProgress(this, "Aktualizácia údajov");
        task.setActionBackground( () -> {
            // Settings are read inside the background action, so each run uses the values saved at
            // that moment.
            final DataSettings settings = DataSettings.get(this);
            final DataRest rest = new DataRest();
            task.setPhases(6);
            rest.importItems(this.sql, settings, task);
            rest.importBarcodes(this.sql, settings, task);
            rest.importStores(this.sql, settings, task);
            rest.importCentres(this.sql, settings, task);
            rest.importContracts(this.sql, settings, task);
            rest.importCalctags(this.sql, settings, task);
        });
        task.setActionUiSuccess( () -> Utils.showAsyncMsgSuccess(this, "Aktualizácia prebehla úspešne") );
        // The counts are refreshed in the finish action, which is registered separately from the
        // success message.
        task.setActionUiFinish( () -> this.showStatus() );
        task.execute();
    }

    /**
     * The order here is the order of the rows on screen. A new key also needs a branch in fncRun,
     * or tapping it does nothing, and a branch in getView, or it shows the exit label and icon.
     */
    private List<String> createFunctions() {
        final List<String> result = new ArrayList<>();
        result.add(FNC_NEW_DOC);
        result.add(FNC_SHOW_DOCS);
        result.add(FNC_SHOW_ITEMS);
        result.add(FNC_LOAD_ITEMS);
        result.add(FNC_STORAGE_PLACES);
        result.add(FNC_RS);
        result.add(FNC_SHOW_DOCS_SN);
        result.add(FNC_EXIT);
        return result;
    }

    /**
     * Tries the interpretations in order. A document ID goes to the SKL or KAL document screen by
     * module. Otherwise the value is parsed as a generic Barcode, and a parse error is shown. A
     * storage place lists its items. Anything else gets an error message. The result says whether
     * the value was handled, and it is false at once when the scanner reports that this activity
     * cannot take barcodes now.
     */
    private boolean onReceivedBarcode(final String value) {
        try {
            boolean succ = false;
            if (!this.scanner.checkActivityCanReceiveBarcode()) {
                return succ;
            }
            // skúsim dekódovať anké ID dokladu
            final DocumentId docId = new DocumentId();
            // Once setBarcode accepts the value as a document ID, the method returns here, so the
            // place lookup is never tried, even for an unsupported module.
            if (docId.setBarcode(value)) {
                if (docId.isModuleSkl()) {
                    succ = this.showSklDocAsync(docId.getId());
                } else if (docId.isModuleKal()) {
                    succ = this.showKalDocAsync(docId.getId());
                } else {
                    succ = Utils.showAsyncMsgError(this, "Čiarový kód obsahuje ID pre nepodporovaný modul " + docId.getModule());
                }
                return succ;
            }
            final Barcode barcode = new Barcode();
            barcode.setBarcode(value);
            if (barcode.isError()) return Utils.showAsyncMsgError(this, barcode.getError());
            // je skenované miesto?
            final String place = barcode.loadPlace();
            if (place != null) {
                PlaceItems.showItemsAsync(this, place);
                return true;
            }
            // skenovaný neznámy formát kódu
            return Utils.showAsyncMsgError(this, "Čiarový kód nie je ID dokumentu ani miesto");
        } catch (Throwable ex) {
            Utils.showAsyncException(this, ex);
            return false;
        }
    }

    /**
     * Needs imported goods, the same as the menu functions; returns false without opening anything
     * when none exist.
     */
    private boolean showSklDocAsync(final String docId) {
        if (!this.checkItems()) return false;
        DocSklActivity.showAsync(this, docId, -1);
        return true;
    }

    private boolean showKalDocAsync(final String docId) {
        if (!this.checkItems()) return false;
        DocKalActivity.showAsync(this, docId, -1);
        return true;
    }

    /**
     * Obsluha MENU pre nový doklad
     */

    private void onNewDoc(final View btn) {
        if (!this.checkItems()) return;
        final PopupMenu popupMenu = new PopupMenu(this, btn);
        final Menu menu = popupMenu.getMenu();
        popupMenu.getMenuInflater().inflate(R.menu.menu_new_doc, menu);
        popupMenu.setOnMenuItemClickListener( v -> onNewDocMenuItem(v) );
        popupMenu.show();
    }

    /**
     * The blank document first asks for a category, while the other three entries open template
     * heads of the matching TemplType. Returns true for any item, so an unmatched id is consumed
     * silently.
     */
    public boolean onNewDocMenuItem(final MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.mnuNewDocBlank) {
            this.doNewDocBianco();
        } else if (id == R.id.mnuNewDocObp) {
            this.doNewDocs(TemplType.OBP);
        } else if (id == R.id.mnuNewDocObv) {
            this.doNewDocs(TemplType.OBV);
        } else if (id == R.id.mnuNewDocExt) {
            this.doNewDocs(TemplType.EXT);
        }
        return true;
    }

    /**
     * Obsluha MENU pre RS funkcie
     */

    private void onRs(final View btn) {
        if (!this.checkItems()) return;
        final PopupMenu popupMenu = new PopupMenu(this, btn);
        final Menu menu = popupMenu.getMenu();
        popupMenu.getMenuInflater().inflate(R.menu.menu_rs, menu);
        popupMenu.setOnMenuItemClickListener( v -> onRsMenuItem(v) );
        popupMenu.show();
    }

    /**
     * None of these targets checks the goods count itself; they rely on the check already made in
     * onRs.
     */
    public boolean onRsMenuItem(final MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.mnuRsSkl) {
            this.doDocsSkl();
        } else if (id == R.id.mnuRsMoveNew) {
            this.doDocsRsMoveNew();
        } else if (id == R.id.mnuRsMove) {
            this.doDocsRsMove();
        } else if (id == R.id.mnuRsPlaceItems) {
            this.doPlaceItems();
        } else if (id == R.id.mnuRsKal) {
            this.doDocsKal();
        }
        return true;
    }

    /**
     * Staiahnutie APK
     */

    private void doDownloadApk() {
        if (this.hasPermissionsForDownloadApk()) {
            this.doDownloadApkForce();
        } else {
            Utils.showAsyncAsk(this, "Pre stiahnutie APK je potrebné prideliť prístup pre zápis do adresára DOWNLOAD", () -> this.grantPermissionsForDownloadApkAsync() );
        }
    }

    /**
     * Single-phase background download. No finish action is set, so the record counts are not
     * refreshed afterwards. An exception while building or starting the task is shown as a
     * message.
     */
    private void doDownloadApkForce() {
        try {
            final AsyncTaskProgress task = new AsyncTaskProgress(this, "Sťahovanie APK");
            task.setActionBackground( () -> {
                final DataSettings settings = DataSettings.get(this);
                final DataRest rest = new DataRest();
                task.setPhases(1);
                rest.downloadApk(settings, task);
            });
            task.setActionUiSuccess( () -> Utils.showAsyncMsgSuccess(this, "Sťahovanie APK prebehlo úspešne") );
            task.execute();
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }
    /**
     * Any exception raised during the check is shown as a message and counted as not granted,
     * which sends the caller down the request path.
     */
    private boolean hasPermissionsForDownloadApk() {
        try {
            return ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
            return false;
        }
    }

    private void grantPermissionsForDownloadApkAsync() {
        // Guard for the case where access was granted between the question and the user's
        // confirmation; no request is made then.
        if (this.hasPermissionsForDownloadApk()) return;
        try {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIOS_DOWNLOAD_APK);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIOS_DOWNLOAD_APK) {
            if (this.hasPermissionsForDownloadApk()) {
                this.doDownloadApkForce();
            } else {
                Utils.showAsyncMsgError(this, "Nepridelený prístup pre zápis do adresára DOWNLOAD");
            }
        }
    }

    /**
     * Adaptér pre položky zoznamu
     */
    public static class FncListAdapter extends BaseAdapter {

        private final LayoutInflater layoutInflater;
        private final List<String> listData;

        public FncListAdapter(final Activity activity, final List<String> data) {
            this.layoutInflater = activity.getLayoutInflater();
            this.listData = data;
        }

        @Override
        public int getCount() {
            return this.listData.size();
        }

        @Override
        public String getItem(final int position) {
            return this.listData.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Reuses the recycled row when ListView supplies one and inflates a new row only
            // otherwise. Text and icon are always set again below, so reused rows never keep stale
            // content.
            final View view = convertView != null ? convertView
                    : this.layoutInflater.inflate(R.layout.list_item_fnc, parent, false);
            final TextView textFnc = view.findViewById(R.id.textFnc);
            final ImageView iconFnc = view.findViewById(R.id.iconFnc);
            final String function = this.getItem(position);
            final String text;
            final int resource;
            if (FNC_LOAD_ITEMS.equals(function)) {
                text = "Aktualizácia údajov";
                resource = R.drawable.ic_load;
            } else if (FNC_SHOW_ITEMS.equals(function)) {
                text = "Zoznam tovarov";
                resource = R.drawable.ic_items;
            } else if (FNC_NEW_DOC.equals(function)) {
                text = "Nový doklad";
                resource = R.drawable.ic_new_document;
            } else if (FNC_SHOW_DOCS.equals(function)) {
                text = "Zoznam dokladov";
                resource = R.drawable.ic_documents;
            } else if (FNC_STORAGE_PLACES.equals(function)) {
                text = "Uloženie tovaru";
                resource = R.drawable.ic_places;
            } else if (FNC_RS.equals(function)) {
                text = "RS funkcie";
                resource = R.drawable.ic_documents;
            } else if (FNC_SHOW_DOCS_SN.equals(function)) {
                text = "Výrobné čísla";
                resource = R.drawable.ic_documents;
            } else {
                text = "Koniec";
                resource = R.drawable.ic_exit;
            }
            textFnc.setText(text);
            iconFnc.setImageResource(resource);
            return view;
        }
    }

}
