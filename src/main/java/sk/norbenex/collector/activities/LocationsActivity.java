/*
 * Lets the user pick an item by typing its id, choosing it from a list or scanning its barcode,
 * then shows the item's name and stored location and assigns a new location when a code with the
 * LOC@ prefix is scanned. Every way of changing the item ends in the id edit box and showItem,
 * which reloads from the local database only when the id differs from the one last shown. Typed
 * text is debounced by 800 ms. A location scan first forces showItem so the shown item is current,
 * then either confirms the matching location or asks, and on consent writes the location through
 * DataRest and then the local database in a background task.
 */
package sk.norbenex.collector.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import sk.norbenex.collector.AsyncTaskWait;
import sk.norbenex.collector.Barcode;
import sk.norbenex.collector.DataRest;
import sk.norbenex.collector.DataSql;
import sk.norbenex.collector.Gtins;
import sk.norbenex.collector.R;
import sk.norbenex.collector.Scanner;
import sk.norbenex.collector.Utils;
import sk.norbenex.collector.data.BarcodeInfo;
import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.RecItemFull;

public final class LocationsActivity extends AppCompatActivity {

    public LocationsActivity() {
        barcode = new Barcode();
        // Kept as one instance so that removeCallbacks cancels exactly the post queued by
        // postDelayed; a new lambda on each call would never match the pending one.
        showItemRunnable = () -> showItem();
    }

    /**
     * Scanned codes starting with this prefix are handled as locations and never parsed as item
     * barcodes; the text after the prefix is the location.
     */
    private static final String LOC_BARCODE_PREFIX = "LOC@";

    // ////////////////////////////////////////////////////////////////////////////////////////
    // ACTIVITY
    // ////////////////////////////////////////////////////////////////////////////////////////

    private static final int REQ_ITEM_SELECT = 0;

    /**
     * Opened in onCreate and closed in onDestroy; every item lookup and local location update goes
     * through this one handle.
     */
    private final DataSql sql = new DataSql();
    private final Scanner scanner = new Scanner();
    private final Handler handlerDelay = new Handler();
    private final Barcode barcode;
    private final Runnable showItemRunnable;

