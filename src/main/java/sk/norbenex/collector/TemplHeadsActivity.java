/*
 * Lists the requests of one chosen type and turns a picked request into a local document. doLoad
 * asks for the type and fetches the request heads from the server. It stashes the type and the
 * list in static fields, which onCreate copies and clears before building the adapter. Picking a
 * row, by tap or by scanning its ID barcode, fixes a document category and downloads the rows. It
 * replaces an already sent local copy, stores head and rows locally, locks the request on the
 * server and opens the document screen in place of this list.
 */
package sk.norbenex.collector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.DocCategory;
import sk.norbenex.collector.data.DocumentId;
import sk.norbenex.collector.data.RecTemplHead;
import sk.norbenex.collector.data.RecTemplRow;
import sk.norbenex.collector.data.TemplType;

/**
 * Zoznam požiadaviek.
 */

public final class TemplHeadsActivity extends AppCompatActivity {


    // ----- PRIVATE properties -----

    private final DataSql sql;
    /**
     * Parses each scanned barcode into a module name and an ID; one instance is reused for every
     * scan.
     */
    private final DocumentId docid;
    private final Scanner scanner;

    private ListView listview;
    private ListAdapter adapter;
    /**
     * Request type for this screen, taken from transferType in onCreate; it drives the title, the
     * expected barcode module and the category choice.
     */
    private TemplType type;

    /**
     * Statická, preto žije taký dlhý, ako dlho žijú triedy v JVM.
     * Sú to prenášané dáta z inej aktivity.
     */
    private static TemplType transferType;
    /**
     * Filled by the background load in doLoad and read once in onCreate; null between transfers.
     */
    private static List<RecTemplHead> transferTemplates;


    // ----- Constructor -----

    public TemplHeadsActivity() {

        sql = new DataSql();
        scanner = new Scanner();
        docid = new DocumentId();
    }


