/*
 * Shows a single stock-move row and lets the user change only its target place, then sends that
 * change to the server. Row and item values come in through intent extras and are shown read-only.
 * The target place can be typed, scanned as a barcode, or picked in PlacesInActivity. Saving
 * checks the new place against the row's current places, runs the update through DataRest in an
 * AsyncTaskWait, and finishes with RESULT_OK only after the update succeeds. The local database is
 * open from onCreate until onDestroy, and the scanner is attached from onResume until onPause.
 */
package sk.norbenex.collector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.RecRsMoveRow;
import sk.norbenex.collector.data.RecSklItem;

/**
 * Edit transaction row
 *
 */
public final class RowRsMoveInActivity extends Activity {

    /**
     * Callers must use these keys when filling the intent; each value is read with getString
     * except the two package and pallet values, which are read with getInt.
     */
    public static final String EXTRAS_IN_ID       = "id";
    public static final String EXTRAS_IN_NOTICE   = "notice";
    public static final String EXTRAS_IN_QUANTITY = "quantinty";
    public static final String EXTRAS_IN_BATCH    = "batch";
    public static final String EXTRAS_IN_MADE     = "made";
    public static final String EXTRAS_IN_EXPIRE   = "expire";
    public static final String EXTRAS_IN_STORE    = "store";
    public static final String EXTRAS_IN_PLACE_OUT = "place_out";
    public static final String EXTRAS_IN_PLACE_IN = "place_in";
    public static final String EXTRAS_IN_ITEM_ID        = "item_id";
    public static final String EXTRAS_IN_ITEM_NAME      = "item_name";
    public static final String EXTRAS_IN_ITEM_UNIT      = "item_unit";
    public static final String EXTRAS_IN_ITEM_PCK_UNIT  = "item_pck_unit";
    public static final String EXTRAS_IN_ITEM_PCK_VALUE = "item_pck_value";
    public static final String EXTRAS_IN_ITEM_PAL_UNIT  = "item_pal_unit";
    public static final String EXTRAS_IN_ITEM_PAL_VALUE = "item_pal_value";
    public static final String EXTRAS_IN_ITEM_FLAGS     = "item_flags";
    private TextView textIditem, 
    textItemName, 
    textBatch,
    fieldQuantity, fieldNotice, fieldBatch, fieldMade, fieldExpire, fieldPlaceOut,
    textMade, 
    textExpire;
    private EditText editPlaceIn;

