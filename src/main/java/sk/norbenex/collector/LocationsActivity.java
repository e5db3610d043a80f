/*
 * Lets the user pick a goods item by typing its id, choosing it from the item list or scanning its
 * barcode, then shows the item's name and stored location. Scanning a barcode with the location
 * prefix assigns that location to the item. Typed ids wait 800 ms before showItem loads the record
 * from the local database, while scans and list picks write the id into the same text field and
 * call showItem directly. The shown record is cached in item and iditemShowed, which
 * onReceivedLocation reads. After the user confirms, a new location is sent to the server and then
 * saved locally, on a background task.
 */
package sk.norbenex.collector;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import sk.norbenex.collector.data.BarcodeInfo;
import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.RecItemFull;

public final class LocationsActivity extends AppCompatActivity {

    /**
     * Request code used by both selectItem overloads; onActivityResult acts only on this code.
     */
    private static final int REQ_ITEM_SELECT = 0;
    /**
     * Scanned text starting with this marks a location rather than a goods barcode;
     * extractBarcodeLocation relies on it being four characters long.
     */
    private static final String LOC_BARCODE_PREFIX = "LOC@";

    private final DataSql sql = new DataSql();
    private final Scanner scanner = new Scanner();
    /**
     * Runs showItemRunnable on the main thread after the typing delay; pending posts are cancelled
     * in onDestroy and before a location is handled.
     */
    private final Handler handlerDelay = new Handler();
    private final Barcode barcode = new Barcode();

    /**
     * Id whose record is held in item; showItem compares the field text with it to skip reloading
     * the same id. Starts null and becomes the field's initial text after the showItem call in
     * onCreate.
     */
    private String iditemShowed;

    private EditText editIditem;
    private TextView textItemName;
    private TextView textItemLocations;

    /**
     * Record loaded for iditemShowed, replaced only by showItem; a blank id or a failed load gives
     * an empty RecItemFull.
     */
    private RecItemFull item;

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

            // Upper-cases characters as they are typed or set into the field.
            editIditem.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

            Button btnItem = (Button) findViewById(R.id.btnItem);
            btnItem.setOnClickListener(view -> selectItem());

            // Runs before the watcher is attached, so the initial text is shown without scheduling
            // a delayed reload.
            showItem();

