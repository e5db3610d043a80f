/*
 * Edits one document row (item, quantity, batch, dates, SSCC, place, centre, contract, calculation
 * tag and notice) that arrives in Intent extras, and hands the result back through setResult. The
 * result is either the edited values or a delete flag. onCreate reads the extras, binds the views
 * and fills them, then calls showItem, which loads the item record and decides which optional
 * fields and quantity units are usable. Barcode scans, the item picker and the place pickers feed
 * data back through onActivityResult or useItemData. The three quantity fields (base, packages,
 * pallets) are kept in step by text watchers, and listenerBlocked stops their mutual updates from
 * looping. saveAndFinish validates the input and calls exit, which packs the result and closes the
 * screen.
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
import android.view.KeyEvent;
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
import java.util.List;

import sk.norbenex.collector.data.BarcodeData;
import sk.norbenex.collector.data.BarcodeInfo;
import sk.norbenex.collector.data.Packing;
import sk.norbenex.collector.data.QuantitySettings;
import sk.norbenex.collector.data.RecIdName;
import sk.norbenex.collector.data.RecItemFull;
import sk.norbenex.collector.data.TemplType;

/**
 * The caller supplies every input through the EXTRAS_IN_* and EXTRAS_INOUT_* keys. On save or
 * delete, the EXTRAS_INOUT_* keys and EXTRAS_OUT_DELETE are sent back with RESULT_OK.
 */
public final class RowActivity extends AppCompatActivity {
    // vstupy a vystupy
    public static final String EXTRAS_IN_STORE = "store";
    /**
     * initQuantity checks for -1 first; any other value picks the pallet or package field only if
     * it equals the matching Packing constant and the item supports that unit, and otherwise falls
     * back to the base field.
     */
    public static final String EXTRAS_IN_INITIAL_PACKING = "initial_packing"; // -1 zakladna jednotka, 1 balenie, 2 paleta
    public static final String EXTRAS_IN_TTYPE = "ttype";
    /**
     * Boolean that makes selectPlace open PlacesInActivity when true and PlacesOutActivity when
     * false.
     */
    public static final String EXTRAS_IN_RECEIVE = "receive";
    /**
     * Parsed into remainder; when it is present, saving a larger quantity needs a confirmation
     * first.
     */
    public static final String EXTRAS_IN_REMAINDER = "remainder";

    /**
     * Set to true only by deleteForce; in that case only id and idtempl go back with it.
     */
    public static final String EXTRAS_OUT_DELETE = "delete";

    /**
     * When empty, showExistsInfo hides the "already in document" line.
     */
    public static final String EXTRAS_INOUT_IDHEAD = "idhead";
    /**
     * An empty id marks a new row: the Delete button is hidden and the "nothing changed" check is
     * skipped.
     */
    public static final String EXTRAS_INOUT_ID = "id";
    /**
     * A non-empty template id locks the item field and hides the item picker button.
     */
    public static final String EXTRAS_INOUT_IDTEMPL = "idtempl";
    public static final String EXTRAS_INOUT_IDITEM = "iditem";
    /**
     * The quantity travels as text: it is read with Utils.numFromStr and written back with
     * Utils.numToStr.
     */
    public static final String EXTRAS_INOUT_QUANTITY = "quantinty";
    public static final String EXTRAS_INOUT_BATCH = "batch";
    public static final String EXTRAS_INOUT_SSCC = "sscc";
    public static final String EXTRAS_INOUT_PLACE = "place";
    /**
     * Dates travel as text and are converted with Utils.dateFromText and Utils.dateToText in both
     * directions.
     */
    public static final String EXTRAS_INOUT_MADE = "made";
    public static final String EXTRAS_INOUT_EXPIRE = "expire";
    public static final String EXTRAS_INOUT_NOTICE = "notice";
    public static final String EXTRAS_INOUT_CENTRE = "centre";
    public static final String EXTRAS_INOUT_CONTRACT = "contract";
    public static final String EXTRAS_INOUT_CALCTAG = "calctag";

    /**
     * Request codes for startActivityForResult; onActivityResult uses them to route each result.
     */
    private static final int REQ_ITEM_SELECT = 0;
    private static final int REQ_ITEM_ASSIGN = 1;
    private static final int REQ_PLACE_IN_SELECT = 2;
    private static final int REQ_PLACE_OUT_SELECT = 3;

    // data
    private final DataSql sql = new DataSql();
    /**
     * Gets its listener in onCreate and is switched on and off in onResume and onPause.
     */
    private final Scanner scanner = new Scanner();
    /**
     * Debounces typing in the item field so showItem runs only after a pause.
     */
    private final Handler handlerDelay = new Handler();
    private final Barcode barcode = new Barcode();
    /**
     * Holds data from the last scanned barcode until the item picker returns, so
     * useItemData(Intent) can still apply batch, dates, place and quantity.
     */
    private final BarcodeData transferBarcodeData = new BarcodeData();
    /**
     * A single shared instance, so that removeCallbacks can cancel a pending delayed reload.
     */
    private final Runnable showItemRunnable = () -> showItem();
    /**
     * Replaced on each showItem; it holds a blank RecItemFull when the code is empty or loading
     * fails.
     */
    private RecItemFull itemFull;
    /**
     * Loaded only for non-OBP template types; initCCC adds EMPTY at the front and may add a
     * placeholder at the end.
     */
    private List<RecIdName> centres;
    private List<RecIdName> contracts;
    private List<RecIdName> calctags;
    private QuantitySettings quantitySettings; // urcuje ktore polia mnozstva vidi user
    /**
     * Quantity fields whose text watcher must skip its recalculation while the code itself writes
     * into them.
     */
    private final HashSet<EditText> listenerBlocked = new HashSet<>(3);
    /**
     * A GTIN waiting for an item to be chosen in ItemsActivity, because that result only carries
     * the item id.
     */
    private String transferGtin;