    private EditText editIditem;
    private TextView textItemName;
    private TextView textItemLocations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_locations);
            Log.d("PlacesActivity", "Create");

            sql.open(this);

            editIditem = (EditText) findViewById(R.id.editIditem);
            textItemName = (TextView) findViewById(R.id.textItemName);
            textItemLocations = (TextView) findViewById(R.id.textItemLocations);

            Utils.addFilterAllCaps(editIditem);
            Button btnItem = (Button) findViewById(R.id.btnItem);

            btnItem.setOnClickListener(view -> {
                selectItem();
            });
            // Runs before the text watcher is attached, so with an empty edit box it shows a blank
            // record and records the empty id as already shown.
            showItem();

            editIditem.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    onIditemChanged();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            scanner.setListener(barcode -> { return onReceivedBarcode(barcode);});
            Utils.firstFocus(editIditem);
        } catch (Throwable ex) {
            Utils.showAsyncException(this, ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("PlacesActivity", "Resume");

        scanner.onResume(this);
    }

    @Override
    protected void onPause() {
        Log.d("PlacesActivity", "Pause");
        super.onPause();

        scanner.onPause(this);
    }

    @Override
    protected void onDestroy() {
        Log.d("PlacesActivity", "Destroy");
        super.onDestroy();

        handlerDelay.removeCallbacks(showItemRunnable);
        sql.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled selections are ignored and the current item stays on screen.
        if (resultCode != RESULT_OK) return;
        if (requestCode == REQ_ITEM_SELECT) {
            try {
                changeItem(data);
            } catch (Throwable ex) {
                Utils.showAsyncException(this, ex);
            }
        }
    }

    private boolean onReceivedBarcode(String codeRead) {
        try {
            if (!scanner.checkActivityCanReceiveBarcode()) return false;
            // The prefix check comes before Barcode parsing, so location codes never reach Barcode
            // and its GTIN lookup.
            String strLoc = extractBarcodeLocation(codeRead);
            if (strLoc != null) {
                return onReceivedLocation(strLoc);
            }
            barcode.setBarcode(codeRead);
            if (barcode.isError()) {
                return Utils.showAsyncMsgError(this, barcode.getError());
            }
            Gtins codeItem = barcode.loadGtins();
            if (codeItem == null) {
                return Utils.showAsyncMsgError(this, "Čiarový kód nemá GTIN");
            }
            BarcodeInfo barcodeInfo = sql.loadBarcodeInfo(codeItem);
            if (barcodeInfo == null) {
                return Utils.showAsyncMsgError(this, "Čiarový kód nie je pridelený žiadnemu tovaru");
            }
            // A GTIN shared by several items opens the chooser with those GTINs and returns false;
            // the chosen item arrives later through onActivityResult.
            if (barcodeInfo.many) {
                selectItem(codeItem);
                return false;
            }
            String iditem = barcodeInfo.iditem;
            // Setting the text also fires the TextWatcher and queues a delayed showItem; that
            // later call returns at once because iditemShowed already equals the new id.
            changeItem(iditem);
            return true;
        } catch (Throwable ex) {
            Utils.showAsyncException(this, ex);
        }
        return false;
    }

    private void selectItem() {
        Intent intent = new Intent(this, ItemsActivity.class);
        intent.putExtra("choose", 1);
        // Sends an empty gtins string, unlike the overload below, which sends the encoded GTINs of
        // a scanned code.
        intent.putExtra("gtins", "");
        startActivityForResult(intent, REQ_ITEM_SELECT);
    }

    private void selectItem(Gtins codeItems) {
        Intent intent = new Intent(this, ItemsActivity.class);
        intent.putExtra("choose", 1);
        intent.putExtra("gtins", codeItems.encodeToString());
        startActivityForResult(intent, REQ_ITEM_SELECT);
    }


    private void changeItem(Intent data) {
        String id = data.getStringExtra("id");
        editIditem.setText(id);
        showItem();
    }

    private void changeItem(String iditem) {
        editIditem.setText(iditem);
        showItem();
    }

    private String iditemShowed;
    private RecItemFull item;

    /**
     * The early return means an id equal to the one shown is never reread from the database. For
     * example, after "A1" is shown, a location scan calls this again and it returns immediately,
     * keeping the loaded item.
     */
    private synchronized void showItem() {
        try {
            String iditem = editIditem.getText().toString();
            if (iditemShowed != null && iditemShowed.equals(iditem)) return;
            iditemShowed = iditem;

            // Never null here: empty ids and load failures both come back as a new RecItemFull, so
            // the lines below can read its fields.
            item = loadItemSafe(iditem);
            textItemName.setText(item.name);

            showLocation(item);
        } catch (Throwable ex) {
            Utils.showAsyncException(this, ex);
        }
    }

    private void showLocation(RecItemFull item) {
        String strLocation;
        // A nonexistent item clears the location text; an existing item without a location shows
        // the placeholder text instead.
        if (item.exists) {
            if (Utils.isEmpty(item.location)) {
                strLocation = "Zatiaľ bez lokácie";
            } else {
                strLocation = "Lokácia:\n" + item.location;
            }

        } else {
            strLocation = "";
        }
        textItemLocations.setText(strLocation);
    }

    private RecItemFull loadItemSafe(String iditem) {
        // An empty id skips the database. A failed load is reported and also replaced by a blank
        // record, so showItem continues.
        if (Utils.isEmpty(iditem)) return new RecItemFull();
        try {
            return sql.loadItem(iditem);
        } catch (Throwable ex) {
            Utils.showAsyncException(this, ex);
            return new RecItemFull();
        }
    }

    /**
     * Each keystroke cancels the pending refresh and schedules a new one 800 ms later, so typing
     * "ABC" quickly triggers a single showItem 800 ms after the C.
     */
    private void onIditemChanged() {
        handlerDelay.removeCallbacks(showItemRunnable);
        handlerDelay.postDelayed(showItemRunnable, 800);
    }

    private String extractBarcodeLocation(String barcode) {
        if (barcode.startsWith(LOC_BARCODE_PREFIX)) {
            int length = barcode.length();
            // Asks for length minus 4 characters from the right. For "LOC@A-01" (length 8) that is
            // 4, exactly the part after the prefix.
            return Utils.strRight(barcode, length - LOC_BARCODE_PREFIX.length());
        }
        return null;
    }

    private boolean onReceivedLocation(String location) {
        // Drops any pending debounced refresh and runs it now, so item and iditemShowed match the
        // current edit text before they are checked.
        handlerDelay.removeCallbacks(showItemRunnable);
        showItem();
        // A location can only be assigned to a nonempty id that resolved to an existing item.
        if (Utils.isEmpty(iditemShowed) || !item.exists) {
            return Utils.showAsyncMsgError(this, "Naskenujte alebo zvoľte existujúci tovar");
        }
        // The item holds a single location string compared exactly, so any other value, even one
        // that differs only in case, goes down the new-location path.
        if (existLocation(item, location)) {
            Utils.showAsyncMsgSuccess(this, "Tovar umiestnený na existujúcu lokáciu " + location);
            return true;
        }

        String msg = "Naozaj si želáte umiestniť tovar na novú lokáciu " + location + "?";
        // The lambda captures the current item. If the user switches items before answering, the
        // location still goes to this captured record.
        RecItemFull itemAsk = item;
        Utils.showAsyncAsk(this, msg, () -> addLocationAsync(itemAsk, location));
        return true;
    }

    private boolean existLocation(RecItemFull item, String location) {
        if (Utils.isEmpty(item.location)) {
            return false;
        } else {
            return item.location.equals(location);
        }
    }

    private void addLocationAsync(RecItemFull item, String location) {
        try {
            AsyncTaskWait task = new AsyncTaskWait(this, "Zmena lokácie");

            task.setActionBackground(() -> {
                DataSettings settings = DataSettings.get(this);
                DataRest rest = new DataRest();
                // The remote assignment runs first. If it throws, the background action stops
                // before the local database is updated.
                rest.assignLocation(settings, item.id, location);
                sql.updateItemLocation(item, location);
            });

            task.setActionUiSuccess(() -> {
                showLocation(item);
                Utils.showAsyncMsgSuccess(this, "Tovar umiestnený na novú lokáciu " + location);
            });
            task.execute();
        } catch (Throwable ex) {
            Utils.showAsyncException(this, ex);
        }
    }

}
