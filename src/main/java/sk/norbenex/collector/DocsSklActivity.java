/*
 * Lists SKL documents filtered by a mode the user picks from the options menu, and opens one for
 * editing by tapping a row or scanning a barcode whose ID reports the SKL module. The filter mode
 * is read from default shared preferences in onCreate, saved whenever the menu changes it, and
 * passed by ListAdapter.reload to the REST read. refreshAsync runs that reload inside an
 * AsyncTaskProgress; the result is posted to the list view's thread, where the list, the count in
 * the title and the empty message are updated together. Each row shows the document, a state text
 * and the notice, with the document colored by whether it is waiting. The scanner follows onResume
 * and onPause, the database lives from onCreate to onDestroy, and RESULT_OK from the edit screen
 * reloads the list.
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.DocumentId;
import sk.norbenex.collector.data.RecSklDoc;

/** Aktivita - Zoznam SKL dokladov. */
public final class DocsSklActivity extends AppCompatActivity {
    /**
     * Filter modes saved under the preference key DocsSklFilterMode and passed to the REST read;
     * each menu filter item maps to one of them.
     */
    private static final int FILTER_WAITING = 0;
    private static final int FILTER_STORAGING = 1;
    private static final int FILTER_ALL = 2;

    /**
     * Request code handed to the edit screen; onActivityResult reloads the list only for this
     * code.
     */
    private static final int REQ_DOC_EDIT = 0;
    private final DataSql sql = new DataSql();
    private TextView  textListEmpty;
    private ListView  listview;
    private ListAdapter  adapter;
    private final Scanner scanner = new Scanner();
    /**
     * Resolved once from resources in onCreate; getView picks one of the two for each row.
     */
    private int colorStatusWaiting;
    private int colorStatusOther;
    /**
     * Starts as FILTER_ALL when nothing has been saved yet, and afterwards changes only through
     * changeFilterMode.
     */
    private int filterMode;
    /**
     * Assigned in onCreateOptionsMenu; updateMenuFilter dereferences them, so it may run only once
     * the menu exists.
     */
    private MenuItem mnuFilterLockOff;
    private MenuItem mnuFilterLockOn;
    private MenuItem mnuFilterAll;