    // ----- Activity callbacks -----

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_templates);
            Log.d("TemplHeadsActivity", "Create");

            // Opened here and closed in onDestroy; createTemplDoc writes through this connection.
            sql.open(this);

            // Must be read before setData below, because setData calls refreshTitle, which reads
            // type.appelation.
            type = transferType;

            listview = (ListView) findViewById(R.id.listView);
            listview.setOnItemClickListener((parent, view, position, id) ->
                    loadTemplate(adapter.getItem(position)));

            adapter = new ListAdapter(this);
            adapter.setData(transferTemplates);
            // Cleared once copied, so the static fields stop holding the list after this screen
            // has its own reference.
            transferType = null;
            transferTemplates = null;
            listview.setAdapter(adapter);

            scanner.setListener(arg -> onReceivedBarcode(arg));

        } catch (Throwable ex) {

            Utils.showAsyncException(this, ex);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        Log.d("TemplHeadsActivity", "Resume");

        scanner.onResume(this);
    }

    @Override
    protected void onPause() {

        Log.d("TemplHeadsActivity", "Pause");
        super.onPause();

        scanner.onPause(this);
    }

    @Override
    protected void onDestroy() {

        Log.d("DocActivity", "Destroy");
        super.onDestroy();

        sql.close();
    }


    // ----- PRIVATE methods -----

    private boolean onReceivedBarcode(final String barcode) {

        try {
            if (!scanner.checkActivityCanReceiveBarcode()) return false;

            // musí byť naformátovaný
            if (!docid.setBarcode(barcode)) {

                return Utils.showAsyncMsgError(this, docid.getError());
            }

            // musí byť rovnaký modul
            if (!docid.getModule().equals(type.name())) {

                // For example, a code whose module is OBV, scanned while the list shows OBP
                // requests, is rejected here.
                return Utils.showAsyncMsgError(this,
                        "Čiarový kód obsahuje ID pre modul " + docid.getModule() + ", očakáva sa modul "
                                + type.name());
            }

            // musí byť v zozname
            int pos = adapter.findId(docid.getId());
            // findId does an exact match on id and gives -1 when no listed head has it.
            if (pos < 0) {

                return Utils.showAsyncMsgError(this, "Požiadavka s ID " + docid.getId()
                        + " nie je v zozname");
            }

            // The matching row is scrolled into view and then loaded, the same path a tap on that
            // row takes.
            Utils.visibleListItem(listview, pos);
            loadTemplate(adapter.getItem(pos));

        } catch (Throwable ex) {

            Utils.showAsyncException(this, ex);
            return false;
        }

        return true;
    }

    private void loadTemplate(final RecTemplHead ini) {

        // OBP always uses category B and OBV always uses category A; every other type lets the
        // user pick the category.
        if (type == TemplType.OBP) {

            importRowsAndShowNextActivity(type, DocCategory.B, ini);

        } else if (type == TemplType.OBV) {

            importRowsAndShowNextActivity(type, DocCategory.A, ini);

        } else {

            // vyberie sa kategória dokumentu
            new DocCategorySelector().selectAsync(this,
                    select -> importRowsAndShowNextActivity(type, select, ini));
        }
    }

    /**
     * Writes the chosen category into ini, which insertHeadTemplate later stores, then runs
     * download and local save in one progress task with two phases.
     */
    private void importRowsAndShowNextActivity(final TemplType type, final DocCategory category, final RecTemplHead ini) {

        // nastaví sa vybraná kategória
        ini.category = category.name();

        // načítam riadky zo servera
        new AsyncTaskProgress(this, "Načítanie riadkov požiadavky") {

            @Override
            protected void work() throws Exception {

                DataSettings settings = DataSettings.get(getActivity());
                DataRest rest = new DataRest();

                setPhases(2);

                // načítanie riadkov zo servera
                List<RecTemplRow> disorderRows = rest.readTemplRows(settings,
                        type.name(), ini.id, ini.store, this);

                // An empty row list aborts the task with a message before anything is written
                // locally or locked on the server.
                if (disorderRows.isEmpty()) {

                    throw new Exception("Zvolená požiadavka nemá žiadne riadky alebo už bola "
                            + "medzičasom spracovaná");
                }

                // vytvorenie dokumentu
                createTemplDoc(settings, rest, ini, disorderRows, this);
            }

            @Override
            protected void onSuccess() {

                // The list finishes after starting the document screen, so going back from that
                // screen does not return to this list.
                Activity activity = getActivity();
                Intent intent = new Intent(activity, DocTemplActivity.class);
                intent.putExtra("id", ini.id);
                activity.startActivity(intent);
                activity.finish();
            }
        }.execute();
    }

    private void createTemplDoc(final DataSettings settings, final DataRest  rest,
            final RecTemplHead ini, final List<RecTemplRow> disorderRows, AsyncTaskProgress progress) throws Exception {

        // Second phase of the task; readTemplRows was given the same task object for the first.
        // The maximum that follows is rows plus 3, e.g. 10 rows give 13.
        progress.nextPhase();

        // kroky: stav dokladu, hlavička, jednotlivé riadky
        progress.setMaxPosition(disorderRows.size() + 3);

        // A request already copied and sent is deleted and rebuilt; one copied but not yet sent
        // stops the import, so the local work is kept. Any other status goes straight to
        // inserting.
        int status = sql.loadDocStatus(ini.id);
        if (status == DataSql.STATUS_EXISTS_SENT) {

            // odstránenie existujúceho dokladu
            sql.deleteDoc(ini.id, true);
        }

        if (status == DataSql.STATUS_EXISTS_UNSENT) {

            throw new Exception("Požiadavka už je v kolektore rozpracovaná");
        }

        // uloženie header
        progress.nextPosition();
        sql.insertHeadTemplate(ini);

        // uloženie riadkov
        progress.nextPosition();
        // Rows are inserted in the order the server returned them, one progress step each; the
        // server lock is taken only after all of them are stored.
        for(RecTemplRow row: disorderRows) {

            progress.nextPosition();
            sql.insertRowTemplate(ini.id, row);
        }

        // uzamknutie požiadavky na serveri
        rest.setTemplLock(settings, ini.type, ini.id);
    }

    private void refreshTitle() {

        String amount = "?";
        // Shows "?" as the count until the adapter holds a list; with 12 heads loaded the title
        // reads appelation followed by "(12)".
        if (adapter != null && adapter.listData != null) {

            amount = Integer.toString(adapter.getCount());
        }

        String title = type.appelation + " (" + amount + ")";
        getSupportActionBar().setTitle(title);
    }


    // =========================================================================
    // ----- Windows handling -----
    // =========================================================================

    public static void doLoad(final Activity activity) {

        // vynulovanie prenášaných dát
        transferType = null;
        // Reset first, so nothing from an earlier load is left over while the type dialog is open.
        transferTemplates = null;

        new TemplTypeSelector().selectAsync(activity, new TemplTypeSelector.SelectListener() {
            @Override
            public void onSelected(TemplType select) {

                doLoad(activity, select);
            }
        });
    }

    private static void doLoad(final Activity activity, final TemplType type) {

        // nastavenie prenášaných dát
        transferType = type;
        // The type is stored before the fetch; the list is filled by work and checked in
        // onSuccess.
        transferTemplates = null;

        // inner trieda
        new AsyncTaskProgress(activity, "Načítanie požiadaviek") {

            @Override
            protected void work() throws Exception {

                DataSettings settings = DataSettings.get(getActivity());

                DataRest rest = new DataRest();

                setPhases(1);
                transferTemplates = rest.readTemplHeads(settings, type.name(), this);
            }

            @Override
            protected void onSuccess() {

                // An empty list shows an error and opens no screen; the static fields keep their
                // values until the next doLoad resets them.
                if (transferTemplates.isEmpty()) {

                    Utils.showAsyncMsgError(getActivity(), "Zoznam požiadaviek je prázdny");
                    return;
                }

                Intent activityIntent = new Intent(activity, TemplHeadsActivity.class);
                activity.startActivity(activityIntent);
            }
        }.execute();
    }


    // =========================================================================
    // ----- List adaptér -----
    // =========================================================================

    public class ListAdapter extends BaseAdapter {

        private final LayoutInflater layoutInflater;
        /**
         * Null until setData is called; getCount treats null as zero items.
         */
        private List<RecTemplHead> listData;

        public ListAdapter(Activity activity) {

            layoutInflater = activity.getLayoutInflater();
        }

        public void setData(List<RecTemplHead> data) {

            listData = data;
            // The title count is refreshed on every data change.
            refreshTitle();
            notifyDataSetChanged();
        }

        public int findId(String id) {

            // Linear scan that returns the first position whose id equals the given one, or -1.
            for(int i = 0; i < listData.size(); i++) {

                RecTemplHead data = listData.get(i);
                if (data.id.equals(id)) return i;
            }

            return -1;
        }

        @Override
        public int getCount() {

            return listData == null ? 0 : listData.size();
        }

        @Override
        public RecTemplHead getItem(int position) {

            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {

            // Positions double as item IDs.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A view is inflated only when there is none to recycle; a recycled view carries its
            // ViewHolder in its tag, so the findViewById lookups are skipped.
            if (convertView == null) {

                convertView = layoutInflater.inflate(R.layout.list_item_code_name, null);

                holder = new ViewHolder();
                holder.textCode = (TextView) convertView.findViewById(R.id.textCode);
                holder.textName = (TextView) convertView.findViewById(R.id.textName);
                convertView.setTag(holder);

            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            final RecTemplHead data = listData.get(position);

            // The code column shows the request's doc and the name column shows its notice.
            holder.textCode.setText(data.doc);
            holder.textName.setText(data.notice);

            return convertView;
        }
    }


    // =========================================================================
    // ----- Inner classes -----
    // =========================================================================

    private class ViewHolder {

        private TextView textCode;
        private TextView textName;
    }
}
