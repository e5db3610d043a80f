/*
 * Shows the serial numbers attached to one item of one document, and lets the user add and remove
 * them against a REST backend. Data arrives as intent extras and is first loaded by refreshAsync
 * into ListAdapter. Numbers are added by a barcode scan or by SnActivity, and removed by tapping a
 * list entry and confirming. Each successful change is sent through DataRest, mirrored in the
 * adapter's list and in recSn.quantityAssigned, and then setResultChanged reports RESULT_OK with
 * the id to the caller. The title, text colour and quantity warning are redrawn on the UI thread
 * after every change.
 */
package sk.norbenex.collector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.RecSnRow;

public final class RowSnActivity extends AppCompatActivity {

    /**
     * Keys for the extras that showAsync writes and onCreate reads; the id is also sent back in
     * the result intent.
     */
    public static final String EXTRAS_INOUT_ID = "id";
    public static final String EXTRAS_IN_DOC   = "doc";
    public static final String EXTRAS_IN_CODE  = "code";
    public static final String EXTRAS_IN_NAME  = "name";
    public static final String EXTRAS_IN_QT    = "qt";
    public static final String EXTRAS_IN_QA    = "qa";
    public static final String EXTRAS_IN_PV    = "flg";

    /**
     * Request code that onActivityResult uses to recognise the return from SnActivity.
     */
    private static final int REQ_INSERT_MANUAL = 1;

