/*
 * Shows one stock-move row received through intent extras and lets the user set its destination
 * place. The place can be typed, read from a scanned place barcode or picked in PlacesInActivity,
 * and only that place is then saved over REST. onCreate copies the extras into origRow and item,
 * wires the buttons, the Enter key and the scanner, and fills the views through showData.
 * saveAndFinish checks the typed place against the row's source and current destination before
 * saveAsyncAndFinish sends the update in the background and closes with RESULT_OK on success. The
 * scanner is resumed and paused with the activity, and the DataSql handle is opened in onCreate
 * and closed in onDestroy.
 */
package sk.norbenex.collector.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import sk.norbenex.collector.AsyncTaskWait;
import sk.norbenex.collector.Barcode;
import sk.norbenex.collector.DataRest;
import sk.norbenex.collector.DataSql;
import sk.norbenex.collector.R;
import sk.norbenex.collector.Scanner;
import sk.norbenex.collector.Utils;
import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.RecItemRs;
import sk.norbenex.collector.data.RecRsMoveRow;

public final class RowRsMoveInActivity extends Activity {

    public static final String EXTRAS_IN_ID = "id";
    public static final String EXTRAS_IN_QUANTITY = "quantinty";
    public static final String EXTRAS_IN_BATCH = "batch";
    public static final String EXTRAS_IN_MADE = "made";
    public static final String EXTRAS_IN_EXPIRE = "expire";
    public static final String EXTRAS_IN_NOTICE = "notice";
    public static final String EXTRAS_IN_STORE = "store";
    public static final String EXTRAS_IN_PLACE_OUT = "place_out";
    public static final String EXTRAS_IN_PLACE_IN = "place_in";

    public static final String EXTRAS_IN_ITEM_ID = "item_id";
    public static final String EXTRAS_IN_ITEM_NAME = "item_name";
    public static final String EXTRAS_IN_ITEM_UNIT = "item_unit";
    public static final String EXTRAS_IN_ITEM_PCK_UNIT = "item_pck_unit";
    public static final String EXTRAS_IN_ITEM_PCK_VALUE = "item_pck_value";
    public static final String EXTRAS_IN_ITEM_PAL_UNIT = "item_pal_unit";
    public static final String EXTRAS_IN_ITEM_PAL_VALUE = "item_pal_value";
    public static final String EXTRAS_IN_ITEM_FLAGS = "item_flags";

    /**
     * Row as passed in; its placeOut and placeIn are the reference values the new place is checked
     * against, and its id names the row in the update.
     */
    private final RecRsMoveRow origRow = new RecRsMoveRow();
    /**
     * The item's canBatch, canMade and canExpire decide which of the batch and date lines are
     * shown; its package values format the quantity.
     */
    private final RecItemRs item = new RecItemRs();
    private final DataSql sql = new DataSql();
    private final Scanner scanner = new Scanner();
    private final Barcode barcode = new Barcode();

    private TextView textIditem;
    private TextView textItemName;
    private TextView textBatch;
    private TextView textMade;
    private TextView textExpire;
    private TextView fieldQuantity;
    private TextView fieldBatch;
    private TextView fieldMade;
    private TextView fieldExpire;
    private TextView fieldPlaceOut;
    private EditText editPlaceIn;
    private TextView fieldNotice;