    // vstupne data
    private String idhead;
    private String id;
    private String idtempl;
    private String ttype;
    /**
     * The *Orig values are the row as received; saveAndFinish compares against them to reject a
     * save with no changes.
     */
    private String iditemOrig;
    private String batchOrig;
    private Date madeOrig;
    private Date expireOrig;
    private String ssccOrig;
    private String storeOrig;
    private String placeOrig;
    private String centreOrig;
    private String contractOrig;
    private String calctagOrig;
    private String noticeOrig;
    private BigDecimal quantityOrig;
    private boolean receiveOrig;
    /**
     * May be null; the over-remainder confirmation only runs when it is set.
     */
    private BigDecimal remainder;

    // gui veci
    private EditText editIditem;
    private EditText editQuantityBase;
    private EditText editQuantityPck;
    private EditText editQuantityPal;
    private EditText editBatch;
    private EditText editMade;
    private EditText editExpire;
    private EditText editSscc;
    private EditText editPlace;
    private EditText editCentre;
    private EditText editContract;
    private EditText editCalctag;
    private EditText editNotice;
    private TextView textItemName;
    private TextView textItemPrice;
    private TextView textDocExistsInfo;
    private TextView textQuantityBase;
    private TextView textQuantityPck;
    private TextView textQuantityPal;
    private TextView textBatch;
    private TextView textMade;
    private TextView textExpire;
    private TextView textSscc;
    private TextView textPlace;
    private TextView textCentre;
    private TextView textContract;
    private TextView textCalctag;
    private Button btnDetail;
    private Button btnMade;
    private Button btnExpire;
    private Button btnPlace;
    private Button btnCentre;
    private Button btnContract;
    private Button btnCalctag;

    /**
     * It is also the item code that validation and saving use, rather than the raw text of
     * editIditem.
     */
    private String iditemShowed; // Ten kt. sa aktualne zobrazuje. Pouziva sa kvoli minimalizovaniu loadov
    /**
     * The chosen record for each lookup field; it is RecIdName.EMPTY when cleared.
     */
    private RecIdName centreSelected;
    private RecIdName contractSelected;
    private RecIdName calctagSelected;

    // layout & menu
    private MenuItem mnuRowShowPck;
    private MenuItem mnuRowShowPal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure during setup is reported with showAsyncException; the activity stays open
        // with whatever was initialized by then.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_row);
            Log.d("RowActivity", "Create");

            // Opened here and closed in onDestroy; all database loads below depend on it.
            sql.open(this);
            quantitySettings = QuantitySettings.get(this);

            // Loadni data
            id = getIntent().getExtras().getString(EXTRAS_INOUT_ID);
            idtempl = getIntent().getExtras().getString(EXTRAS_INOUT_IDTEMPL);
            ttype = getIntent().getExtras().getString(EXTRAS_IN_TTYPE);
            iditemOrig = getIntent().getExtras().getString(EXTRAS_INOUT_IDITEM);
            batchOrig = getIntent().getExtras().getString(EXTRAS_INOUT_BATCH);
            madeOrig = Utils.dateFromText(getIntent().getExtras().getString(EXTRAS_INOUT_MADE));
            expireOrig = Utils.dateFromText(getIntent().getExtras().getString(EXTRAS_INOUT_EXPIRE));
            ssccOrig = getIntent().getExtras().getString(EXTRAS_INOUT_SSCC);
            storeOrig = getIntent().getExtras().getString(EXTRAS_IN_STORE);
            placeOrig = getIntent().getExtras().getString(EXTRAS_INOUT_PLACE);
            centreOrig = getIntent().getExtras().getString(EXTRAS_INOUT_CENTRE);
            contractOrig = getIntent().getExtras().getString(EXTRAS_INOUT_CONTRACT);
            calctagOrig = getIntent().getExtras().getString(EXTRAS_INOUT_CALCTAG);
            noticeOrig = getIntent().getExtras().getString(EXTRAS_INOUT_NOTICE);
            receiveOrig = getIntent().getExtras().getBoolean(EXTRAS_IN_RECEIVE);
            quantityOrig = Utils.numFromStr(getIntent().getExtras().getString(EXTRAS_INOUT_QUANTITY));
            remainder = Utils.numFromStr(getIntent().getExtras().getString(EXTRAS_IN_REMAINDER));
            // Bundle.getInt returns 0 when the extra is missing.
            int initialPacking = getIntent().getExtras().getInt(EXTRAS_IN_INITIAL_PACKING);
            idhead = getIntent().getExtras().getString(EXTRAS_INOUT_IDHEAD);

            // Prir priamo polia
            editIditem = findViewById(R.id.editIditem);
            editQuantityBase = findViewById(R.id.editQuantityBase);
            editQuantityPck = findViewById(R.id.editQuantityPck);
            editQuantityPal = findViewById(R.id.editQuantityPal);
            editBatch = findViewById(R.id.editBatch);
            editMade = findViewById(R.id.editMade);
            editExpire = findViewById(R.id.editExpire);
            editSscc = findViewById(R.id.editSscc);
            editPlace = findViewById(R.id.editPlace);
            editCentre = findViewById(R.id.editCentre);
            editContract = findViewById(R.id.editContract);
            editCalctag = findViewById(R.id.editCalctag);
            editNotice = findViewById(R.id.editNotice);

