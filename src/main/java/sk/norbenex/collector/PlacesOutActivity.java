/*
 * Lists the occupied places holding one item in one store, for issuing goods, showing quantity in
 * packages, production and expiry dates, batch and shelf-life percent. Item details from the
 * extras are copied into a RecSklItem that formats the quantities. onCreate starts a single load:
 * the background task calls adapter.reload, which records the current time, reads the places and
 * posts the result to the UI thread. Each row colours its dates against that recorded time and its
 * percent against the minExpire threshold. In choose mode a tap returns the place; otherwise a tap
 * does nothing.
 */
package sk.norbenex.collector;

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

import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.RecPlaceOut;
import sk.norbenex.collector.data.RecSklItem;

/**
 * Aktivita pre vydaj tovaru, vyberanie obsadeneho miesta
 */
public final class PlacesOutActivity extends AppCompatActivity {
    public static final String EXTRAS_IN_CHOOSE = "choose";
    public static final String EXTRAS_IN_STORE = "store";
    /**
     * A minimum percentage threshold; zero or less turns off the percent colouring and the info
     * line.
     */
    public static final String EXTRAS_IN_MIN_EXPIRE = "min_expire";
    public static final String EXTRAS_IN_ITEM_ID = "item_id";
    public static final String EXTRAS_IN_ITEM_NAME = "item_name";
    public static final String EXTRAS_IN_ITEM_UNIT = "item_unit";
    public static final String EXTRAS_IN_ITEM_FLAGS = "item_flags";
    public static final String EXTRAS_IN_ITEM_PCK_UNIT = "item_pck_unit";
    public static final String EXTRAS_IN_ITEM_PCK_VALUE = "item_pck_value";
    public static final String EXTRAS_IN_ITEM_PAL_UNIT = "item_pal_unit";
    public static final String EXTRAS_IN_ITEM_PAL_VALUE = "item_pal_value";
    public static final String EXTRAS_OUT_PLACE = "place";

    /**
     * Filled from the extras in onCreate and used in getView to format each row's quantity with
     * package and pallet sizes.
     */
    private final RecSklItem item = new RecSklItem();
    private boolean chooseMode;
    private int minExpire;
    private String store;
    private ListView listview;
    private ListAdapter adapter;
    private TextView textListEmpty;
    private int colorExpirePercentOk;
    private int colorExpirePercentLow;
    private int colorDateError;