    /**
     * Holds the row exactly as received. saveAndFinish compares the entered place with its
     * placeOut and placeIn, and its id identifies the row to update.
     */
    private final RecRsMoveRow origRow = new RecRsMoveRow();
    /**
     * Decides how quantities are formatted and which of the batch, made and expire rows are shown.
     */
    private final RecSklItem item = new RecSklItem();
    private final DataSql sql = new DataSql();
    private final Scanner scanner = new Scanner();
    private final Barcode barcode = new Barcode();
    /**
     * Request code that onActivityResult uses to recognise the result from PlacesInActivity.
     */
    private static final int REQ_PLACE_SELECT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The whole setup is inside one try block. An error shows a message instead of crashing,
        // which can leave the screen partly set up. getExtras() returns null when the intent
        // carries no extras, so a call without extras ends up here.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_row_rs_move_in);
            Log.d("RowRsMoveInActivity", "Create");
            sql.open(this);
            origRow.id = getIntent().getExtras().getString(EXTRAS_IN_ID);
            origRow.quantity = Utils.numFromStr(getIntent().getExtras().getString(EXTRAS_IN_QUANTITY));
            origRow.batch = getIntent().getExtras().getString(EXTRAS_IN_BATCH);
            origRow.made = Utils.dateFromText(getIntent().getExtras().getString(EXTRAS_IN_MADE));
            origRow.expire =  Utils.dateFromText(getIntent().getExtras().getString(EXTRAS_IN_EXPIRE));
            origRow.store = getIntent().getExtras().getString(EXTRAS_IN_STORE);
            origRow.placeOut = getIntent().getExtras().getString(EXTRAS_IN_PLACE_OUT);
            origRow.placeIn = getIntent().getExtras().getString(EXTRAS_IN_PLACE_IN);
            origRow.notice = getIntent().getExtras().getString(EXTRAS_IN_NOTICE);
            item.id = getIntent().getExtras().getString(EXTRAS_IN_ITEM_ID);
            item.name =  getIntent().getExtras().getString(EXTRAS_IN_ITEM_NAME);
            item.unit =  getIntent().getExtras().getString(EXTRAS_IN_ITEM_UNIT);
            item.pckunit =  getIntent().getExtras().getString(EXTRAS_IN_ITEM_PCK_UNIT);
            // getInt returns 0 when the key is missing.
            item.pckvalue =  getIntent().getExtras().getInt(EXTRAS_IN_ITEM_PCK_VALUE);
            item.palunit =  getIntent().getExtras().getString(EXTRAS_IN_ITEM_PAL_UNIT);
            item.palvalue =  getIntent().getExtras().getInt(EXTRAS_IN_ITEM_PAL_VALUE);
            item.flags =  getIntent().getExtras().getString(EXTRAS_IN_ITEM_FLAGS);
            textIditem = (TextView)findViewById(R.id.textIditem);
            textItemName = (TextView)findViewById(R.id.textItemName);
            textBatch = (TextView)findViewById(R.id.textBatch);
            textMade = (TextView)findViewById(R.id.textMade);
            textExpire = (TextView)findViewById(R.id.textExpire);
            fieldQuantity = (TextView)findViewById(R.id.fieldQuantity);
            fieldBatch = (TextView)findViewById(R.id.fieldBatch);
            fieldMade = (TextView)findViewById(R.id.fieldMade);
            fieldExpire = (TextView)findViewById(R.id.fieldExpire);
            fieldPlaceOut = (TextView)findViewById(R.id.fieldPlaceOut);
            fieldNotice = (TextView)findViewById(R.id.fieldNotice);
            editPlaceIn = (EditText)findViewById(R.id.editPlaceIn);
            // Typed place codes are forced to upper case.
            editPlaceIn.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
            Button btnPlaceIn = (Button) findViewById (R.id.btnPlaceIn);
            btnPlaceIn.setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPlaceIn();;
                }
            });
            Button btnSave = (Button) findViewById (R.id.btnSave);
            btnSave.setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveAndFinish();
                }
            });
            // Enter saves only on key release, so one press saves once. Returning true for both
            // press and release consumes the key, so the field never handles Enter itself.
            editPlaceIn.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if(keyCode == KeyEvent.KEYCODE_ENTER) {
                        if(event.getAction() == KeyEvent.ACTION_UP) {
                            saveAndFinish();
                        }
                        return true;
                    }
                    return false;
                }
            });
            // Scanned barcodes go to onReceivedBarcode, which only fills the place field and does
            // not save.
            scanner.setListener(barcodeString -> onReceivedBarcode(barcodeString));
            // Runs only after every view and both records are filled in, since showData reads all
            // of them.
            showData();
            Utils.firstFocus(fieldQuantity);
        } catch(Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.d("RowRsMoveInActivity", "Resume");
        scanner.onResume(this);
    }

    @Override
    protected void onPause() {
        Log.d("RowRsMoveInActivity", "Pause");
        super.onPause();
        scanner.onPause(this);
    }

    @Override
    protected void onDestroy() {
        Log.d("RowRsMoveInActivity", "Destroy");
        super.onDestroy();
        // Closes the database connection opened in onCreate.
        sql.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled selection returns here, and the place field keeps its current text.
        if(resultCode != Activity.RESULT_OK) {
            return;
        }
        if(requestCode == REQ_PLACE_SELECT) {
            try {
                placeSelected(data);
            } catch(Throwable e) {
                Utils.showAsyncException(this, e);
            }
        }
    }

    /**
     * Returns false when the scanner reports that this screen cannot take a barcode. A barcode
     * with an error, or one that is not a place code, shows a message and returns that call's
     * result.
     */
    private boolean onReceivedBarcode(String barcodeString) {
        try {
            if(scanner.checkActivityCanReceiveBarcode() == false) {
                return false;
            }
            barcode.setBarcode(barcodeString);
            if(barcode.isError()) {
                return Utils.showAsyncMsgError(this, barcode.getError());
            }
            String place = barcode.loadPlace();
            if(place == null) {
                return Utils.showAsyncMsgError(this, "Je potrebné naskenovať čiarový kód miesta");
            }
            editPlaceIn.setText(place);
            return true;
        } catch(Throwable e) {
            Utils.showAsyncException(this, e);
            return false;
        }
    }

    private synchronized void showData() {
        textIditem.setText(item.id);
        textItemName.setText(item.name);
        fieldQuantity.setText(item.formatQuantityWithPackages(origRow.quantity));
        fieldNotice.setText(origRow.notice);
        Utils.setTextOrHide(fieldNotice, fieldNotice.getText());
        fieldPlaceOut.setText(origRow.placeOut);
        editPlaceIn.setText(origRow.placeIn);
        setTextAndVisible(textBatch, fieldBatch, item.canBatch(), origRow.batch);
        setTextAndVisible(textMade, fieldMade, item.canMade(), Utils.dateToText(origRow.made));
        setTextAndVisible(textExpire, fieldExpire, item.canExpire(), Utils.dateToText(origRow.expire));
    }

    /**
     * An empty value hides both views even when the feature is enabled. A disabled feature clears
     * the field and hides both views. For example, canBatch true with batch "" hides the row, and
     * canBatch false with batch "A1" hides it and clears the text.
     */
    public static void setTextAndVisible(TextView text, TextView field, boolean enabled, String value) {
        // disabled when string is empty.
        if(Utils.isEmpty(value)) {
            enabled = false;
        }
        // when string is not enabled, set empty value
        if(enabled == false) {
            value = null;
        }
        field.setText(value);
        text.setVisibility(enabled ? View.VISIBLE : View.GONE);
        field.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the place list in choose mode with an empty store and the current item; the chosen
     * place comes back through onActivityResult under REQ_PLACE_SELECT.
     */
    private void selectPlaceIn() {
        try {
            Intent intent = new Intent(this, PlacesInActivity.class);
            intent.putExtra("choose", true);
            intent.putExtra("store", "");
            intent.putExtra("item_id", item.id);
            intent.putExtra("item_name", item.name);
            intent.putExtra("item_unit", item.unit);
            this.startActivityForResult(intent, REQ_PLACE_SELECT);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    private void placeSelected(Intent data) throws Exception {
        // PlacesInActivity returns the chosen place under the "place" extra; focus moves to the
        // field so Enter can save it straight away.
        String place = data.getExtras().getString("place");
        editPlaceIn.setText(place);
        editPlaceIn.requestFocus();
    }

    /**
     * Checks run in this order: the place is empty; it equals placeOut, compared case-sensitively;
     * it is unchanged from the original placeIn. Any of these shows a message and stops. Returning
     * true means only that the save has started, because the screen closes later in onSuccess.
     */
    private boolean saveAndFinish() {
        try {
            if(Utils.isEmpty(editPlaceIn)) {
                return Utils.showAsyncNovalid(this, "Zadajte nové miesto", editPlaceIn);
            }
            String placeIn = editPlaceIn.getText().toString();
            if(placeIn.equals(origRow.placeOut)) {
                return Utils.showAsyncNovalid(this, "Nové miesto sa rovná miestu výberu", editPlaceIn);
            }
            if(Utils.equals(placeIn, origRow.placeIn)) {
                return Utils.showAsyncMsgError(this, "Žiaden údaj sa nezmenil");
            }
            saveAsyncAndFinish(origRow.id, placeIn);
            return true;
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
            return false;
        }
    }

    private void saveAsyncAndFinish(final String id, final String placeIn) {
        new AsyncTaskWait(this, "Uloženie záznamu") {
            @Override
            protected void work() throws Exception {
                // Runs in the background, so the settings are loaded here and the REST update does
                // not block the UI thread.
                final DataSettings settings = DataSettings.get(getActivity());
                new DataRest().updateRsMoveRow(settings, id, placeIn);
            }

            @Override
            protected void onSuccess() {
                // return to parent
                Intent intent = new Intent();
                // The result intent carries no data; RESULT_OK alone tells the caller that the row
                // was updated.
                RowRsMoveInActivity.this.setResult(Activity.RESULT_OK, intent);
                RowRsMoveInActivity.this.finish();
            }

        }.execute();
    }

}