            // Priraď gui veci
            textItemName = findViewById(R.id.textItemName);
            textItemPrice = findViewById(R.id.textItemPrice);
            textDocExistsInfo = findViewById(R.id.textDocExistsInfo);
            textQuantityBase = findViewById(R.id.textQuantityBase);
            textQuantityPck = findViewById(R.id.textQuantityPck);
            textQuantityPal = findViewById(R.id.textQuantityPal);
            textBatch = findViewById(R.id.textBatch);
            textMade = findViewById(R.id.textMade);
            textExpire = findViewById(R.id.textExpire);
            textSscc = findViewById(R.id.textSscc);
            textPlace = findViewById(R.id.textPlace);
            textCentre = findViewById(R.id.textCentre);
            textContract = findViewById(R.id.textContract);
            textCalctag = findViewById(R.id.textCalctag);

            // The notice field accepts several lines.
            Utils.setMultiLine(editNotice);

            // Ostatne viditelne sa nastavia v showItem()
            btnDetail = findViewById(R.id.btnDetail);
            btnDetail.setOnClickListener(v -> showDetails());
            btnMade = findViewById(R.id.btnMade);
            // The date picker writes the chosen date straight into the matching text field.
            btnMade.setOnClickListener(v -> Utils.showDatePicker(this, editMade));
            btnExpire = findViewById(R.id.btnExpire);
            btnExpire.setOnClickListener(v -> Utils.showDatePicker(this, editExpire));
            btnPlace = findViewById(R.id.btnPlace);
            btnPlace.setOnClickListener(v -> selectPlace());
            btnCentre = findViewById(R.id.btnCentre);
            btnCentre.setOnClickListener(v -> selectCentre());
            btnContract = findViewById(R.id.btnContract);
            btnContract.setOnClickListener(v -> selectContract());
            btnCalctag = findViewById(R.id.btnCalctag);
            btnCalctag.setOnClickListener(v -> selectCalctag());

            // Ostatne buttony
            Button btnItem = findViewById(R.id.btnItem);
            btnItem.setOnClickListener(v -> selectItem());
            Button btnDelete = findViewById(R.id.btnDelete);
            btnDelete.setOnClickListener(v -> delete());
            Button btnSave = findViewById(R.id.btnSave);
            btnSave.setOnClickListener(v -> saveAndFinish());


            // Inicializuj data zo vstupu
            editIditem.setText(iditemOrig);
            // editQuantityBase sa inicializuje az na konci, v initQuantity
            editBatch.setText(batchOrig);
            editMade.setText(Utils.dateToText(madeOrig));
            editExpire.setText(Utils.dateToText(expireOrig));
            editSscc.setText(ssccOrig);
            editPlace.setText(placeOrig);
            // These fields cannot be typed into; they change only through the selector dialogs or
            // the DEL key listeners below.
            Utils.setReadOnly(editCentre);
            Utils.setReadOnly(editContract);
            Utils.setReadOnly(editCalctag);
            // For the OBP type no lists are loaded, so initCCC hides and disables the three
            // fields. saveAndFinish then sends back the original centre, contract and calctag
            // values, because the fields are disabled.
            boolean forObp = TemplType.OBP.name().equals(ttype);
            // The assignment inside the argument keeps the loaded list for selectCentre, which
            // reuses it after initCCC has added entries to it.
            setCentreSelected(initCCC(forObp ? null : (centres = sql.loadCentres()), textCentre, editCentre, btnCentre, centreOrig, "Neexistujúce stredisko"));
            setContractSelected(initCCC(forObp ? null : (contracts = sql.loadContracts()), textContract, editContract, btnContract, contractOrig, "Neexistujúca zákazka"));
            setCalctagSelected(initCCC(forObp ? null : (calctags = sql.loadCalctags()), textCalctag, editCalctag, btnCalctag, calctagOrig, "Neexistujúca kal. položka"));
            editNotice.setText(noticeOrig);

            // Nastav veci v gui ovplivnene datami, config, a id
            editIditem.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
            editBatch.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
            editSscc.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
            editPlace.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
            boolean newRec = Utils.isEmpty(id);
            boolean hasTemplate = !Utils.isEmpty(idtempl);
            if (newRec) btnDelete.setVisibility(View.GONE);
            // Reduces to: lock the item when there is a template, or when a new row arrives with
            // an item already set. A locked item also makes onReceivedBarcode check that scans
            // belong to it.
            if (hasTemplate || (!hasTemplate && newRec && !Utils.isEmpty(iditemOrig))) {
                btnItem.setVisibility(View.GONE);
                editIditem.setEnabled(false);
            }
            // Applies the stored settings for showing the package and pallet fields before
            // showItem fills them.
            reshowQuantityFieldsByCfg(); // viditelnost poli baleni a paliet podla konfiguracie

