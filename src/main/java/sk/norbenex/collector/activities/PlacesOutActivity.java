/*
 * Lists the stock places that hold one item in a store, showing quantity, batch, dates and expiry
 * percent for each place. When launched in choose mode, the user can pick one place to return to
 * the caller. onCreate reads the item and the filters from the launching intent, builds the
 * adapter and calls refreshAsync, whose background task has ListAdapter.reload fetch the rows
 * through DataRest. reload always posts a UI pass back to the list view that updates the title,
 * toggles the empty-list text and redraws the rows. getView colours dates and percents against one
 * timestamp taken at reload and the minExpire threshold from the intent.
 */
package sk.norbenex.collector.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import sk.norbenex.collector.AsyncTaskProgress;
import sk.norbenex.collector.DataRest;
import sk.norbenex.collector.R;
import sk.norbenex.collector.Scanner;
import sk.norbenex.collector.Utils;
import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.RecItemRs;
import sk.norbenex.collector.data.RecPlaceOut;

public final class PlacesOutActivity extends AppCompatActivity {

    /**
     * Key of the result extra that saveAndFinish uses to carry the chosen place back to the
     * caller.
     */
    public static final String EXTRAS_OUT_PLACE = "place";

    public static final String EXTRAS_IN_CHOOSE = "choose";
    public static final String EXTRAS_IN_MIN_EXPIRE = "min_expire";
    public static final String EXTRAS_IN_STORE = "store";
    public static final String EXTRAS_IN_ITEM_ID = "item_id";
    public static final String EXTRAS_IN_ITEM_NAME = "item_name";
    public static final String EXTRAS_IN_ITEM_UNIT = "item_unit";
    public static final String EXTRAS_IN_ITEM_PCK_UNIT = "item_pck_unit";
    public static final String EXTRAS_IN_ITEM_PCK_VALUE = "item_pck_value";
    public static final String EXTRAS_IN_ITEM_PAL_UNIT = "item_pal_unit";
    public static final String EXTRAS_IN_ITEM_PAL_VALUE = "item_pal_value";
    public static final String EXTRAS_IN_ITEM_FLAGS = "item_flags";

    /**
     * Item described by the intent extras; its package and pallet values feed
     * formatQuantityWithPackages when each row's quantity is shown.
     */
    private final RecItemRs item = new RecItemRs();
    private String store;
    private final Scanner scanner = new Scanner();

    /**
     * A tap on a row returns its place and closes the activity only when this is true; otherwise
     * the rows are read-only.
     */
    private boolean chooseMode;
    /**
     * Minimum expiry percent a row should reach; it is 0 when the extra is missing, and any
     * negative value switches the threshold off, leaving the header text empty and the percents in
     * the base colour.
     */
    private int minExpire;

