/*
 * Edits one outgoing line of a stock move document for a single item. The starting Intent supplies
 * the item, the row's current values and the document ids. onCreate fills the form through
 * showData. saveAndFinish validates the form, builds a new row and passes it to
 * saveAsyncAndFinish, which creates the document header if there is none, sends the row and
 * returns both ids to the caller. The quantity box holds a number in the selected unit mode, and
 * getQuantity converts it to base units before it is shown as package info or saved. Scanned
 * barcodes can fill quantity, place, batch and dates, but only if they match this item.
 */
package sk.norbenex.collector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;

import sk.norbenex.collector.data.BarcodeData;
import sk.norbenex.collector.data.BarcodeInfo;
import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.Packing;
import sk.norbenex.collector.data.RecRsMoveRow;
import sk.norbenex.collector.data.RecSklItem;

/**
 * The same activity inserts a new row when no row id is passed and edits an existing row
 * otherwise; the Intent keys below set what the caller must pass in.
 */
public final class RowRsMoveOutActivity extends Activity {

    public static final String EXTRAS_IN_BATCH = "batch";
    public static final String EXTRAS_IN_MADE = "made";
    public static final String EXTRAS_IN_EXPIRE = "expire";
    public static final String EXTRAS_IN_QUANTITY = "quantinty";
    public static final String EXTRAS_IN_PLACE_OUT = "place_out";
    public static final String EXTRAS_IN_PLACE_IN = "place_in";
    public static final String EXTRAS_IN_NOTICE = "notice";
    public static final String EXTRAS_IN_ITEM_ID = "item_id";
    public static final String EXTRAS_IN_ITEM_NAME = "item_name";
    public static final String EXTRAS_IN_ITEM_UNIT = "item_unit";
    public static final String EXTRAS_IN_ITEM_PCK_UNIT = "item_pck_unit";
    public static final String EXTRAS_IN_ITEM_PCK_VALUE = "item_pck_value";
    public static final String EXTRAS_IN_ITEM_PAL_UNIT = "item_pal_unit";
    public static final String EXTRAS_IN_ITEM_PAL_VALUE = "item_pal_value";
    public static final String EXTRAS_IN_ITEM_FLAGS = "item_flags";
    public static final String EXTRAS_IN_INITIAL_PACKING = "initial_packing";
    /**
     * These two keys are read on start and written back to the result: idh is the document header
     * id and idz the row id. An empty idz on start means a new row.
     */
    public static final String EXTRAS_INOUT_IDH = "idh";
    public static final String EXTRAS_INOUT_IDZ = "idz";
    /**
     * Unit modes say how the number in editQuantity is read: as base units, as packages of
     * item.pckvalue base units, or as pallets of item.palvalue base units.
     */
    private static final int UNIT_MODE_BASE = 0;
    private static final int UNIT_MODE_PCK = 1;
    private static final int UNIT_MODE_PAL = 2;
    private static final int REQ_PLACE_OUT_SELECT = 1;

    /**
     * Holds the row values received at start. They prefill the form, drive the no-change check and
     * carry the target place through a save; its id is replaced by the id the server returns.
     */
    private final RecRsMoveRow origRow = new RecRsMoveRow();
    private final RecSklItem item = new RecSklItem();
    /**
     * Holds one of the Packing constants and picks the unit mode for the first quantity shown.
     */
    private int initialPacking;
    /**
     * Header id of the document; empty until the first save creates the document, then kept and
     * reused.
     */
    private String idh;
    private boolean modeInsert;
    /**
     * Changing the mode does not rewrite the quantity text, so the same number is read again in
     * the new unit, e.g. 3 becomes 3 pallets after the pallet button is pressed.
     */
    private int unitMode;
    private int colorBtnSelected;
    private int colorBtnUnselected;
    private TextView textIditem;
    private TextView textItemName;
    private TextView textPackage;
    private TextView textBatch;
    private TextView textMade;
    private TextView textExpire;
    private EditText editQuantity;
    private EditText editBatch;
    private EditText editMade;
    private Button btnMade;
    private EditText editExpire;
    private Button btnExpire;
    private Button btnUnitBase;
    private Button btnUnitPck;
    private Button btnUnitPal;
    private EditText editPlaceOut;
    private EditText editNotice;

