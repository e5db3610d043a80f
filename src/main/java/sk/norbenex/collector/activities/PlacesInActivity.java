/*
 * Lists places for a store, either those holding a given item ("used" mode) or free places, loaded
 * through DataRest in a background task. The caller supplies the store, item id, name and unit as
 * extras. In choose mode a tap returns the place with RESULT_OK; otherwise a tap or a long tap
 * shows the items at that place. The mode buttons set showModeFree, which the inner adapter reads
 * during reload, and each switch recolors the buttons and starts a fresh load whose UI update is
 * posted back through the list view.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import sk.norbenex.collector.AsyncTaskProgress;
import sk.norbenex.collector.DataRest;
import sk.norbenex.collector.PlaceItems;
import sk.norbenex.collector.R;
import sk.norbenex.collector.Scanner;
import sk.norbenex.collector.Utils;
import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.RecPlaceIn;

public final class PlacesInActivity extends AppCompatActivity {

    public PlacesInActivity() {
        scanner = new Scanner();
        // Starts in used mode; onCreate also calls showMode(false), which triggers the first load.
        showModeFree = false;
    }

    public static final String EXTRAS_IN_CHOOSE = "choose";
    public static final String EXTRAS_IN_STORE = "store";
    public static final String EXTRAS_IN_ITEM_ID = "item_id";
    public static final String EXTRAS_IN_ITEM_NAME = "item_name";
    public static final String EXTRAS_IN_ITEM_UNIT = "item_unit";
    public static final String EXTRAS_OUT_PLACE = "place";

    private final Scanner scanner;

    private boolean chooseMode;

    private String store;
    private String iditem;
    private String name;
    private String unit;
    private ListView listview;
    private ListAdapter adapter;
    private TextView textListEmpty;
    private Button btnPlacesFree;
    private Button btnPlacesUsed;
    private int colorBtnSelected;
    private int colorBtnUnselected;
    private boolean showModeFree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_places_in);
            Log.d("PlacesInActivity", "Create");

            colorBtnSelected = ContextCompat.getColor(this, R.color.btn_selected);
            colorBtnUnselected = ContextCompat.getColor(this, R.color.btn_unselected);

            Intent intent = this.getIntent();
            // Without the extra the screen only browses; taps never return a result.
            chooseMode = intent.getBooleanExtra(EXTRAS_IN_CHOOSE, false);
            store = intent.getStringExtra(EXTRAS_IN_STORE);
            iditem = intent.getStringExtra(EXTRAS_IN_ITEM_ID);
            name = intent.getStringExtra(EXTRAS_IN_ITEM_NAME);
            unit = intent.getStringExtra(EXTRAS_IN_ITEM_UNIT);

            btnPlacesUsed = (Button) findViewById(R.id.btnPlacesUsed);
            btnPlacesUsed.setOnClickListener(view -> {
                showMode(false);
            });

            btnPlacesFree = (Button) findViewById(R.id.btnPlacesFree);
            btnPlacesFree.setOnClickListener(view -> {
                showMode(true);
            });

            TextView textItemInfo = (TextView) findViewById(R.id.textItemInfo);
            textListEmpty = (TextView) findViewById(R.id.textListEmpty);
            listview = (ListView) findViewById(R.id.listView);
            textItemInfo.setText(iditem + " " + name);

            listview.setOnItemClickListener((parent, view, position, id) -> {
                onClickShort(adapter.getItem(position));
            });
            listview.setOnItemLongClickListener((parent, view, position, id) -> {
                onClickLong(adapter.getItem(position));
                return true;
            });

            adapter = new ListAdapter(this);
            listview.setAdapter(adapter);

            // Must follow adapter creation because the background action started here calls
            // adapter.reload.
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

    private void onClickShort(RecPlaceIn r) {
        if (chooseMode) {
            saveAndFinish(r);
        } else {
            showDetails(r);
        }
    }

    /**
     * A long tap always shows details, even in choose mode, so a place can be inspected without
     * choosing it.
     */
    private void onClickLong(RecPlaceIn r) {
        showDetails(r);
    }

    private void showDetails(RecPlaceIn r) {
        PlaceItems.showItemsAsync(this, r.place);
    }

    /**
     * Returns only the place string; the caller reads it under EXTRAS_OUT_PLACE.
     */
    private void saveAndFinish(RecPlaceIn r) {
        Intent intent = new Intent();
        intent.putExtra(EXTRAS_OUT_PLACE, r.place);
        setResult(RESULT_OK, intent);
        finish();
    }
    
    private void refreshAsync() {
        try {
            AsyncTaskProgress task = new AsyncTaskProgress(this, "Načítanie miest");

            task.setActionBackground(() -> {
                DataSettings settings = DataSettings.get(this);
                DataRest rest = new DataRest();
                task.setPhases(1);
                // Every load scrolls back to the top, including a reload after a mode switch.
                adapter.reload(settings, rest, true, task);
            });
            task.execute();
        } catch (Throwable ex) {
            Utils.showAsyncException(this, ex);
        }
    }

    private void refreshTitle() {
        // "?" means no list is held: before the first load ends, or after a failed read. After
        // loading 12 rows the title ends with " (12)".
        String countS = (adapter == null || adapter.listData == null) ? "?" : Integer.toString(adapter.getCount());
        Utils.setActivityTitle(this, getString(R.string.activity_places_in) + " (" + countS + ")");
    }

    /**
     * Sets the flag before refreshAsync so the background reload reads the new mode.
     */
    private void showMode(boolean modeFree) {
        showModeFree = modeFree;
        btnPlacesUsed.setTextColor(modeFree ? colorBtnUnselected : colorBtnSelected);
        btnPlacesFree.setTextColor(modeFree ? colorBtnSelected : colorBtnUnselected);

        refreshAsync();
    }
    
    /**
     * Caches a row's text views in the view's tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        private TextView textPlace;
        private TextView textName;
        private TextView textQuantity;
    }

    public class ListAdapter extends BaseAdapter {

        private final LayoutInflater layoutInflater;
        private List<RecPlaceIn> listData;

        public ListAdapter(Activity activity) {
            layoutInflater = activity.getLayoutInflater();
        }

        public void reload(DataSettings settings, DataRest rest, boolean scrollTop, AsyncTaskProgress task) throws Exception {
            List<RecPlaceIn> loaded = null;
            try {
                // Starts empty, so a failed read leaves no rows instead of the previous mode's
                // list; the exception still propagates to the task.
                if (showModeFree) {
                    loaded = rest.readPlacesFree(settings, store, task);
                } else {
                    loaded = rest.readPlacesIn(settings, store, iditem, task);
                }
            } finally {
                // reload runs on the background thread, so the list swap and view updates are
                // posted to the UI thread. The finally block makes them run on failure too.
                final List<RecPlaceIn> result = loaded;
                listview.post(() -> {
                    listData = result;
                    refreshTitle();
                    ListAdapter.this.resolveEmpty();
                    ListAdapter.this.notifyDataSetChanged();
                    if (scrollTop) {
                        listview.setSelection(0);
                    }
                });
            }
        }

        /**
         * Shows the empty-list text in place of the list when there are no rows, including when
         * listData is null.
         */
        private void resolveEmpty() {
            boolean listEmpty = (getCount() == 0);
            textListEmpty.setVisibility((listEmpty) ? View.VISIBLE : View.GONE);
            listview.setVisibility((listEmpty) ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getCount() {
            return (listData == null) ? 0 : listData.size();
        }

        @Override
        public RecPlaceIn getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions and change when the list reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A null convertView means a new row must be inflated; otherwise the holder is taken
            // from the recycled view's tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_place_in, parent, false);
                holder = new ViewHolder();
                holder.textPlace = (TextView) convertView.findViewById(R.id.textPlace);
                holder.textName = (TextView) convertView.findViewById(R.id.textName);
                holder.textQuantity = (TextView) convertView.findViewById(R.id.textQuantity);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            RecPlaceIn place = listData.get(position);
            holder.textPlace.setText(place.place);
            holder.textName.setText(place.name);
            // A null quantity hides the field. Otherwise every row uses the same base unit, taken
            // from the activity's unit extra.
            String quantity = (place.quantity == null)
                ? null
                : Utils.formatQuantity(place.quantity) + " " + Utils.getUnitBase(unit);

            Utils.setTextOrHide(holder.textQuantity, quantity);
            return convertView;
        }
    }
}