            // Nastav listenery.
            showItem(); // init itemFull
            // Each edit of the item code restarts the 800 ms delay in onIditemChanged instead of
            // loading the item on every keystroke.
            editIditem.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    onIditemChanged();
                }
            });
            editQuantityBase.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Skipped while setQuantityWithoutChangeListener is writing this field, so a
                    // recalculation does not start another one.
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
            // DEL is consumed on both key down and key up so the read-only text is never edited
            // character by character; the value is cleared once, on ACTION_UP.
            editCentre.setOnKeyListener((v, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        setCentreSelected(RecIdName.EMPTY);
                    return true;
                }
                return false;
            });
            editContract.setOnKeyListener((v, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        setContractSelected(RecIdName.EMPTY);
                    return true;
                }
                return false;
            });
            editCalctag.setOnKeyListener((v, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        setCalctagSelected(RecIdName.EMPTY);
                    return true;
                }
                return false;
            });
            // Scans arrive in onReceivedBarcode only while the scanner is resumed.
            scanner.setListener(this::onReceivedBarcode);

            // Ostatne na konci.
            initQuantity(quantityOrig, initialPacking);
            // Focus goes to the item field when no item was given, and otherwise to the preferred
            // quantity field.
            Utils.firstFocus(Utils.isEmpty(iditemOrig) ? editIditem : getDefaultQuantityField());
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("RowActivity", "Resume");
        // The scanner is active only while this activity is in the foreground.
        scanner.onResume(this);
    }

    @Override
    protected void onPause() {
        Log.d("RowActivity", "Pause");
        super.onPause();
        scanner.onPause(this);
    }

    @Override
    protected void onDestroy() {
        Log.d("RowActivity", "Destroy");
        super.onDestroy();
        // Closes the database that onCreate opened.
        sql.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled pickers and dialogs leave the row unchanged.
        if (resultCode != RESULT_OK) return;
        try {
            if (requestCode == REQ_ITEM_SELECT)
                useItemData(data);
            else if (requestCode == REQ_ITEM_ASSIGN)
                assignGtin(data);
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
        // The check marks show the saved QuantitySettings flags.
        getMenuInflater().inflate(R.menu.menu_row, menu);
        mnuRowShowPck = menu.findItem(R.id.mnuRowShowPck);
        mnuRowShowPck.setChecked(quantitySettings.pckEnabled);
        mnuRowShowPal = menu.findItem(R.id.mnuRowShowPal);
        mnuRowShowPal.setChecked(quantitySettings.palEnabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            // Each toggle flips the flag, saves it, updates visibility and then the check mark.
            // Only visibility changes here; labels and enabled state come from
            // enableQuantityFieldsByItem.
            if (id == R.id.mnuRowShowPck) {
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

    //region SCANNER
    private boolean onReceivedBarcode(String code) {
        try {
            // Drops scans when the scanner decides this activity must not receive them.
            if (!scanner.checkActivityCanReceiveBarcode()) return false;
            barcode.setBarcode(code);
            if (barcode.isError())
                return Utils.showAsyncMsgError(this, barcode.getError());
            Gtins gtins = barcode.loadGtins();
            // The focus then goes to the last field that useBarcodeDataOther filled.
            if (gtins == null) { // Ak barcode nie je gtin tak mozno ma zvysne data
                transferBarcodeData.load(barcode);
                final View toFocus = useBarcodeDataOther(transferBarcodeData);
                if (toFocus == null)
                    return Utils.showAsyncMsgError(this, "Čiarový kód nemá GTIN ani žiadne doplňujúce údaje");
                toFocus.requestFocus();
                return true;
            }
            BarcodeInfo bi = sql.loadBarcodeInfo(gtins);
            if (bi == null) // barcode nie je v zozname tovarov ani v zozname assignutych (cize uplne vobec)
                return assignGtinWithAsk(gtins);
            // With a locked item, the barcode must resolve to iditemShowed. For a barcode with
            // several items, the lookup is repeated restricted to that item; otherwise the single
            // item must match.
            if (!editIditem.isEnabled()) {
                if (bi.many) { // over ci je pozadovany tovar medzi tovarmi ciaroveho kodu
                    bi = sql.loadBarcodeInfo(gtins, iditemShowed);
                    if (bi == null)
                        return Utils.showAsyncMsgError(this, "Čiarový kód má viac tovarov ale žiaden z nich nie je " + iditemShowed);
                } else if (!bi.iditem.equals(iditemShowed))
                    return Utils.showAsyncMsgError(this, "Čiarový kód je pre tovar " + bi.iditem + ", vyžaduje sa však tovar " + iditemShowed);
            }
            // Stored so that batch, dates and quantity survive the round trip through the item
            // picker.
            transferBarcodeData.load(barcode);
            // With several candidate items the user must choose; the choice comes back as
            // REQ_ITEM_SELECT and is merged with transferBarcodeData.
            if (bi.many) {
                selectItemAndUse(gtins);
                return false;
            } else {
                useItemData(bi.iditem, bi.packing, transferBarcodeData);
                return true;
            }
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
            return false;
        }
    }

    /**
     * Offers assignment only for a single GTIN; a barcode with several GTINs just reports "not
     * found". An editable item field lets the user pick the item first; a locked one assigns to
     * the shown item.
     */
    private boolean assignGtinWithAsk(Gtins gtins) throws Exception {
        if (gtins.getList().size() > 1) {
            Utils.showAsyncMsgError(this, "Nenájdený tovar s čiarovým kódom " + gtins.getStringShow());
            return false;
        }
        final String gtin = gtins.getList().get(0);
        if (editIditem.isEnabled())
            Utils.showAsyncAsk(this, "Nenájdený tovar s čiarovým kódom " + gtin + ".\nŽeláte si čiarový kód priradiť k tovaru?", () -> doSelectItemAndAssignGtin(gtin));
        else
            Utils.showAsyncAsk(this, "Nenájdený tovar s čiarovým kódom " + gtin + ".\nŽeláte si čiarový kód priradiť k tovaru " + iditemShowed + "?", () -> assignGtin(gtin, iditemShowed));
        return true;
    }

    private void doSelectItemAndAssignGtin(String gtin) {
        try {
            // Saved before the launch, because the REQ_ITEM_ASSIGN result only returns the item
            // id.
            transferGtin = gtin;
            Intent i = new Intent(this, ItemsActivity.class);
            i.putExtra(ItemsActivity.EXTRAS_IN_MODE, ItemsActivity.MODE_ASSIGN);
            startActivityForResult(i, REQ_ITEM_ASSIGN);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * Pairs the item picked in ItemsActivity with the GTIN kept in transferGtin. The row's fields
     * are not filled here.
     */
    private void assignGtin(Intent data) throws Exception {
        String iditem = data.getExtras().getString("id");
        GtinAssigner.assignAsyncWithSelectPacking(this, sql, transferGtin, iditem);
    }

    private void assignGtin(String gtin, String iditem) {
        try {
            GtinAssigner.assignAsyncWithSelectPacking(this, sql, gtin, iditem);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * The encoded GTINs let the picker work from the scanned barcode.
     */
    private void selectItemAndUse(Gtins gtins) {
        Intent i = new Intent(this, ItemsActivity.class);
        i.putExtra(ItemsActivity.EXTRAS_IN_MODE, ItemsActivity.MODE_SELECT);
        i.putExtra("gtins", gtins.encodeToString());
        startActivityForResult(i, REQ_ITEM_SELECT);
    }

    //endregion

    //region IDITEM
    private void selectItem() {
        // Clears data from an earlier scan so a manual pick does not apply a stale batch, date or
        // quantity.
        transferBarcodeData.init();
        Intent i = new Intent(this, ItemsActivity.class);
        i.putExtra(ItemsActivity.EXTRAS_IN_MODE, ItemsActivity.MODE_SELECT);
        i.putExtra("gtins", "");
        startActivityForResult(i, REQ_ITEM_SELECT);
    }

    /**
     * Bundle.getInt gives 0 when the picker returns no packing.
     */
    private void useItemData(Intent data) {
        String iditem = data.getExtras().getString("id");
        int packing = data.getExtras().getInt("packing");
        useItemData(iditem, packing, transferBarcodeData);
    }

    /**
     * setText triggers the delayed watcher, but showItem runs at once; when the delayed run comes,
     * it returns early because iditemShowed already matches. showItem must come before the
     * quantity is applied, because it clears the base quantity and replaces itemFull.
     */
    private void useItemData(String iditem, int packing, BarcodeData bd) {
        editIditem.setText(iditem);
        showItem(); // zobraz hned, bez cakania na spomaleny onIditemChanged
        View toFocus = useBarcodeDataOther(bd);
        // useBarcodeDataOther already put the quantity into the field chosen for Packing.BASE.
        // This call puts it into the field for the scanned or picked packing, and focus follows
        // that field.
        if (bd.quantity != null)
            toFocus = initQuantity(bd.quantity, packing);
        if (toFocus == null)
            toFocus = getDefaultQuantityField();
        toFocus.requestFocus();
    }

    /**
     * Only fields enabled for the current item are filled, and later assignments win the focus.
     * The order is place, SSCC, expiry, made, batch, and a quantity beats all of them. Returns
     * null when the barcode filled nothing.
     */
    private View useBarcodeDataOther(BarcodeData bd) {
        View view = null;
        if (bd.place != null && editPlace.isEnabled()) {
            editPlace.setText(bd.place);
            view = editPlace;
        }
        if (bd.sscc != null && editSscc.isEnabled()) {
            editSscc.setText(bd.sscc);
            view = editSscc;
        }
        if (bd.expire != null && editExpire.isEnabled()) {
            editExpire.setText(Utils.dateToText(bd.expire));
            view = editExpire;
        }
        if (bd.made != null && editMade.isEnabled()) {
            editMade.setText(Utils.dateToText(bd.made));
            view = editMade;
        }
        if (bd.batch != null && editBatch.isEnabled()) {
            editBatch.setText(bd.batch);
            view = editBatch;
        }
        if (bd.quantity != null) {
            view = initQuantity(bd.quantity, Packing.BASE);
        }
        return view;
    }

    /**
     * Runs both directly and from the debounce runnable. Changing the item clears the base
     * quantity through enableQuantityFieldsByItem; once the watchers are attached, that also
     * recomputes the package and pallet fields.
     */
    private synchronized void showItem() {
        try {
            String iditem = editIditem.getText().toString();
            // Skips reloading when the text matches the item already shown, for example when the
            // delayed run follows a direct call.
            if (iditemShowed != null && iditemShowed.equals(iditem)) return;
            iditemShowed = iditem;
            itemFull = loadItemSafe(iditem);
            textItemName.setText(itemFull.name);
            textItemPrice.setText("Cena: " + Utils.formatPrice(itemFull.price));
            // Doklad obsahuje tovar
            showExistsInfo(itemFull);
            // Packages and palletes
            enableQuantityFieldsByItem();
            // Setup optional fields by item
            setVisible(itemFull.canBatch(), textBatch, editBatch);
            setVisible(itemFull.canMade(), textMade, editMade, btnMade);
            setVisible(itemFull.canExpire(), textExpire, editExpire, btnExpire);
            setVisible(itemFull.canSscc(), textSscc, editSscc);
            setVisible(itemFull.canPlace(), textPlace, editPlace, btnPlace);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * An empty code gives a blank record with no database call. A load failure is reported and
     * also gives a blank record, so the screen stays usable.
     */
    private RecItemFull loadItemSafe(String iditem) {
        if (Utils.isEmpty(iditem)) return new RecItemFull();
        try {
            return sql.loadItem(iditem);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
            return new RecItemFull();
        }
    }

    /**
     * The line is hidden without a document header, for an item that does not exist, or when the
     * query returns null. If the query fails, a hedged text is shown along with the error.
     */
    private void showExistsInfo(RecItemFull itemFull) {
        if (Utils.isEmpty(idhead) || !itemFull.exists) {
            Utils.setTextOrHide(textDocExistsInfo, null);
            return;
        }
        try {
            BigDecimal qty = sql.calcDocQuantity(idhead, itemFull.id);
            if (qty == null) {
                Utils.setTextOrHide(textDocExistsInfo, null);
                return;
            }
            CharSequence qtyFormatted = itemFull.formatQuantityWithPackages(qty);
            Utils.setTextOrHide(textDocExistsInfo, "V doklade už je " + qtyFormatted);
        } catch (Throwable e) {
            Utils.setTextOrHide(textDocExistsInfo, "Možno už je v doklade");
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * Only visibility depends on the settings; the enabled state per item is set in
     * enableQuantityFieldsByItem.
     */
    private void reshowQuantityFieldsByCfg() {
        textQuantityPck.setVisibility(quantitySettings.pckEnabled ? View.VISIBLE : View.GONE);
        editQuantityPck.setVisibility(quantitySettings.pckEnabled ? View.VISIBLE : View.GONE);
        textQuantityPal.setVisibility(quantitySettings.palEnabled ? View.VISIBLE : View.GONE);
        editQuantityPal.setVisibility(quantitySettings.palEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Label example: package unit "KRT", pckvalue 12 and base unit "KS" give "KRT (12 KS)", joined
     * by a non-breaking space. A hidden unit field is left untouched.
     */
    private void enableQuantityFieldsByItem() {
        editQuantityBase.setText(null);
        textQuantityBase.setText(itemFull.getUnit());
        if (quantitySettings.pckEnabled) {
            boolean hasPackage = itemFull.hasPackage();
            String pckUnit = hasPackage ? itemFull.getPckUnit() + " (" + itemFull.pckvalue + Utils.NO_BREAK_SPACE + itemFull.getUnit() + ")" : "nemá balenia";
            textQuantityPck.setText(pckUnit);
            textQuantityPck.setEnabled(hasPackage);
            editQuantityPck.setEnabled(hasPackage);
        }
        if (quantitySettings.palEnabled) {
            boolean hasPallet = itemFull.hasPallet();
            String palUnit = hasPallet ? itemFull.getPalUnit() + " (" + itemFull.palvalue + Utils.NO_BREAK_SPACE + itemFull.getUnit() + ")" : "nemá palety";
            textQuantityPal.setText(palUnit);
            textQuantityPal.setEnabled(hasPallet);
            editQuantityPal.setEnabled(hasPallet);
        }
    }

    /**
     * Hidden views are also disabled. saveAndFinish and useBarcodeDataOther rely on isEnabled to
     * skip fields the item does not use.
     */
    public static void setVisible(boolean visible, View... views) {
        for (View v : views) {
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
            v.setEnabled(visible);
        }
    }

    /**
     * Preference order is pallet, then package, then base; a field counts only if it is shown by
     * the settings and enabled for the item.
     */
    private EditText getDefaultQuantityField() {
        if (quantitySettings.palEnabled && editQuantityPal.isEnabled())
            return editQuantityPal;
        if (quantitySettings.pckEnabled && editQuantityPck.isEnabled())
            return editQuantityPck;
        return editQuantityBase;
    }

    /**
     * Each change cancels the pending reload and schedules a new one, so showItem runs 800 ms
     * after the last keystroke.
     */
    private void onIditemChanged() {
        handlerDelay.removeCallbacks(showItemRunnable);
        handlerDelay.postDelayed(showItemRunnable, 800);
    }
    //endregion

    //region MIESTO

    private void selectPlace() {
        try {
            if (receiveOrig) {
                Intent i = new Intent(this, PlacesInActivity.class);
                i.putExtra("choose", true);
                i.putExtra("store", storeOrig);
                i.putExtra("item_id", itemFull.id);
                i.putExtra("item_name", itemFull.name);
                i.putExtra("item_unit", itemFull.unit);
                startActivityForResult(i, REQ_PLACE_IN_SELECT);
            } else {
                Intent i = new Intent(this, PlacesOutActivity.class);
                i.putExtra("choose", true);
                i.putExtra("store", storeOrig);
                i.putExtra("item_id", itemFull.id);
                i.putExtra("item_name", itemFull.name);
                i.putExtra("item_unit", itemFull.unit);
                i.putExtra("item_pck_unit", itemFull.pckunit);
                i.putExtra("item_pck_value", itemFull.pckvalue);
                i.putExtra("item_pal_unit", itemFull.palunit);
                i.putExtra("item_pal_value", itemFull.palvalue);
                i.putExtra("item_flags", itemFull.flags);
                startActivityForResult(i, REQ_PLACE_OUT_SELECT);
            }
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * Both place pickers return the place under the same key and are handled the same way.
     */
    private void placeInSelected(Intent data) throws Exception {
        String place = data.getExtras().getString("place");
        editPlace.setText(place);
        editPlace.requestFocus();
    }

    private void placeOutSelected(Intent data) throws Exception {
        String place = data.getExtras().getString("place");
        editPlace.setText(place);
        editPlace.requestFocus();
    }
    //endregion

    //region CENTRE,CONTRACT
    private RecIdName initCCC(List<RecIdName> list, TextView textView, EditText editText, Button button, String selectedId, String notExist) throws Exception {
        if (list == null || list.isEmpty()) {
            setVisible(false, textView, editText, button);
            return RecIdName.EMPTY;
        } else {
            setVisible(true, textView, editText, button);
            list.add(0, RecIdName.EMPTY);
            return findCCCOrNew(list, selectedId, notExist);
        }
    }

    /**
     * An id that is not in the list gets a placeholder named notExist, added to the list so it can
     * be shown and chosen again in the selector.
     */
    private RecIdName findCCCOrNew(List<RecIdName> list, String id, String notExist) {
        for (RecIdName ir : list)
            if (ir.isId(id))
                return ir;
        RecIdName ir = new RecIdName(id, notExist);
        list.add(ir);
        return ir;
    }

    /**
     * The selected record must be non-null; an EMPTY-style record with a null id clears the text.
     */
    private void setCentreSelected(RecIdName rec) {
        centreSelected = rec;
        editCentre.setText(rec.id == null ? null : rec.toString());
    }

    private void setContractSelected(RecIdName rec) {
        contractSelected = rec;
        editContract.setText(rec.id == null ? null : rec.toString());
    }

    private void setCalctagSelected(RecIdName rec) {
        calctagSelected = rec;
        editCalctag.setText(rec.id == null ? null : rec.toString());
    }

    /**
     * The selector shows the list prepared by initCCC, including EMPTY and any placeholder.
     */
    private void selectCentre() {
        try {
            new RecIdNameSelector().selectAsync(this, "Stredisko", centres, rec -> setCentreSelected(rec));
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    private void selectContract() {
        try {
            new RecIdNameSelector().selectAsync(this, "Zákazka", contracts, rec -> setContractSelected(rec));
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    private void selectCalctag() {
        try {
            new RecIdNameSelector().selectAsync(this, "Kalkulačná položka", calctags, rec -> setCalctagSelected(rec));
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }
    //endregion

    //region QUANTITY FIELDS
    private EditText initQuantity(BigDecimal quantity, int packing) {
        EditText edit;
        if (packing == -1)
            edit = editQuantityBase;
        else if (packing == Packing.PAL && itemFull.hasPallet())
            edit = editQuantityPal;
        else if (packing == Packing.PCK && itemFull.hasPackage())
            edit = editQuantityPck;
        else
            edit = editQuantityBase; // fallback, ak polozka nema pozadovane balenie/paletu
        edit.setText(Utils.formatQuantity(quantity));
        return edit;
    }

    /**
     * When the formatted text is already shown, nothing is written and no watcher fires.
     */
    private void setQuantityWithoutChangeListener(EditText edit, BigDecimal quantity) {
        String s = Utils.formatQuantity(quantity);
        if (Utils.equals(edit.getText(), s))
            return;
        try {
            // The watcher runs synchronously inside setText, so the block has to be in place
            // before the call; finally removes it even if setText throws.
            listenerBlocked.add(edit);
            edit.setText(s);
        } finally {
            listenerBlocked.remove(edit);
        }
    }

    private boolean canTextChangedListener(EditText edit) {
        return !listenerBlocked.contains(edit);
    }

    /**
     * Each recalc reads the edited field, converts it through base units and writes the other two
     * with their watchers blocked. So typing in one field never rewrites that same field.
     */
    private void recalcFromBase() {
        BigDecimal quantity = Utils.numFromStr(editQuantityBase.getText());
        BigDecimal quantityPck = itemFull.calcPackagesDecimal(quantity);
        BigDecimal quantityPal = itemFull.calcPalletsDecimal(quantity);
        setQuantityWithoutChangeListener(editQuantityPck, quantityPck);
        setQuantityWithoutChangeListener(editQuantityPal, quantityPal);
    }

    private void recalcFromPck() {
        BigDecimal quantityPck = Utils.numFromStr(editQuantityPck.getText());
        BigDecimal quantity = itemFull.calcQuantityFromPackages(quantityPck);
        BigDecimal quantityPal = itemFull.calcPalletsDecimal(quantity);
        setQuantityWithoutChangeListener(editQuantityBase, quantity);
        setQuantityWithoutChangeListener(editQuantityPal, quantityPal);
    }

    private void recalcFromPal() {
        BigDecimal quantityPal = Utils.numFromStr(editQuantityPal.getText());
        BigDecimal quantity = itemFull.calcQuantityFromPallets(quantityPal);
        BigDecimal quantityPck = itemFull.calcPackagesDecimal(quantity);
        setQuantityWithoutChangeListener(editQuantityBase, quantity);
        setQuantityWithoutChangeListener(editQuantityPck, quantityPck);
    }
    //endregion

    //region EXIT
    private boolean showDetails() {
        showItem();
        String iditem = iditemShowed;
        if (Utils.isEmpty(iditem))
            return Utils.showAsyncNovalid(this, "Zadajte kód tovaru", editIditem);
        if (!iditem.equals(iditemOrig) && !itemFull.exists)
            return Utils.showAsyncNovalid(this, "Zvolený tovar neexistuje", editIditem);
        ItemDetail.showDetailAsync(this, sql, iditem);
        return true;
    }

    /**
     * For an unsaved row, finish without setResult leaves the default RESULT_CANCELED; existing
     * rows ask for confirmation first.
     */
    private void delete() {
        if (Utils.isEmpty(id))
            finish();
        else
            Utils.showAsyncAsk(this, "Naozaj si želáte zmazať tento záznam?", () -> deleteForce());
    }

    /**
     * The nulls are placeholders only, because exit ignores them when delete is true.
     */
    private void deleteForce() {
        exit(true, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Cancels the pending reload and calls showItem so itemFull matches the current text before
     * validating. The order of the checks sets which field gets focus on error. Returns true even
     * while the remainder confirmation is still open.
     */
    private boolean saveAndFinish() {
        try {
            // Over udaje
            handlerDelay.removeCallbacks(showItemRunnable);
            showItem();
            String iditem = iditemShowed;
            if (Utils.isEmpty(iditem))
                return Utils.showAsyncNovalid(this, "Zadajte kód tovaru", editIditem);
            if (!iditem.equals(iditemOrig) && !itemFull.exists)
                return Utils.showAsyncNovalid(this, "Zvolený tovar neexistuje", editIditem);
            BigDecimal quantity = Utils.numFromStr(editQuantityBase.getText());
            if (quantity == null || quantity.signum() == 0)
                return Utils.showAsyncNovalid(this, "Zadajte množstvo", editQuantityBase);
            // Rejects more than three decimals: 1.2345 rounds to 1.235 and differs, so it is
            // refused; 1.230 compares equal to 1.230 and passes.
            if (quantity.compareTo(quantity.setScale(3, RoundingMode.HALF_UP)) != 0)
                return Utils.showAsyncNovalid(this, "Množstvo môže mať maximálne 3 desatiny", editQuantityBase);
            // The place is required only when the item uses it, meaning the field is enabled.
            if (Utils.isEmpty(editPlace) && editPlace.isEnabled())
                return Utils.showAsyncNovalid(this, "Zadajte miesto", editPlace);
            final String batch = Utils.emptyToNull(editBatch.getText().toString());
            final Date made = Utils.dateFromText(editMade.getText());
            final Date expire = Utils.dateFromText(editExpire.getText());
            final String sscc = Utils.emptyToNull(editSscc.getText().toString());
            final String place = Utils.emptyToNull(editPlace.getText().toString());
            final String notice = Utils.emptyToNull(editNotice.getText().toString());
            // Disabled lookup fields (OBP type or no list) send back the original value unchanged.
            final String centre = editCentre.isEnabled() ? centreSelected.id : centreOrig;
            final String contract = editContract.isEnabled() ? contractSelected.id : contractOrig;
            final String calctag = editCalctag.isEnabled() ? calctagSelected.id : calctagOrig;
            // Non-empty text that dateFromText cannot parse gives null, which is reported here.
            if (!Utils.isEmpty(editMade) && made == null)
                return Utils.showAsyncNovalid(this, "Dátum výroby nie je v formáte rr.mm.yyyy", editMade);
            if (!Utils.isEmpty(editExpire) && expire == null)
                return Utils.showAsyncNovalid(this, "Dátum spotreby nie je v formáte rr.mm.yyyy", editExpire);
            if (made != null && expire != null && made.compareTo(expire) > 0)
                return Utils.showAsyncNovalid(this, "Dátum výroby je po dátume spotreby", editExpire);
            // udaje sa nezmenili
            if (!Utils.isEmpty(id) && iditem.equals(iditemOrig) && quantity.compareTo(quantityOrig) == 0 && Utils.equals(batch, batchOrig) && Utils.equals(made, madeOrig) && Utils.equals(expire, expireOrig) &&
                    Utils.equals(sscc, ssccOrig) && Utils.equals(place, placeOrig) && Utils.equals(centre, centreOrig) && Utils.equals(contract, contractOrig) && Utils.equals(calctag, calctagOrig) && Utils.equals(notice, noticeOrig))
                return Utils.showAsyncMsgError(this, "Žiaden údaj sa nezmenil");
            // Over ci je nove mnozstvo vacsie ako zostatok
            if (remainder != null && remainder.compareTo(quantity) < 0)
                Utils.showAsyncAsk(this, "Zadané množstvo presiahlo zostatok " + Utils.formatQuantity(remainder) + ".\nNaozaj si želáte uložiť tento záznam?",
                        () -> exit(false, iditem, quantity, batch, made, expire, sscc, place, centre, contract, calctag, notice));
            else
                exit(false, iditem, quantity, batch, made, expire, sscc, place, centre, contract, calctag, notice);
            return true;
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
            return false;
        }
    }

    /**
     * id and idtempl are always returned so the caller can match the row. The other fields are
     * added only when saving.
     */
    private void exit(boolean delete,
                      String iditem, BigDecimal quantity, String batch, Date made, Date expire, String sscc, String place, String centre, String contract, String calctag, String notice) {
        Intent i = new Intent();
        i.putExtra(EXTRAS_OUT_DELETE, delete);

        i.putExtra(EXTRAS_INOUT_ID, id);
        i.putExtra(EXTRAS_INOUT_IDTEMPL, idtempl);
        if (!delete) {
            i.putExtra(EXTRAS_INOUT_IDITEM, iditem);
            i.putExtra(EXTRAS_INOUT_QUANTITY, Utils.numToStr(Utils.numFixDecimals(quantity, 0)));
            i.putExtra(EXTRAS_INOUT_BATCH, batch);
            i.putExtra(EXTRAS_INOUT_MADE, Utils.dateToText(made));
            i.putExtra(EXTRAS_INOUT_EXPIRE, Utils.dateToText(expire));
            i.putExtra(EXTRAS_INOUT_SSCC, sscc);
            i.putExtra(EXTRAS_INOUT_PLACE, place);
            i.putExtra(EXTRAS_INOUT_CENTRE, centre);
            i.putExtra(EXTRAS_INOUT_CONTRACT, contract);
            i.putExtra(EXTRAS_INOUT_CALCTAG, calctag);
            i.putExtra(EXTRAS_INOUT_NOTICE, notice);
        }
        setResult(RESULT_OK, i);
        finish();
    }
    //endregion

}