    private int colorExpirePercentOk;
    private int getColorExpirePercentLow;
    private int colorDateError;
    private ListAdapter adapter;
    private ListView listview;
    private TextView textListEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_places_out);
            Log.d("PlacesOutActivity", "Create");

            // Colours are resolved once here so getView can pick them per row without a resource
            // lookup each time.
            colorExpirePercentOk = ContextCompat.getColor(this, R.color.expire_percent_ok);
            getColorExpirePercentLow = ContextCompat.getColor(this, R.color.expire_percent_low);
            colorDateError = ContextCompat.getColor(this, R.color.date_error);

            Intent intent = getIntent();
            chooseMode = intent.getBooleanExtra(EXTRAS_IN_CHOOSE, false);
            minExpire = intent.getIntExtra(EXTRAS_IN_MIN_EXPIRE, 0);
            store = intent.getStringExtra(EXTRAS_IN_STORE);
            item.id = intent.getStringExtra(EXTRAS_IN_ITEM_ID);
            item.name = intent.getStringExtra(EXTRAS_IN_ITEM_NAME);
            item.unit = intent.getStringExtra(EXTRAS_IN_ITEM_UNIT);
            item.pckunit = intent.getStringExtra(EXTRAS_IN_ITEM_PCK_UNIT);
            item.pckvalue = intent.getIntExtra(EXTRAS_IN_ITEM_PCK_VALUE, 0);
            item.palunit = intent.getStringExtra(EXTRAS_IN_ITEM_PAL_UNIT);
            item.palvalue = intent.getIntExtra(EXTRAS_IN_ITEM_PAL_VALUE, 0);
            item.flags = intent.getStringExtra(EXTRAS_IN_ITEM_FLAGS);

            TextView textItemInfo = (TextView)findViewById(R.id.textItemInfo);
            TextView textExpireInfo = (TextView)findViewById(R.id.textExpireInfo);
            textListEmpty = (TextView)findViewById(R.id.textListEmpty);
            listview = (ListView)findViewById(R.id.listView);

            textItemInfo.setText(item.id + " " + item.name);
            // A negative minExpire passes an empty string; otherwise the threshold is shown as a
            // percentage.
            Utils.setTextOrHide(textExpireInfo, minExpire < 0 ? "" : "Minimálna expirácia " + minExpire + "%");

            // The listener reads the adapter field at click time, so it can be registered before
            // the adapter is created below.
            listview.setOnItemClickListener((parent, view, position, id) ->
                    onClickShort(adapter.getItem(position)));

            adapter = new ListAdapter(this);
            listview.setAdapter(adapter);
            // Must run after setAdapter, because reload posts its UI update through listview and
            // the adapter.
            refreshAsync();
        } catch (Throwable ex) {
            Utils.showAsyncException(this, ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("PlacesOutActivity", "Resume");
        scanner.onResume(this);
    }

    @Override
    protected void onPause() {
        Log.d("PlacesOutActivity", "Pause");
        super.onPause();
        scanner.onPause(this);
    }

    @Override
    protected void onDestroy() {
        Log.d("PlacesOutActivity", "Destroy");
        super.onDestroy();
    }

    /**
     * Outside choose mode a tap does nothing.
     */
    private void onClickShort(RecPlaceOut rec) {
        if (chooseMode)
            saveAndFinish(rec);
    }

    /**
     * Returns only the place string; the caller receives RESULT_OK with this single extra.
     */
    private void saveAndFinish(RecPlaceOut rec) {
        Intent result = new Intent();
        result.putExtra(EXTRAS_OUT_PLACE, rec.place);
        setResult(RESULT_OK, result);
        finish();
    }

    private void refreshAsync() {
        try {
            final AsyncTaskProgress progress = new AsyncTaskProgress(this, "Načítanie miest");
            progress.setActionBackground(() -> {
                DataSettings settings = DataSettings.get(PlacesOutActivity.this);
                DataRest rest = new DataRest();
                // One phase is declared because the load is a single REST call.
                progress.setPhases(1);
                // Runs on the background thread; reload hands all view updates to the UI thread
                // itself, and true asks it to scroll back to the first row.
                adapter.reload(settings, rest, true, progress);
            });
            progress.execute();
        } catch (Throwable ex) {
            Utils.showAsyncException(this, ex);
        }
    }

    /**
     * Shows "?" while no data is loaded, or after a failed load left listData null; otherwise it
     * shows the row count, so 7 rows give the suffix " (7)".
     */
    private void refreshTitle() {
        String total = adapter == null || adapter.listData == null ? "?" : Integer.toString(adapter.getCount());
        Utils.setActivityTitle(PlacesOutActivity.this, getString(R.string.activity_places_out) + " (" + total + ")");
    }

    private class ViewHolder {
        private TextView textPlace;
        private TextView textName;
        private TextView textMade;
        private TextView textExpire;
        private TextView textBatch;
        private TextView textQuantity;
        private TextView textPercent;
    }

    public class ListAdapter extends BaseAdapter {
        private final LayoutInflater layoutInflater;

        /**
         * Null until the first successful load and reset to null at the start of every reload;
         * getCount treats null as no rows.
         */
        private List<RecPlaceOut> listData;

        /**
         * Timestamp captured at each reload, so the date colours of every row are judged against
         * the same instant.
         */
        private long now;
        /**
         * Default text colour taken from a newly inflated row; reused to reset colours on recycled
         * rows that earlier showed an error or percent colour.
         */
        private int colorBase;

        public ListAdapter(Activity activity) {
            this.layoutInflater = activity.getLayoutInflater();
        }

        public void reload(DataSettings settings, DataRest rest, boolean scrollTop, AsyncTaskProgress progress) throws Exception {
            try {
                now = System.currentTimeMillis();
                // Clearing first means a failing readPlacesOut leaves the list null, so the posted
                // update shows the empty state and "?" rather than stale rows.
                listData = null;
                listData = rest.readPlacesOut(settings, store, item.id, progress);
            } finally {
                // Posted from finally so the UI is refreshed whether or not loading succeeded,
                // because reload runs in the background and views may only be touched on the main
                // thread; any exception still leaves reload afterwards.
                listview.post(() -> {
                    refreshTitle();
                    resolveEmpty();
                    notifyDataSetChanged();
                    if (scrollTop)
                        listview.setSelection(0);
                });
            }
        }

        /**
         * Swaps the list for the empty-text view when there are no rows, including after a failed
         * load.
         */
        private void resolveEmpty() {
            final boolean showEmpty = getCount() == 0;
            textListEmpty.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
            listview.setVisibility(showEmpty ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getCount() {
            return listData == null ? 0 : listData.size();
        }

        @Override
        public RecPlaceOut getItem(int i) {
            return listData.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position serves as the id; the rows carry no stable identifier here.
            return i;
        }

        @Override
        public View getView(int iRow, View view, ViewGroup viewgroup) {
            RecPlaceOut rec;
            ViewHolder holder;
            // Inflates and caches the child views only for a new row; a recycled row reuses the
            // holder stored as its tag.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.list_item_place_out, viewgroup, false);
                holder = new ViewHolder();
                holder.textPlace = (TextView) view.findViewById(R.id.textPlace);
                holder.textName = (TextView) view.findViewById(R.id.textName);
                holder.textQuantity = (TextView) view.findViewById(R.id.textQuantity);
                holder.textMade = (TextView) view.findViewById(R.id.textMade);
                holder.textExpire = (TextView) view.findViewById(R.id.textExpire);
                holder.textPercent = (TextView) view.findViewById(R.id.textPercent);
                holder.textBatch = (TextView) view.findViewById(R.id.textBatch);
                colorBase = holder.textPlace.getCurrentTextColor();
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            rec = listData.get(iRow);

            holder.textPlace.setText(rec.place);
            Utils.setTextOrHide(holder.textName, rec.name);
            holder.textQuantity.setText(item.formatQuantityWithPackages(rec.quantity));
            Utils.setTextOrHide(holder.textBatch, rec.batch);
            // With neither date known, both date views are hidden; otherwise both are shown even
            // if one is null, and their colours are set on every pass because the views are
            // recycled.
            if (rec.made == null && rec.expire == null) {
                holder.textMade.setVisibility(View.GONE);
                holder.textExpire.setVisibility(View.GONE);
            } else {
                holder.textMade.setVisibility(View.VISIBLE);
                holder.textExpire.setVisibility(View.VISIBLE);
                holder.textMade.setText(Utils.dateToText(rec.made));
                holder.textExpire.setText(Utils.dateToText(rec.expire));
                // a production date in the future is shown as an error
                long maxMade = rec.made == null || rec.made.getTime() >= now ? now : rec.made.getTime();
                // maxMade is now when made is missing or not earlier than now, and made itself
                // otherwise, so this test is true only when made lies after now: made one hour
                // ahead gives maxMade = now and the error colour, while made yesterday gives
                // maxMade = made and the base colour.
                holder.textMade.setTextColor(rec.made != null && rec.made.getTime() > maxMade ? colorDateError : colorBase);
                // An expiry strictly before the reload time is coloured as an error; a missing
                // expiry keeps the base colour.
                holder.textExpire.setTextColor(rec.expire != null && now > rec.expire.getTime() ? colorDateError : colorBase);
            }
            holder.textPercent.setText(Utils.formatExpirePercent(rec.percent));
            // With minExpire 60, a row at 75 percent gets the ok colour and one at 45 the low
            // colour; a negative minExpire always gives the base colour.
            holder.textPercent.setTextColor(
                    minExpire < 0 ? colorBase : (rec.percent >= minExpire ? colorExpirePercentOk : getColorExpirePercentLow)
            );
            return view;
        }
    }
}
