/*
 * Edits one row that either receives or issues a quantity of a single item, sends it to a server
 * to insert, update or delete it, and returns the outcome to the caller. onCreate reads the row
 * into origZ and the item into item from the intent extras, then shows and enables fields
 * according to the item and the quantity settings. Three quantity fields (base, pack, pallet) keep
 * each other in step through text watchers. Scanned barcodes, the stock selector and the place
 * selectors fill the same form fields, and barcodes and setPlaceBatchMadeExpireSscc only touch
 * enabled ones. saveAndFinish validates the form, builds a new row and, after any confirmations,
 * saves it in the background, and exit then reports the operation together with the row ids.
 */
package sk.norbenex.collector.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashSet;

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

import static sk.norbenex.collector.Utils.calcExpiredPercent;
import static sk.norbenex.collector.Utils.dateFromText;
import static sk.norbenex.collector.Utils.dateToText;
import static sk.norbenex.collector.Utils.emptyToNull;
import static sk.norbenex.collector.Utils.firstFocus;
import static sk.norbenex.collector.Utils.formatQuantity;
import static sk.norbenex.collector.Utils.isEmpty;
import static sk.norbenex.collector.Utils.numFromStr;
import static sk.norbenex.collector.Utils.setMultiLine;
import static sk.norbenex.collector.Utils.setTextOrHide;
import static sk.norbenex.collector.Utils.showAsyncAsk;
import static sk.norbenex.collector.Utils.showAsyncException;
import static sk.norbenex.collector.Utils.showAsyncMsgError;
import static sk.norbenex.collector.Utils.showAsyncNovalid;
import static sk.norbenex.collector.Utils.showAsyncWarningsAndRun;
import static sk.norbenex.collector.Utils.showDatePicker;

public final class RowSklZActivity extends AppCompatActivity {
    private static final String TAG = "RowSklZActivity";

    /**
     * Extras keys shared with the caller. IDROW and ID are read at start and sent back by exit;
     * the IN keys are only read.
     */
    public static final String EXTRAS_INOUT_IDROW = "idrow";
    public static final String EXTRAS_INOUT_ID = "id";
    public static final String EXTRAS_IN_STORE = "store";
    public static final String EXTRAS_IN_PLACE = "place";
    public static final String EXTRAS_IN_ITEM_ID = "item_id";
    public static final String EXTRAS_IN_ITEM_NAME = "item_name";
    public static final String EXTRAS_IN_ITEM_UNIT = "item_unit";
    public static final String EXTRAS_IN_ITEM_PCK_UNIT = "item_pck_unit";
    public static final String EXTRAS_IN_ITEM_PCK_VALUE = "item_pck_value";
    public static final String EXTRAS_IN_ITEM_PAL_UNIT = "item_pal_unit";
    public static final String EXTRAS_IN_ITEM_PAL_VALUE = "item_pal_value";
    public static final String EXTRAS_IN_ITEM_WARRANTY_MONTHS = "item_warranty_months";
    public static final String EXTRAS_IN_ITEM_WARRANTY_DAYS = "item_warranty_days";
    public static final String EXTRAS_IN_ITEM_FLAGS = "item_flags";
    public static final String EXTRAS_IN_RECEIVE = "receive";
    public static final String EXTRAS_IN_QUANTITY = "quantinty";
    public static final String EXTRAS_IN_NOTICE = "notice";

    public static final String EXTRAS_IN_BATCH = "batch";
    public static final String EXTRAS_IN_MADE = "made";
    public static final String EXTRAS_IN_EXPIRE = "expire";
    public static final String EXTRAS_IN_SSCC = "sscc";

    /**
     * Packing code that initQuantity uses to pick the field for the starting quantity; it defaults
     * to 0, which selects the base field.
     */
    public static final String EXTRAS_IN_INITIAL_PACKING = "initial_packing";
    public static final String EXTRAS_IN_MIN_EXPIRE = "min_expire";
    public static final String EXTRAS_IN_QUANTITY_ORDER_OK = "quantity_order_ok";
    public static final String EXTRAS_IN_QUANTITY_ORDER_INFO = "quantity_order_info";
    public static final String EXTRAS_IN_REMAINDER = "remainder";

    /**
     * Request codes that onActivityResult uses to route each selector's result to its handler.
     */
    private static final int REQ_PLACE_IN_SELECT = 1;
    private static final int REQ_PLACE_OUT_SELECT = 2;
    private static final int REQ_RS_SELECT = 3;

    /**
     * Result extra naming which of the three operations finished; only exit sets it.
     */
    public static final String EXTRAS_OUT_OPERATION = "operation";
    public static final String OPERATION_INSERTED = "inserted";
    public static final String OPERATION_UPDATED = "updated";
    public static final String OPERATION_DELETED = "deleted";

    /**
     * Loaded once in onCreate; the menu toggles change it and save it.
     */
    private QuantitySettings quantitySettings;
    private int colorOrderInfoOk;
    private int colorOrderInfoBad;