    /**
     * Registered only between onResume and onPause; scans go to onReceivedBarcode.
     */
    private final Scanner scanner = new Scanner();
    // state
    private String id;
    private String doc;
    /**
     * Holds the item code, name, pv flag and the total and assigned counts from the extras;
     * quantityAssigned is then kept in step with each insert and delete.
     */
    private final RecSnRow recSn = new RecSnRow();
    private ListAdapter adapter;
    // ui
    private int colorDone;
    private int colorBelow;
    private int colorAbove;
    private TextView textListEmpty;
    private ListView listview;
    private TextView textDocInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // zobrazenie
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_row_sn);
            Log.d("DocSnActivity", "Create");
            colorDone = ContextCompat.getColor(this, R.color.sn_assigned_done);
            colorBelow = ContextCompat.getColor(this, R.color.sn_assigned_below);
            colorAbove = ContextCompat.getColor(this, R.color.sn_assigned_above);
            textListEmpty = (TextView) findViewById(R.id.textListEmpty);
            // list
            listview = (ListView) findViewById(R.id.listView);
            // A tap on an entry does not open anything; it asks whether to delete that serial
            // number.
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    deleteSn(adapter.getItem(position));
                }
            });
            // in params
            id = getIntent().getExtras().getString(EXTRAS_INOUT_ID);
            doc = getIntent().getExtras().getString(EXTRAS_IN_DOC);
            recSn.code = getIntent().getExtras().getString(EXTRAS_IN_CODE);
            recSn.name = getIntent().getExtras().getString(EXTRAS_IN_NAME);
            recSn.quantityTotal = getIntent().getExtras().getInt(EXTRAS_IN_QT);
            recSn.quantityAssigned = getIntent().getExtras().getInt(EXTRAS_IN_QA);
            recSn.pv = getIntent().getExtras().getString(EXTRAS_IN_PV);
            textDocInfo = (TextView) findViewById(R.id.textDocInfo);
            TextView textItemInfo = (TextView) findViewById(R.id.textItemInfo);
            // info o doklade
            textDocInfo.setText(doc);
            textItemInfo.setText(recSn.code + "\n" + recSn.name);
            // adapter
            adapter = new ListAdapter(this);
            listview.setAdapter(adapter);
            // scanner
            scanner.setListener(new Scanner.ScannerListener() {
                @Override
                public void onBarcode(String barcode) {
                    RowSnActivity.this.onReceivedBarcode(barcode);
                }
            });
            // init refresh
            refreshAsync(false);
        } catch (Throwable e) {
            Utils.showAsyncException(RowSnActivity.this, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("DocSnActivity", "Resume");
        // scanner
        scanner.onResume(this);
    }

    @Override
    protected void onPause() {
        Log.d("DocSnActivity", "Pause");
        super.onPause();
        // scanner
        scanner.onPause(this);
    }

    @Override
    protected void onDestroy() {
        Log.d("DocSnActivity", "Destroy");
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed returns from SnActivity change nothing.
        if (resultCode != RESULT_OK) return;
        if (requestCode == REQ_INSERT_MANUAL) {
            try {
                afterInsertManual(data);
            } catch (Throwable e) {
                Utils.showAsyncException(this, e);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_row_sn, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == R.id.mnuRowSnNew) insertSnManual();
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
        return true;
    }

    // --------------------------------- vloz manualne ----------------------------------------------------------------------

    private void insertSnManual() throws Exception {
        // Manual entry is blocked once every piece has a number or more numbers than needed are
        // assigned.
        if (!checkAssignedDone()) return;
        if (!checkAssignedAbove()) return;
        // pozbieraj data
        Intent intent = new Intent(this, SnActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("doc", doc);
        intent.putExtra("code", recSn.code);
        // Passes the item's pv under the key "pv", which is the key SnActivity reads, not
        // EXTRAS_IN_PV.
        intent.putExtra("pv", recSn.pv);
        // zobraz
        startActivityForResult(intent, REQ_INSERT_MANUAL);
    }

    /**
     * SnActivity has already attached the number, so only the local list and the result are
     * updated, using the "sn" extra it returns.
     */
    private void afterInsertManual(Intent intent) throws Exception {
        setResultChanged();
        final String sn = intent.getExtras().getString("sn");
        adapter.insertSn(sn);
    }

    // --------------------------------- fill data ----------------------------------------------------------------------

    private void refreshAsync(final boolean resetPosition){
        try {
            // Runs the REST read in the task's work step; reload then posts the UI update to the
            // list view.
            AsyncTaskProgress task = new AsyncTaskProgress(this, "Načítanie dokladu") {
                @Override
                protected void work() throws Exception {
                    DataSettings settings = DataSettings.get(getActivity());
                    DataRest rest = new DataRest();
                    setPhases(1);
                    adapter.reload(settings, rest, resetPosition, this);
                }
            };
            task.execute();
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    // --------------------------------- insert sn ----------------------------------------------------------------------

    private boolean onReceivedBarcode(String sn1){
        try {
            // Drops the scan when the window lacks focus, and also reports why.
            if(!scanner.checkActivityCanReceiveBarcode()) return false;
            // Exactly 40 characters is still accepted; 41 is rejected with an error.
            if (sn1.length() > 40) return Utils.showAsyncMsgError(this, "Výrobné číslo môže mať maximálne 40 znakov");
            return insertSn(sn1);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
            return false;
        }
    }

    /**
     * Returns true when another number may still be added; otherwise shows an error and returns
     * what showAsyncMsgError returns.
     */
    private boolean checkAssignedDone(){
        if(recSn.isDone()) return Utils.showAsyncMsgError(this, "Všetky položky už majú pridelené výrobné číslo");
        return true;
    }

    private boolean checkAssignedAbove(){
        if(recSn.isAbove()) return Utils.showAsyncMsgError(this, "Výrobných čísel je pridelených viac ako treba");
        return true;
    }

    /**
     * All checks run locally before the network call: a blank value, a number already in the list
     * (exact, case-sensitive match), then the done and above limits. It returns true once the task
     * has started, not once the attach has succeeded.
     */
    private boolean insertSn(final String sn) throws Exception {
        // validuj
        if (Utils.isEmpty(sn)) return Utils.showAsyncMsgError(this, "Nezadané výrobné číslo");
        if (adapter.findSn(sn) >= 0) return Utils.showAsyncMsgError(this, "Výrobné číslo už je v zozname");
        if(!checkAssignedDone()) return false;
        if(!checkAssignedAbove()) return false;
        // oznam
        AsyncTaskProgress task = new AsyncTaskProgress(RowSnActivity.this, "Vloženie výrobného čísla") {
            @Override
            protected void work() throws Exception {
                DataSettings settings = DataSettings.get(getActivity());
                DataRest rest = new DataRest();
                rest.attachSn(settings, id, doc, recSn.code, recSn.pv, sn);
            }
            @Override
            protected void onSuccess() {
                setResultChanged();
                adapter.insertSn(sn);
            }
        };
        task.execute();
        return true;
    }

    /**
     * Re-checks that the tapped value is still in the list, then asks for confirmation; only a
     * confirmation leads to deleteSnForce.
     */
    private boolean deleteSn(final String sn) {
        // valiuj
        if (Utils.isEmpty(sn)) return Utils.showAsyncMsgError(this, "Nezadané výrobné číslo");
        if (adapter.findSn(sn) < 0) return Utils.showAsyncMsgError(this, "Výrobné číslo už nie je v zozname");
        // spytaj
        Utils.showAsyncAsk(this, "Naozaj si želáte zmazať výrobné číslo " + sn + "?", new Runnable() {
            @Override
            public void run() {
                deleteSnForce(sn);
            }
        });
        return true;
    }

    /**
     * Detaches on the server first; adapter.deleteSn and setResultChanged run only after detachSn
     * returns without error.
     */
    private void deleteSnForce(final String sn) {
        // zmaž
        AsyncTaskProgress task = new AsyncTaskProgress(RowSnActivity.this, "Mazanie výrobného čísla") {
            @Override
            protected void work() throws Exception {
                DataSettings settings = DataSettings.get(getActivity());
                DataRest rest = new DataRest();
                rest.detachSn(settings, id, recSn.code, recSn.pv, sn);
            }
            @Override
            protected void onSuccess() {
                setResultChanged();
                adapter.deleteSn(sn);
            }
        };
        task.execute();
    }

    private void refreshTitle() {
        // The count shown is the number of loaded list entries, not recSn.quantityAssigned; before
        // any load it is "?". For example, 3 entries with quantityTotal 5 give "(3/5)".
        String strQuantityAssigned =
            (adapter != null && adapter.listData != null)
            ? Integer.toString(adapter.getCount())
            : "?";
        // nadpis
        String title = getString(R.string.activity_row_sn) + " (" + strQuantityAssigned + "/" + recSn.quantityTotal + ")";
        getSupportActionBar().setTitle(title);
        // info o doklade
        textDocInfo.setTextColor(recSn.getColor(colorDone, colorBelow, colorAbove));
        // quantity
        checkAssignedAbove();
    }

    // --------------------------------- Adapter ----------------------------------------------------------------------

    public class ListAdapter extends BaseAdapter {

        private final LayoutInflater layoutInflater;
        /**
         * Null until the first reload; getCount treats null as empty, and insertSn creates the
         * list on demand.
         */
        private List<String> listData;

        public ListAdapter(Activity activity){
            layoutInflater = activity.getLayoutInflater();
        }

        /**
         * Called on the task's background thread. The finally block posts the UI update even when
         * readSnList throws: listData then becomes null, the list counts as empty and the title
         * shows "?". The exception still goes on to the calling task.
         */
        public void reload(DataSettings settings, DataRest rest, final boolean resetPosition, AsyncTaskProgress progress) throws Exception {
            List<String> data = null;
            try{
                data = rest.readSnList(settings, id, recSn.code, recSn.pv, progress);
            }finally {
                final List<String> newData = data;
                // aktualizuj UI
                listview.post(new Runnable() {
                    public void run() {
                        listData = newData;
                        refreshTitle();
                        resolveEmpty();
                        adapter.notifyDataSetChanged();
                        if(resetPosition) listview.setSelection(0);
                    }
                });
            }
        }

        /**
         * Swaps between the empty-list text and the list view, so only one of them is visible.
         */
        private void resolveEmpty(){
            boolean isEmpty = (getCount() == 0);
            textListEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            listview.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }

        private void insertSn(String sn){
            if(listData == null) listData = new ArrayList<>();
            listData.add(sn);

            // Keeps recSn's assigned count in step with the list, so isDone, isAbove and the
            // colour reflect the new number.
            recSn.quantityAssigned++;
            listview.post(new Runnable() {
                public void run() {
                    refreshTitle();
                    resolveEmpty();
                    adapter.notifyDataSetChanged();
                    // Scrolls to the new entry, which was appended at the end.
                    listview.setSelection(getCount() - 1);
                }
            });
        }

        /**
         * Does nothing if the number is not in the list, so the count is not decremented twice for
         * the same value.
         */
        private void deleteSn(String sn) {
            int i = findSn(sn);
            if(i < 0) return;
            listData.remove(i);

            recSn.quantityAssigned--;
            listview.post(new Runnable() {
                public void run() {
                    refreshTitle();
                    resolveEmpty();
                    adapter.notifyDataSetChanged();
                }
            });
        }

        /**
         * Linear search by equals that returns the first match, or -1 when nothing is loaded or
         * nothing matches.
         */
        private int findSn(String sn){
            if(listData == null) return -1;
            for(int i = 0; i < listData.size(); i++)
                if( listData.get(i).equals(sn) )
                    return i;
            return -1;
        }

        @Override public int getCount() { return listData == null ? 0 : listData.size(); }
        @Override public String getItem(int position) { return listData.get(position); }
        /**
         * Rows are identified only by their position, so ids shift after a delete.
         */
        @Override public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Inflates a row only when there is no view to reuse; reused views keep their
            // ViewHolder in the tag, so findViewById runs once per view.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_sn, null);
                viewHolder = new ViewHolder();
                viewHolder.textSn = (TextView) convertView.findViewById(R.id.textSn);
                convertView.setTag(viewHolder);
            } else viewHolder = (ViewHolder) convertView.getTag();
            String sn = listData.get(position);
            viewHolder.textSn.setText(sn);
            return convertView;
        }
    }

    private class ViewHolder {
        private TextView textSn;
    }

    // --------------------------------- static ----------------------------------------------------------------------

    private void setResultChanged(){
        Intent intent = new Intent();
        intent.putExtra(EXTRAS_INOUT_ID, id);
        setResult(RESULT_OK, intent);
    }

    /**
     * Packs the document, the id and the fields of recSn into the extras that onCreate expects.
     */
    public static void showAsync(final Activity activity, final String id, final String doc, RecSnRow recSn, final int requestCode){
        try {
            // pripravi extras data
            Intent intent = new Intent(activity, RowSnActivity.class);
            intent.putExtra(EXTRAS_INOUT_ID, id);
            intent.putExtra(EXTRAS_IN_DOC, doc);
            intent.putExtra(EXTRAS_IN_CODE, recSn.code);
            intent.putExtra(EXTRAS_IN_NAME, recSn.name);
            intent.putExtra(EXTRAS_IN_QT, recSn.quantityTotal);
            intent.putExtra(EXTRAS_IN_QA, recSn.quantityAssigned);
            intent.putExtra(EXTRAS_IN_PV, recSn.pv);
            // zobraz
            if(requestCode < 0) activity.startActivity(intent);
            else activity.startActivityForResult(intent, requestCode);
        } catch (Throwable e) {
            Utils.showAsyncException(activity, e);
        }
    }
}
