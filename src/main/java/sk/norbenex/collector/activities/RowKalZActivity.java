/*
 * Lets the user edit one stock-movement row of a document for a single item, covering direction,
 * quantity, batch, production and expiry dates, place and notice, and sends it to the server or
 * deletes it there. onCreate copies the intent extras into origZ and item, sets up the views, and
 * keeps the base, package and pallet quantity fields in step through text watchers. Scanned
 * barcodes and picker results fill the form. Saving validates the form and checks that something
 * changed. It may warn about the document remainder or the stock at the place, then stores the row
 * in the background and finishes with an operation code for the caller.
 */
package sk.norbenex.collector.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

import sk.norbenex.collector.AsyncTaskWait;
import sk.norbenex.collector.Barcode;
import sk.norbenex.collector.DataRest;
import sk.norbenex.collector.DataSql;
import sk.norbenex.collector.GtinAssigner;
import sk.norbenex.collector.Gtins;
import sk.norbenex.collector.R;
import sk.norbenex.collector.Scanner;
import sk.norbenex.collector.Utils;
import sk.norbenex.collector.data.BarcodeData;
import sk.norbenex.collector.data.BarcodeInfo;
import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.QuantitySettings;
import sk.norbenex.collector.data.RecItemRs;
import sk.norbenex.collector.data.RecRowZ;

/**
 * origZ keeps the row exactly as it arrived and is compared with a freshly built RecRowZ on save.
 * item holds the units and package and pallet sizes used to convert between the quantity fields.
 * Both are filled once in onCreate.
 */
public final class RowKalZActivity extends AppCompatActivity {
    private static final String TAG = "RowKalZActivity";

    /**
     * The IN, INOUT or OUT part of each key tells whether onCreate reads it, exit writes it back,
     * or both.
     */
    public static final String EXTRAS_IN_FOR_HEAD = "is_head";
    public static final String EXTRAS_IN_ITEM_ID = "item_id";
    public static final String EXTRAS_IN_ITEM_NAME = "item_name";
    public static final String EXTRAS_IN_ITEM_UNIT = "item_unit";
    public static final String EXTRAS_IN_ITEM_PCK_UNIT = "item_pck_unit";
    public static final String EXTRAS_IN_ITEM_PCK_VALUE = "item_pck_value";
    public static final String EXTRAS_IN_ITEM_PAL_UNIT = "item_pal_unit";
    public static final String EXTRAS_IN_ITEM_PAL_VALUE = "item_pal_value";
    public static final String EXTRAS_IN_ITEM_FLAGS = "item_flags";
    /**
     * The key is spelled exactly as onCreate reads it, so callers must put the quantity under this
     * same string.
     */
    public static final String EXTRAS_IN_QUANTITY = "quantinty";
    public static final String EXTRAS_IN_BATCH = "batch";
    public static final String EXTRAS_IN_MADE = "made";
    public static final String EXTRAS_IN_EXPIRE = "expire";
    /**
     * An empty or missing id turns on insert mode: the delete button is hidden and saving always
     * counts as a change.
     */
    public static final String EXTRAS_INOUT_ID = "id";
    public static final String EXTRAS_INOUT_IDROW = "idrow";
    public static final String EXTRAS_INOUT_IDDOC = "iddoc";
    public static final String EXTRAS_IN_RECEIVE = "receive";
    public static final String EXTRAS_IN_STORE = "store";
    public static final String EXTRAS_IN_PLACE = "place";
    public static final String EXTRAS_IN_NOTICE = "notice";
    public static final String EXTRAS_OUT_OPERATION = "operation";
    /**
     * Passed to initQuantity. The value 2 fills the pallet field if the item has a pallet, 1 fills
     * the package field if it has a package, and anything else fills the base field. It defaults
     * to 0 when the extra is missing.
     */
    public static final String EXTRAS_IN_INITIAL_PACKING = "initial_packing"; // -1, 0-piecies, 1-packing, 2 pallet
    /**
     * Checked only when saving an issue (receive unchecked); a quantity above it asks for
     * confirmation instead of blocking.
     */
    public static final String EXTRAS_IN_REMAINDER = "remainder";

    // po pridani, zmene, zmazani
    public static final String OPERATION_INSERTED = "inserted";
    public static final String OPERATION_UPDATED = "updated";
    public static final String OPERATION_DELETED = "deleted";

    /**
     * onActivityResult matches these codes to send each picker result to rsSelected,
     * placeInSelected or placeOutSelected.
     */
    private static final int REQ_RS_SELECT = 1;
    private static final int REQ_PLACE_IN_SELECT = 2;
    private static final int REQ_PLACE_OUT_SELECT = 3;

    // tovar
    private final RecItemRs item = new RecItemRs();
    // nacitavane data z intentu
    private final RecRowZ origZ = new RecRowZ();
    // rezim ak ID je prazdne, tak sa vklada novy zaznam
    private boolean modeInsert;
    // hlavicka alebo riadok
    private boolean forHead;
    // zostatkove mnozstvo v doklade
    private BigDecimal remainder;
    // ID dokladu
    private String iddoc;

