/*
 * Edits one stock movement row for a single item, either a receipt into a store or a withdrawal
 * out of it, depending on the receive extra. onCreate copies the intent extras into origZ and
 * item, wires the controls and fills them through showData. The quantity can be typed in base
 * units, packages or pallets, and getQuantity converts it back to base units using unitMode.
 * Barcode scans come in through the Scanner listener and fill fields. A place is picked in a child
 * activity whose result returns through onActivityResult. Save and delete run on a background task
 * through DataRest and end the activity with a result that names the operation.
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
import sk.norbenex.collector.data.RecRowZ;
import sk.norbenex.collector.data.RecSklItem;

/**
 * One instance edits exactly one row. origZ keeps the values as they arrived, so saveAndFinish can
 * detect an unchanged edit and exit can return the row's ids.
 */
public final class RowZActivity extends Activity {

    /**
     * The unit mode selects the factor that getQuantity applies to the typed value: none,
     * item.pckvalue or item.palvalue. changeUnitMode also uses it to color the three unit buttons.
     */
    private static final int UNIT_MODE_BASE = 0;
    private static final int UNIT_MODE_PCK = 1;
    private static final int UNIT_MODE_PAL = 2;

    /**
     * Passed to startActivityForResult in selectPlace and matched again in onActivityResult.
     */
    private static final int REQ_PLACE_IN_SELECT = 1;
    private static final int REQ_PLACE_OUT_SELECT = 2;

    /**
     * Values of EXTRAS_OUT_OPERATION in the result intent built by exit, telling the caller what
     * happened to the row.
     */
    public static final String OPERATION_INSERTED = "inserted";
    public static final String OPERATION_UPDATED = "updated";
    public static final String OPERATION_DELETED = "deleted";

    // ID parameters and variables
    public static final String EXTRAS_INOUT_IDROW = "idrow";
    /**
     * An empty id puts the activity in insert mode. After a save, exit returns the id that the
     * server sent back rather than the incoming one.
     */
    public static final String EXTRAS_INOUT_ID = "id";
    public static final String EXTRAS_OUT_OPERATION = "operation";

    // Number of quantity decimal digits
    private static final int QUANTITY_SCALE = 3;

    // ALL INPUT PARAMETERS
    public static final String EXTRAS_IN_RECEIVE = "receive";
    /**
     * The quantity arrives as a string parsed by Utils.numFromStr; made and expire arrive as date
     * text parsed by Utils.dateFromText.
     */
    public static final String EXTRAS_IN_QUANTITY = "quantinty";
    public static final String EXTRAS_IN_BATCH = "batch";
    public static final String EXTRAS_IN_MADE = "made";
    public static final String EXTRAS_IN_EXPIRE = "expire";
    public static final String EXTRAS_IN_SSCC = "sscc";
    public static final String EXTRAS_IN_STORE = "store";
    public static final String EXTRAS_IN_PLACE = "place";
    public static final String EXTRAS_IN_NOTICE = "notice";

    // ITEM PARAMETERS
    public static final String EXTRAS_IN_ITEM_ID = "item_id";
    /**
     * selectPlace forwards these same keys to the place pickers: all of them for withdrawals, but
     * only id, name and unit for receipts.
     */
    public static final String EXTRAS_IN_ITEM_NAME = "item_name";
    public static final String EXTRAS_IN_ITEM_UNIT = "item_unit";
    public static final String EXTRAS_IN_ITEM_PCK_UNIT = "item_pck_unit";
    /**
     * Package and pallet sizes are read with getInt, so an absent extra becomes 0.
     */
    public static final String EXTRAS_IN_ITEM_PCK_VALUE = "item_pck_value";
    public static final String EXTRAS_IN_ITEM_PAL_UNIT = "item_pal_unit";
    public static final String EXTRAS_IN_ITEM_PAL_VALUE = "item_pal_value";
    public static final String EXTRAS_IN_ITEM_FLAGS = "item_flags";

    // PARAMETERS FOR WITHDRAWAL
    public static final String EXTRAS_IN_MIN_EXPIRE = "min_expire";
    /**
     * initial_packing chooses the unit shown first through initQuantity. remainder, when parsed,
     * is the quantity above which saveAndFinish asks before saving.
     */
    public static final String EXTRAS_IN_INITIAL_PACKING = "initial_packing";
    public static final String EXTRAS_IN_REMAINDER = "remainder";

    /**
     * Only id is rewritten after the activity opens, when a save succeeds; every other field stays
     * as received for the unchanged-data check.
     */
    private final RecRowZ origZ = new RecRowZ();