    /**
     * True when the row arrived without an id. In that case the delete button is hidden, the
     * unchanged-data check is skipped and the save is reported as inserted.
     */
    private boolean modeInsert;

    private TextView textIditem;
    private TextView textItemName;
    private TextView textInOut;
    private TextView textMinExpire;
    private TextView textQuantityOrderInfo;

    private TextView textQuantityBase;
    private TextView textQuantityPck;
    private TextView textQuantityPal;

    private TextView textBatch;
    private EditText editBatch;
    private TextView textMade;
    private EditText editMade;
    private TextView textExpire;
    private EditText editExpire;

    private TextView textSscc;
    private EditText editSscc;
    private TextView textPlace;
    private EditText editPlace;

    private EditText editQuantityBase;
    private EditText editQuantityPck;
    private EditText editQuantityPal;

    private EditText editNotice;

    private Button btnRs;
    private Button btnMade;
    private Button btnExpire;
    private Button btnPlace;

    private MenuItem mnuRowShowPck;
    private MenuItem mnuRowShowPal;

    /**
     * Quantity fields whose text code is setting right now. Their own watchers skip recalculation
     * while they are in this set, so a change in one field is not fed back through the others in a
     * loop.
     */
    private final HashSet<EditText> listenerBlocked = new HashSet<>(3);

    /**
     * Minimum expiry percentage required on save; a negative value means there is no minimum.
     */
    private int minExpire;
    private boolean quantityOrderOk;
    private String quantityOrderInfo;

    /**
     * Quantity still left, taken from the intent. When it is non-null and smaller than the entered
     * quantity, saving asks for confirmation.
     */
    private BigDecimal remainder;

    /**
     * The row as it arrived. It is used to detect whether anything changed and to carry ids, store
     * and direction into the saved row. After a successful save its id is replaced by the one the
     * server returns.
     */
    private final RecRowZ origZ = new RecRowZ();
    /**
     * Item definition whose units, pack and pallet sizes and flags drive the conversions and
     * decide which fields are shown.
     */
    private final RecItemRs item = new RecItemRs();