    @Override protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_docs_skl);
            Log.d("DocsSklActivity", "Create");

            sql.open(this);

            // Konštanty
            colorStatusWaiting = ContextCompat.getColor(this, R.color.skldoc_status_waiting);
            colorStatusOther = ContextCompat.getColor(this, R.color.skldoc_status_other);
            filterMode = PreferenceManager.getDefaultSharedPreferences(this).getInt("DocsSklFilterMode", FILTER_ALL);

            // Komponenty
            textListEmpty = findViewById(R.id.textListEmpty);
            listview = findViewById(R.id.listView);
            // The lambda reads the adapter field when a row is clicked, so assigning it below is
            // enough.
            listview.setOnItemClickListener((parent, view, position, id) -> editDoc(adapter.getItem(position)));

            // Data
            adapter = new ListAdapter(this);
            listview.setAdapter(adapter);
            // The first load keeps the list position; only a filter change jumps to the top.
            refreshAsync(false);

            // Scanner
            scanner.setListener((String barcode) -> onReceivedBarcode(barcode));

        } catch (Throwable e) {
            // Any setup failure is shown to the user, leaving fields after the failing step null.
            Utils.showAsyncException(this, e);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        Log.d("DocsSklActivity", "Resume");
        scanner.onResume(this);
    }

    @Override protected void onPause() {
        Log.d("DocsSklActivity", "Pause");
        super.onPause();
        scanner.onPause(this);
    }

    @Override protected void onDestroy() {
        Log.d("DocsSklActivity", "Destroy");
        super.onDestroy();
        sql.close();
    }

    /** Bola načítaný čiarový kód.
     *  @param barcode = načítaný kód
     *  @return valídny kód */
    private boolean onReceivedBarcode(String barcode) {
        try {
            // A scan this activity can't take right now is rejected with false and no message.
            if (!this.scanner.checkActivityCanReceiveBarcode()) {
                return false;
            }
            // Dekodovanie ID
            DocumentId id = new DocumentId();
            // Undecodable barcodes show the decoder's error, and the method returns whatever
            // showAsyncMsgError returns.
            if (!id.setBarcode(barcode)) {
                return Utils.showAsyncMsgError(this, id.getError());
            }
            // Kontrola modulu
            if (!id.isModuleSkl()) {
                return Utils.showAsyncMsgError(this, "Čiarový kód obsahuje ID pre modul "+id.getModule()+", očakáva sa modul SKL");
            }
            // Dokument
            editDoc(id.getId());
            return true;

        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
            return false;
        }
    }

    /** Výsledok aktivity - Editácia dokladu. */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled edits leave the list unchanged; only RESULT_OK reloads it.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // Editácia dokladu
            case REQ_DOC_EDIT:
                try {
                    // false keeps the scroll position after returning from the edit screen.
                    refreshAsync(false);
                } catch (Throwable e) {
                    Utils.showAsyncException(this, e);
                }
                break;
        }
    }

    /** Načítanie menu. */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_docs_skl, menu);

        mnuFilterLockOff = menu.findItem(R.id.mnuDocsSklFilterLockOff);
        mnuFilterLockOn = menu.findItem(R.id.mnuDocsSklFilterLockOn);
        mnuFilterAll = menu.findItem(R.id.mnuDocsSklFilterAll);
        // Checks the item for the mode already read in onCreate, so the menu shows the saved
        // filter.
        updateMenuFilter();

        return true;
    }

    /** Výber položky menú. */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Unrecognised items fall through, and true is still returned for every selection.
        if (id == R.id.mnuDocsSklFilterLockOff) {
            changeFilterMode(FILTER_WAITING);
        }
        else if (id == R.id.mnuDocsSklFilterLockOn) {
            changeFilterMode(FILTER_STORAGING);
        }
        else if (id == R.id.mnuDocsSklFilterAll) {
            changeFilterMode(FILTER_ALL);
        }
        return true;
    }

    /** Odsúhlasenie položky menu filter podľa hodnoty filtra. */
    private void updateMenuFilter() {
        // Any value other than the waiting and storaging modes, including an unexpected stored
        // number, checks the "all" item.
        if (filterMode == FILTER_WAITING) {
            mnuFilterLockOff.setChecked(true);
        }
        else if (filterMode == FILTER_STORAGING) {
            mnuFilterLockOn.setChecked(true);
        }
        else {
            mnuFilterAll.setChecked(true);
        }
    }

    /** Nastavenie nového filtra, ak sa zmenil.
     *  @param mode = nový mód */
    private void changeFilterMode(int mode) {
        // Choosing the current mode again does nothing: no preference write and no reload.
        if (filterMode == mode) {
            return;
        }
        try {
            filterMode = mode;
            SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            prefsEditor.putInt("DocsSklFilterMode", filterMode);
            // apply saves asynchronously, so the reload below does not wait for the write.
            prefsEditor.apply();

            updateMenuFilter();
            // true jumps back to the first row, since the rows now come from a different filter.
            refreshAsync(true);
        }  catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /** Editácia dokladu.
     *  @param doc = položka zoznamu */
    private void editDoc(RecSklDoc doc) {
        editDoc(doc.id);
    }

    /** Editácia dokladu.
     *  @param id = ID dokladu */
    private void editDoc(String id) {
        // Opens the edit screen for a result, which returns to onActivityResult with REQ_DOC_EDIT.
        DocSklActivity.showAsync(this, id, REQ_DOC_EDIT);
    }

    /** Refresh titulku aktivity. */
    private void refreshTitle() {
        // "?" means no list is loaded or the last read failed; 3 loaded documents give the suffix
        // " (3)".
        String countTitle = adapter != null && adapter.listData != null ? Integer.toString(adapter.getCount()) : "?";
        String title = getString(R.string.activity_docs_skl)+" ("+countTitle+")";
        getSupportActionBar().setTitle(title);
    }

    /** Obnovenie zoznamu.
     *  @param resetPosition = či sa má vrátiť na začiatok zoznamu */
    private void refreshAsync(boolean resetPosition) {
        try {
            new AsyncTaskProgress(this, "Načítanie dokladov") {
                @Override protected void work() throws Exception {
                    DataSettings settings = DataSettings.get(getActivity());
                    DataRest rest = new DataRest();
                    setPhases(1);
                    // The task passes itself as progress so the REST read can report through it.
                    adapter.reload(settings, rest, resetPosition, this);
                }
            }.execute();

        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

/** Adaptér zoznamu. */
public class ListAdapter extends BaseAdapter {
    private final LayoutInflater layoutInflater;
    /**
     * null until the first load finishes and after a failed read; getCount counts null as zero.
     */
    private List<RecSklDoc> listData;

    /** Konštruktor.
     *  @param activity = vlastník */
    public ListAdapter(Activity activity) {
        this.layoutInflater = activity.getLayoutInflater();
    }

    /** Načítanie dát dokladov.
     *  @param settings = nastavenie
     *  @param rest = REST
     *  @param resetPosition = či sa má vrátiť na začiatok zoznamu
     *  @param progress = progress */
    public void reload(DataSettings settings, DataRest rest, boolean resetPosition, AsyncTaskProgress progress) throws Exception {
        List<RecSklDoc> data = null;
        try {
            // A failed read leaves the data null, so no stale rows remain: the title shows "?" and
            // the empty message appears.
            // filterMode is read here when the load runs, not when the reload was requested.
            data = rest.readSklDocs(settings, filterMode, progress);
        } finally {
            final List<RecSklDoc> result = data;
            // post runs the block on the UI thread, so the list is swapped where getCount and
            // getView read it, and this happens even after a failed read.
            listview.post(new Runnable() { @Override public void run() {
                listData = result;
                refreshTitle();
                resolveEmpty();
                adapter.notifyDataSetChanged();
                if (resetPosition) {
                    listview.setSelection(0);
                }
            }});
        }
    }

    /** Odstráni/ukáže hlásenie o prázdnom zozname. */
    private void resolveEmpty() {
        // With no rows, the list is hidden and the empty message shown in its place.
        boolean isEmpty = getCount() == 0;
        textListEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        listview.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    @Override public int getCount() {
        return listData == null ? 0 : listData.size();
    }

    @Override public RecSklDoc getItem(int position) {
        // Reached only through clicks on visible rows, which exist only when the list has rows.
        return listData.get(position);
    }

    @Override public long getItemId(int position) {
        // The position serves as the ID, so IDs change when the list reloads.
        return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Vytvorenie noveho riadku
        if (convertView == null) {
            // Views are looked up only for a new row; recycled rows reuse the ViewHolder stored in
            // their tag.
            convertView = layoutInflater.inflate(R.layout.list_item_docs_skl, null);

            holder = new ViewHolder();
            holder.textDoc = convertView.findViewById(R.id.textDoc);
            holder.textInfo = convertView.findViewById(R.id.textInfo);
            holder.textNotice = convertView.findViewById(R.id.textNotice);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

       // Data
        RecSklDoc doc = listData.get(position);
        holder.textDoc.setText(doc.doc);
        // Waiting documents read "pripravený", all others "otvorený".
        holder.textInfo.setText(doc.isWaiting() ? "pripravený" : "otvorený");
        Utils.setTextOrHide(holder.textNotice, doc.notice);
        // The color is set on every bind, so a recycled row never keeps the previous document's
        // color.
        holder.textDoc.setTextColor(doc.isWaiting() ? colorStatusWaiting :colorStatusOther);

        return convertView;
    }
};

    /** Držiak komponentov riadku zoznamu. */
    private class ViewHolder {
        private TextView textDoc;
        private TextView textInfo;
        private TextView textNotice;
    }
}