    private final RecSklItem item = new RecSklItem();

    /**
     * Opened in onCreate and closed in onDestroy; used for the barcode lookups and handed to
     * GtinAssigner.
     */
    private final DataSql sql = new DataSql();

    /**
     * Scanner is resumed and paused together with the activity and delivers scans to
     * onReceivedBarcode. barcode and barcodeData are reused, so each scan overwrites the previous
     * parse.
     */
    private final Scanner scanner = new Scanner();
    private final Barcode barcode = new Barcode();
    private final BarcodeData barcodeData = new BarcodeData();

    // Unit selection mode
    private int unitMode;

    /**
     * Set once in onCreate. It hides the delete button and skips the unchanged-data check in
     * saveAndFinish.
     */
    private boolean modeInsert;

    /**
     * Packing code from the intent, read only by showData for the first quantity display.
     */
    private int initialPacking;

    // Available quantity from stock for moving out
    private BigDecimal remainder;

    // Minimal expiration in % for moving out
    private int minExpire;

    // Color buttons
    private int colorBtnSelected;
    private int colorBtnUnselected;

    // Controls
    private TextView textIditem;
    private TextView textItemName;
    private TextView textInfo;
    private TextView textPackage;

    private TextView textBatch;
    private TextView textMade;
    private TextView textExpire;
    private TextView textSscc;
    private TextView textPlace;
    private EditText editQuantity;
    private EditText editBatch;
    private EditText editMade;
    private EditText editExpire;
    private EditText editSscc;
    private EditText editPlace;
    private EditText editNotice;
    private Button btnMade;
    private Button btnExpire;
    private Button btnPlace;
    private Button btnUnitBase;
    private Button btnUnitPck;
    private Button btnUnitPal;