    private final DataSql sql = new DataSql();
    private final Scanner scanner = new Scanner();
    private final Barcode barcode = new Barcode();
    /**
     * Reused for every scan and reloaded from barcode before each use.
     */
    private final BarcodeData transferBarcodeData = new BarcodeData();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_rowz_skl);
            Log.d(TAG, "Create");

            // Opened here and closed in onDestroy; the barcode lookups in onReceivedBarcode use
            // it.
            sql.open(this);

            quantitySettings = QuantitySettings.get(this);
            colorOrderInfoOk = ContextCompat.getColor(this, R.color.quantity_order_ok);
            colorOrderInfoBad = ContextCompat.getColor(this, R.color.quantity_order_bad);

            final Intent intent = getIntent();
            origZ.idrow = intent.getStringExtra(EXTRAS_INOUT_IDROW);
            origZ.id = intent.getStringExtra(EXTRAS_INOUT_ID);
            origZ.iditem = intent.getStringExtra(EXTRAS_IN_ITEM_ID);
            origZ.receive = intent.getBooleanExtra(EXTRAS_IN_RECEIVE, false);
            origZ.quantity = numFromStr(intent.getStringExtra(EXTRAS_IN_QUANTITY));
            origZ.batch = intent.getStringExtra(EXTRAS_IN_BATCH);
            origZ.made = dateFromText(intent.getStringExtra(EXTRAS_IN_MADE));
            origZ.expire = dateFromText(intent.getStringExtra(EXTRAS_IN_EXPIRE));
            origZ.sscc = intent.getStringExtra(EXTRAS_IN_SSCC);
            origZ.store = intent.getStringExtra(EXTRAS_IN_STORE);
            origZ.place = intent.getStringExtra(EXTRAS_IN_PLACE);
            origZ.notice = intent.getStringExtra(EXTRAS_IN_NOTICE);

            item.id = intent.getStringExtra(EXTRAS_IN_ITEM_ID);
            item.name = intent.getStringExtra(EXTRAS_IN_ITEM_NAME);
            item.unit = intent.getStringExtra(EXTRAS_IN_ITEM_UNIT);
            item.pckunit = intent.getStringExtra(EXTRAS_IN_ITEM_PCK_UNIT);
            // Pack and pallet sizes default to 0 when the extra is absent.
            item.pckvalue = intent.getIntExtra(EXTRAS_IN_ITEM_PCK_VALUE, 0);
            item.palunit = intent.getStringExtra(EXTRAS_IN_ITEM_PAL_UNIT);
            item.palvalue = intent.getIntExtra(EXTRAS_IN_ITEM_PAL_VALUE, 0);
            item.warrantyMonths = intent.getIntExtra(EXTRAS_IN_ITEM_WARRANTY_MONTHS, 0);
            item.warrantyDays = intent.getIntExtra(EXTRAS_IN_ITEM_WARRANTY_DAYS, 0);
            item.flags = intent.getStringExtra(EXTRAS_IN_ITEM_FLAGS);

            // Defaults to -1 when absent, which hides the minimum-expiry label and skips the
            // expiry warning on save.
            minExpire = intent.getIntExtra(EXTRAS_IN_MIN_EXPIRE, -1);
            quantityOrderOk = intent.getBooleanExtra(EXTRAS_IN_QUANTITY_ORDER_OK, false);
            quantityOrderInfo = intent.getStringExtra(EXTRAS_IN_QUANTITY_ORDER_INFO);

            final int initialPacking = intent.getIntExtra(EXTRAS_IN_INITIAL_PACKING, 0);
            remainder = numFromStr(intent.getStringExtra(EXTRAS_IN_REMAINDER));

            // An empty or missing id means a new row is being created.
            modeInsert = isEmpty(origZ.id);

            textIditem = findViewById(R.id.textIditem);
            textItemName = findViewById(R.id.textItemName);
            textInOut = findViewById(R.id.textInOut);
            textMinExpire = findViewById(R.id.textMinExpire);
            textQuantityOrderInfo = findViewById(R.id.textQuantityOrderInfo);

            textQuantityBase = findViewById(R.id.textQuantityBase);
            textQuantityPck = findViewById(R.id.textQuantityPck);
            textQuantityPal = findViewById(R.id.textQuantityPal);

            textBatch = findViewById(R.id.textBatch);
            textMade = findViewById(R.id.textMade);
            textExpire = findViewById(R.id.textExpire);
            textSscc = findViewById(R.id.textSscc);
            textPlace = findViewById(R.id.textPlace);

            editQuantityBase = findViewById(R.id.editQuantityBase);
            editQuantityPck = findViewById(R.id.editQuantityPck);
            editQuantityPal = findViewById(R.id.editQuantityPal);
            editBatch = findViewById(R.id.editBatch);
            editMade = findViewById(R.id.editMade);
            editExpire = findViewById(R.id.editExpire);
            editSscc = findViewById(R.id.editSscc);
            editPlace = findViewById(R.id.editPlace);
            editNotice = findViewById(R.id.editNotice);

            Utils.addFilterAllCaps(editBatch);
            Utils.addFilterAllCaps(editPlace);
            Utils.addFilterAllCaps(editSscc);
            setMultiLine(editNotice);

            btnRs = findViewById(R.id.btnRs);
            btnRs.setOnClickListener(v -> selectRs());

            btnMade = findViewById(R.id.btnMade);
            btnMade.setOnClickListener(v -> showDatePicker(this, editMade));

            btnExpire = findViewById(R.id.btnExpire);
            btnExpire.setOnClickListener(v -> showDatePicker(this, editExpire));

            btnPlace = findViewById(R.id.btnPlace);
            btnPlace.setOnClickListener(v -> selectPlace());

            final Button btnDelete = findViewById(R.id.btnDelete);
            btnDelete.setOnClickListener(v -> delete());
            // A new row has nothing on the server to delete yet.
            if (modeInsert)
                btnDelete.setVisibility(View.GONE);

            final Button btnSave = findViewById(R.id.btnSave);
            btnSave.setOnClickListener(v -> saveAndFinish());

            // The order matters. Settings first decide visibility, then showDataOnCreate enables
            // or disables fields per item, and only after that does setPlaceBatchMadeExpireSscc
            // run, because it fills enabled fields only.
            reshowQuantityFieldsByCfg();
            showDataOnCreate();

            setPlaceBatchMadeExpireSscc(origZ.place, origZ.batch, origZ.made, origZ.expire, origZ.sscc);

            // The watchers are added after the initial fills, so those fills do not trigger a
            // recalculation. Each watcher converts its own field's value into the other two fields
            // unless code is currently setting its field.
            editQuantityBase.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (canTextChangedListener(editQuantityBase))
                        recalcFromBase();
                }
            });

            editQuantityPck.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (canTextChangedListener(editQuantityPck))
                        recalcFromPck();
                }
            });

            editQuantityPal.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (canTextChangedListener(editQuantityPal))
                        recalcFromPal();
                }
            });

            // Scanned barcodes are delivered to onReceivedBarcode.
            scanner.setListener(this::onReceivedBarcode);

            // This runs after the watchers exist, so the starting quantity is also converted into
            // the other quantity fields. Focus then goes to the pallet field, then the pack field,
            // then the base field, whichever is first both enabled and turned on.
            initQuantity(origZ.quantity, initialPacking);
            firstFocus(getDefaultQuantityField());
        } catch (Throwable e) {
            // Any failure during setup is shown to the user and the activity stays open.
            showAsyncException(this, e);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d(TAG, "Resume");
        scanner.onResume(this);
    }

    @Override
    protected void onPause()
    {
        Log.d(TAG, "Pause");
        super.onPause();
        scanner.onPause(this);
    }

    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "Destroy");
        super.onDestroy();
        sql.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled selections leave the form untouched.
        if (resultCode != RESULT_OK)
            return;
        try {
            if (requestCode == REQ_RS_SELECT) {
                rsSelected(data);
            } else
            if (requestCode == REQ_PLACE_IN_SELECT) {
                placeInSelected(data);
            } else
            if (requestCode == REQ_PLACE_OUT_SELECT) {
                placeOutSelected(data);
            }
        } catch (Throwable e) {
            showAsyncException(this, e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_row, menu);
        mnuRowShowPck = menu.findItem(R.id.mnuRowShowPck);
        mnuRowShowPck.setChecked(quantitySettings.pckEnabled);
        mnuRowShowPal = menu.findItem(R.id.mnuRowShowPal);
        mnuRowShowPal.setChecked(quantitySettings.palEnabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        try {
            final int id = item.getItemId();

            if (id == R.id.mnuRowShowPck) {
                // The toggle is saved to settings and the fields are reshown. The enabled state
                // that enableQuantityFieldsByItem set at creation is not recomputed here.
                quantitySettings.pckEnabled = ! quantitySettings.pckEnabled;
                quantitySettings.save(this);
                reshowQuantityFieldsByCfg();
                mnuRowShowPck.setChecked(quantitySettings.pckEnabled);
            } else
            if (id == R.id.mnuRowShowPal) {
                quantitySettings.palEnabled = ! quantitySettings.palEnabled;
                quantitySettings.save(this);
                reshowQuantityFieldsByCfg();
                mnuRowShowPal.setChecked(quantitySettings.palEnabled);
            }
            // Returns true for every item, whether or not it was handled here.
            return true;
        } catch (Throwable e) {
            showAsyncException(this, e);
            return false;
        }
    }

    /**
     * Rejects the scan when the scanner says this activity may not receive it, then parses it. A
     * barcode with no GTIN fills whatever other data it carries. An unknown GTIN leads to an offer
     * to assign it to this item. A known GTIN must belong to this item, and then its quantity, or
     * else its other data, is applied. Returns whatever the message helpers return on each failure
     * path.
     */
    private boolean onReceivedBarcode(final String strBarcode)
    {
        try {
            if (! scanner.checkActivityCanReceiveBarcode())
                return false;

            barcode.setBarcode(strBarcode);
            if (barcode.isError()) {
                return showAsyncMsgError(this, barcode.getError());
            }

            final Gtins gtins = barcode.loadGtins();
            if (gtins == null) {
                // With no GTIN, focus moves to the last field that was filled; null means nothing
                // applied.
                transferBarcodeData.load(barcode);
                final View focus = useBarcodeDataOther(transferBarcodeData);
                if (focus == null) {
                    return showAsyncMsgError(this, "Čiarový kód nemá GTIN ani žiadne doplňujúce údaje");
                }
                focus.requestFocus();
                return true;
            }

            BarcodeInfo info = sql.loadBarcodeInfo(gtins);
            // No item is linked to these GTINs, so assigning them to the current item is offered
            // instead.
            if (info == null)
                return assignGtinWithAsk(gtins);

            // A GTIN linked to several items is looked up again, restricted to the current item.
            if (info.many) {
                info = sql.loadBarcodeInfo(gtins, item.id);
                if (info == null) {
                    return showAsyncMsgError(this, "Čiarový kód má viac tovarov ale žiaden z nich nie je " + item.id);
                }
            } else if (! info.iditem.equals(item.id)) {
                return showAsyncMsgError(this, "Čiarový kód je pre tovar " + info.iditem + ", vyžaduje sa však tovar " + item.id);
            }

            transferBarcodeData.load(barcode);
            // info.packing, taken from the GTIN record, decides which quantity field receives a
            // scanned quantity.
            if (! useBarcodeDataWithPacking(transferBarcodeData, info.packing)) {
                return showAsyncMsgError(this, "Čiarový kód je pre správny tovar ale nemá žiadne doplňujúce údaje");
            }

            return true;
        } catch (Throwable e) {
            showAsyncException(this, e);
            return false;
        }
    }

    private boolean assignGtinWithAsk(final Gtins gtins) throws Exception
    {
        // Several GTINs in one barcode cannot be assigned to one item unambiguously, so only an
        // error is shown.
        if (gtins.getList().size() > 1) {
            showAsyncMsgError(this, "Nenájdený tovar s čiarovým kódom " + gtins.getStringShow());
            return false;
        }
        final String gtin = gtins.getList().get(0);
        // The assignment runs only if the user confirms. The method returns true because the scan
        // was handled by asking.
        showAsyncAsk(this, "Nenájdený tovar s čiarovým kódom " + gtin + ".\n"
                + "Želáte si čiarový kód priradiť k tovaru " + item.id + "?", () -> assignGtin(gtin, item.id));
        return true;
    }

    private void assignGtin(final String gtin, final String iditem)
    {
        try {
            // Hands the GTIN and item id to GtinAssigner, which does the assignment asynchronously
            // and has the packing chosen there.
            GtinAssigner.assignAsyncWithSelectPacking(this, sql, gtin, iditem);
        } catch (Throwable e) {
            showAsyncException(this, e);
        }
    }

    private boolean useBarcodeDataWithPacking(final BarcodeData barcodeData, int packing)
    {
        // A quantity in the barcode takes precedence. When it is present, the place, batch, dates
        // and SSCC from the same barcode are not applied. The method returns whether anything was
        // filled.
        boolean used = false;
        if (barcodeData.quantity != null) {
            initQuantity(barcodeData.quantity, packing);
            used = true;
        }
        if (! used)
            used = setPlaceBatchMadeExpireSscc(barcodeData.place, barcodeData.batch, barcodeData.made, barcodeData.expire, barcodeData.sscc);
        return used;
    }

    private View useBarcodeDataOther(final BarcodeData barcodeData)
    {
        // Fields are filled in the order place, SSCC, expire, made, batch, and focus ends on the
        // last one filled; with both batch and expire present, focus lands on batch. A quantity
        // overrides this and goes to the base field, because packing 0 matches neither the pallet
        // nor the pack case in initQuantity.
        View focus = null;
        if (barcodeData.place != null && editPlace.isEnabled()) {
            editPlace.setText(barcodeData.place);
            focus = editPlace;
        }
        if (barcodeData.sscc != null && editSscc.isEnabled()) {
            editSscc.setText(barcodeData.sscc);
            focus = editSscc;
        }
        if (barcodeData.expire != null && editExpire.isEnabled()) {
            editExpire.setText(dateToText(barcodeData.expire));
            focus = editExpire;
        }
        if (barcodeData.made != null && editMade.isEnabled()) {
            editMade.setText(dateToText(barcodeData.made));
            focus = editMade;
        }
        if (barcodeData.batch != null && editBatch.isEnabled()) {
            editBatch.setText(barcodeData.batch);
            focus = editBatch;
        }
        if (barcodeData.quantity != null) {
            focus = initQuantity(barcodeData.quantity, 0);
        }
        return focus;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // data na UI - show, enable

    private boolean setPlaceBatchMadeExpireSscc(final String place, final String batch, final Date made, final Date expire, final String sscc)
    {
        // Each value is applied only when it is non-null and its field is enabled, so fields
        // hidden by setVisible are never filled. Returns true if at least one field was set.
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
            editMade.setText(dateToText(made));
            used = true;
        }
        if (expire != null && editExpire.isEnabled()) {
            editExpire.setText(dateToText(expire));
            used = true;
        }
        if (sscc != null && editSscc.isEnabled()) {
            editSscc.setText(sscc);
            used = true;
        }
        return used;
    }

    private void showDataOnCreate()
    {
        textIditem.setText(item.id);
        textItemName.setText(item.name);
        editNotice.setText(origZ.notice);
        // The direction label comes from origZ.receive.
        textInOut.setText(origZ.receive ? "NASKLADNIŤ" : "VYSKLADNIŤ");

        // A negative minExpire hides the label; a value of 70, for example, shows the text ending
        // in "70%".
        setTextOrHide(textMinExpire, minExpire < 0 ? null : "Minimálna expiráca " + minExpire + "%");
        setTextOrHide(textQuantityOrderInfo, quantityOrderInfo);
        // The colour follows quantityOrderOk from the intent, and the text is hidden when
        // quantityOrderInfo is null.
        textQuantityOrderInfo.setTextColor(quantityOrderOk ? colorOrderInfoOk : colorOrderInfoBad);

        enableQuantityFieldsByItem();

        // setVisible also disables the views. Barcode filling and save validation both check
        // isEnabled, so a field hidden here is neither filled by a scan nor required on save.
        setVisible(item.canBatch(), textBatch, editBatch);
        setVisible(item.canMade(), textMade, editMade, btnMade);
        setVisible(item.canExpire(), textExpire, editExpire, btnExpire);
        setVisible(item.canSscc(), textSscc, editSscc);
        setVisible(item.canPlace(), textPlace, editPlace, btnPlace);
    }

    private void reshowQuantityFieldsByCfg()
    {
        // This changes visibility only; the enabled state is left as it is.
        textQuantityPck.setVisibility(quantitySettings.pckEnabled ? View.VISIBLE : View.GONE);
        editQuantityPck.setVisibility(quantitySettings.pckEnabled ? View.VISIBLE : View.GONE);
        textQuantityPal.setVisibility(quantitySettings.palEnabled ? View.VISIBLE : View.GONE);
        editQuantityPal.setVisibility(quantitySettings.palEnabled ? View.VISIBLE : View.GONE);
    }

    private void enableQuantityFieldsByItem()
    {
        // This clears the base quantity. The watchers are not attached yet at this point, so no
        // recalculation happens.
        editQuantityBase.setText(null);
        textQuantityBase.setText(item.getUnit());

        // Pack and pallet labels and enabled state are set only for the kinds switched on in
        // settings at creation. The label shows the pack unit and its size in base units, joined
        // by a non-breaking space; a pckvalue of 12, for example, reads as the pack unit followed
        // by "(12" and the base unit.
        if (quantitySettings.pckEnabled) {
            final boolean canEdit = item.hasPackage();
            final String shodText = canEdit ? (item.getPckUnit() + " (" + item.pckvalue + "\u00A0" + item.getUnit() + ")") : "nemá balenia";
            textQuantityPck.setText(shodText);
            textQuantityPck.setEnabled(canEdit);
            editQuantityPck.setEnabled(canEdit);
        }

        if (quantitySettings.palEnabled) {
            final boolean canEdit = item.hasPallet();
            final String shodText = canEdit ? (item.getPalUnit() + " (" + item.palvalue + "\u00A0" + item.getUnit() + ")") : "nemá palety";
            textQuantityPal.setText(shodText);
            textQuantityPal.setEnabled(canEdit);
            editQuantityPal.setEnabled(canEdit);
        }
    }

    /**
     * Public static helper that applies one visibility and the matching enabled state to every
     * view given; hidden views are also disabled.
     */
    public static void setVisible(boolean visible, View ... views)
    {
        for (View view : views) {
            final int vis = visible ? View.VISIBLE : View.GONE;
            view.setVisibility(vis);
            view.setEnabled(visible);
        }
    }

    // quantity fields logic

    private EditText getDefaultQuantityField()
    {
        // Prefers the largest unit that is both turned on in settings and enabled for the item:
        // pallet, then pack, then base.
        if (quantitySettings.palEnabled && editQuantityPal.isEnabled())
            return editQuantityPal;
        if (quantitySettings.pckEnabled && editQuantityPck.isEnabled())
            return editQuantityPck;
        return editQuantityBase;
    }

    private EditText initQuantity(final BigDecimal quantity, final int packing)
    {
        // Maps the packing code to a field: -1 gives base, 2 gives pallet if the item has pallets,
        // 1 gives pack if the item has packages, and anything else gives base. For example,
        // packing 2 on an item without pallets goes to base, not to pack.
        final EditText editRet;
        if (packing == -1) {
            editRet = editQuantityBase;
        } else
        if (packing == 2 && item.hasPallet()) {
            editRet = editQuantityPal;
        } else
        if (packing == 1 && item.hasPackage()) {
            editRet = editQuantityPck;
        } else {
            editRet = editQuantityBase;
        }
        // This setText is not blocked, so the target field's watcher converts the value into the
        // other two fields.
        editRet.setText(formatQuantity(quantity));
        return editRet;
    }

    private void setQuantityWithoutChangeListener(final EditText editQuantity, final BigDecimal quantity)
     {
        final String newText = formatQuantity(quantity);
        // When the text already matches, the method returns early and leaves the field unchanged.
        if (Utils.equals(editQuantity.getText(), newText))
            return;
        // The finally block removes the block even if setText throws, so the field's watcher is
        // never left switched off.
        try {
            listenerBlocked.add(editQuantity);
            editQuantity.setText(newText);
        } finally {
            listenerBlocked.remove(editQuantity);
        }
     }

    private boolean canTextChangedListener(final EditText editQuantity)
    {
        return ! listenerBlocked.contains(editQuantity);
    }

    /**
     * Converts base into packs and pallets through item. Both targets are set with their watchers
     * blocked, so nothing chains further. Hidden fields are updated as well.
     */
    private void recalcFromBase() {
        final BigDecimal quantityBase = numFromStr(editQuantityBase.getText());
        final BigDecimal quantityPck = item.calcPackagesDecimal(quantityBase);
        final BigDecimal quantityPal = item.calcPalletsDecimal(quantityBase);
        setQuantityWithoutChangeListener(editQuantityPck, quantityPck);
        setQuantityWithoutChangeListener(editQuantityPal, quantityPal);
    }

    /**
     * The pack value is converted to base first and pallets are derived from that base, so all
     * three fields agree on the same base quantity.
     */
    private void recalcFromPck() {
        final BigDecimal quantityPck = numFromStr(editQuantityPck.getText());
        final BigDecimal quantityBase = item.calcQuantityFromPackages(quantityPck);
        final BigDecimal quantityPal = item.calcPalletsDecimal(quantityBase);
        setQuantityWithoutChangeListener(editQuantityBase, quantityBase);
        setQuantityWithoutChangeListener(editQuantityPal, quantityPal);
    }

    /**
     * Same pattern as recalcFromPck: pallets are converted to base first, then packs are derived
     * from that base.
     */
    private void recalcFromPal() {
        final BigDecimal quantityPal = numFromStr(editQuantityPal.getText());
        final BigDecimal quantityBase = item.calcQuantityFromPallets(quantityPal);
        final BigDecimal quantityPck = item.calcPackagesDecimal(quantityBase);
        setQuantityWithoutChangeListener(editQuantityBase, quantityBase);
        setQuantityWithoutChangeListener(editQuantityPck, quantityPck);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // actions

    private void selectRs()
    {
        try {
            // The stock selector receives the store, the minimum expiry and the item data. The
            // literal keys have the same values as this activity's own EXTRAS constants.
            Intent intent = new Intent(this, RsActivity.class);
            intent.putExtra("store", origZ.store);
            intent.putExtra("min_expire", minExpire);
            intent.putExtra("item_id", item.id);
            intent.putExtra("item_name", item.name);
            intent.putExtra("item_unit", item.unit);
            intent.putExtra("item_pck_unit", item.pckunit);
            intent.putExtra("item_pck_value", item.pckvalue);
            intent.putExtra("item_pal_unit", item.palunit);
            intent.putExtra("item_pal_value", item.palvalue);
            intent.putExtra("item_flags", item.flags);
            startActivityForResult(intent, REQ_RS_SELECT);
        } catch (Throwable e) {
            showAsyncException(this, e);
        }
    }

    /**
     * Copies batch, made, expire and place from the chosen entry as text. Unlike scans, this does
     * not check whether each field is enabled.
     */
    private void rsSelected(final Intent data) throws Exception
    {
        final String batch = data.getStringExtra("batch");
        editBatch.setText(batch);
        final String made = data.getStringExtra("made");
        editMade.setText(made);
        final String expire = data.getStringExtra("expire");
        editExpire.setText(expire);
        final String place = data.getStringExtra("place");
        editPlace.setText(place);
    }

    private void selectPlace()
    {
        try {
            // Receiving and issuing open different place selectors; only the issue selector
            // receives the minimum expiry and the pack and pallet data.
            if (origZ.receive) {
                final Intent intent = new Intent(this, PlacesInActivity.class);
                intent.putExtra("choose", true);
                intent.putExtra("store", origZ.store);
                intent.putExtra("item_id", item.id);
                intent.putExtra("item_name", item.name);
                intent.putExtra("item_unit", item.unit);
                startActivityForResult(intent, REQ_PLACE_IN_SELECT);
            } else {
                final Intent intent = new Intent(this, PlacesOutActivity.class);
                intent.putExtra("choose", true);
                intent.putExtra("store", origZ.store);
                intent.putExtra("min_expire", minExpire);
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
            showAsyncException(this, e);
        }
    }

    /**
     * Puts the chosen place into the place field and moves focus there.
     */
    private void placeInSelected(final Intent data) throws Exception
    {
        final String place = data.getStringExtra("place");
        editPlace.setText(place);
        editPlace.requestFocus();
    }

    private void placeOutSelected(final Intent data) throws Exception
    {
        // Handles the issue selector's result the same way as placeInSelected.
        final String place = data.getStringExtra("place");
        editPlace.setText(place);
        editPlace.requestFocus();
    }

    private void delete()
    {
        // Deletion starts only after the user confirms.
        showAsyncAsk(this, "Naozaj si želáte zmazať záznam?", this::deleteAsyncAndFinish);
    }

    /**
     * Validates in this order: quantity sign and scale, required enabled fields, date parsing and
     * order, the unchanged check, then the optional warnings. Each failure shows a message on the
     * field concerned and stops; the method returns what that helper returns.
     */
    private boolean saveAndFinish()
    {
        try {
            final BigDecimal quantity = numFromStr(editQuantityBase.getText());
            // Only negative values are rejected; zero passes this check.
            if (quantity.signum() < 0) {
                return showAsyncNovalid(this, "Množstvo musí byť kladné", editQuantityBase);
            }
            // Rejects more than three decimal places. For example, 1.2345 rounds to 1.235, which
            // differs, so it is rejected; 1.230 equals its rounded value and passes.
            if (quantity.compareTo(quantity.setScale(3, RoundingMode.HALF_UP)) != 0) {
                return showAsyncNovalid(this, "Množstvo môže mať maximálne 3 desatiny", editQuantityBase);
            }

            // Only enabled, and therefore visible, fields are required.
            if (isEmpty(editBatch) && editBatch.isEnabled()) {
                return showAsyncNovalid(this, "Zadajte šaržu", editBatch);
            }
            if (isEmpty(editMade) && editMade.isEnabled()) {
                return showAsyncNovalid(this, "Zadajte dátum výroby", editMade);
            }
            if (isEmpty(editExpire) && editExpire.isEnabled()) {
                return showAsyncNovalid(this, "Zadajte dátum spotreby", editExpire);
            }
            if (isEmpty(editPlace) && editPlace.isEnabled()) {
                return showAsyncNovalid(this, "Zadajte miesto", editPlace);
            }

            // Ids, store and direction come from origZ; every other value comes from the form.
            final RecRowZ newZ = new RecRowZ();
            newZ.iditem = item.id;
            newZ.idrow = origZ.idrow;
            newZ.id = origZ.id;
            newZ.store = origZ.store;
            newZ.receive = origZ.receive;
            newZ.quantity = quantity;

            // Empty texts become null, so they compare equal to null originals in the unchanged
            // check.
            newZ.batch = emptyToNull(editBatch.getText().toString());
            newZ.made = dateFromText(editMade.getText());
            newZ.expire = dateFromText(editExpire.getText());
            newZ.sscc = emptyToNull(editSscc.getText().toString());
            newZ.place = emptyToNull(editPlace.getText().toString());
            newZ.notice = emptyToNull(editNotice.getText().toString());

            // A non-empty text that dateFromText could not parse yields null, which is caught
            // here.
            if (!isEmpty(editMade) && newZ.made == null) {
                return showAsyncNovalid(this, "Dátum výroby nie je v formáte rr.mm.yyyy", editMade);
            }
            if (!isEmpty(editExpire) && newZ.expire == null) {
                return showAsyncNovalid(this, "Dátum spotreby nie je v formáte rr.mm.yyyy", editExpire);
            }
            // A production date later than the current moment is rejected. A production date after
            // the expiry date is rejected with focus on the expiry field.
            if (newZ.made != null && newZ.made.compareTo(new Date()) > 0) {
                return showAsyncNovalid(this, "Dátum výroby je novší ako aktuálny deň", editMade);
            }
            if (newZ.made != null && newZ.expire != null && newZ.made.compareTo(newZ.expire) > 0) {
                return showAsyncNovalid(this, "Dátum výroby je po dátume spotreby", editExpire);
            }
            // Only applies to existing rows. Quantity is compared with compareTo, so 5 and 5.000
            // count as equal.
            if (! modeInsert &&
                    newZ.quantity.compareTo(origZ.quantity) == 0 &&
                    Utils.equals(newZ.batch, origZ.batch) &&
                    Utils.equals(newZ.made, origZ.made) &&
                    Utils.equals(newZ.expire, origZ.expire) &&
                    Utils.equals(newZ.sscc, origZ.sscc) &&
                    Utils.equals(newZ.place, origZ.place) &&
                    Utils.equals(newZ.notice, origZ.notice)) {
                return showAsyncMsgError(this, "Žiaden údaj sa nezmenil");
            }

            String warningExpire = null;
            String warningRemainder = null;

            // Uses calcExpiredPercent with the dates and the item's warranty. A result below the
            // minimum produces a confirmation text; for example, 60 against a minimum of 70 warns.
            if (minExpire >= 0) {
                final int expiredPercent = calcExpiredPercent(newZ.made, newZ.expire, item.warrantyMonths, item.warrantyDays);
                if (expiredPercent < minExpire) {
                    warningExpire = "Expirácia " + expiredPercent + "% je menšia ako požadované minimum " + minExpire + "%.\n" +
                            "Naozaj si želáte uložiť záznam?";
                }
            }

            // For example, a remainder of 10 and a quantity of 12 produce a warning, while 10 and
            // 10 do not.
            if (remainder != null && remainder.compareTo(newZ.quantity) < 0) {
                warningRemainder = "Množstvo presiahlo zostatok " + formatQuantity(remainder, item.getUnit()) + ".\n" +
                        "Naozaj si želáte uložiť záznam?";
            }

            // The save action is handed to showAsyncWarningsAndRun together with both warnings,
            // either of which may be null.
            showAsyncWarningsAndRun(this, () -> saveAsyncAndFinish(newZ), warningExpire, warningRemainder);
            return true;
        } catch (Throwable e) {
            showAsyncException(this, e);
            return false;
        }
    }

    // finish activity, exit

    private void exit(final String operation)
    {
        // The result carries idrow and origZ.id. After a save, origZ.id holds the id the server
        // returned, so a caller that created a new row receives its new id.
        final Intent intent = new Intent();
        intent.putExtra(EXTRAS_INOUT_IDROW, origZ.idrow);
        intent.putExtra(EXTRAS_INOUT_ID, origZ.id);
        intent.putExtra(EXTRAS_OUT_OPERATION, operation);
        setResult(RESULT_OK, intent);
        finish();
    }

    // save and delete

    private void saveAsyncAndFinish(final RecRowZ newZ)
    {
        try {
            final AsyncTaskWait asyncTaskWait = new AsyncTaskWait(this, "Uloženie záznamu");
            // The background action sends the row and stores the returned id in origZ.id, which
            // exit later returns.
            asyncTaskWait.setActionBackground(() -> {
                DataSettings settings = DataSettings.get(this);
                DataRest dataRest = new DataRest();
                origZ.id = dataRest.sendSklRowZ(settings, newZ);
            });
            // newZ.id still holds the id from before the save, so an empty one means this save was
            // an insert.
            asyncTaskWait.setActionUiSuccess(() -> exit(isEmpty(newZ.id) ? OPERATION_INSERTED : OPERATION_UPDATED));
            asyncTaskWait.execute();
        } catch (Throwable e) {
            showAsyncException(this, e);
        }
    }

    private void deleteAsyncAndFinish()
    {
        try {
            final AsyncTaskWait asyncTaskWait = new AsyncTaskWait(this, "Zmazanie záznamu");
            // Deletes by origZ.id. The delete button is hidden for new rows, so this normally runs
            // with an existing id.
            asyncTaskWait.setActionBackground(() -> {
                DataSettings settings = DataSettings.get(this);
                DataRest dataRest = new DataRest();
                dataRest.deleteSklRowZ(settings, origZ.id);
            });
            // The caller is told the row was deleted only after the background action succeeds.
            asyncTaskWait.setActionUiSuccess(() -> exit(OPERATION_DELETED));
            asyncTaskWait.execute();
        } catch (Throwable e) {
            showAsyncException(this, e);
        }
    }
}