    private final Scanner scanner = new Scanner();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_places_out);
            Log.d("PlacesOutActivity", "Create");

            colorExpirePercentOk = ContextCompat.getColor(this, R.color.expire_percent_ok);
            colorExpirePercentLow = ContextCompat.getColor(this, R.color.expire_percent_low);
            colorDateError = ContextCompat.getColor(this, R.color.date_error);

            chooseMode = getIntent().getExtras().getBoolean(EXTRAS_IN_CHOOSE, false);
            // When the extra is missing, the default of 0 turns the threshold off.
            minExpire = getIntent().getExtras().getInt(EXTRAS_IN_MIN_EXPIRE, 0);
            store = getIntent().getExtras().getString(EXTRAS_IN_STORE);
            item.id = getIntent().getExtras().getString(EXTRAS_IN_ITEM_ID);
            item.name = getIntent().getExtras().getString(EXTRAS_IN_ITEM_NAME);
            item.unit = getIntent().getExtras().getString(EXTRAS_IN_ITEM_UNIT);
            item.pckunit = getIntent().getExtras().getString(EXTRAS_IN_ITEM_PCK_UNIT);
            // getInt without a default returns 0 when the extra is missing, so package and pallet
            // sizes then arrive as 0.
            item.pckvalue = getIntent().getExtras().getInt(EXTRAS_IN_ITEM_PCK_VALUE);
            item.palunit = getIntent().getExtras().getString(EXTRAS_IN_ITEM_PAL_UNIT);
            item.palvalue = getIntent().getExtras().getInt(EXTRAS_IN_ITEM_PAL_VALUE);
            item.flags = getIntent().getExtras().getString(EXTRAS_IN_ITEM_FLAGS);

            final TextView textItemInfo = findViewById(R.id.textItemInfo);
            final TextView textExpireInfo = findViewById(R.id.textExpireInfo);
            textListEmpty = findViewById(R.id.textListEmpty);
            listview = findViewById(R.id.listView);
            textItemInfo.setText(item.id + " " + item.name);
            // For example, minExpire 80 shows the line with 80%.
            Utils.setTextOrHide(textExpireInfo, minExpire <= 0 ? "" :
                    "Minimálna expirácia " + minExpire + "%");
            listview.setOnItemClickListener((parent, view, position, id)
                    -> onClickShort(adapter.getItem(position)));
            adapter = new ListAdapter(this);
            listview.setAdapter(adapter);

            // This screen has only one list mode, so the load starts here, right after the adapter
            // exists.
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
     * Outside choose mode a tap has no effect, and no long-press listener is registered on this
     * screen.
     */
    private void onClickShort(RecPlaceOut rec) {
        if (chooseMode) {
            saveAndFinish(rec);
            return;
        }
    }

    /**
     * Vratenie hodnot z aktivity
     */
    private void saveAndFinish(RecPlaceOut rec) {
        final Intent data = new Intent();
        data.putExtra(EXTRAS_OUT_PLACE, rec.place);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Obnovenie udajov zo servera
     */
    private void refreshAsync() {
        try {
            new AsyncTaskProgress(this, "Načítanie miest") {
                @Override
                protected void work() throws Exception {
                    final DataSettings settings = DataSettings.get(getActivity());
                    final DataRest rest = new DataRest();
                    // Declares a single phase before reload receives the task as its progress
                    // reporter.
                    setPhases(1);
                    adapter.reload(settings, rest, true, this);
                }
            }.execute();
        } catch (Throwable ex) {
            Utils.showAsyncException(this, ex);
        }
    }

    /**
     * Obnovenie titulku aktivity
     */
    private void refreshTitle() {
        // Shows "?" before the adapter exists or when the last load left no list; otherwise it
        // shows the row count.
        String count = adapter == null || adapter.listData == null ? "?" : Integer.toString(adapter.getCount());
        final String title = getString(R.string.activity_places_out) + " (" + count + ")";
        getSupportActionBar().setTitle(title);
    }

    /**
     * Adapter pre zoznam miest
     */
    public class ListAdapter extends BaseAdapter {
        private final LayoutInflater layoutInflater;
        private List<RecPlaceOut> listData;
        /**
         * Taken from a newly inflated row's place text, whose colour getView never changes, so it
         * holds the layout's default colour for the date and percent texts.
         */
        private int colorBase;
        /**
         * Written on the background thread at the start of each load and read by getView, so every
         * row of one load is compared against the same moment, not the time it is drawn.
         */
        private long now;

        public ListAdapter(Activity activity) {
            layoutInflater = activity.getLayoutInflater();
        }

        /**
         * Nacitanie dát do adaptera a obnovenie obrazovky
         */
        public void reload(DataSettings settings, DataRest rest, final boolean resetPosition,
                           final AsyncTaskProgress progress) throws Exception {
            List<RecPlaceOut> loaded = null;
            try {
                // Recorded before the read, so it is updated even when the read then fails.
                now = System.currentTimeMillis();
                // Only occupied places in this store for this item are read.
                loaded = rest.readPlacesOut(settings, store, item.id, progress);
            } finally {
                final List<RecPlaceOut> result = loaded;
                // obrazovku obnovuj vzdy aj ked nastala chyba
                listview.post(new Runnable() {
                    @Override
                    public void run() {
                        // Assigned first because refreshTitle, resolveEmpty and
                        // notifyDataSetChanged all read the list through getCount.
                        listData = result;
                        refreshTitle();
                        resolveEmpty();
                        notifyDataSetChanged();
                        if (resetPosition) {
                            listview.setSelection(0);
                        }
                    }
                });
            }
        }

        /**
         * Je zoznam prazdny?
         */
        private void resolveEmpty() {
            // A null list and an empty list both count as empty, so a failed load also shows the
            // empty text.
            final boolean empty = getCount() == 0;
            textListEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
            listview.setVisibility(empty ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getCount() {
            return listData == null ? 0 : listData.size();
        }

        @Override
        public RecPlaceOut getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            if (convertView == null) {
                // Inflates and looks up the child views only for a new row and caches them in the
                // tag; recycled rows reuse the cached views.
                convertView = layoutInflater.inflate(R.layout.list_item_place_out, null);
                viewHolder = new ViewHolder();
                viewHolder.textPlace = convertView.findViewById(R.id.textPlace);
                viewHolder.textName = convertView.findViewById(R.id.textName);
                viewHolder.textQuantity = convertView.findViewById(R.id.textQuantity);
                viewHolder.textMade = convertView.findViewById(R.id.textMade);
                viewHolder.textExpire = convertView.findViewById(R.id.textExpire);
                viewHolder.textPercent = convertView.findViewById(R.id.textPercent);
                viewHolder.textBatch = convertView.findViewById(R.id.textBatch);
                colorBase = viewHolder.textPlace.getCurrentTextColor();
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final RecPlaceOut rec = listData.get(position);
            viewHolder.textPlace.setText(rec.place);
            Utils.setTextOrHide(viewHolder.textName, rec.name);
            // The quantity goes through the item built from the extras, so package and pallet
            // sizes of 0 come from missing extras.
            viewHolder.textQuantity.setText(item.formatQuantityWithPackages(rec.quantity));
            Utils.setTextOrHide(viewHolder.textBatch, rec.batch);
            // datumy
            if (rec.made == null && rec.expire == null) {
                viewHolder.textMade.setVisibility(View.GONE);
                viewHolder.textExpire.setVisibility(View.GONE);
                viewHolder.textPercent.setVisibility(View.GONE);
            } else {
                viewHolder.textMade.setText(Utils.dateToText(rec.made));
                viewHolder.textExpire.setText(Utils.dateToText(rec.expire));
                viewHolder.textMade.setVisibility(View.VISIBLE);
                viewHolder.textExpire.setVisibility(View.VISIBLE);
                // A production date counts as an error only when it lies in the future. tmpNow is
                // the earlier of made and now, so made one day ahead gives tmpNow = now and made >
                // tmpNow. Made one day ago gives tmpNow = made, which is not greater than itself.
                viewHolder.textPercent.setVisibility(View.VISIBLE);
                // mensi z datumu vyroby a aktualneho casu
                long tmpNow = rec.made != null && rec.made.getTime() < now ? rec.made.getTime() : now;
                // farby: vyroba v buducnosti alebo uplynuta expiracia je chyba
                viewHolder.textMade.setTextColor(rec.made != null && rec.made.getTime() > tmpNow ? colorDateError : colorBase);
                // Expiry is marked as an error only when now is strictly after it; an expiry equal
                // to now keeps the base colour.
                viewHolder.textExpire.setTextColor(rec.expire != null && now > rec.expire.getTime() ? colorDateError : colorBase);
            }
            // The percentage is set on every row. When both dates are missing it is hidden.
            viewHolder.textPercent.setText(Integer.toString(rec.percent) + "%");
            // For example, with minExpire 70, a percent of 70 gets the ok colour and 69 gets the
            // low colour. With minExpire 0 every percent keeps the base colour.
            viewHolder.textPercent.setTextColor(
                    minExpire <= 0 ? colorBase :
                            (rec.percent >= minExpire ? colorExpirePercentOk : colorExpirePercentLow));

            return convertView;
        }

    }

    /**
     * View holder pre zoznam miest
     */
    private class ViewHolder {
        private TextView textPlace;
        private TextView textName;
        private TextView textQuantity;
        private TextView textMade;
        private TextView textExpire;
        private TextView textPercent;
        private TextView textBatch;
    }
}