    /**
     * All setup runs inside one try, so an exception from a missing extra or view is shown as an
     * async error message instead of escaping onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_rowz);

            Log.d("RowZActivity", "Create");

            // Opened before anything that may query it, such as scans handled later.
            sql.open(this);
            colorBtnSelected = ContextCompat.getColor(this, R.color.btn_selected);
            colorBtnUnselected = ContextCompat.getColor(this, R.color.btn_unselected);

            // Read extra parameters
            this.origZ.idrow = getIntent().getExtras().getString(EXTRAS_INOUT_IDROW);
            this.origZ.id = getIntent().getExtras().getString(EXTRAS_INOUT_ID);
            origZ.iditem = getIntent().getExtras().getString(EXTRAS_IN_ITEM_ID);
            origZ.receive = getIntent().getExtras().getBoolean(EXTRAS_IN_RECEIVE);
            origZ.quantity = Utils.numFromStr(getIntent().getExtras().getString(EXTRAS_IN_QUANTITY));
            origZ.batch = getIntent().getExtras().getString(EXTRAS_IN_BATCH);
            origZ.made = Utils.dateFromText(getIntent().getExtras().getString(EXTRAS_IN_MADE));
            origZ.expire = Utils.dateFromText(getIntent().getExtras().getString(EXTRAS_IN_EXPIRE));
            origZ.sscc = getIntent().getExtras().getString(EXTRAS_IN_SSCC);
            origZ.store = getIntent().getExtras().getString(EXTRAS_IN_STORE);
            origZ.place = getIntent().getExtras().getString(EXTRAS_IN_PLACE);
            origZ.notice = getIntent().getExtras().getString(EXTRAS_IN_NOTICE);
            this.item.id = getIntent().getExtras().getString(EXTRAS_IN_ITEM_ID);
            this.item.name = getIntent().getExtras().getString(EXTRAS_IN_ITEM_NAME);
            this.item.unit = getIntent().getExtras().getString(EXTRAS_IN_ITEM_UNIT);
            this.item.pckunit = getIntent().getExtras().getString(EXTRAS_IN_ITEM_PCK_UNIT);
            this.item.pckvalue = getIntent().getExtras().getInt(EXTRAS_IN_ITEM_PCK_VALUE);
            this.item.palunit = getIntent().getExtras().getString(EXTRAS_IN_ITEM_PAL_UNIT);
            this.item.palvalue = getIntent().getExtras().getInt(EXTRAS_IN_ITEM_PAL_VALUE);
            this.item.flags = getIntent().getExtras().getString(EXTRAS_IN_ITEM_FLAGS);
            // minExpire is the only int extra with an explicit default; the other getInt reads
            // also fall back to 0 when absent.
            this.minExpire = getIntent().getExtras().getInt(EXTRAS_IN_MIN_EXPIRE, 0);
            this.initialPacking = getIntent().getExtras().getInt(EXTRAS_IN_INITIAL_PACKING);
            // remainder stays null when Utils.numFromStr yields null for it, and saveAndFinish
            // then never asks about exceeding it.
            this.remainder = Utils.numFromStr(getIntent().getExtras().getString(EXTRAS_IN_REMAINDER));

            // True if inserting new row, false if update existing row.
            this.modeInsert = Utils.isEmpty(origZ.id);

            // Set resource controls and other controls of activity
            this.textIditem = (TextView) findViewById(R.id.textIditem);
            this.textItemName = (TextView) findViewById(R.id.textItemName);
            this.textInfo = (TextView) findViewById(R.id.textInfo);
            this.textPackage = (TextView) findViewById(R.id.textPackage);

            this.textBatch = (TextView) findViewById(R.id.textBatch);
            this.textMade = (TextView) findViewById(R.id.textMade);
            this.textExpire = (TextView) findViewById(R.id.textExpire);
            this.textSscc = (TextView) findViewById(R.id.textSscc);
            this.textPlace = (TextView) findViewById(R.id.textPlace);
            this.editQuantity = (EditText) findViewById(R.id.editQuantity);
            this.editBatch = (EditText) findViewById(R.id.editBatch);
            this.editMade = (EditText) findViewById(R.id.editMade);
            this.editExpire = (EditText) findViewById(R.id.editExpire);
            this.editSscc = (EditText) findViewById(R.id.editSscc);
            this.editPlace = (EditText) findViewById(R.id.editPlace);
            this.editNotice = (EditText) findViewById(R.id.editNotice);

            // Text typed into batch, place and SSCC is turned into capitals as it is entered.
            editBatch.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
            editPlace.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
            editSscc.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
            Utils.setMultiLine(editNotice);

            this.btnMade = (Button) findViewById(R.id.btnMade);
            btnMade.setOnClickListener(v -> Utils.showDatePicker(RowZActivity.this, editMade));

            this.btnExpire = (Button) findViewById(R.id.btnExpire);
            btnExpire.setOnClickListener(v -> Utils.showDatePicker(RowZActivity.this, editExpire));

            this.btnPlace = (Button) findViewById(R.id.btnPlace);
            btnPlace.setOnClickListener((v) -> selectPlace());

            this.btnUnitBase = (Button) findViewById(R.id.btnUnitBase);
            btnUnitBase.setOnClickListener((v) -> changeUnitMode(UNIT_MODE_BASE));

            this.btnUnitPck = (Button) findViewById(R.id.btnUnitPck);
            btnUnitPck.setOnClickListener((v) -> changeUnitMode(UNIT_MODE_PCK));

            this.btnUnitPal = (Button) findViewById(R.id.btnUnitPal);
            btnUnitPal.setOnClickListener((v) -> changeUnitMode(UNIT_MODE_PAL));

            Button btnDelete = (Button) findViewById(R.id.btnDelete);
            btnDelete.setOnClickListener((v) -> delete());
            // If inserting new record the 'delete' button is invisible.
            if (modeInsert) btnDelete.setVisibility(View.GONE);

            Button btnSave = (Button) findViewById(R.id.btnSave);
            btnSave.setOnClickListener((v) -> saveAndFinish());

            // Every change of the quantity text redraws the package breakdown in textPackage,
            // including text set by setQuantityAndUnitMode.
            editQuantity.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable e) {
                    showPackageInfo();
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            // Enter saves only on key release. Both press and release return true, so the key is
            // consumed either way and gets no default handling.
            editQuantity.setOnKeyListener((v, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        saveAndFinish();
                    }
                    return true;
                }
                return false;
            });

            // The boolean from onReceivedBarcode is handed back to the Scanner.
            scanner.setListener((str) -> onReceivedBarcode(str));

            // Runs after all views and listeners exist, since it fills the editors, labels the
            // unit buttons and sets the quantity with its unit.
            showData();
            Utils.firstFocus(editQuantity);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("RowZActivity", "Resume");
        scanner.onResume(this);
    }

    @Override
    protected void onPause() {
        Log.d("RowZActivity", "Pause");
        super.onPause();
        scanner.onPause(this);
    }

    @Override
    protected void onDestroy() {
        Log.d("RowZActivity", "Destroy");
        super.onDestroy();
        // Closes the connection opened in onCreate.
        sql.close();
    }

    /**
     * A picker that returns anything other than RESULT_OK is ignored, leaving the place field as
     * it was. Unknown request codes fall through the switch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) return;
        try {
            switch (requestCode) {
                case REQ_PLACE_IN_SELECT:
                    placeInSelected(data);
                    break;
                case REQ_PLACE_OUT_SELECT:
                    placeOutSelected(data);
                    break;
            }
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * Handles one scan in three cases. A code without a GTIN only fills data fields and keeps the
     * current unit. An unknown GTIN offers to assign it to this item. A known GTIN must belong to
     * this item and then fills the fields using the packing stored for that code. Error paths
     * return the value of showAsyncMsgError.
     */
    private boolean onReceivedBarcode(String str) {
        try {
            // Scans are dropped when the scanner reports that this activity cannot take them.
            if (!scanner.checkActivityCanReceiveBarcode()) return false;

            barcode.setBarcode(str);
            if (barcode.isError())
                return Utils.showAsyncMsgError(RowZActivity.this, barcode.getError());

            // Load GTIN numbers.
            Gtins gtins = barcode.loadGtins();
            // Without a GTIN, any quantity in the code is taken in whatever unit is currently
            // selected, because no packing is known.
            if (gtins == null) {
                // Attempt to load Data
                barcodeData.load(barcode);
                if (!useBarcodeDataNoPacking(barcodeData)) {
                    return Utils.showAsyncMsgError(RowZActivity.this, "Čiarový kód nemá GTIN ani " +
                            "žiadne doplňujúce údaje");
                }
                return true;
            }

            // Load barcode information.
            BarcodeInfo barcodeInfo = sql.loadBarcodeInfo(gtins);
            if (barcodeInfo == null) return assignGtinWithAsk(gtins);

            // A GTIN shared by several items is looked up again, restricted to this item's id.
            if (barcodeInfo.many) {
                barcodeInfo = sql.loadBarcodeInfo(gtins, item.id);
                if (barcodeInfo == null)
                    return Utils.showAsyncMsgError(RowZActivity.this, "Čiarový kód má viac tovarov ale žiaden z nich nie je " + item.id);
            } else if (!barcodeInfo.iditem.equals(item.id)) {
                return Utils.showAsyncMsgError(RowZActivity.this, "Čiarový kód je pre tovar " + barcodeInfo.iditem + ", vyžaduje sa však tovar " + item.id);
            }
            // In this branch the data is parsed only after the item check passed, so a code for
            // another item leaves the fields untouched.
            barcodeData.load(barcode);

            if (!useBarcodeDataWithPacking(barcodeData, barcodeInfo.packing)) {
                return Utils.showAsyncMsgError(RowZActivity.this, "Čiarový kód je pre správny " +
                        "tovar ale nemá žiadne doplňujúce údaje");
            }

            return true;
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
            return false;
        }
    }