    /**
     * Loaded in onCreate and toggled from the menu. pckEnabled and palEnabled decide whether the
     * package and pallet fields are shown, labelled and preferred for focus.
     */
    private QuantitySettings quantitySettings;

    // SQL database
    private final DataSql sql = new DataSql();

    // scanner
    private final Scanner scanner = new Scanner();
    // scanner recognition
    private final Barcode barcode = new Barcode();
    // barcode data for transfer to interface
    private final BarcodeData transferBarcodeData = new BarcodeData();

    private TextView textQuantityBase;
    private TextView textQuantityPck;
    private TextView textQuantityPal;
    private EditText editQuantityBase;
    private EditText editQuantityPck;
    private EditText editQuantityPal;

    // views, po ktorych sa da ist aby sa nakopirovalo z RS k nim
    private RadioButton rbStockReceive;
    private RadioButton rbStockIssue;
    private Button btnRs;
    private TextView textBatch;
    private EditText editBatch;
    private Button btnMade;
    private TextView textMade;
    private EditText editMade;
    private Button btnExpire;
    private TextView textExpire;
    private EditText editExpire;
    private Button btnPlace;
    private TextView textPlace;
    private EditText editPlace;
    private EditText editNotice;

    // Views for labels
    private TextView textIditem;
    private TextView textItemName;

    private MenuItem mnuRowShowPck;
    private MenuItem mnuRowShowPal;


