/*
 * Lists places for receiving one item into one store, switching between occupied places, which are
 * filtered by item, and free places for the whole store. The starting intent supplies the store,
 * the item and a choose flag. In choose mode a short tap returns the place as the activity result;
 * otherwise a tap or a long press opens the PlaceItems detail for that place. showMode records the
 * mode, recolours the two buttons and starts refreshAsync, whose background task calls
 * adapter.reload. reload reads showModeFree on the background thread and posts the loaded list to
 * the UI thread, where the title, the empty text and the list are updated together.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.RecPlaceIn;

/**
 * Aktivita pre prijem tovaru, vyberanie miesta
 */
public final class PlacesInActivity extends AppCompatActivity {
    /**
     * onCreate reads these keys from the starting intent's extras; if the intent has no extras
     * bundle, the lookup throws and the error is shown by the catch block.
     */
    public static final String EXTRAS_IN_CHOOSE = "choose";
    public static final String EXTRAS_IN_STORE = "store";
    public static final String EXTRAS_IN_ITEM_ID = "item_id";
    public static final String EXTRAS_IN_ITEM_NAME = "item_name";
    public static final String EXTRAS_IN_ITEM_UNIT = "item_unit";
    /**
     * The result intent carries only the chosen place text under this key.
     */
    public static final String EXTRAS_OUT_PLACE = "place";

    /**
     * When true, a short tap returns the place to the caller instead of opening its detail.
     */
    private boolean chooseMode;
    private String store;
    private String iditem;
    private String name;
    /**
     * Taken from the extras and used as the unit for every row's quantity, not a per-record unit.
     */
    private String unit;
    private ListView listview;
    private ListAdapter adapter;
    private Button btnPlacesUsed;
    private Button btnPlacesFree;
    private TextView textListEmpty;
    /**
     * Resolved once in onCreate; showMode gives one colour to the active button and the other to
     * the inactive one.
     */
    private int colorBtnSelected;
    private int colorBtnUnselected;
    private final Scanner scanner = new Scanner();