    /**
     * Offers assignment only when the scan carried a single GTIN; with more than one GTIN it only
     * shows an error. It returns true as soon as the question is shown, before the user answers.
     * The assignment itself runs from the Runnable once confirmed.
     */
    private boolean assignGtinWithAsk(final Gtins gtins) throws Exception {
        if (gtins.getList().size() > 1) {
            Utils.showAsyncMsgError(this, "Nenájdený tovar s čiarovým kódom " + gtins.getStringShow());
            return false;
        }

        final String gtin = gtins.getList().get(0);
        Utils.showAsyncAsk(this, "Nenájdený tovar s čiarovým kódom " + gtin + ".\nŽeláte si čiarový kód priradiť k tovaru " + item.id + "?",
                new Runnable() {
                    public void run() {
                        assignGtin(gtin, item.id);
                    }
                });
        return true;
    }

    /**
     * Runs from the confirmation callback, outside the try in onReceivedBarcode, so it catches its
     * own exceptions.
     */
    private void assignGtin(String gtin, String iditem) {
        try {
            GtinAssigner.assignAsyncWithSelectPacking(RowZActivity.this, sql, gtin, iditem);
        } catch (Throwable e) {
            Utils.showAsyncException(RowZActivity.this, e);
        }
    }

    /**
     * Fills the fields from a scan of a known GTIN and reports whether anything was used. The
     * quantity goes through initQuantity with the barcode's packing: a package code with quantity
     * 2 shows 2 in package mode when the item has packages. Every other field is written only when
     * its editor is enabled, which setVisible ties to the item's features. Data the item does not
     * track is therefore ignored and does not count as used.
     */
    private boolean useBarcodeDataWithPacking(BarcodeData data, int packing) {
        boolean useAny = false;
        if (data.quantity != null) {
            initQuantity(data.quantity, packing);
            useAny = true;
        }
        if ((data.place != null) && editPlace.isEnabled()) {
            this.editPlace.setText(data.place);
            useAny = true;
        }
        if (data.batch != null && editBatch.isEnabled()) {
            this.editBatch.setText(data.batch);
            useAny = true;
        }
        if (data.made != null && editMade.isEnabled()) {
            this.editMade.setText(Utils.dateToText(data.made));
            useAny = true;
        }
        if (data.expire != null && editExpire.isEnabled()) {
            this.editExpire.setText(Utils.dateToText(data.expire));
            useAny = true;
        }

        if (data.sscc != null && editSscc.isEnabled()) {
            this.editSscc.setText(data.sscc);
            useAny = true;
        }

        return useAny;
    }