    /**
     * Holds the quantity fields whose watcher must stay silent while
     * setQuantityWithoutChangeListener writes to them. Without it, a recalculation would trigger
     * the other watchers, and they would write back into the field being edited.
     */
    private final HashSet<EditText> listenerBlocked = new HashSet<>(3);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_rowz_kal);
            Log.d(TAG, "Create");

            // Opened here and closed in onDestroy; barcode lookups and GTIN assignment use it
            // while the screen lives.
            sql.open(this);

            quantitySettings = QuantitySettings.get(this);
            // parametre komponenty
            Intent intent = getIntent();
            forHead = intent.getBooleanExtra(EXTRAS_IN_FOR_HEAD, false);
            iddoc = intent.getStringExtra(EXTRAS_INOUT_IDDOC);
            origZ.idrow = intent.getStringExtra(EXTRAS_INOUT_IDROW);
            origZ.id = intent.getStringExtra(EXTRAS_INOUT_ID);
            origZ.iditem = intent.getStringExtra(EXTRAS_IN_ITEM_ID);
            origZ.receive = intent.getBooleanExtra(EXTRAS_IN_RECEIVE, false);
            origZ.quantity = Utils.numFromStr(intent.getStringExtra(EXTRAS_IN_QUANTITY));
            origZ.batch = intent.getStringExtra(EXTRAS_IN_BATCH);
            // Dates arrive as text and are parsed; text that cannot be parsed leaves a null date
            // in origZ.
            origZ.made = Utils.dateFromText(intent.getStringExtra(EXTRAS_IN_MADE));
            origZ.expire = Utils.dateFromText(intent.getStringExtra(EXTRAS_IN_EXPIRE));
            origZ.store = intent.getStringExtra(EXTRAS_IN_STORE);
            origZ.place = intent.getStringExtra(EXTRAS_IN_PLACE);
            origZ.notice = intent.getStringExtra(EXTRAS_IN_NOTICE);
            // tovar
            item.id = intent.getStringExtra(EXTRAS_IN_ITEM_ID);
            item.name = intent.getStringExtra(EXTRAS_IN_ITEM_NAME);
            item.unit = intent.getStringExtra(EXTRAS_IN_ITEM_UNIT);
            item.pckunit = intent.getStringExtra(EXTRAS_IN_ITEM_PCK_UNIT);
            item.pckvalue = intent.getIntExtra(EXTRAS_IN_ITEM_PCK_VALUE, 0);
            item.palunit = intent.getStringExtra(EXTRAS_IN_ITEM_PAL_UNIT);
            item.palvalue = intent.getIntExtra(EXTRAS_IN_ITEM_PAL_VALUE, 0);
            item.flags = intent.getStringExtra(EXTRAS_IN_ITEM_FLAGS);
            // inicial packing
            int initialPacking = intent.getIntExtra(EXTRAS_IN_INITIAL_PACKING, 0);
            remainder = Utils.numFromStr(intent.getStringExtra(EXTRAS_IN_REMAINDER));
            modeInsert = Utils.isEmpty(origZ.id);

            // views
            textIditem = findViewById(R.id.textIditem);
            textItemName = findViewById(R.id.textItemName);
            rbStockReceive = findViewById(R.id.rbStockReceive);
            rbStockIssue = findViewById(R.id.rbStockIssue);
            textQuantityBase = findViewById(R.id.textQuantityBase);
            textQuantityPck = findViewById(R.id.textQuantityPck);
            textQuantityPal = findViewById(R.id.textQuantityPal);
            textBatch = findViewById(R.id.textBatch);
            textMade = findViewById(R.id.textMade);
            textExpire = findViewById(R.id.textExpire);
            textPlace = findViewById(R.id.textPlace);

            editQuantityBase = findViewById(R.id.editQuantityBase);
            editQuantityPck = findViewById(R.id.editQuantityPck);
            editQuantityPal = findViewById(R.id.editQuantityPal);
            editBatch = findViewById(R.id.editBatch);
            editMade = findViewById(R.id.editMade);
            editExpire = findViewById(R.id.editExpire);
            editPlace = findViewById(R.id.editPlace);

            editNotice = findViewById(R.id.editNotice);

            // Batch and place are forced to capitals, so typed values match the capitalised values
            // from scans and pickers.
            Utils.addFilterAllCaps(editBatch);
            Utils.addFilterAllCaps(editPlace);
            Utils.setMultiLine(editNotice);

            btnRs = findViewById(R.id.btnRs);
            btnRs.setOnClickListener(v -> selectRs());

            btnMade = findViewById(R.id.btnMade);
            btnMade.setOnClickListener(v -> Utils.showDatePicker(this, editMade));

            btnExpire = findViewById(R.id.btnExpire);
            btnExpire.setOnClickListener(v -> Utils.showDatePicker(this, editExpire));

            btnPlace = findViewById(R.id.btnPlace);
            btnPlace.setOnClickListener(v -> selectPlace());

            Button btnDelete = findViewById(R.id.btnDelete);
            btnDelete.setOnClickListener(v -> delete());
            // Only existing rows can be deleted, so deleteAsyncAndFinish is only reachable when
            // origZ.id is not empty.
            if (modeInsert)
                btnDelete.setVisibility(View.GONE);

            Button btnSave = findViewById(R.id.btnSave);
            btnSave.setOnClickListener(v -> saveAndFinish());


            // These calls run before the watchers are attached. That way the texts set in
            // enableQuantityFieldsByItem and setPlaceBatchMadeExpire do not start any
            // recalculation.
            reshowQuantityFieldsByCfg();
            showDataOnCreate();
            // Only enabled fields are filled, so showDataOnCreate must run first, because it
            // enables or disables them by the item's flags.
            setPlaceBatchMadeExpire(origZ.place, origZ.batch, origZ.made, origZ.expire);
            // uprava mnozstva
            editQuantityBase.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (canTextChangedListener(editQuantityBase))
                        recalcFromBase();
                }
            });
            editQuantityPck.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (canTextChangedListener(editQuantityPck))
                        recalcFromPck();
                }
            });
            editQuantityPal.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (canTextChangedListener(editQuantityPal))
                        recalcFromPal();
                }
            });
            scanner.setListener(this::onReceivedBarcode);

            // Runs after the watchers are attached, so writing the initial quantity into one field
            // also fills the other two through that field's watcher.
            initQuantity(origZ.quantity, initialPacking);
            // nastavi focus
            Utils.firstFocus(getDefaultQuantityField());
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "Resume");
        // The scanner is resumed and paused together with the activity, so scans are only
        // delivered while the screen is in front.
        scanner.onResume(this);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "Pause");
        super.onPause();
        scanner.onPause(this);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "Destroy");
        super.onDestroy();
        sql.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves the form as it was.
        if (resultCode != Activity.RESULT_OK)
            return;
        try {
            if (requestCode == REQ_RS_SELECT)
                rsSelected(data);
            else if (requestCode == REQ_PLACE_IN_SELECT)
                placeInSelected(data);
            else if (requestCode == REQ_PLACE_OUT_SELECT)
                placeOutSelected(data);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_row, menu);
        mnuRowShowPck = menu.findItem(R.id.mnuRowShowPck);
        // The check marks show the stored settings, so the menu matches the fields that are
        // visible.
        mnuRowShowPck.setChecked(quantitySettings.pckEnabled);
        mnuRowShowPal = menu.findItem(R.id.mnuRowShowPal);
        mnuRowShowPal.setChecked(quantitySettings.palEnabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            if (id == R.id.mnuRowShowPck) {
                // The toggle is saved at once so it lasts beyond this screen. Only visibility is
                // refreshed; labels and enabled states still come from enableQuantityFieldsByItem
                // in onCreate.
                quantitySettings.pckEnabled = !quantitySettings.pckEnabled;
                quantitySettings.save(this);
                reshowQuantityFieldsByCfg();
                mnuRowShowPck.setChecked(quantitySettings.pckEnabled);
            } else if (id == R.id.mnuRowShowPal) {
                quantitySettings.palEnabled = !quantitySettings.palEnabled;
                quantitySettings.save(this);
                reshowQuantityFieldsByCfg();
                mnuRowShowPal.setChecked(quantitySettings.palEnabled);
            }
            return true;
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
            return false;
        }
    }

    // event od scannera
    private boolean onReceivedBarcode(String codestr) {
        try {
            // Scans that arrive while this activity may not receive them are ignored with false.
            if (!scanner.checkActivityCanReceiveBarcode())
                return false;
            barcode.setBarcode(codestr);

            /*** ZISTOVANIE DAT Z CIAROVEHO KODU ***/
            if (barcode.isError())
                return Utils.showAsyncMsgError(this, barcode.getError());

            Gtins gtins = barcode.loadGtins();
            // A code with no GTIN can still carry place, batch, dates or quantity. If
            // useBarcodeDataOther writes nothing it returns null, and the scan is reported as
            // having no usable data.
            if (gtins == null) {
                transferBarcodeData.load(barcode);
                View lastView = useBarcodeDataOther(transferBarcodeData);
                if (lastView == null)
                    return Utils.showAsyncMsgError(this, "\u010ciarov\u00fd k\u00f3d nem\u00e1 GTIN ani \u017eiadne dopl\u0148uj\u00face \u00fadaje");
                else {
                    lastView.requestFocus();
                    return true;
                }
            }

            /*** ZISTOVANIE INFO O TOVARE ***/
            BarcodeInfo info = sql.loadBarcodeInfo(gtins);
            if (info == null)
                return assignGtinWithAsk(gtins);
            else if (info.many) {
                info = sql.loadBarcodeInfo(gtins, item.id);
                if (info == null)
                    return Utils.showAsyncMsgError(this, "\u010ciarov\u00fd k\u00f3d m\u00e1 viac tovarov ale \u017eiaden z nich nie je " + item.id);
            } else if (!info.iditem.equals(item.id))
                return Utils.showAsyncMsgError(this, "\u010ciarov\u00fd k\u00f3d je pre tovar " + info.iditem + ", vy\u017eaduje sa v\u0161ak tovar " + item.id);

            /*** PRENOS ZISTENYCH DAT ***/
            transferBarcodeData.load(barcode);
            // info.packing picks the quantity field. For example, a code registered with packing 1
            // that carries quantity 2 writes 2 into the package field when the item has a package,
            // and that field's watcher then fills the base and pallet fields.
            if (!useBarcodeDataWithPacking(transferBarcodeData, info.packing))
                return Utils.showAsyncMsgError(this, "\u010ciarov\u00fd k\u00f3d je pre spr\u00e1vny tovar ale nem\u00e1 \u017eiadne dopl\u0148uj\u00face \u00fadaje");
            return true;
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
            return false;
        }
    }

    /**
     * Only a single GTIN can be offered for assignment; a scan yielding several is rejected. Once
     * the question is shown the method returns true, and the assignment runs only if the user
     * confirms.
     */
    private boolean assignGtinWithAsk(Gtins gtins) throws Exception {
        if (gtins.getList().size() > 1) {
            Utils.showAsyncMsgError(this, "Nen\u00e1jden\u00fd tovar s \u010diarov\u00fdm k\u00f3dom " + gtins.getStringShow());
            return false;
        }
        final String assignGtin = gtins.getList().get(0);
        Utils.showAsyncAsk(this, "Nen\u00e1jden\u00fd tovar s \u010diarov\u00fdm k\u00f3dom " + assignGtin + ".\n\u017del\u00e1te si \u010diarov\u00fd k\u00f3d prideli\u0165 k tovaru " + item.id + "?", () -> assignGtin(assignGtin, item.id));
        return true;
    }

    private void assignGtin(String gtin, String iditem) {
        try {
            // Runs from the confirmation callback, so its exceptions are caught here rather than
            // in onReceivedBarcode.
            GtinAssigner.assignAsyncWithSelectPacking(this, sql, gtin, iditem);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * Quantity takes precedence. When the scan carries a quantity, the place, batch and dates from
     * the same scan are not applied. Only when it has no quantity are those values written to the
     * enabled fields. The result is true if anything was written.
     */
    private boolean useBarcodeDataWithPacking(BarcodeData bd, int barcodePacking) {
        boolean used = false;
        if (bd.quantity != null) {
            initQuantity(bd.quantity, barcodePacking);
            used = true;
        }
        if (!used) {
            if (setPlaceBatchMadeExpire(bd.place, bd.batch, bd.made, bd.expire))
                used = true;
        }
        return used;
    }

    /**
     * Writes each present value to its enabled field and returns the last field written, in the
     * order place, expire, made, batch, quantity, so the caller focuses the latest one. The
     * quantity is written regardless of enabled state and always goes to the base field, because
     * initQuantity receives packing 0.
     */
    private View useBarcodeDataOther(BarcodeData bd) {
        View lastView = null;
        if (bd.place != null && editPlace.isEnabled()) {
            editPlace.setText(bd.place);
            lastView = editPlace;
        }
        if (bd.expire != null && editExpire.isEnabled()) {
            editExpire.setText(Utils.dateToText(bd.expire));
            lastView = editExpire;
        }
        if (bd.made != null && editMade.isEnabled()) {
            editMade.setText(Utils.dateToText(bd.made));
            lastView = editMade;
        }
        if (bd.batch != null && editBatch.isEnabled()) {
            editBatch.setText(bd.batch);
            lastView = editBatch;
        }
        if (bd.quantity != null) {
            lastView = initQuantity(bd.quantity, 0);
        }
        return lastView;
    }

    /**
     * Returns true if any field was written. Null values and disabled fields are skipped, so an
     * all-null call leaves the form unchanged and returns false.
     */
    private boolean setPlaceBatchMadeExpire(String place, String batch, Date made, Date expire) {
        boolean used = false;
        if (place != null && editPlace.isEnabled()) {
            editPlace.setText(place);
            used = true;
        }
        if (batch != null && editBatch.isEnabled()) {
            editBatch.setText(batch);
            used = true;
        }
        if (made != null && editMade.isEnabled()) {
            editMade.setText(Utils.dateToText(made));
            used = true;
        }
        if (expire != null && editExpire.isEnabled()) {
            editExpire.setText(Utils.dateToText(expire));
            used = true;
        }
        return used;
    }

    private void showDataOnCreate() {
        textIditem.setText(item.id);
        textItemName.setText(item.name);

        editNotice.setText(origZ.notice);


        // The two radio buttons are set to opposite states; on save, receive is read only from
        // rbStockReceive.
        rbStockReceive.setChecked(origZ.receive);
        rbStockIssue.setChecked(!origZ.receive);
        // For a head row the direction is fixed and the stock picker is hidden;
        // checkRsQuantityAsyncAndSaveAndFinish also skips the stock check for head rows.
        if (forHead) {
            rbStockReceive.setEnabled(false);
            rbStockIssue.setEnabled(false);
            btnRs.setVisibility(View.GONE);
        }

        enableQuantityFieldsByItem();

        // setVisible hides and disables together. Later isEnabled checks in save validation and
        // barcode handling therefore treat hidden fields as neither required nor fillable.
        setVisible(item.canBatch(), textBatch, editBatch);
        setVisible(item.canMade(), textMade, editMade, btnMade);
        setVisible(item.canExpire(), textExpire, editExpire, btnExpire);
        setVisible(item.canPlace(), textPlace, editPlace, btnPlace);
    }

    /**
     * Changes visibility only; the enabled state and labels of these fields come from
     * enableQuantityFieldsByItem.
     */
    private void reshowQuantityFieldsByCfg() {
        textQuantityPck.setVisibility(quantitySettings.pckEnabled ? View.VISIBLE : View.GONE);
        editQuantityPck.setVisibility(quantitySettings.pckEnabled ? View.VISIBLE : View.GONE);
        textQuantityPal.setVisibility(quantitySettings.palEnabled ? View.VISIBLE : View.GONE);
        editQuantityPal.setVisibility(quantitySettings.palEnabled ? View.VISIBLE : View.GONE);
    }

    private void enableQuantityFieldsByItem() {
        // Cleared while no watcher is attached yet, so the other quantity fields are not
        // recalculated here.
        editQuantityBase.setText(null);
        textQuantityBase.setText(item.getUnit());

        if (quantitySettings.pckEnabled) {
            boolean hasPackage = item.hasPackage();
            // The label shows the package unit with its size in base units, joined by a no-break
            // space. An item without a package gets a fixed text instead, and its package field is
            // disabled.
            textQuantityPck.setText(hasPackage ? item.getPckUnit() + " (" + item.pckvalue + "\u00a0" + item.getUnit() + ")" : "nem\u00e1 balenia");
            textQuantityPck.setEnabled(hasPackage);
            editQuantityPck.setEnabled(hasPackage);
        }
        if (quantitySettings.palEnabled) {
            boolean hasPallet = item.hasPallet();
            textQuantityPal.setText(hasPallet ? item.getPalUnit() + " (" + item.palvalue + "\u00a0" + item.getUnit() + ")" : "nem\u00e1 palety");
            textQuantityPal.setEnabled(hasPallet);
            editQuantityPal.setEnabled(hasPallet);
        }
    }

    /**
     * Public and static, so it needs no activity state; each view's enabled state always follows
     * its visibility.
     */
    public static void setVisible(boolean visible, View... views) {
        for (View view : views) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
            view.setEnabled(visible);
        }
    }

    /**
     * Prefers pallets, then packages, then base units. The package and pallet fields count only if
     * they are both configured and enabled for this item.
     */
    private EditText getDefaultQuantityField() {
        if (quantitySettings.palEnabled && editQuantityPal.isEnabled())
            return editQuantityPal;
        if (quantitySettings.pckEnabled && editQuantityPck.isEnabled())
            return editQuantityPck;
        return editQuantityBase;
    }

    /**
     * Returns the field written, so callers can move focus to it. For example, packing 2 for an
     * item without a pallet falls through to the base field. The write is not blocked, so that
     * field's watcher fills the other two.
     */
    private EditText initQuantity(BigDecimal total, int packing) {
        EditText editZ;
        if (packing == -1) {
            editZ = editQuantityBase;
        } else if (packing == 2 && item.hasPallet()) {
            editZ = editQuantityPal;
        } else if (packing == 1 && item.hasPackage()) {
            editZ = editQuantityPck;
        } else {
            editZ = editQuantityBase;
        }
        editZ.setText(Utils.formatQuantity(total));
        return editZ;
    }

    private void setQuantityWithoutChangeListener(final EditText editText, BigDecimal value) {
        final String text = Utils.formatQuantity(value);
        // Skipping equal text avoids needless cursor jumps. The field is listed only for the
        // duration of setText, because the watcher runs synchronously inside it, and finally
        // removes it even if setText throws.
        if (Utils.equals(editText.getText(), text))
            return;
        try {
            listenerBlocked.add(editText);
            editText.setText(text);
        } finally {
            listenerBlocked.remove(editText);
        }
    }

    /**
     * False only while setQuantityWithoutChangeListener is writing to this field.
     */
    private boolean canTextChangedListener(EditText editText) {
        return !listenerBlocked.contains(editText);
    }

    /**
     * Package and pallet counts are both derived from the base quantity through item's conversions
     * and written without triggering their own watchers.
     */
    private void recalcFromBase() {
        final BigDecimal quantity = Utils.numFromStr(editQuantityBase.getText());
        final BigDecimal quantityPck = item.calcPackagesDecimal(quantity);
        final BigDecimal quantityPal = item.calcPalletsDecimal(quantity);
        setQuantityWithoutChangeListener(editQuantityPck, quantityPck);
        setQuantityWithoutChangeListener(editQuantityPal, quantityPal);
    }

    private void recalcFromPck() {
        final BigDecimal quantityPck = Utils.numFromStr(editQuantityPck.getText());
        // Pallets are derived from the recomputed base quantity rather than from the package
        // count, so both derived fields rest on the same base value.
        final BigDecimal quantity = item.calcQuantityFromPackages(quantityPck);
        final BigDecimal quantityPal = item.calcPalletsDecimal(quantity);
        setQuantityWithoutChangeListener(editQuantityBase, quantity);
        setQuantityWithoutChangeListener(editQuantityPal, quantityPal);
    }

    private void recalcFromPal() {
        final BigDecimal quantityPal = Utils.numFromStr(editQuantityPal.getText());
        // The base quantity is computed first and packages are derived from it, just as in
        // recalcFromPck.
        final BigDecimal quantity = item.calcQuantityFromPallets(quantityPal);
        final BigDecimal quantityPck = item.calcPackagesDecimal(quantity);
        setQuantityWithoutChangeListener(editQuantityBase, quantity);
        setQuantityWithoutChangeListener(editQuantityPck, quantityPck);
    }



    /**
     * Opens the stock picker for the current store and item. For a receipt it also passes the
     * document id and row id; for an issue it passes only store and item data.
     */
    private void selectRs() {
        try {
            Intent intent = new Intent(this, RsActivity.class);
            intent.putExtra("store", origZ.store);
            intent.putExtra("item_id", item.id);
            intent.putExtra("item_name", item.name);
            intent.putExtra("item_unit", item.unit);
            intent.putExtra("item_pck_unit", item.pckunit);
            intent.putExtra("item_pck_value", item.pckvalue);
            intent.putExtra("item_pal_unit", item.palunit);
            intent.putExtra("item_pal_value", item.palvalue);
            intent.putExtra("item_flags", item.flags);
            if (rbStockReceive.isChecked()) {
                intent.putExtra("kaldocid", iddoc);
                intent.putExtra("zid", origZ.id);
            }
            startActivityForResult(intent, REQ_RS_SELECT);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * Batch and dates are copied as text straight into the fields, without parsing. The place is
     * taken only when issuing; for a receipt the place field keeps its value.
     */
    private void rsSelected(Intent data) throws Exception {
        String s = data.getStringExtra("batch");
        editBatch.setText(s);
        s = data.getStringExtra("made");
        editMade.setText(s);
        s = data.getStringExtra("expire");
        editExpire.setText(s);
        if (!rbStockReceive.isChecked()) {
            s = data.getStringExtra("place");
            editPlace.setText(s);
        }
    }

    /**
     * The direction picks the place picker. Receipts get the list of places to put goods in, with
     * basic item data. Issues get the list of places to take from, with the packing and flag data
     * too.
     */
    private void selectPlace() {
        try {
            if (rbStockReceive.isChecked()) {
                Intent intent = new Intent(this, PlacesInActivity.class);
                intent.putExtra("choose", true);
                intent.putExtra("store", origZ.store);
                intent.putExtra("item_id", item.id);
                intent.putExtra("item_name", item.name);
                intent.putExtra("item_unit", item.unit);
                startActivityForResult(intent, REQ_PLACE_IN_SELECT);
            } else {
                Intent intent = new Intent(this, PlacesOutActivity.class);
                intent.putExtra("choose", true);
                intent.putExtra("store", origZ.store);
                intent.putExtra("item_id", item.id);
                intent.putExtra("item_name", item.name);
                intent.putExtra("item_unit", item.unit);
                intent.putExtra("item_pck_unit", item.pckunit);
                intent.putExtra("item_pck_value", item.pckvalue);
                intent.putExtra("item_pal_unit", item.palunit);
                intent.putExtra("item_pal_value", item.palvalue);
                intent.putExtra("item_flags", item.flags);
                startActivityForResult(intent, REQ_PLACE_OUT_SELECT);
            }
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    private void placeInSelected(Intent data) throws Exception {
        String s = data.getStringExtra("place");
        editPlace.setText(s);
        editPlace.requestFocus();
    }

    private void placeOutSelected(Intent data) throws Exception {
        String s = data.getStringExtra("place");
        editPlace.setText(s);
        editPlace.requestFocus();
    }

    /**
     * Deletion happens only after the user confirms.
     */
    private void delete() {
        Utils.showAsyncAsk(this, "Naozaj si \u017eel\u00e1te zmaza\u0165 z\u00e1znam?", this::deleteAsyncAndFinish);
    }

    /**
     * Checks run in a fixed order: the quantity's presence, sign and decimals; required enabled
     * fields; date parsing and date order; whether anything changed; then the remainder and stock
     * checks. Each failure shows a message tied to its field and returns its result. True means
     * the save flow has started, not that it has finished.
     */
    private boolean saveAndFinish() {
        try {
            BigDecimal quantity = Utils.numFromStr(editQuantityBase.getText());
            // ak je prazdne - chyba
            if (quantity == null || quantity.signum() == 0)
                return Utils.showAsyncNovalid(this, "Zadajte mno\u017estvo", editQuantityBase);
            // skontroluj mnozstvo
            if (quantity.signum() < 0)
                return Utils.showAsyncNovalid(this, "Mno\u017estvo mus\u00ed by\u0165 kladn\u00e9", editQuantityBase);
            // compareTo ignores scale, so 1.5 equals 1.500 and passes, while 1.2345 differs from
            // its rounded 1.235 and is rejected.
            if (quantity.compareTo(quantity.setScale(3, RoundingMode.HALF_UP)) != 0)
                return Utils.showAsyncNovalid(this, "Mno\u017estvo m\u00f4\u017ee ma\u0165 maxim\u00e1lne 3 desatiny", editQuantityBase);

            // kontrola vstupnych poli
            if (Utils.isEmpty(editBatch) && editBatch.isEnabled())
                return Utils.showAsyncNovalid(this, "Zadajte \u0161ar\u017eu", editBatch);
            if (Utils.isEmpty(editMade) && editMade.isEnabled())
                return Utils.showAsyncNovalid(this, "Zadajte d\u00e1tum v\u00fdroby", editMade);
            if (Utils.isEmpty(editExpire) && editExpire.isEnabled())
                return Utils.showAsyncNovalid(this, "Zadajte d\u00e1tum spotreby", editExpire);
            if (Utils.isEmpty(editPlace) && editPlace.isEnabled())
                return Utils.showAsyncNovalid(this, "Zadajte miesto", editPlace);

            // id and idrow come from the original row, so an edit targets the same record, while
            // an empty id makes saveAsyncAndFinish report an insert.
            RecRowZ z = new RecRowZ();
            // preplnenie z intentu
            z.iditem = item.id;
            z.idrow = origZ.idrow;
            z.id = origZ.id;
            z.store = origZ.store;
            z.receive = rbStockReceive.isChecked();
            z.quantity = quantity;
            // Blank text becomes null, so a cleared field compares equal to a null original in the
            // change check.
            z.batch = Utils.emptyToNull(editBatch.getText().toString());
            z.made = Utils.dateFromText(editMade.getText());
            z.expire = Utils.dateFromText(editExpire.getText());
            z.place = Utils.emptyToNull(editPlace.getText().toString());
            z.notice = Utils.emptyToNull(editNotice.getText().toString());
            // kontrola modelu
            if (!Utils.isEmpty(editMade) && z.made == null)
                return Utils.showAsyncNovalid(this, "D\u00e1tum v\u00fdroby nie je v form\u00e1te rr.mm.yyyy", editMade);
            if (!Utils.isEmpty(editExpire) && z.expire == null)
                return Utils.showAsyncNovalid(this, "D\u00e1tum spotreby nie je v form\u00e1te rr.mm.yyyy", editExpire);
            // A production date later than the current moment is rejected, as is a production date
            // after the expiry date.
            if (z.made != null && z.made.compareTo(new Date()) > 0)
                return Utils.showAsyncNovalid(this, "D\u00e1tum v\u00fdroby je nov\u0161\u00ed ako aktu\u00e1lny de\u0148", editMade);
            if (z.made != null && z.expire != null && z.made.compareTo(z.expire) > 0)
                return Utils.showAsyncNovalid(this, "D\u00e1tum v\u00fdroby je po d\u00e1tume spotreby", editExpire);

            // kontrola ci sa cokolvek zmenilo
            if (modeInsert
                    || z.receive != origZ.receive
                    || z.quantity.compareTo(origZ.quantity) != 0
                    || !Utils.equals(z.batch, origZ.batch)
                    || !Utils.equals(z.made, origZ.made)
                    || !Utils.equals(z.expire, origZ.expire)
                    || !Utils.equals(z.sscc, origZ.sscc)
                    || !Utils.equals(z.place, origZ.place)
                    || !Utils.equals(z.notice, origZ.notice)) {
            } else
                return Utils.showAsyncMsgError(this, "\u017diaden \u00fadaj sa nezmenil");

            // zostatk mnozstva v pohybe
            if (remainder != null && !z.receive && remainder.compareTo(z.quantity) < 0)
                Utils.showAsyncAsk(this, "Zadan\u00e9 mno\u017estvo " + Utils.formatQuantity(z.quantity, item.getUnit())
                        + " presiahlo zostatkov\u00e9 mno\u017estvo " + Utils.formatQuantity(remainder, item.getUnit())
                                + " v doklade.\nNaozaj si \u017eel\u00e1te ulo\u017ei\u0165 z\u00e1znam?",
                        () -> checkRsQuantityAsyncAndSaveAndFinish(z));
            else
                checkRsQuantityAsyncAndSaveAndFinish(z);
            // The save continues through callbacks, so true only means no validation failed.
            return true;
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
            return false;
        }
    }

    /**
     * Returns origZ.id, which saveAsyncAndFinish overwrites with the id the server returned, so
     * after an insert the caller receives the new record's id.
     */
    private void exit(String operation) {
        Intent intent = new Intent();
        intent.putExtra(EXTRAS_INOUT_IDROW, origZ.idrow);
        intent.putExtra(EXTRAS_INOUT_ID, origZ.id);
        intent.putExtra(EXTRAS_OUT_OPERATION, operation);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void checkRsQuantityAsyncAndSaveAndFinish(final RecRowZ z) {
        // Head rows and receipts are saved directly. For issues, the server's stock at the chosen
        // place, batch and dates is read in the background and compared on the UI thread.
        if (forHead || z.receive)
            saveAsyncAndFinish(z);
        else {
            try {
                // Carries the stock quantity from the background action to the UI success action.
                final AtomicReference<BigDecimal> quantity = new AtomicReference<>();
                AsyncTaskWait a = new AsyncTaskWait(this, "Kontrola RS stavu");
                a.setActionBackground(() -> {
                    DataSettings settings = DataSettings.get(this);
                    DataRest httpData = new DataRest();
                    if (!z.receive)
                        quantity.set(httpData.readRsQuantity(settings, z.iditem, z.store, z.place, z.batch, z.made, z.expire));

                });
                a.setActionUiSuccess(() -> {
                    String msg = checkPlaceQuantity(quantity.get(), z);
                    if (msg == null)
                        saveAsyncAndFinish(z);
                    else
                        Utils.showAsyncAsk(this, msg, () -> saveAsyncAndFinish(z));
                });
                a.execute();
            } catch (Throwable e) {
                Utils.showAsyncException(this, e);
            }
        }
    }

    /**
     * True when place, batch and both dates equal the original row, meaning the edited row affects
     * the same stock record as before.
     */
    private boolean equalsRS(RecRowZ z) {
        return Utils.equals(origZ.place, z.place)
                && Utils.equals(origZ.batch, z.batch)
                && Utils.equals(origZ.made, z.made)
                && Utils.equals(origZ.expire, z.expire);
    }

    /**
     * When editing a row with the same stock data, the server's stock already includes the
     * original row, so its effect is undone first. For example, with stock 10 and an original
     * issue of 4, the comparison uses 14: issuing 12 passes with null, while issuing 15 returns a
     * confirmation message.
     */
    private String checkPlaceQuantity(BigDecimal placeQuantity, RecRowZ z) {
        if (!modeInsert && equalsRS(z)) {
            if (origZ.receive)
                placeQuantity = placeQuantity.subtract(origZ.quantity);
            else
                placeQuantity = placeQuantity.add(origZ.quantity);
        }
        if (z.quantity.compareTo(placeQuantity) > 0)
            return "Chcete vyda\u0165 " + Utils.formatQuantity(z.quantity, item.getUnit())
                    + " so zadan\u00fdmi RS \u00fadajmi. Evidovan\u00fd RS stav je " + Utils.formatQuantity(placeQuantity, item.getUnit())
                    + ".\nNaozaj si \u017eel\u00e1te ulo\u017ei\u0165 z\u00e1znam?";
        // quantity <= placeQuantity
        else
            return null;
    }

    /**
     * Sends a head row or a normal row depending on forHead and stores the returned id in
     * origZ.id. On success the operation is inserted if the row's own id was empty and updated
     * otherwise.
     */
    private void saveAsyncAndFinish(final RecRowZ z) {
        try {
            AsyncTaskWait a = new AsyncTaskWait(this, "Ulo\u017eenie z\u00e1znamu");
            a.setActionBackground(() -> {
                DataSettings settings = DataSettings.get(this);
                DataRest httpData = new DataRest();
                if (forHead)
                    origZ.id = httpData.sendKalHeadRowZ(settings, z);
                else
                    origZ.id = httpData.sendKalRowZ(settings, z);
            });
            a.setActionUiSuccess(() -> exit((Utils.isEmpty(z.id) ? OPERATION_INSERTED : OPERATION_UPDATED)));
            a.execute();
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * Deletes by origZ.id in the background and reports deleted to the caller only after the
     * server call succeeds.
     */
    private void deleteAsyncAndFinish() {
        try {
            AsyncTaskWait a = new AsyncTaskWait(this, "Zmazanie z\u00e1znamu");
            a.setActionBackground(() -> {
                DataSettings settings = DataSettings.get(this);
                DataRest httpData = new DataRest();
                httpData.deleteKalRowZ(settings, origZ.id);
            });
            a.setActionUiSuccess(() -> exit(OPERATION_DELETED));
            a.execute();
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

}