            // Every change, including setText from changeItem, restarts the delay; when a scan or
            // pick has already shown the id, the later delayed showItem finds iditemShowed equal
            // and returns early.
            editIditem.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    onIditemChanged();
                }
            });

            scanner.setListener(barcode -> onReceivedBarcode(barcode));

            Utils.firstFocus(editIditem);

        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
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
        // Drops a pending delayed reload before the database is closed, so it does not fire after
        // sql.close().
        handlerDelay.removeCallbacks(showItemRunnable);
        super.onDestroy();
        sql.close();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick leaves the current item as it is.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQ_ITEM_SELECT:
                try {
                    changeItem(data);
                } catch (Throwable e) {
                    Utils.showAsyncException(this, e);
                }
                break;
        }
    }


    /**
     * Location barcodes go to onReceivedLocation; other barcodes are resolved through their GTINs
     * either to one item, which is shown, or to several, which opens the list filtered by them.
     * Returns true once a single item is shown, false when scans are not accepted now, when the
     * list is opened, or on an exception; error paths return what Utils.showAsyncMsgError returns.
     */
    private boolean onReceivedBarcode(String barcodeString) {
        try {
            if (!scanner.checkActivityCanReceiveBarcode()) {
                return false;
            }

            String location = extractBarcodeLocation(barcodeString);
            if (location != null) {
                return onReceivedLocation(location);
            }

            barcode.setBarcode(barcodeString);
            if (barcode.isError()) {
                return Utils.showAsyncMsgError(this, barcode.getError());
            }

            Gtins gtins = barcode.loadGtins();
            if (gtins == null) {
                return Utils.showAsyncMsgError(this, "Čiarový kód nemá GTIN");
            }

            BarcodeInfo info = sql.loadBarcodeInfo(gtins);
            if (info == null) {
                return Utils.showAsyncMsgError(this, "Čiarový kód nie je pridelený žiadnemu tovaru");
            }

            // Several items share these GTINs, so the user chooses one in the list and the choice
            // arrives through onActivityResult.
            if (info.many) {
                selectItem(gtins);
                return false;
            } else {
                changeItem(info.iditem);
            }
            return true;

        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
        return false;
    }

    private void selectItem() {
        Intent intent = new Intent(this, ItemsActivity.class);
        intent.putExtra(ItemsActivity.EXTRAS_IN_MODE, ItemsActivity.MODE_SELECT);
        // Passes an empty gtins extra, unlike the scan path, which passes the encoded GTINs.
        intent.putExtra("gtins", "");
        startActivityForResult(intent, REQ_ITEM_SELECT);
    }

    private void selectItem(Gtins gtins) {
        Intent intent = new Intent(this, ItemsActivity.class);
        intent.putExtra(ItemsActivity.EXTRAS_IN_MODE, ItemsActivity.MODE_SELECT);
        intent.putExtra("gtins", gtins.encodeToString());
        startActivityForResult(intent, REQ_ITEM_SELECT);
    }

    /**
     * Reads the picked id from the result's id extra; a result without extras throws here, and
     * onActivityResult reports it.
     */
    private void changeItem(Intent intent) {
        Bundle extras = intent.getExtras();
        String iditem = extras.getString("id");
        editIditem.setText(iditem);
        showItem();
    }

    private void changeItem(String iditem) {
        editIditem.setText(iditem);
        showItem();
    }

    /**
     * iditemShowed is set before loading, so a failed load is not retried for the same id until
     * the field text changes.
     */
    private synchronized void showItem() {
        try {
            String iditem = editIditem.getText().toString();
            if (iditemShowed != null && iditemShowed.equals(iditem)) {
                return;
            }

            iditemShowed = iditem;
            item = loadItemSafe(iditem);
            textItemName.setText(item.name);

            showLocation(item);

        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }


    private void showLocation(RecItemFull item) {
        String text;
        // Unknown items show nothing; known items show either a no-location message or the
        // location under a heading.
        if (item.exists) {
            if (Utils.isEmpty(item.location)) {
                text = "Zatiaľ bez lokácie";
            } else {
                text = "Lokácia:\n" + item.location;
            }
        } else {
            text = "";
        }
        textItemLocations.setText(text);
    }

    /**
     * A blank id skips the database, and a failing load is reported and yields an empty record, so
     * showItem still has a record to display.
     */
    private RecItemFull loadItemSafe(String iditem) {
        if (Utils.isEmpty(iditem)) {
            return new RecItemFull();
        }
        try {
            return sql.loadItem(iditem);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
        return new RecItemFull();
    }


    /**
     * Each change cancels the pending reload and schedules a new one 800 ms later, so quickly
     * typing A, B, C loads only ABC, once.
     */
    private void onIditemChanged() {
        handlerDelay.removeCallbacks(showItemRunnable);
        handlerDelay.postDelayed(showItemRunnable, 800);
    }

    private final Runnable showItemRunnable = new Runnable() {
        @Override
        public void run() {
            showItem();
        }
    };


    /**
     * Returns the text after the prefix, or null when the prefix is absent. For LOC@A12 the length
     * is 7, so strRight is asked for the rightmost 3 characters.
     */
    private String extractBarcodeLocation(String barcodeString) {
        if (barcodeString.startsWith(LOC_BARCODE_PREFIX)) {
            int len = barcodeString.length();
            return Utils.strRight(barcodeString, len - 4);
        }
        return null;
    }

    private boolean onReceivedLocation(final String location) {
        // Shows the current field text at once, so the checks below use the id the user sees
        // rather than one still waiting on the delay.
        handlerDelay.removeCallbacks(showItemRunnable);
        showItem();

        // A location needs an id whose record exists.
        if (Utils.isEmpty(iditemShowed) || !item.exists) {
            return Utils.showAsyncMsgError(this, "Naskenujte alebo zvoľte existujúci tovar");
        }

        // The scanned location equals the stored one, so there is nothing to save; the user only
        // gets a confirmation.
        if (existLocation(item, location)) {
            Utils.showAsyncMsgSuccess(this, "Tovar umiestnený na existujúcu lokáciu " + location);
            return true;
        }

        // Assigning a different location waits for the user's confirmation; returning true here
        // does not mean the location was saved.
        Utils.showAsyncAsk(this, "Naozaj si želáte umiestniť tovar na novú lokáciu " + location + "?", new Runnable() {
            @Override
            public void run() {
                addLocationAsync(item, location);
            }
        });

        return true;
    }

    private boolean existLocation(RecItemFull item, String location) {
        if (Utils.isEmpty(item.location)) {
            return false;
        }
        return item.location.equals(location);
    }

    /**
     * Sends the assignment to the server and then stores it locally, both in the background; the
     * local update runs only if the server call did not throw. onSuccess redraws the location text
     * from the same item object.
     */
    private void addLocationAsync(final RecItemFull item, final String location) {
        try {
            new AsyncTaskWait(this, "Zmena lokácie") {

                @Override
                protected void work() throws Exception {
                    DataSettings settings = DataSettings.get(getActivity());
                    DataRest rest = new DataRest();
                    rest.assignLocation(settings, item.id, location);
                    sql.updateItemLocation(item, location);
                }

                @Override
                protected void onSuccess() {
                    showLocation(item);
                    Utils.showAsyncMsgSuccess(getActivity(), "Tovar umiestnený na novú lokáciu " + location);
                }

            }.execute();
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

}