    /**
     * Same as useBarcodeDataWithPacking, but with no packing known. A quantity is shown as it is
     * in the current unitMode instead of a unit being chosen for it.
     */
    private boolean useBarcodeDataNoPacking(BarcodeData data) {
        boolean useAny = false;
        if (data.quantity != null) {
            setQuantityAndUnitMode(data.quantity, unitMode);
            useAny = true;
        }
        if ((data.place != null) && editPlace.isEnabled()) {
            this.editPlace.setText(data.place);
            useAny = true;
        }

        if (data.batch != null && editBatch.isEnabled()) {
            this.editBatch.setText(data.batch);
            useAny = true;
        }
        if (data.made != null && editMade.isEnabled()) {
            this.editMade.setText(Utils.dateToText(data.made));
            useAny = true;
        }
        if (data.expire != null && editExpire.isEnabled()) {
            this.editExpire.setText(Utils.dateToText(data.expire));
            useAny = true;
        }
        if (data.sscc != null && editSscc.isEnabled()) {
            this.editSscc.setText(data.sscc);
            useAny = true;
        }

        return useAny;
    }

    /**
     * The editors are filled first, then setVisible clears each editor whose feature the item
     * lacks. The quantity is set last, after the unit buttons have their texts.
     */
    private synchronized void showData() {
        textIditem.setText(item.id);
        textItemName.setText(item.name);
        textInfo.setText(createInfo());

        editBatch.setText(origZ.batch);
        editMade.setText(Utils.dateToText(origZ.made));
        editExpire.setText(Utils.dateToText(origZ.expire));
        editSscc.setText(origZ.sscc);
        editPlace.setText(origZ.place);
        editNotice.setText(origZ.notice);

        // Initialize quantity buttons
        showPackageButtons();

        // Set controls visible according to item freatures
        setVisible(textBatch, editBatch, null, item.canBatch());
        setVisible(textMade, editMade, btnMade, item.canMade());
        setVisible(textExpire, editExpire, btnExpire, item.canExpire());
        setVisible(textSscc, editSscc, null, item.canSscc());
        setVisible(textPlace, editPlace, btnPlace, item.canPlace());

        initQuantity(origZ.quantity, initialPacking);
    }

    /**
     * For withdrawals, the minimum expiry percentage is appended only when it is above 0.
     */
    private String createInfo() {
        String result;
        if (origZ.receive) {
            result = "NASKLADNIŤ";
        } else {
            result = "VYSKLADNIŤ";
            if (minExpire > 0) result += "\nMinimálna expiráca " + minExpire + "%";
        }
        return result;
    }

    /**
     * A package or pallet button is hidden when Utils.setTextOrHide gets null because the item
     * lacks that level. Each label shows the unit name, then the size in base units joined by a
     * no-break space. For example, pckvalue 12 with base unit pcs gives the package name over "12
     * pcs". The base button is disabled and unfocusable when neither other button exists.
     */
    private void showPackageButtons() {
        boolean showPckButton = item.hasPackage();
        String lnPckUnit = null;
        if (showPckButton) {
            lnPckUnit = item.getPckUnit() + "\n" + item.pckvalue + Utils.NO_BREAK_SPACE + item.getUnit();
        }
        Utils.setTextOrHide(btnUnitPck, lnPckUnit);

        boolean showPalButton = item.hasPallet();
        String lnPalUnit = null;
        if (showPalButton) {

            lnPalUnit = item.getPalUnit() + "\n" + item.palvalue + Utils.NO_BREAK_SPACE + item.getUnit();
        }
        Utils.setTextOrHide(btnUnitPal, lnPalUnit);

        btnUnitBase.setText(item.getUnit());
        btnUnitBase.setEnabled(lnPckUnit != null || lnPalUnit != null);
        btnUnitBase.setFocusable(lnPckUnit != null || lnPalUnit != null);
    }