    /**
     * Request code matched in onActivityResult for the place picker.
     */
    private static final int REQ_PLACE_SELECT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_row_rs_move_in);
            Log.d("RowRsMoveInActivity", "Create");

            sql.open(this);

            Intent intent = getIntent();
            origRow.id = intent.getStringExtra(EXTRAS_IN_ID);
            // Quantity, made and expire arrive as strings and are parsed here, so the caller must
            // send them in the text forms that Utils reads.
            origRow.quantity = Utils.numFromStr(intent.getStringExtra(EXTRAS_IN_QUANTITY));
            origRow.batch = intent.getStringExtra(EXTRAS_IN_BATCH);
            origRow.made = Utils.dateFromText(intent.getStringExtra(EXTRAS_IN_MADE));
            origRow.expire = Utils.dateFromText(intent.getStringExtra(EXTRAS_IN_EXPIRE));
            origRow.store = intent.getStringExtra(EXTRAS_IN_STORE);
            origRow.placeOut = intent.getStringExtra(EXTRAS_IN_PLACE_OUT);
            origRow.placeIn = intent.getStringExtra(EXTRAS_IN_PLACE_IN);
            origRow.notice = intent.getStringExtra(EXTRAS_IN_NOTICE);
            item.id = intent.getStringExtra(EXTRAS_IN_ITEM_ID);
            item.name = intent.getStringExtra(EXTRAS_IN_ITEM_NAME);
            item.unit = intent.getStringExtra(EXTRAS_IN_ITEM_UNIT);
            item.pckunit = intent.getStringExtra(EXTRAS_IN_ITEM_PCK_UNIT);
            item.pckvalue = intent.getIntExtra(EXTRAS_IN_ITEM_PCK_VALUE, 0);
            item.palunit = intent.getStringExtra(EXTRAS_IN_ITEM_PAL_UNIT);
            item.palvalue = intent.getIntExtra(EXTRAS_IN_ITEM_PAL_VALUE, 0);
            item.flags = intent.getStringExtra(EXTRAS_IN_ITEM_FLAGS);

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
            editPlaceIn = (EditText)findViewById(R.id.editPlaceIn);
            fieldNotice = (TextView)findViewById(R.id.fieldNotice);

            // Typed place codes pass through the all-caps filter.
            Utils.addFilterAllCaps(editPlaceIn);

            ((Button)findViewById(R.id.btnPlaceIn)).setOnClickListener((view)-> selectPlaceIn());
            ((Button)findViewById(R.id.btnSave)).setOnClickListener((view)-> saveAndFinish());

            // Returning true for both key actions keeps Enter from reaching the EditText, and
            // saving only on ACTION_UP makes one press trigger a single save; other keys fall
            // through to normal editing.
            editPlaceIn.setOnKeyListener((v,k,e)->{
                if (k == KeyEvent.KEYCODE_ENTER) {
                    if (e.getAction() == KeyEvent.ACTION_UP)
                        saveAndFinish();
                    return true;
                }
                return false;
            });

            // Scans go to onReceivedBarcode, which can fill only the destination place.
            scanner.setListener((barcode)->onReceivedBarcode(barcode));

            showData();

            Utils.firstFocus(fieldQuantity);
        } catch (Throwable ex) {
            Utils.showAsyncException(this, ex);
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
        sql.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves the destination field as it was.
        if (resultCode != Activity.RESULT_OK)
            return;
        if (requestCode == REQ_PLACE_SELECT) {
            try {
                placeSelected(data);
            } catch (Throwable ex) {
                Utils.showAsyncException(this, ex);
            }
        }
    }

    /**
     * Returns false when the activity is not accepting scans at the moment or an exception occurs;
     * otherwise it returns the error helper's result or true.
     */
    private boolean onReceivedBarcode(String bc) {
        try {
            if (!scanner.checkActivityCanReceiveBarcode())
                return false;
            barcode.setBarcode(bc);
            // A barcode that fails to parse is reported with the parser's own message.
            if (barcode.isError())
                return Utils.showAsyncMsgError(this, barcode.getError());
            // A null place means the code is not a place barcode, and it is rejected with an
            // error.
            String place = barcode.loadPlace();
            if (place == null)
                return Utils.showAsyncMsgError(this, "Je potrebné naskenovať čiarový kód miesta");
            // The scan only fills the field; saving still needs the button or Enter.
            editPlaceIn.setText(place);
            return true;
        } catch (Throwable ex) {
            Utils.showAsyncException(this, ex);
            return false;
        }
    }

    /**
     * Fills the read-only views from origRow and item and presets the destination field with the
     * current placeIn, so saving without a change can be detected.
     */
    private synchronized void showData() {
        textIditem.setText(item.id);
        textItemName.setText(item.name);
        fieldQuantity.setText(item.formatQuantityWithPackages(origRow.quantity));
        // The notice is set first so that its displayed text decides whether the field stays
        // visible.
        fieldNotice.setText(origRow.notice); Utils.setTextOrHide(fieldNotice, fieldNotice.getText());
        fieldPlaceOut.setText(origRow.placeOut);
        editPlaceIn.setText(origRow.placeIn);
        setTextAndVisible(textBatch, fieldBatch, item.canBatch(), origRow.batch);
        setTextAndVisible(textMade, fieldMade, item.canMade(), Utils.dateToText(origRow.made));
        setTextAndVisible(textExpire, fieldExpire, item.canExpire(), Utils.dateToText(origRow.expire));
    }

    /**
     * Hides both the label and the value when the item does not use that attribute or the value is
     * empty; a batch-enabled item with no batch shows no batch line at all.
     */
    public static void setTextAndVisible(TextView textView, TextView fieldView, boolean visible, String text) {
        if (Utils.isEmpty(text))
            visible = false;
        fieldView.setText(visible ? text : null);
        textView.setVisibility(visible ? View.VISIBLE : View.GONE);
        fieldView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void selectPlaceIn() {
        try {
            Intent intent = new Intent(RowRsMoveInActivity.this, PlacesInActivity.class);
            // The keys are literal strings; the picker's answer is read back under "place" in
            // placeSelected.
            intent.putExtra("choose", true);
            intent.putExtra("store", "");
            intent.putExtra("item_id", item.id);
            intent.putExtra("item_name", item.name);
            intent.putExtra("item_unit", item.unit);
            startActivityForResult(intent, REQ_PLACE_SELECT);
        } catch (Throwable ex) {
            Utils.showAsyncException(this, ex);
        }
    }

    /**
     * Fills in the chosen place and focuses the field so that Enter can save it straight away.
     */
    private void placeSelected(Intent data) throws Exception {
        String place = data.getStringExtra("place");
        editPlaceIn.setText(place);
        editPlaceIn.requestFocus();
    }

    /**
     * Checks run in order: empty field, destination equal to the source place, destination
     * unchanged. With placeOut A1 and placeIn B2, typing A1 or B2 is rejected and C3 is sent; the
     * save starts only after all three checks pass.
     */
    private boolean saveAndFinish() {
        try {
            if (Utils.isEmpty(editPlaceIn))
                return Utils.showAsyncNovalid(this, "Zadajte nové miesto", editPlaceIn);
            String value = editPlaceIn.getText().toString();
            if (value.equals(origRow.placeOut))
                return Utils.showAsyncNovalid(this, "Nové miesto sa rovná miestu výberu", editPlaceIn);
            if (Utils.equals(value, origRow.placeIn))
                return Utils.showAsyncMsgError(this, "Žiaden údaj sa nezmenil");
            // Returning true here means the save was started, not that it succeeded.
            saveAsyncAndFinish(origRow.id, value);
            return true;
        } catch (Throwable ex) {
            Utils.showAsyncException(this, ex);
            return false;
        }
    }

    /**
     * The parameters are captured as final values, so the background action sends exactly what was
     * checked even if the field changes in the meantime.
     */
    private void saveAsyncAndFinish(final String idrow, final String placeIn) {
        AsyncTaskWait task = new AsyncTaskWait(this, "Uloženie záznamu");
        task.setActionBackground(()->{
            DataSettings settings= DataSettings.get(this);
            DataRest rest = new DataRest();
            // Only the row's destination place is sent; quantity, batch and dates are not part of
            // the update.
            rest.updateRsMoveRow(settings, idrow, placeIn);
        });
        // The activity closes with RESULT_OK only from this success action, after the update has
        // returned.
        task.setActionUiSuccess(()->{
            setResult(Activity.RESULT_OK, new Intent());
            finish(); 
        });
        task.execute();
    }

}