    /**
     * Typ zobrazenia
     */
    private boolean showModeFree = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_places_in);
            Log.d("PlacesInActivity", "Create");

            colorBtnSelected = ContextCompat.getColor(this, R.color.btn_selected);
            colorBtnUnselected = ContextCompat.getColor(this, R.color.btn_unselected);

            chooseMode = getIntent().getExtras().getBoolean(EXTRAS_IN_CHOOSE, false);
            store = getIntent().getExtras().getString(EXTRAS_IN_STORE);
            iditem = getIntent().getExtras().getString(EXTRAS_IN_ITEM_ID);
            name = getIntent().getExtras().getString(EXTRAS_IN_ITEM_NAME);
            unit = getIntent().getExtras().getString(EXTRAS_IN_ITEM_UNIT);

            btnPlacesUsed = findViewById(R.id.btnPlacesUsed);
            btnPlacesUsed.setOnClickListener(v -> showMode(false));
            btnPlacesFree = findViewById(R.id.btnPlacesFree);
            btnPlacesFree.setOnClickListener(v -> showMode(true));

            final TextView textItemInfo = findViewById(R.id.textItemInfo);
            textListEmpty = findViewById(R.id.textListEmpty);
            listview = findViewById(R.id.listView);
            // String concatenation shows a missing id or name as the text "null".
            textItemInfo.setText(iditem + " " + name);
            // The listener reads the adapter field at click time, so it is fine that the adapter
            // is assigned only a few lines below.
            listview.setOnItemClickListener((parent, view, position, id)
                    -> onClickShort(adapter.getItem(position)));
            listview.setOnItemLongClickListener((parent, view, position, id) -> {
                onClickLong(adapter.getItem(position));
                return true;
            });
            // The adapter must exist before showMode runs, because the load task it starts calls
            // adapter.reload.
            adapter = new ListAdapter(this);
            listview.setAdapter(adapter);

            // Starts in occupied-places mode, and this call triggers the first load.
            showMode(false);
        } catch (Throwable ex) {
            Utils.showAsyncException(this, ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("PlacesInActivity", "Resume");
        scanner.onResume(this);
    }

    @Override
    protected void onPause() {
        Log.d("PlacesInActivity", "Pause");
        super.onPause();
        scanner.onPause(this);
    }

    @Override
    protected void onDestroy() {
        Log.d("PlacesInActivity", "Destroy");
        super.onDestroy();
    }

    /**
     * Poklepanie na item
     */
    private void onClickShort(RecPlaceIn item) {
        // In choose mode a short tap only returns the place; the detail window is not opened.
        if (chooseMode) {
            saveAndFinish(item);
            return;
        }
        showDetails(item);
    }

    /**
     * Dlhe stlacenie na item
     */
    private void onClickLong(RecPlaceIn item) {
        // A long press always opens the detail, even in choose mode, so the user can inspect a
        // place without choosing it.
        showDetails(item);
    }

    /**
     * Zobrazenie detailu miesta
     */
    private void showDetails(RecPlaceIn place) {
        // Only the place text is passed, so the detail lists every item at that place, not just
        // this screen's item.
        PlaceItems.showItemsAsync(this, place.place);
    }

    /**
     * Vratenie hodnot z aktivity
     */
    private void saveAndFinish(RecPlaceIn place) {
        final Intent data = new Intent();
        data.putExtra(EXTRAS_OUT_PLACE, place.place);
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
                    // resetPosition is true, so every load scrolls the list back to the top.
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
        // Shows "?" before the adapter exists or when the last load left no list. For example, a
        // read that returned zero places gives "(0)", while a failed read gives "(?)".
        String count = adapter == null || adapter.listData == null ? "?" : Integer.toString(adapter.getCount());
        final String title = getString(R.string.activity_places_in) + " (" + count + ")";
        getSupportActionBar().setTitle(title);
    }

    /**
     * Zmena zobrazenia
     */
    private void showMode(boolean free) {
        // Set before refreshAsync because reload reads it on the background thread to choose which
        // read to run. Pressing the already active button still reloads.
        showModeFree = free;
        btnPlacesUsed.setTextColor(free ? colorBtnUnselected : colorBtnSelected);
        btnPlacesFree.setTextColor(free ? colorBtnSelected : colorBtnUnselected);
        refreshAsync();
    }

    /**
     * Adapter pre zoznam miest
     */
    public class ListAdapter extends BaseAdapter {
        private final LayoutInflater layoutInflater;
        /**
         * Replaced only inside the runnable posted to the UI thread, never directly by the
         * background thread; null means nothing has loaded yet or the last read failed.
         */
        private List<RecPlaceIn> listData;

        public ListAdapter(Activity activity) {
            layoutInflater = activity.getLayoutInflater();
        }

        /**
         * Nacitanie dát do adaptera a obnovenie obrazovky
         */
        public void reload(DataSettings settings, DataRest rest, final boolean resetPosition,
                           final AsyncTaskProgress progress) throws Exception {
            List<RecPlaceIn> loaded = null;
            try {
                // A failed read leaves the loaded list null, so the title shows
                // "?" and the empty text appears.
                // Free places are read for the whole store; occupied places are also filtered by
                // item.
                if (showModeFree) {
                    // precitaj volne miesta
                    loaded = rest.readPlacesFree(settings, store, progress);
                } else {
                    // precitaj obsadene miesta
                    loaded = rest.readPlacesIn(settings, store, iditem, progress);
                }
            } finally {
                // The final copy lets the runnable capture whatever was loaded, including null
                // after an exception.
                final List<RecPlaceIn> result = loaded;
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
        public RecPlaceIn getItem(int position) {
            // No null check is needed in practice: getCount returns 0 while listData is null, so
            // no rows exist to request.
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            // Inflates and looks up the child views only for a new row and caches them in the tag;
            // recycled rows reuse the cached views.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_place_in, null);
                viewHolder = new ViewHolder();
                viewHolder.textPlace = convertView.findViewById(R.id.textPlace);
                viewHolder.textName = convertView.findViewById(R.id.textName);
                viewHolder.textQuantity = convertView.findViewById(R.id.textQuantity);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final RecPlaceIn item = listData.get(position);
            viewHolder.textPlace.setText(item.place);
            viewHolder.textName.setText(item.name);
            String textQuantity = null;
            // A null quantity leaves the text null for setTextOrHide. Otherwise a quantity of 5
            // shows as the formatted 5, a space and the base unit of the screen's item.
            if (item.quantity != null) {
                textQuantity = Utils.formatQuantity(item.quantity) + " " + Utils.getUnitBase(unit);
            }
            Utils.setTextOrHide(viewHolder.textQuantity, textQuantity);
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
    }
}