    /**
     * Shows or hides a label, an editor and an optional button together; any of them may be null.
     * A hidden editor is also disabled and cleared. Its enabled state is what the barcode and save
     * code test to decide whether the field applies.
     */
    public static void setVisible(TextView text, EditText edit, Button button, boolean visible) {
        if (text != null) text.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (edit != null) {
            edit.setVisibility(visible ? View.VISIBLE : View.GONE);
            edit.setEnabled(visible);
        }
        if (button != null) button.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible && edit != null) edit.setText(null);
    }

    /**
     * getQuantity returns null for empty or unparsable text, and that null is passed on to
     * formatQuantityWithPackages unchanged.
     */
    private void showPackageInfo() {
        BigDecimal quantity = getQuantity();
        CharSequence info = item.formatQuantityWithPackages(quantity);
        textPackage.setText(info);
    }

    /**
     * Only records the mode and recolors the buttons; the typed number is kept. With pckvalue 12,
     * the text 3 means 36 in package mode and 3 after switching to base, and the redrawn package
     * info shows this.
     */
    private void changeUnitMode(int mode) {
        unitMode = mode;
        btnUnitBase.setTextColor(mode == UNIT_MODE_BASE ? colorBtnSelected : colorBtnUnselected);
        btnUnitPck.setTextColor(mode == UNIT_MODE_PCK ? colorBtnSelected : colorBtnUnselected);
        btnUnitPal.setTextColor(mode == UNIT_MODE_PAL ? colorBtnSelected : colorBtnUnselected);
        showPackageInfo();
    }

    /**
     * Falls back to base units when pallets or packages are asked for but the item lacks that
     * level, and for any other code.
     */
    private void initQuantity(BigDecimal quantity, int packing) {
        // packing: -1 automatic, 2 pallet, 1 package
        if (packing == Packing.AUTO) {
            setQuantityAuto(quantity);
        } else if (packing == Packing.PAL && item.hasPallet()) {
            setQuantityAndUnitMode(quantity, UNIT_MODE_PAL);
        } else if (packing == Packing.PCK && item.hasPackage()) {
            setQuantityAndUnitMode(quantity, UNIT_MODE_PCK);
        } else { // piece is default
            setQuantityAndUnitMode(quantity, UNIT_MODE_BASE);
        }
    }

    /**
     * Prefers pallets, then packages, whichever of calcPallets or calcPackages first returns a
     * non-null count, and shows that count instead of the base quantity. For example, if
     * calcPallets gives null and calcPackages gives 4 for 48, the field shows 4 in package mode.
     */
    private void setQuantityAuto(BigDecimal quantity) {
        BigDecimal packages = item.calcPallets(quantity);
        if (packages != null) {
            setQuantityAndUnitMode(packages, UNIT_MODE_PAL);
            return;
        }
        packages = item.calcPackages(quantity);
        if (packages != null) {
            setQuantityAndUnitMode(packages, UNIT_MODE_PCK);
            return;
        }
        setQuantityAndUnitMode(quantity, UNIT_MODE_BASE);
    }

    /**
     * The text is set before the mode changes, so the text watcher first draws the info with the
     * old mode and changeUnitMode then redraws it with the new one.
     */
    private void setQuantityAndUnitMode(BigDecimal quantity, int unitMode) {
        editQuantity.setText(Utils.formatQuantity(quantity));
        changeUnitMode(unitMode);
    }

    /**
     * Returns the quantity according to the selected unit, so packages or pallets are
     * multiplied by package or pallet size.
     */
    private BigDecimal getQuantity() {
        // For example, the text 3 in package mode with pckvalue 12 gives 36, while base mode
        // returns the parsed value as it is.
        BigDecimal value = Utils.numFromStr(editQuantity.getText());
        if (value == null) return null;
        if (unitMode == UNIT_MODE_PCK) {
            value = value.multiply(new BigDecimal(item.pckvalue));
        } else if (unitMode == UNIT_MODE_PAL) {
            value = value.multiply(new BigDecimal(item.palvalue));
        }
        return value;
    }

    /**
     * Receipts pick from PlacesInActivity with only the item's id, name and unit. Withdrawals use
     * PlacesOutActivity and also send the minimum expiry plus the package, pallet and flag data.
     * The chosen place returns through onActivityResult with the matching request code.
     */
    private void selectPlace() {
        try {
            if (origZ.receive) {
                Intent intent = new Intent(RowZActivity.this, PlacesInActivity.class);
                intent.putExtra("choose", true);
                intent.putExtra("store", origZ.store);
                intent.putExtra(EXTRAS_IN_ITEM_ID, item.id);
                intent.putExtra(EXTRAS_IN_ITEM_NAME, item.name);
                intent.putExtra(EXTRAS_IN_ITEM_UNIT, item.unit);
                startActivityForResult(intent, REQ_PLACE_IN_SELECT);
            } else {
                Intent intent = new Intent(RowZActivity.this, PlacesOutActivity.class);
                intent.putExtra("choose", true);
                intent.putExtra("store", origZ.store);
                intent.putExtra(EXTRAS_IN_MIN_EXPIRE, this.minExpire);
                intent.putExtra(EXTRAS_IN_ITEM_ID, item.id);
                intent.putExtra(EXTRAS_IN_ITEM_NAME, item.name);
                intent.putExtra(EXTRAS_IN_ITEM_UNIT, item.unit);
                intent.putExtra(EXTRAS_IN_ITEM_PCK_UNIT, item.pckunit);
                intent.putExtra(EXTRAS_IN_ITEM_PCK_VALUE, item.pckvalue);
                intent.putExtra(EXTRAS_IN_ITEM_PAL_UNIT, item.palunit);
                intent.putExtra(EXTRAS_IN_ITEM_PAL_VALUE, item.palvalue);
                intent.putExtra(EXTRAS_IN_ITEM_FLAGS, item.flags);
                startActivityForResult(intent, REQ_PLACE_OUT_SELECT);
            }
        } catch (Throwable e) {
            Utils.showAsyncException(RowZActivity.this, e);
        }
    }

    /**
     * getExtras of the returned intent is read directly, so a result without extras ends in the
     * catch of onActivityResult.
     */
    private void placeInSelected(Intent intent) throws Exception {
        String place = intent.getExtras().getString("place");
        editPlace.setText(place);

        editPlace.requestFocus();
    }
    private void placeOutSelected(Intent intent) throws Exception {
        String place = intent.getExtras().getString("place");
        editPlace.setText(place);
        editPlace.requestFocus();
    }

    /**
     * Nothing is removed until the user confirms; the request and the finish happen in
     * deleteAsyncAndFinish.
     */
    private void delete() {
        Utils.showAsyncAsk(RowZActivity.this, "Naozaj si želáte zmazať tento záznam?", new Runnable() {
            @Override
            public void run() {
                deleteAsyncAndFinish();
            }
        });
    }

    /**
     * Validates the input, builds a new RecRowZ and saves it, either at once or after a question
     * when it exceeds the remainder. Each failed check shows a message for the named field and
     * returns that result. The quantity checks use the base-unit value from getQuantity. Returns
     * true once a save or question has been started, not when the save has finished.
     */
    private boolean saveAndFinish() {
        try {
            final BigDecimal quantity = getQuantity();
            // Check quantity
            if (quantity == null) return Utils.showAsyncNovalid(this, "Zadajte množstvo", editQuantity);
            // Zero passes; only negative quantities are refused. The following scale check
            // compares numerically: 1.5 equals 1.500 and passes, while 1.2345 rounds to 1.235 and
            // is refused. An empty place is then refused only while the place editor is enabled.
            if (quantity.signum() < 0)
                return Utils.showAsyncNovalid(this, "Množstvo musí byť kladné", editQuantity);
            // Cut number of quantity decimal digits and look if something is lost.
            if (quantity.compareTo(quantity.setScale(QUANTITY_SCALE, RoundingMode.HALF_UP)) != 0)
                return Utils.showAsyncNovalid(this, "Množstvo môže mať maximálne " + String.valueOf(QUANTITY_SCALE) + " desatiny", editQuantity);
            // Check other fields
            if (Utils.isEmpty(editPlace) && editPlace.isEnabled()) return Utils.showAsyncNovalid(this, "Zadajte miesto", editPlace);
            // Compose new values
            final RecRowZ saveZ = new RecRowZ();
            // id and idrow come from origZ, so an update addresses the same row. Empty text fields
            // become null through Utils.emptyToNull, so they compare equal to absent original
            // values.
            saveZ.iditem = item.id;
            saveZ.idrow = this.origZ.idrow;
            saveZ.id = this.origZ.id;
            saveZ.receive = origZ.receive;
            saveZ.quantity = quantity;
            saveZ.batch = Utils.emptyToNull(editBatch.getText().toString());
            saveZ.made = Utils.dateFromText(editMade.getText());
            saveZ.expire = Utils.dateFromText(editExpire.getText());
            saveZ.sscc = Utils.emptyToNull(editSscc.getText().toString());
            saveZ.place = Utils.emptyToNull(editPlace.getText().toString());
            saveZ.notice = Utils.emptyToNull(editNotice.getText().toString());

            // Check dates
            if (!Utils.isEmpty(editMade) && (saveZ.made == null))
                return Utils.showAsyncNovalid(this, "Dátum výroby nie je v formáte rr.mm.yyyy", editMade);
            // Non-empty date text that dateFromText cannot parse is refused here, after saveZ was
            // filled, because the parsed value is what gets tested. The order check below applies
            // only when both dates exist, and equal dates pass.
            if (!Utils.isEmpty(editExpire) && (saveZ.expire == null))
                return Utils.showAsyncNovalid(this, "Dátum spotreby nie je v formáte rr.mm.yyyy", editExpire);

            if ((saveZ.made != null) && (saveZ.expire != null)) {
                if (saveZ.made.compareTo(saveZ.expire) > 0)
                    return Utils.showAsyncNovalid(this, "Dátum výroby je po dátume spotreby", editExpire);
            }

            // Check if something has changed
            if (!modeInsert && saveZ.quantity.compareTo(origZ.quantity) == 0 && Utils.equals(saveZ.batch, origZ.batch) && Utils.equals(saveZ.made, origZ.made) && Utils.equals(saveZ.expire, origZ.expire) && Utils.equals(saveZ.sscc, origZ.sscc) && Utils.equals(saveZ.place, origZ.place) && Utils.equals(saveZ.notice, origZ.notice))
                return Utils.showAsyncMsgError(RowZActivity.this, "Žiaden údaj sa nezmenil");

            // Before this, an update equal to origZ in every edited field is refused; inserts skip
            // that check. With remainder 10, a quantity of 12 asks first, while 10 or less, or no
            // remainder, saves at once.
            if (this.remainder != null && this.remainder.compareTo(saveZ.quantity) < 0) {
                Utils.showAsyncAsk(RowZActivity.this, "Zadané množstvo presiahlo zostatok " + Utils.formatQuantity(remainder) + ".\nNaozaj si želáte uložiť tento záznam?",
                        new Runnable() {
                            @Override
                            public void run() {
                                saveAsyncAndFinish(saveZ);
                            }
                        });
            } else {
                saveAsyncAndFinish(saveZ);
            }
            return true;
        } catch (Throwable e) {
            Utils.showAsyncException(RowZActivity.this, e);
            return false;
        }
    }

    /**
     * Returns both ids and the operation name with RESULT_OK, then closes the activity.
     */
    private void exit(String operation) {
        Intent intent = new Intent();
        intent.putExtra(EXTRAS_INOUT_IDROW, this.origZ.idrow);
        intent.putExtra(EXTRAS_INOUT_ID, this.origZ.id);
        intent.putExtra(EXTRAS_OUT_OPERATION, operation);
        this.setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The id returned by sendSklRowZ replaces origZ.id, and exit then reports it. onSuccess tells
     * insert from update by saveZ.id, which holds the id from before the save, so a new row
     * reports inserted even though origZ.id is now set.
     */
    private void saveAsyncAndFinish(final RecRowZ saveZ) {
        new AsyncTaskWait(RowZActivity.this, "Uloženie záznamu") {
            @Override
            protected void work() throws Exception {
                DataSettings settings = DataSettings.get(getActivity());
                DataRest api = new DataRest();
                RowZActivity.this.origZ.id = api.sendSklRowZ(settings, saveZ);
            }

            @Override
            protected void onSuccess() {
                exit(Utils.isEmpty(saveZ.id) ? OPERATION_INSERTED : OPERATION_UPDATED);
            }
        }.execute();
    }

    /**
     * Sends the delete for origZ.id and then reports deleted. The delete button is hidden in
     * insert mode, so this runs only for a row with an id.
     */
    private void deleteAsyncAndFinish() {
        new AsyncTaskWait(RowZActivity.this, "Zmazanie záznamu") {
            @Override
            protected void work() throws Exception {
                DataSettings settings = DataSettings.get(getActivity());
                DataRest api = new DataRest();
                api.deleteSklRowZ(settings, RowZActivity.this.origZ.id);
            }

            @Override
            protected void onSuccess() {
                exit(OPERATION_DELETED);
            }
        }.execute();
    }

}