    private final DataSql sql = new DataSql();

    private final Scanner scanner = new Scanner();
    private final Barcode barcode = new Barcode();
    private final BarcodeData barcodeData = new BarcodeData();

    /**
     * Created on the first save and then reused, so later setResult calls update the same Intent.
     */
    private Intent resultIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_row_rs_move_out);

            Log.d("RowRsMoveOutActivity", "Create");
            // Opened here and closed in onDestroy; the barcode lookups in onReceivedBarcode need
            // it open.
            sql.open(this);

            colorBtnSelected = ContextCompat.getColor(this, R.color.btn_selected);
            colorBtnUnselected = ContextCompat.getColor(this, R.color.btn_unselected);

            // activity params
            idh = getIntent().getExtras().getString(EXTRAS_INOUT_IDH);

            origRow.id = getIntent().getExtras().getString(EXTRAS_INOUT_IDZ);
            origRow.quantity = Utils.numFromStr(getIntent().getExtras().getString(EXTRAS_IN_QUANTITY));
            origRow.batch = getIntent().getExtras().getString(EXTRAS_IN_BATCH);
            // Dates arrive as text and are parsed here; showData turns them back into text with
            // dateToText.
            origRow.made = Utils.dateFromText(getIntent().getExtras().getString(EXTRAS_IN_MADE));
            origRow.expire = Utils.dateFromText(getIntent().getExtras().getString(EXTRAS_IN_EXPIRE));
            origRow.placeOut = getIntent().getExtras().getString(EXTRAS_IN_PLACE_OUT);
            origRow.placeIn = getIntent().getExtras().getString(EXTRAS_IN_PLACE_IN);
            origRow.notice = getIntent().getExtras().getString(EXTRAS_IN_NOTICE);

            item.id = getIntent().getExtras().getString(EXTRAS_IN_ITEM_ID);
            item.name = getIntent().getExtras().getString(EXTRAS_IN_ITEM_NAME);
            item.unit = getIntent().getExtras().getString(EXTRAS_IN_ITEM_UNIT);
            item.pckunit = getIntent().getExtras().getString(EXTRAS_IN_ITEM_PCK_UNIT);
            // Package and pallet sizes arrive as ints, counted in base units per package or
            // pallet.
            item.pckvalue = getIntent().getExtras().getInt(EXTRAS_IN_ITEM_PCK_VALUE);
            item.palunit = getIntent().getExtras().getString(EXTRAS_IN_ITEM_PAL_UNIT);
            item.palvalue = getIntent().getExtras().getInt(EXTRAS_IN_ITEM_PAL_VALUE);
            item.flags = getIntent().getExtras().getString(EXTRAS_IN_ITEM_FLAGS);

            initialPacking = getIntent().getExtras().getInt(EXTRAS_IN_INITIAL_PACKING);
            // An empty row id switches to insert mode, which also skips the no-change check in
            // saveAndFinish.
            modeInsert = Utils.isEmpty(origRow.id);

            // init view
            textIditem = findViewById(R.id.textIditem);
            textItemName = findViewById(R.id.textItemName);
            textPackage = findViewById(R.id.textPackage);
            textBatch = findViewById(R.id.textBatch);
            textMade = findViewById(R.id.textMade);
            textExpire = findViewById(R.id.textExpire);
            editQuantity = findViewById(R.id.editQuantity);
            editBatch = findViewById(R.id.editBatch);
            editMade = findViewById(R.id.editMade);
            editExpire = findViewById(R.id.editExpire);
            editPlaceOut = findViewById(R.id.editPlaceOut);
            editNotice = findViewById(R.id.editNotice);

            // Batch and place codes can only be entered in upper case.
            editBatch.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
            editPlaceOut.setFilters(new InputFilter[] {new InputFilter.AllCaps()});

            Utils.setMultiLine(editNotice);

            btnMade = findViewById(R.id.btnMade);
            //noinspection Convert2MethodRef
            btnMade.setOnClickListener(v -> Utils.showDatePicker(this, editMade));

            btnExpire = findViewById(R.id.btnExpire);
            //noinspection Convert2MethodRef
            btnExpire.setOnClickListener(v -> Utils.showDatePicker(this, editExpire));

            final Button btnPlaceOut = findViewById(R.id.btnPlaceOut);
            btnPlaceOut.setOnClickListener(v -> selectPlaceOut());

            btnUnitBase = findViewById(R.id.btnUnitBase);
            btnUnitBase.setOnClickListener(v -> changeUnitMode(UNIT_MODE_BASE));

            btnUnitPck = findViewById(R.id.btnUnitPck);
            btnUnitPck.setOnClickListener(v -> changeUnitMode(UNIT_MODE_PCK));

            btnUnitPal = findViewById(R.id.btnUnitPal);
            btnUnitPal.setOnClickListener(v -> changeUnitMode(UNIT_MODE_PAL));

            final Button btnSave = findViewById(R.id.btnSave);
            //noinspection Convert2MethodRef
            btnSave.setOnClickListener(v -> saveAndFinish());

            // Every edit of the quantity refreshes the package breakdown, using the current unit
            // mode.
            editQuantity.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable editable) {
                    showPackageInfo();
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                public void onTextChanged(CharSequence s, int start, int before, int count) {}

            });

            // Enter in the place field saves the row. Both the down and the up event are consumed,
            // but only the up event saves, so one press saves once.
            editPlaceOut.setOnKeyListener((v, keyCode, event) -> {
                if (keyCode != KeyEvent.KEYCODE_ENTER) {
                    return false;
                }

                if (event.getAction() == KeyEvent.ACTION_UP) {
                    saveAndFinish();
                }

                return true;
            });

            // Scanned codes arrive in onReceivedBarcode; the scanner itself is started in onResume
            // and stopped in onPause.
            scanner.setListener(RowRsMoveOutActivity.this::onReceivedBarcode);

            // Must run after all views are found; it also sets the first unit mode through
            // initQuantity.
            showData();
            Utils.firstFocus(editQuantity);
        } catch (Throwable th) {
            Utils.showAsyncException(this, th);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("RowRsMoveOutActivity", "Resume");
        scanner.onResume(this);
    }

    @Override
    protected void onPause() {
        Log.d("RowRsMoveOutActivity", "Pause");
        super.onPause();

        scanner.onPause(this);
    }

    @Override
    protected void onDestroy() {
        Log.d("RowRsMoveOutActivity", "Destroy");
        super.onDestroy();

        // Releases the connection opened in onCreate.
        sql.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves the form unchanged; only the place picker's result is handled.
        if (resultCode != RESULT_OK) {
            return;
        }

        try {
            switch (requestCode) {
                case REQ_PLACE_OUT_SELECT:
                    placeOutSelected(data);
                    break;
            }
        } catch (Throwable th) {
            Utils.showAsyncException(this, th);
        }
    }

    /**
     * Returns true when the code was used. A code without product ids (gtins is null) can still
     * carry place, quantity, batch or dates. A product code must lead to this item, either
     * directly or, when one code maps to several items, through a second lookup limited to
     * item.id. The packing found for that code then sets the unit of a scanned quantity.
     */
    private boolean onReceivedBarcode(String barcode) {
        try {
            // Codes are ignored while this activity should not receive them.
            if (!scanner.checkActivityCanReceiveBarcode()) {
                return false;
            }

            this.barcode.setBarcode(barcode);
            if (this.barcode.isError()) {
                return Utils.showAsyncMsgError(this, this.barcode.getError());
            }

            Gtins gtins = this.barcode.loadGtins();
            if (gtins == null) {
                // There is no product code here, so a scanned quantity keeps the currently
                // selected unit mode.
                barcodeData.load(this.barcode);
                if (useBarcodeDataNoPacking(barcodeData)) {
                    return true;
                } else {
                    return Utils.showAsyncMsgError(this, "Je potrebné naskenovať čiarový kód miesta alebo doplňujúce údaje");
                }
            }

            BarcodeInfo barcodeInfo = sql.loadBarcodeInfo(gtins);
            if (barcodeInfo == null) {
                return Utils.showAsyncMsgError(this, "Nenájdený tovar s čiarovým kódom " + gtins.getStringShow());
            }

            if (barcodeInfo.many) {
                barcodeInfo = sql.loadBarcodeInfo(gtins, item.id);
                if (barcodeInfo == null) {
                    return Utils.showAsyncMsgError(this, "Čiarový kód má viac tovarov ale žiaden z nich nie je " + item.id);
                }
            } else {
                if (!barcodeInfo.iditem.equals(item.id)) {
                    return Utils.showAsyncMsgError(this, "Čiarový kód je pre tovar " + barcodeInfo.iditem + ", vyžaduje sa však tovar " + item.id);
                }
            }

            // The decoded fields are loaded again after the item check and applied with the
            // packing found for the code.
            barcodeData.load(this.barcode);
            if (useBarcodeDataWithPacking(barcodeData, barcodeInfo.packing)) {
                return true;
            } else {
                return Utils.showAsyncMsgError(this, "Čiarový kód je pre správny tovar ale nemá žiadne doplňujúce údaje");
            }
        } catch (Throwable th) {
            Utils.showAsyncException(this, th);
            return false;
        }
    }

    private boolean assignGtinWithAsk(final Gtins gtins) throws Exception {
        if (gtins.getList().size() > 1) {
            Utils.showAsyncMsgError(this, "Nenájdený tovar s čiarovým kódom " + gtins.getStringShow());
            return false;
        }

        final String gtin = gtins.getList().get(0);
        Utils.showAsyncAsk(this, "Nenájdený tovar s čiarovým kódom " + gtin + ".\nŽeláte si čiarový kód prideliť k tovaru " + item.id + "?",
                new Runnable() {
                    @Override
                    public void run() {
                        assignGtin(gtin, item.id);
                    }
                });
        return true;
    }

    private void assignGtin(String gtin, String iditem) {
        try {
            GtinAssigner.assignAsyncWithSelectPacking(this, sql, gtin, iditem);
        }
        catch (Throwable th) { Utils.showAsyncException(this, th); }
    }

    /**
     * Returns true if any field was filled: quantity, place, batch or dates. Batch and date fields
     * are filled only while enabled, that is while the item uses them.
     */
    private boolean useBarcodeDataWithPacking(BarcodeData data, int initialPacking) {
        boolean anyApplied = false;

        if (data.quantity != null) {
            // This uses the parameter, not the field of the same name. With Packing.PAL on an item
            // that has pallets, the quantity is shown in pallet mode; a packing the item lacks
            // falls back to base units.
            initQuantity(data.quantity, initialPacking);
            anyApplied = true;
        }

        if (data.place != null) {
            editPlaceOut.setText(data.place);
            anyApplied = true;
        }

        if (data.batch != null && editBatch.isEnabled()) {
            editBatch.setText(data.batch);
            anyApplied = true;
        }

        if (data.made != null && editMade.isEnabled()) {
            editMade.setText(Utils.dateToText(data.made));
            anyApplied = true;
        }

        if (data.expire != null && editExpire.isEnabled()) {
            editExpire.setText(Utils.dateToText(data.expire));
            anyApplied = true;
        }

        return anyApplied;
    }

    /**
     * Works like useBarcodeDataWithPacking, except that a scanned quantity is put into the box in
     * the current unit mode and keeps that mode.
     */
    private boolean useBarcodeDataNoPacking(BarcodeData data) {
        boolean anyApplied = false;

        if (data.quantity != null) {
            setQuantityAndUnitMode(data.quantity, unitMode);
            anyApplied = true;
        }

        if (data.place != null) {
            editPlaceOut.setText(data.place);
            anyApplied = true;
        }

        if (data.batch != null && editBatch.isEnabled()) {
            editBatch.setText(data.batch);
            anyApplied = true;
        }

        if (data.made != null && editMade.isEnabled()) {
            editMade.setText(Utils.dateToText(data.made));
            anyApplied = true;
        }

        if (data.expire != null && editExpire.isEnabled()) {
            editExpire.setText(Utils.dateToText(data.expire));
            anyApplied = true;
        }

        return anyApplied;
    }

    /**
     * The order matters. setVisible runs after the original values are set, so batch and dates of
     * an item that does not use them are cleared and their fields disabled, which also stops scans
     * from filling them. initQuantity comes last and selects the unit mode.
     */
    private synchronized void showData() {
        textIditem.setText(item.id);
        textItemName.setText(item.name);
        editBatch.setText(origRow.batch);
        editMade.setText(Utils.dateToText(origRow.made));
        editExpire.setText(Utils.dateToText(origRow.expire));
        editPlaceOut.setText(origRow.placeOut);
        editNotice.setText(origRow.notice);
        showPackageButtons();
        setVisible(textBatch, editBatch, null, item.canBatch());
        setVisible(textMade, editMade, btnMade, item.canMade());
        setVisible(textExpire, editExpire, btnExpire, item.canExpire());
        initQuantity(origRow.quantity, initialPacking);
    }

    /**
     * The package and pallet buttons are hidden when the item lacks that packing. The base unit
     * button is enabled and focusable only if at least one other unit button is shown.
     */
    private void showPackageButtons() {
        String textPck = null;
        if (item.hasPackage()) {
            // The label shows the package unit, then on a second line the package size and the
            // base unit, e.g. 12 followed by the base unit name.
            textPck = item.getPckUnit() + "\n" + item.pckvalue + Utils.NO_BREAK_SPACE + item.getUnit();
        }
        Utils.setTextOrHide(btnUnitPck, textPck);

        String textPal = null;
        if (item.hasPallet()) {
            textPal = item.getPalUnit() + "\n" + item.palvalue + Utils.NO_BREAK_SPACE + item.getUnit();
        }
        Utils.setTextOrHide(btnUnitPal, textPal);

        btnUnitBase.setText(item.getUnit());
        boolean enabled = textPck != null || textPal != null;
        btnUnitBase.setEnabled(enabled);
        btnUnitBase.setFocusable(enabled);
    }

    /**
     * Null arguments are skipped. A hidden edit is also disabled and emptied, so its old value is
     * not saved and cannot be filled by a scan.
     */
    public static void setVisible(TextView text, EditText edit, Button btn, boolean visible) {
        if (text != null) {
            text.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (edit != null) {
            edit.setVisibility(visible ? View.VISIBLE : View.GONE);
            edit.setEnabled(visible);
        }

        if (btn != null) {
            btn.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (!visible && edit != null) {
            edit.setText(null);
        }
    }

    /**
     * Shows the base quantity broken into packages as the item formats it; an empty or unparsable
     * box passes null.
     */
    private void showPackageInfo() {
        BigDecimal quantity = getQuantity();
        textPackage.setText(item.formatQuantityWithPackages(quantity));
    }

    /**
     * Only the button of the selected mode is coloured. The package info is computed again because
     * the same number now stands for a different base quantity.
     */
    private void changeUnitMode(int unitMode) {
        this.unitMode = unitMode;
        btnUnitBase.setTextColor(unitMode == UNIT_MODE_BASE ? colorBtnSelected : colorBtnUnselected);
        btnUnitPck.setTextColor(unitMode == UNIT_MODE_PCK ? colorBtnSelected : colorBtnUnselected);
        btnUnitPal.setTextColor(unitMode == UNIT_MODE_PAL ? colorBtnSelected : colorBtnUnselected);
        showPackageInfo();
    }

    /**
     * Falls back to base units when the requested packing does not exist for the item;
     * Packing.AUTO lets setQuantityAuto choose.
     */
    private void initQuantity(BigDecimal quantity, int initialPacking) {
        if (initialPacking == Packing.AUTO) {
            setQuantityAuto(quantity);
        } else if (initialPacking == Packing.PAL && item.hasPallet()) {
            setQuantityAndUnitMode(quantity, UNIT_MODE_PAL);
        } else if (initialPacking == Packing.PCK && item.hasPackage()) {
            setQuantityAndUnitMode(quantity, UNIT_MODE_PCK);
        } else {
            setQuantityAndUnitMode(quantity, UNIT_MODE_BASE);
        }
    }

    /**
     * Tries pallets, then packages: the first unit for which the item's calc method returns a
     * value is used, with that converted amount. If both return null, the quantity is shown in
     * base units.
     */
    private void setQuantityAuto(BigDecimal quantity) {
        BigDecimal quantityPal = item.calcPallets(quantity);
        if (quantityPal != null) {
            setQuantityAndUnitMode(quantityPal, UNIT_MODE_PAL);
            return;
        }

        BigDecimal quantityPck = item.calcPackages(quantity);
        if (quantityPck != null) {
            setQuantityAndUnitMode(quantityPck, UNIT_MODE_PCK);
            return;
        }

        setQuantityAndUnitMode(quantity, UNIT_MODE_BASE);
    }

    /**
     * The text is set before the mode changes. The TextWatcher's refresh with the old mode is then
     * followed by changeUnitMode's refresh with the new mode, so the info shown ends up correct.
     */
    private void setQuantityAndUnitMode(BigDecimal quantity, int unitMode) {
        editQuantity.setText(Utils.formatQuantity(quantity));
        changeUnitMode(unitMode);
    }

    /**
     * Returns null for an empty or unparsable box, otherwise the amount in base units. For
     * example, 2 in package mode with pckvalue 12 gives 24, and 0.5 in pallet mode with palvalue
     * 40 gives 20.0.
     */
    private BigDecimal getQuantity() {
        BigDecimal quantity = Utils.numFromStr(editQuantity.getText());
        if (quantity == null) {
            return null;
        }

        if (unitMode == UNIT_MODE_PCK) {
            quantity = quantity.multiply(new BigDecimal(item.pckvalue));
        } else if (unitMode == UNIT_MODE_PAL) {
            quantity = quantity.multiply(new BigDecimal(item.palvalue));
        }

        return quantity;
    }

    /**
     * Opens the place list in choose mode, passing the item data under the same key names this
     * activity receives; the chosen place comes back through onActivityResult.
     */
    private void selectPlaceOut() {
        try {
            Intent intent = new Intent(this, PlacesOutActivity.class);
            intent.putExtra("choose", true);
            intent.putExtra("store", "");

            intent.putExtra("item_id", item.id);
            intent.putExtra("item_name", item.name);
            intent.putExtra("item_unit", item.unit);
            intent.putExtra("item_pck_unit", item.pckunit);
            intent.putExtra("item_pck_value", item.pckvalue);
            intent.putExtra("item_pal_unit", item.palunit);
            intent.putExtra("item_pal_value", item.palvalue);
            intent.putExtra("item_flags", item.flags);

            startActivityForResult(intent, REQ_PLACE_OUT_SELECT);
        } catch (Throwable th) {
            Utils.showAsyncException(this, th);
        }
    }

    /**
     * Focus moves to the place field, so a following Enter there saves the row.
     */
    private void placeOutSelected(Intent intent) throws Exception {
        String place = intent.getExtras().getString("place");
        editPlaceOut.setText(place);
        editPlaceOut.requestFocus();
    }

    /**
     * Checks run in order and stop at the first failure, which is shown with focus on the field at
     * fault. Only a form that passes every check is saved.
     */
    private boolean saveAndFinish() {
        try {
            BigDecimal quantity = getQuantity();
            if (quantity == null) {
                return Utils.showAsyncNovalid(this, "Zadajte množstvo", editQuantity);
            }

            // Zero is accepted; only negative quantities are rejected.
            if (quantity.signum() < 0) {
                return Utils.showAsyncNovalid(this, "Množstvo musí byť kladné", editQuantity);
            }

            // This checks the base quantity, not the typed number. 1.2345 rounds to 1.235 and
            // differs, so it is rejected. 1.2300 equals 1.230 under compareTo, which ignores
            // scale, so it passes.
            if (quantity.compareTo(quantity.setScale(3, RoundingMode.HALF_UP)) != 0) {
                return Utils.showAsyncNovalid(this, "Množstvo môže mať maximálne 3 desatiny", editQuantity);
            }

            if (Utils.isEmpty(editPlaceOut)) {
                return Utils.showAsyncNovalid(this, "Zadajte miesto výberu", editPlaceOut);
            }

            RecRsMoveRow row = new RecRsMoveRow();
            row.item = item;
            // Keeps the original row id, which is empty for a new row; placeIn is copied unchanged
            // because the form has no field for it.
            row.id = origRow.id;

            row.quantity = quantity;
            row.batch = Utils.emptyToNull(editBatch.getText().toString());
            row.made = Utils.dateFromText(editMade.getText());
            row.expire = Utils.dateFromText(editExpire.getText());
            row.store = null;
            row.placeOut = Utils.emptyToNull(editPlaceOut.getText().toString());
            row.placeIn = origRow.placeIn;
            row.notice = Utils.emptyToNull(editNotice.getText().toString());

            // Non-empty date text that dateFromText could not parse is reported instead of being
            // saved as no date.
            if (!Utils.isEmpty(editMade) && row.made == null) {
                return Utils.showAsyncNovalid(this, "Dátum výroby nie je v formáte rr.mm.yyyy", editMade);
            }

            if (!Utils.isEmpty(editExpire) && row.expire == null) {
                return Utils.showAsyncNovalid(this, "Dátum spotreby nie je v formáte rr.mm.yyyy", editExpire);
            }

            // The production date must not be after the expiry date; equal dates pass.
            if (row.made != null && row.expire != null && row.made.compareTo(row.expire) > 0) {
                return Utils.showAsyncNovalid(this, "Dátum výroby je po dátume spotreby", editExpire);
            }

            // An existing row with nothing changed is refused; placeIn is not compared because the
            // form cannot change it.
            if (!modeInsert
                    && row.quantity.compareTo(origRow.quantity) == 0
                    && Utils.equals(row.batch, origRow.batch)
                    && Utils.equals(row.made, origRow.made)
                    && Utils.equals(row.expire, origRow.expire)
                    && Utils.equals(row.placeOut, origRow.placeOut)
                    && Utils.equals(row.notice, origRow.notice))
            {
                return Utils.showAsyncMsgError(this, "Žiaden údaj sa nezmenil");
            }

            saveAsyncAndFinish(row);
            return true;
        } catch (Throwable th) {
            Utils.showAsyncException(this, th);
            return false;
        }
    }

    /**
     * Runs in the AsyncTaskWait worker. The header is created on the first save and kept in idh,
     * so a later save reuses it. The result is set with idh before the row is sent, so the caller
     * gets the created document even if sending fails. After a successful send, the result's row
     * id becomes the server's id and onSuccess closes the activity.
     */
    private void saveAsyncAndFinish(final RecRsMoveRow row) {
        (new AsyncTaskWait(this, "Uloženie záznamu") {
            @Override
            protected void work() throws Exception {
                DataSettings settings = DataSettings.get(getActivity());
                DataRest rest = new DataRest();
                if (Utils.isEmpty(idh)) {
                    idh = rest.createRsMoveDoc(settings);
                }

                if (resultIntent == null) {
                    resultIntent = new Intent();
                }

                resultIntent.putExtra(EXTRAS_INOUT_IDH, idh);
                resultIntent.putExtra(EXTRAS_INOUT_IDZ, origRow.id);
                setResult(RESULT_OK, resultIntent);

                origRow.id = rest.sendRowRsMove(settings, idh, row);

                resultIntent.putExtra(EXTRAS_INOUT_IDZ, origRow.id);
            }

            @Override
            protected void onSuccess() {
                finish();
            }
        }).execute();
    }
}
