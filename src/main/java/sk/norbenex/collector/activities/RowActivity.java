/*
 * Edits one document row on an Android screen: the item, its quantity in base units, packages or
 * pallets, batch, made and expire dates, SSCC, place, centre, contract, calctag and a notice.
 * onCreate reads the row from Intent extras, loads the item through DataSql and shows only the
 * fields that the item uses. The item reloads whenever its code changes, either after an 800 ms
 * pause or right away. Barcode scans, item pickers and place selectors feed values back through
 * the scanner listener and onActivityResult, and the three quantity fields keep each other in
 * step. saveAndFinish validates the input, asks about warnings and returns the values under the
 * same extra keys, while delete returns only the delete flag and the ids.
 */
package sk.norbenex.collector.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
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

import sk.norbenex.collector.Barcode;
import sk.norbenex.collector.DataSql;
import sk.norbenex.collector.GtinAssigner;
import sk.norbenex.collector.Gtins;
import sk.norbenex.collector.ItemDetail;
import sk.norbenex.collector.R;
import sk.norbenex.collector.Scanner;
import sk.norbenex.collector.Utils;
import sk.norbenex.collector.data.BarcodeData;
import sk.norbenex.collector.data.BarcodeInfo;
import sk.norbenex.collector.data.QuantitySettings;
import sk.norbenex.collector.data.RecIdName;
import sk.norbenex.collector.data.RecItemFull;
import sk.norbenex.collector.data.TemplType;
import sk.norbenex.collector.selectors.RecIdNameSelector;

public final class RowActivity extends AppCompatActivity {

    /**
     * Keys for Intent extras. IN keys are only read in onCreate, OUT keys are only written by
     * exit, and INOUT keys are read on start and written back under the same key, so the caller
     * reads its result with the same constants it used to open the screen.
     */
    public static final String EXTRAS_IN_TTYPE = "ttype";
    public static final String EXTRAS_IN_RECEIVE = "receive";
    public static final String EXTRAS_IN_REMAINDER = "remainder";
    public static final String EXTRAS_IN_INITIAL_PACKING = "initial_packing";
    public static final String EXTRAS_IN_STORE = "store";
    public static final String EXTRAS_IN_MIN_EXPIRE_VYDAJ = "exo";

    /**
     * Set to true only by deleteForce; a save writes false under this key.
     */
    public static final String EXTRAS_OUT_DELETE = "delete";

    public static final String EXTRAS_INOUT_ID = "id";
    public static final String EXTRAS_INOUT_IDTEMPL = "idtempl";
    public static final String EXTRAS_INOUT_IDITEM = "iditem";
    public static final String EXTRAS_INOUT_IDHEAD = "idhead";
    public static final String EXTRAS_INOUT_QUANTITY = "quantinty";
    public static final String EXTRAS_INOUT_BATCH = "batch";
    public static final String EXTRAS_INOUT_MADE = "made";
    public static final String EXTRAS_INOUT_EXPIRE = "expire";
    public static final String EXTRAS_INOUT_SSCC = "sscc";
    public static final String EXTRAS_INOUT_PLACE = "place";

    public static final String EXTRAS_INOUT_CENTRE = "centre";
    public static final String EXTRAS_INOUT_CONTRACT = "contract";
    public static final String EXTRAS_INOUT_CALCTAG = "calctag";

    public static final String EXTRAS_INOUT_NOTICE = "notice";

    /**
     * Request codes that onActivityResult uses to route each picker's result to its handler, so
     * each must stay distinct.
     */
    private static final int REQ_ITEM_SELECT = 1;
    private static final int REQ_RS_SELECT = 2;
    private static final int REQ_ITEM_ASSIGN = 3;
    private static final int REQ_PLACE_IN_SELECT = 4;
    private static final int REQ_PLACE_OUT_SELECT = 5;

    /**
     * Opened in onCreate and closed in onDestroy; every load, query and picker call in between
     * needs it open.
     */
    private final DataSql sql = new DataSql();
    private final Scanner scanner = new Scanner();
    /**
     * Together with showItemRunnable, this debounces item reloads while the item code is typed;
     * see onIditemChanged.
     */
    private final Handler handlerDelay = new Handler();
    private final Barcode barcode = new Barcode();
    /**
     * Holds scan values between a scan and a later picker result, so useItemData(Intent) can still
     * apply batch, dates, place and quantity after the user chose among several items.
     */
    private final BarcodeData transferBarcodeData = new BarcodeData();
    private final Runnable showItemRunnable = () -> showItem();

    /**
     * The row id and template id are passed back unchanged by exit; an empty id marks a new row.
     */
    private String id;
    private String idtempl;
    private String ttype;
    private String idhead;
    /**
     * Values the row had when the screen opened. saveAndFinish compares against them to reject an
     * unchanged save, and it returns the centre, contract and calctag originals as they are when
     * those fields are hidden.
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

    private boolean receiveOrig; // true = prijmovy doklad, false = vydajovy doklad
    /**
     * Null when the caller sent no remainder, which skips the over-remainder warning in
     * saveAndFinish.
     */
    private BigDecimal remainder;
    private BigDecimal quantityOrig;
    /**
     * Stays -1 when the extra is missing, which for an issue row hides the minimum-expiry line and
     * skips the expiry warning.
     */
    private int minExpireVydaj;
    private int minExpire; // automaticky vypocitane zo vstupnych dat (receiveOrig, minExpireVydaj)
    /**
     * The item code that itemFull was last loaded for. showItem reloads only when the field text
     * differs from it, so repeated calls cost nothing when the code is unchanged.
     */
    private String iditemShowed;
    private RecItemFull itemFull;
    /**
     * Persisted switches for showing the package and pallet quantity fields, toggled from the
     * options menu.
     */
    private QuantitySettings quantitySettings;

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
    private TextView textMinExpire;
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
    private Button btnRs;
    private Button btnMade;
    private Button btnExpire;
    private Button btnPlace;

    private Button btnCentre;
    private Button btnContract;
    private Button btnCalctag;

    /**
     * Quantity fields whose TextWatcher must ignore the current change; an entry exists only while
     * setQuantityWithoutChangeListener is running its setText.
     */
    private final HashSet<EditText> listenerBlocked = new HashSet<>(3);

    private MenuItem mnuRowShowPck;
    private MenuItem mnuRowShowPal;

    /**
     * Selectable lists. initCCC inserts RecIdName.EMPTY at index 0 of each and may append a
     * placeholder for an unknown original id; for the OBP type they stay null.
     */
    private List<RecIdName> centres;
    private List<RecIdName> contracts;
    private List<RecIdName> calctags;
    private RecIdName centreSelected;
    private RecIdName contractSelected;
    private RecIdName calctagSelected;

    /**
     * The scanned GTIN, kept while ItemsActivity is open for REQ_ITEM_ASSIGN and read back in
     * assignGtin(Intent).
     */
    private String transferGtin;

    /**
     * Sets up the screen in a fixed order: open the database, read the extras, bind views, fill
     * the selection rows, load the item, fill the detail fields, attach listeners, then set the
     * quantity. Any failure is reported and leaves the screen partly filled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_row);
            Log.d("RowActivity", "Create");
            // Must be open before loadCentres and the item load below.
            sql.open(this);
            quantitySettings = QuantitySettings.get(this);
            Intent intent = getIntent();

            id = intent.getStringExtra(EXTRAS_INOUT_ID);
            idtempl = intent.getStringExtra(EXTRAS_INOUT_IDTEMPL);
            ttype = intent.getStringExtra(EXTRAS_IN_TTYPE);
            iditemOrig = intent.getStringExtra(EXTRAS_INOUT_IDITEM);
            batchOrig = intent.getStringExtra(EXTRAS_INOUT_BATCH);
            madeOrig = Utils.dateFromText(intent.getStringExtra(EXTRAS_INOUT_MADE));
            expireOrig = Utils.dateFromText(intent.getStringExtra(EXTRAS_INOUT_EXPIRE));
            ssccOrig = intent.getStringExtra(EXTRAS_INOUT_SSCC);
            storeOrig = intent.getStringExtra(EXTRAS_IN_STORE);
            placeOrig = intent.getStringExtra(EXTRAS_INOUT_PLACE);

            centreOrig = intent.getStringExtra(EXTRAS_INOUT_CENTRE);
            contractOrig = intent.getStringExtra(EXTRAS_INOUT_CONTRACT);
            calctagOrig = intent.getStringExtra(EXTRAS_INOUT_CALCTAG);

            noticeOrig = intent.getStringExtra(EXTRAS_INOUT_NOTICE);

            receiveOrig = intent.getBooleanExtra(EXTRAS_IN_RECEIVE, false);
            // Quantities arrive as text and are parsed with Utils.numFromStr.
            quantityOrig = Utils.numFromStr(intent.getStringExtra(EXTRAS_INOUT_QUANTITY));
            remainder = Utils.numFromStr(intent.getStringExtra(EXTRAS_IN_REMAINDER));
            // Tells initQuantity which field receives the starting quantity: 1 means packages and
            // 2 means pallets when the item has them; 0, -1 and any other value mean the base
            // field.
            int initialPacking = intent.getIntExtra(EXTRAS_IN_INITIAL_PACKING, 0);
            idhead = intent.getStringExtra(EXTRAS_INOUT_IDHEAD);

            minExpireVydaj = intent.getIntExtra(EXTRAS_IN_MIN_EXPIRE_VYDAJ, -1);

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

            textItemName = findViewById(R.id.textItemName);
            textItemPrice = findViewById(R.id.textItemPrice);
            textMinExpire = findViewById(R.id.textMinExpire);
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

            Utils.setMultiLine(editNotice);

            Button btnItem = findViewById(R.id.btnItem);
            btnDetail = findViewById(R.id.btnDetail);
            btnRs = findViewById(R.id.btnRs);
            btnMade = findViewById(R.id.btnMade);
            btnExpire = findViewById(R.id.btnExpire);
            btnPlace = findViewById(R.id.btnPlace);
            btnCentre = findViewById(R.id.btnCentre);
            btnContract = findViewById(R.id.btnContract);
            btnCalctag = findViewById(R.id.btnCalctag);

            btnDetail.setOnClickListener(v -> showDetails());
            btnRs.setOnClickListener(v -> selectRs());
            // The date buttons write the picked date straight into the text field, and
            // saveAndFinish parses it later.
            btnMade.setOnClickListener(v -> Utils.showDatePicker(this, editMade));
            btnExpire.setOnClickListener(v -> Utils.showDatePicker(this, editExpire));
            btnPlace.setOnClickListener(v -> selectPlace());
            btnCentre.setOnClickListener(v -> selectCentre());
            btnContract.setOnClickListener(v -> selectContract());
            btnCalctag.setOnClickListener(v -> selectCalctag());
            btnItem.setOnClickListener(v -> selectItem());

            Button btnDelete = findViewById(R.id.btnDelete);
            btnDelete.setOnClickListener(v -> delete());

            Button btnSave = findViewById(R.id.btnSave);
            btnSave.setOnClickListener(v -> saveAndFinish());

            // These three fields only display a selection; they change through the selector
            // buttons or through the DEL key handled below.
            Utils.setReadOnly(editCentre);
            Utils.setReadOnly(editContract);
            Utils.setReadOnly(editCalctag);

            // For OBP rows no lists are loaded, so initCCC hides all three rows and each selection
            // becomes RecIdName.EMPTY. Hidden fields are disabled, so saveAndFinish returns the
            // original ids for them.
            boolean isOBP = TemplType.OBP.name().equals(ttype);
            centres = isOBP ? null : sql.loadCentres();
            setCentreSelected(initCCC(isOBP ? null : centres, textCentre, editCentre, btnCentre, centreOrig, "Neexistujúce stredisko"));
            contracts = isOBP ? null : sql.loadContracts();
            setContractSelected(initCCC(isOBP ? null : contracts, textContract, editContract, btnContract, contractOrig, "Neexistujúca zákazka"));
            calctags = isOBP ? null : sql.loadCalctags();
            setCalctagSelected(initCCC(isOBP ? null : calctags, textCalctag, editCalctag, btnCalctag, calctagOrig, "Neexistujúca kal. položka"));

            editNotice.setText(noticeOrig);

            Utils.addFilterAllCaps(editIditem);
            Utils.addFilterAllCaps(editBatch);
            Utils.addFilterAllCaps(editSscc);
            Utils.addFilterAllCaps(editPlace);

            // A new row gets no delete button. The item is locked for template rows and for new
            // rows that arrive with an item code, and onReceivedBarcode checks this locked state
            // (editIditem disabled) before it accepts a scanned item.
            boolean idnew = Utils.isEmpty(id);
            boolean ptempl = !Utils.isEmpty(idtempl);
            if(idnew){
                btnDelete.setVisibility(View.GONE);
            }
            if (ptempl || (idnew && !Utils.isEmpty(iditemOrig))){// tovar sa nasetuje this.iditemOrig
                btnItem.setVisibility(View.GONE);
                editIditem.setEnabled(false);
            }
            reshowQuantityFieldsByCfg();
            // Set before the TextWatcher is attached, so this fill schedules no delayed reload;
            // showItem is called directly instead.
            editIditem.setText(iditemOrig);
            showItem();

            // Must follow showItem, because it fills only the fields that showItem left enabled
            // for this item.
            setPlaceBatchMadeExpireSscc(placeOrig, batchOrig, madeOrig, expireOrig, ssccOrig);

            // Every keystroke in the item code goes through the 800 ms debounce in
            // onIditemChanged.
            editIditem.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    onIditemChanged();
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });
            // Each quantity watcher recalculates the other two fields unless
            // setQuantityWithoutChangeListener made the change. That call blocks the watcher,
            // which prevents an endless loop between the three fields.
            editQuantityBase.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    if(canTextChangedListener(editQuantityBase)) {
                        recalcFromBase();
                    }
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });
            editQuantityPck.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    if(canTextChangedListener(editQuantityPck)){
                        recalcFromPck();
                    }
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });
            editQuantityPal.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    if(canTextChangedListener(editQuantityPal)){
                        recalcFromPal();
                    }
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });

            // DEL clears the selection on key up. Both key down and key up are consumed, so the
            // key never edits the read-only text itself.
            editCentre.setOnKeyListener((v, keyCode, event) -> {
                if(keyCode == KeyEvent.KEYCODE_DEL){
                    if(event.getAction() == KeyEvent.ACTION_UP){
                        setCentreSelected(RecIdName.EMPTY);
                    }
                    return true;
                }else{
                    return false;
                }
            });
            editContract.setOnKeyListener((v, keyCode, event) -> {
                if(keyCode == KeyEvent.KEYCODE_DEL){
                    if(event.getAction() == KeyEvent.ACTION_UP){
                        setContractSelected(RecIdName.EMPTY);
                    }
                    return true;
                }else{
                    return false;
                }
            });
            editCalctag.setOnKeyListener((v, keyCode, event) -> {
                if(keyCode == KeyEvent.KEYCODE_DEL){
                    if(event.getAction() == KeyEvent.ACTION_UP){
                        setCalctagSelected(RecIdName.EMPTY);
                    }
                    return true;
                }else{
                    return false;
                }
            });

            // Scans arrive in onReceivedBarcode, and onResume and onPause start and stop the
            // scanner.
            scanner.setListener(this::onReceivedBarcode);

            // Runs after the watchers are attached, so the starting quantity also fills the
            // package and pallet fields. It also runs after showItem, whose field reset would
            // otherwise clear it.
            initQuantity(quantityOrig, initialPacking);
            // Focus goes to the item code when none was given, otherwise to the preferred quantity
            // field.
            Utils.firstFocus(Utils.isEmpty(iditemOrig) ? editIditem : getDefaultQuantityField());

        } catch (Throwable th) {
            // Any failure is shown to the user instead of closing the screen.
            Utils.showAsyncException(this, th);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("RowActivity", "Resume");
        // The scanner listens only while the screen is in the foreground.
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
        // Closes the database opened in onCreate.
        sql.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker changes nothing.
        if (resultCode != RESULT_OK) return;
        try {
            if (requestCode == REQ_ITEM_SELECT) {
                useItemData(data);
            } else if (requestCode == REQ_RS_SELECT) {
                rsSelected(data);
            } else if (requestCode == REQ_ITEM_ASSIGN) {
                assignGtin(data);
            } else if (requestCode == REQ_PLACE_IN_SELECT) {
                placeInSelected(data);
            } else if(requestCode == REQ_PLACE_OUT_SELECT){
                placeOutSelected(data);
            }

        }catch (Throwable th){
            Utils.showAsyncException(this, th);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_row, menu);
        // The menu items are kept so their check marks can be updated after a toggle.
        mnuRowShowPck = menu.findItem(R.id.mnuRowShowPck);
        mnuRowShowPck.setChecked(quantitySettings.pckEnabled);
        mnuRowShowPal= menu.findItem(R.id.mnuRowShowPal);
        mnuRowShowPal.setChecked(quantitySettings.palEnabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        try {
            int id = menuItem.getItemId();
            if (id == R.id.mnuRowShowPck) {
                // The toggle is saved at once, so it also applies to rows opened later; only field
                // visibility is updated here.
                quantitySettings.pckEnabled = !quantitySettings.pckEnabled;
                quantitySettings.save(this);
                reshowQuantityFieldsByCfg();
                mnuRowShowPck.setChecked(quantitySettings.pckEnabled);
            } else if(id == R.id.mnuRowShowPal){
                quantitySettings.palEnabled = !quantitySettings.palEnabled;
                quantitySettings.save(this);
                reshowQuantityFieldsByCfg();
                mnuRowShowPal.setChecked(quantitySettings.palEnabled);
            }
        } catch (Throwable th) {
            Utils.showAsyncException(this, th);
            return false;
        }
        return true;
    }

    /**
     * Handles one scan. A code with no GTIN applies only its extra data. Unknown GTINs lead to an
     * offer to assign them. A locked item requires the scan to belong to the shown item. A GTIN
     * shared by several items opens a picker, while a single match applies the item and its
     * packing at once.
     */
    private boolean onReceivedBarcode(String barcodeText) {
        try {
            if (!scanner.checkActivityCanReceiveBarcode()) return false;
            barcode.setBarcode(barcodeText);
            if (barcode.isError()) return Utils.showAsyncMsgError(this, barcode.getError());
            Gtins gtins = barcode.loadGtins();
            BarcodeInfo info;
            if (gtins == null){
                // With no GTIN the item stays as it is and only the other barcode values are
                // filled; a null result means the code carried nothing usable.
                transferBarcodeData.load(barcode);
                View v = useBarcodeDataOther(transferBarcodeData);
                if(v == null) return Utils.showAsyncMsgError(this,"Čiarový kód nemá GTIN ani žiadne doplňujúce údaje");
                v.requestFocus();
                return true;
            }else if((info = sql.loadBarcodeInfo(gtins)) == null){
                return assignGtinWithAsk(gtins);
            }else if(!editIditem.isEnabled()){
                // For a locked item, a shared GTIN is looked up again, restricted to the shown
                // item; a GTIN for a single item must match the shown item exactly.
                if(info.many){
                    info = sql.loadBarcodeInfo(gtins, this.iditemShowed);
                    if(info == null) return Utils.showAsyncMsgError(this,"Čiarový kód má viac tovarov ale žiaden z nich nie je " + this.iditemShowed);
                }else if(!info.iditem.equals(this.iditemShowed)){
                    return Utils.showAsyncMsgError(this,"Čiarový kód je pre tovar " + info.iditem + ", vyžaduje sa však tovar " + this.iditemShowed);
                }
            }
            // Loaded before the picker opens, because useItemData(Intent) reads this shared object
            // when the picker returns.
            transferBarcodeData.load(barcode);
            if(info.many){
                // Returns false even though the scan was taken; the item is applied later, in
                // onActivityResult.
                selectItemAndUse(gtins);
                return false;
            }else{
                useItemData(info.iditem, info.packing, transferBarcodeData);
                return true;
            }
        } catch (Throwable th) {
            Utils.showAsyncException(this, th);
            return false;
        }
    }

    /**
     * Only a single unknown GTIN can be assigned; several are just reported. The question runs
     * asynchronously, so true means only that it was asked. An editable item needs a picker first,
     * while a locked item is offered the shown item directly.
     */
    private boolean assignGtinWithAsk(Gtins gtins) throws Exception{
        if(gtins.getList().size() > 1){
            Utils.showAsyncMsgError(this,"Nenájdený tovar s čiarovým kódom " + gtins.getStringShow());
            return false;
        }
        String gtin = (String) gtins.getList().get(0);
        if(editIditem.isEnabled()){
            Utils.showAsyncAsk(this, "Nenájdený tovar s čiarovým kódom " + gtin + ".\nŽeláte si čiarový kód priradiť k tovaru?",
                    () -> doSelectItemAndAssignGtin(gtin)
            );
        }else{
            Utils.showAsyncAsk(this, "Nenájdený tovar s čiarovým kódom " + gtin + ".\nŽeláte si čiarový kód priradiť k tovaru " + iditemShowed + "?",
                    () -> assignGtin(gtin, iditemShowed)
            );
        }

        return true;
    }

    /**
     * Keeps the GTIN in transferGtin because the picker result carries only the chosen item id;
     * REQ_ITEM_ASSIGN routes that id to assignGtin(Intent).
     */
    private void doSelectItemAndAssignGtin(String gtin){
        try{
            this.transferGtin = gtin;
            Intent intent = new Intent(this, ItemsActivity.class);
            intent.putExtra("choose", 2);
            startActivityForResult(intent,REQ_ITEM_ASSIGN);
        } catch (Throwable th) {
            Utils.showAsyncException(this, th);
        }
    }

    /**
     * Pairs the stored GTIN with the item picked in ItemsActivity.
     */
    private void assignGtin(Intent data) throws Exception{
        String iditem = data.getStringExtra("id");
        GtinAssigner.assignAsyncWithSelectPacking(this,sql,this.transferGtin,iditem);
    }

    private void assignGtin(String gtin, String iditem){
        try{
            GtinAssigner.assignAsyncWithSelectPacking(this,sql,gtin,iditem);
        } catch (Throwable th) {
            Utils.showAsyncException(this, th);
        }
    }

    /**
     * The scanned GTINs travel to the picker as an encoded string extra, and the result returns
     * under REQ_ITEM_SELECT.
     */
    private void selectItemAndUse(Gtins gtins) {
        Intent intent = new Intent(this, ItemsActivity.class);
        intent.putExtra("choose", 1);
        intent.putExtra("gtins", gtins.encodeToString());
        startActivityForResult(intent, REQ_ITEM_SELECT);
    }

    /**
     * Clears leftover scan data first, so a manual pick never applies values from an earlier scan.
     */
    private void selectItem(){
        transferBarcodeData.init();
        Intent intent = new Intent(this, ItemsActivity.class);
        intent.putExtra("choose", 1);
        intent.putExtra("gtins", "");
        startActivityForResult(intent, REQ_ITEM_SELECT);
    }

    private void useItemData(Intent data) {
        String iditem = data.getStringExtra("id");
        // packing defaults to 0 when the picker sends none, and initQuantity maps 0 to the base
        // field.
        int packing = data.getIntExtra("packing", 0);
        useItemData(iditem, packing, transferBarcodeData);
    }

    /**
     * Sets the item text and loads it right away, fills the other scan values, then places the
     * quantity according to packing. Focus goes to the last filled field, or else to the default
     * quantity field. The TextWatcher's delayed reload later finds the same code and does nothing.
     */
    private void useItemData(String iditem, int packing, BarcodeData curData) {
        editIditem.setText(iditem);
        showItem();
        View requestFocusTo = useBarcodeDataOther(curData);
        if (curData.quantity != null) {
            // Called again with the real packing so the quantity lands in the package or pallet
            // field; this overrides the base-field call inside useBarcodeDataOther and its focus
            // target.
            requestFocusTo = initQuantity(curData.quantity, packing);
        }
        if(requestFocusTo == null) requestFocusTo = getDefaultQuantityField();
        requestFocusTo.requestFocus();
    }

    /**
     * Fills only enabled fields, so values for fields the item does not use are dropped. The order
     * sets focus priority, because a later filled field wins: batch beats made, expire, SSCC and
     * place, and quantity beats them all. Returns null when nothing was filled.
     */
    private View useBarcodeDataOther(BarcodeData curData){// tovar sa nemeni
        View requestFocusTo = null;
        if (curData.place != null && editPlace.isEnabled()) {
            editPlace.setText(curData.place);
            requestFocusTo = editPlace;
        }
        if (curData.sscc != null && editSscc.isEnabled()) {
            editSscc.setText(curData.sscc);
            requestFocusTo = editSscc;
        }
        if (curData.expire != null && editExpire.isEnabled()) {
            editExpire.setText(Utils.dateToText(curData.expire));
            requestFocusTo = editExpire;
        }
        if (curData.made != null && editMade.isEnabled()) {
            editMade.setText(Utils.dateToText(curData.made));
            requestFocusTo = editMade;
        }
        if (curData.batch != null && editBatch.isEnabled()) {
            editBatch.setText(curData.batch);
            requestFocusTo = editBatch;
        }
        if (curData.quantity != null) {
            requestFocusTo = initQuantity(curData.quantity, 0);
        }
        return requestFocusTo;
    }

    /**
     * Unlike useBarcodeDataOther, this moves no focus and ignores quantity.
     */
    private void setPlaceBatchMadeExpireSscc(String place, String batch, Date made, Date expire, String sscc){
        if (place != null && editPlace.isEnabled()) editPlace.setText(place);
        if (batch != null && editBatch.isEnabled()) editBatch.setText(batch);
        if (made != null && editMade.isEnabled()) editMade.setText(Utils.dateToText(made));
        if (expire != null && editExpire.isEnabled()) editExpire.setText(Utils.dateToText(expire));
        if (sscc != null && editSscc.isEnabled()) editSscc.setText(sscc);
    }

    /**
     * A reload clears the base quantity, shows or hides and enables batch, made, expire, SSCC and
     * place for the item, and recomputes minExpire. Calls from the debounce, the buttons and save
     * therefore do nothing when the code is unchanged.
     */
    private synchronized void showItem() {
        try {
            String iditem = editIditem.getText().toString();
            if (iditemShowed == null || !iditemShowed.equals(iditem)) {
                iditemShowed = iditem;
                itemFull = loadItemSafe(iditem);
                textItemName.setText(itemFull.name);
                textItemPrice.setText("Cena: " + Utils.formatPrice(itemFull.price));
                showExistsInfo(itemFull);
                enableQuantityFieldsByItem();
                setVisible(itemFull.canBatch(), textBatch, editBatch);
                setVisible(itemFull.canMade(), textMade, editMade, btnMade);
                setVisible(itemFull.canExpire(), textExpire, editExpire, btnExpire);
                setVisible(itemFull.canSscc(), textSscc, editSscc);
                setVisible(itemFull.canPlace(), textPlace, editPlace, btnPlace);

                // Receipt rows use the item's minexpire_in, and issue rows use the caller's value.
                // A negative result hides the line and skips the expiry warning in saveAndFinish.
                minExpire = receiveOrig ? itemFull.minexpire_in : minExpireVydaj;
                Utils.setTextOrHide(textMinExpire, minExpire < 0 ? null : "Minimálna expirácia " + minExpire + "%");
            }
        } catch (Throwable th){
            Utils.showAsyncException(this, th);
        }
    }

    /**
     * Never returns null: an empty code or a failed load gives a blank RecItemFull, so showItem
     * can fill the screen either way.
     */
    private RecItemFull loadItemSafe(String iditem){
        if(Utils.isEmpty(iditem)) return new RecItemFull();
        try{
            return sql.loadItem(iditem);
        }catch (Throwable th){
            Utils.showAsyncException(this, th);
            return new RecItemFull();
        }
    }

    /**
     * Shows how much of the item the document idhead already holds. The line is hidden for a row
     * without a head and for an item that does not exist. When the query fails, a cautious hint is
     * shown along with the error.
     */
    private void showExistsInfo(RecItemFull itemInfo) {
        if (Utils.isEmpty(idhead) || !itemInfo.exists) {
            Utils.setTextOrHide(textDocExistsInfo, null);
            return;
        }
        try {
            BigDecimal curQ = sql.calcDocQuantity(idhead, itemInfo.id);
            if (curQ == null) {
                Utils.setTextOrHide(textDocExistsInfo, null);
            } else {
                Utils.setTextOrHide(textDocExistsInfo, "V doklade už je " + itemInfo.formatQuantityWithPackages(curQ));
            }
        } catch (Throwable th) {
            Utils.setTextOrHide(textDocExistsInfo, "Možno už je v doklade");
            Utils.showAsyncException(this, th);
        }
    }

    /**
     * Changes visibility only; the enabled state comes from enableQuantityFieldsByItem.
     */
    private void reshowQuantityFieldsByCfg(){
        textQuantityPck.setVisibility(quantitySettings.pckEnabled ? View.VISIBLE : View.GONE);
        editQuantityPck.setVisibility(quantitySettings.pckEnabled ? View.VISIBLE : View.GONE);
        textQuantityPal.setVisibility(quantitySettings.palEnabled ? View.VISIBLE : View.GONE);
        editQuantityPal.setVisibility(quantitySettings.palEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * The base field is cleared on every item change, so a typed quantity does not carry over to
     * another item. A package label reads as the package unit followed by the value and base unit
     * in parentheses, joined by a non-breaking space; for a package value of 12 it shows 12 and
     * then the base unit. Fields for a missing package or pallet are disabled.
     */
    private void enableQuantityFieldsByItem(){
        editQuantityBase.setText(null);
        textQuantityBase.setText(itemFull.getUnit());
        if(quantitySettings.pckEnabled){
            boolean has = itemFull.hasPackage();
            textQuantityPck.setText(has ? itemFull.getPckUnit() + " (" + itemFull.pckvalue + "\u00A0" + itemFull.getUnit() + ")" : "nemá balenia");
            textQuantityPck.setEnabled(has);
            editQuantityPck.setEnabled(has);
        }
        if(quantitySettings.palEnabled){
            boolean has = itemFull.hasPallet();
            textQuantityPal.setText(has ? itemFull.getPalUnit() + " (" + itemFull.palvalue + "\u00A0" + itemFull.getUnit() + ")" : "nemá palety");
            textQuantityPal.setEnabled(has);
            editQuantityPal.setEnabled(has);
        }
    }

    /**
     * The enabled state follows visibility, and other code reads enabled as meaning the field
     * applies: save validation, barcode filling and the default quantity choice all check
     * isEnabled.
     */
    public static void setVisible(boolean state, View... views){
        for(View v: views){
            v.setVisibility(state ? View.VISIBLE : View.GONE);
            v.setEnabled(state);
        }
    }

    /**
     * Prefers pallets, then packages, then base units, skipping any field hidden by the settings
     * or disabled for the item.
     */
    private EditText getDefaultQuantityField(){
        if(quantitySettings.palEnabled && editQuantityPal.isEnabled()) return editQuantityPal;
        if(quantitySettings.pckEnabled && editQuantityPck.isEnabled()) return editQuantityPck;
        return editQuantityBase;
    }

    /**
     * Each keystroke cancels the pending reload and schedules a new one, so typing a code reloads
     * the item once, 800 ms after the last key.
     */
    private void onIditemChanged(){
        handlerDelay.removeCallbacks(showItemRunnable);// lebo sa vola pri kazdom znaku
        handlerDelay.postDelayed(showItemRunnable, 800);
    }

    /**
     * Refreshes the item first so RsActivity gets data for the code actually typed; with no item
     * it prompts for one instead.
     */
    private boolean selectRs() {
        showItem();
        if (Utils.isEmpty(iditemShowed)) return Utils.showAsyncNovalid(this, "Zadajte kód tovaru", editIditem);
        try {
            Intent intent = new Intent(this, RsActivity.class);
            intent.putExtra("store", this.storeOrig);
            intent.putExtra("item_id",itemFull.id);
            intent.putExtra("item_name",itemFull.name);
            intent.putExtra("item_unit",itemFull.unit);
            intent.putExtra("item_pck_unit",itemFull.pckunit);
            intent.putExtra("item_pck_value",itemFull.pckvalue);
            intent.putExtra("item_pal_unit",itemFull.palunit);
            intent.putExtra("item_pal_value",itemFull.palvalue);
            intent.putExtra("item_flags",itemFull.flags);
            startActivityForResult(intent, REQ_RS_SELECT);
            return true;
        } catch (Throwable th) {
            Utils.showAsyncException(this, th);
            return false;
        }
    }

    /**
     * Writes the four values as received, so a missing extra clears its field.
     */
    private void rsSelected(Intent data) throws Exception {
        String batch = data.getStringExtra("batch");
        editBatch.setText(batch);
        String made = data.getStringExtra("made");
        editMade.setText(made);
        String expire = data.getStringExtra("expire");
        editExpire.setText(expire);
        String place = data.getStringExtra("place");
        editPlace.setText(place);
    }

    /**
     * Receipt rows open PlacesInActivity. Issue rows open PlacesOutActivity, passing
     * minExpireVydaj and the packing data. Each uses its own request code, but both results fill
     * editPlace the same way.
     */
    private void selectPlace(){
        try{
            if(receiveOrig){
                Intent intent = new Intent(this, PlacesInActivity.class);
                intent.putExtra("choose", true);
                intent.putExtra("store", this.storeOrig);
                intent.putExtra("item_id",itemFull.id);
                intent.putExtra("item_name",itemFull.name);
                intent.putExtra("item_unit",itemFull.unit);
                startActivityForResult(intent, REQ_PLACE_IN_SELECT);
            }else{
                Intent intent = new Intent(this, PlacesOutActivity.class);
                intent.putExtra("choose", true);
                intent.putExtra("store", this.storeOrig);
                intent.putExtra("min_expire", minExpireVydaj);
                intent.putExtra("item_id", itemFull.id);
                intent.putExtra("item_name", itemFull.name);
                intent.putExtra("item_unit",itemFull.unit);
                intent.putExtra("item_pck_unit",itemFull.pckunit);
                intent.putExtra("item_pck_value",itemFull.pckvalue);
                intent.putExtra("item_pal_unit",itemFull.palunit);
                intent.putExtra("item_pal_value",itemFull.palvalue);
                intent.putExtra("item_flags",itemFull.flags);
                startActivityForResult(intent, REQ_PLACE_OUT_SELECT);
            }

        } catch (Throwable th) {
            Utils.showAsyncException(this, th);
        }
    }

    private void placeInSelected(Intent data) throws Exception {
        String place = data.getStringExtra("place");
        editPlace.setText(place);
        editPlace.requestFocus();
    }

    private void placeOutSelected(Intent data) throws Exception {
        String place = data.getStringExtra("place");
        editPlace.setText(place);
        editPlace.requestFocus();
    }

    /**
     * Shows a row only when its list has entries. It then inserts RecIdName.EMPTY at index 0 as
     * the clearing choice and resolves the original id. The list is changed in place, and the
     * selector later shows this same list.
     */
    private RecIdName initCCC(List<RecIdName> data,
                              TextView text, EditText edit, Button btn,
                              String origId, String origName) throws Exception{
        if(data == null || data.isEmpty()){
            setVisible(false,text, edit, btn);
            return RecIdName.EMPTY;
        }else{
            setVisible(true, text, edit, btn);
            data.add(0, RecIdName.EMPTY);
            return findCCCOrNew(data, origId, origName);
        }
    }

    /**
     * An original id missing from the list gets a new entry, with the given fallback name,
     * appended to the list, so the row keeps and shows that id instead of dropping it.
     */
    private RecIdName findCCCOrNew(List<RecIdName> data, String id, String ifnotfound){
        for(RecIdName ccc: data){
            if(ccc.isId(id)) return ccc;
        }
        RecIdName newCCC = new RecIdName(id, ifnotfound);
        data.add(newCCC);
        return newCCC;
    }

    /**
     * A selection with a null id shows an empty field.
     */
    private void setCentreSelected(RecIdName selected){
        this.centreSelected = selected;
        editCentre.setText(selected.id == null ? null : selected.toString());
    }

    private void setContractSelected(RecIdName selected){
        this.contractSelected = selected;
        editContract.setText(selected.id == null ? null : selected.toString());
    }

    private void setCalctagSelected(RecIdName selected){
        this.calctagSelected = selected;
        editCalctag.setText(selected.id == null ? null : selected.toString());
    }

    /**
     * The selector calls setCentreSelected with the chosen entry.
     */
    private void selectCentre() {
        try{
            new RecIdNameSelector().selectAsync(this, "Stredisko", this.centres, this::setCentreSelected);
        } catch (Throwable th) {
            Utils.showAsyncException(this, th);
        }
    }

    private void selectContract() {
        try{
            new RecIdNameSelector().selectAsync(this, "Zákazka", this.contracts, this::setContractSelected);
        } catch (Throwable th) {
            Utils.showAsyncException(this, th);
        }
    }

    private void selectCalctag() {
        try{
            new RecIdNameSelector().selectAsync(this, "Kalkulačná položka", this.calctags, this::setCalctagSelected);
        } catch (Throwable th) {
            Utils.showAsyncException(this, th);
        }
    }

    /**
     * Chooses the field by packing: -1 means base, 2 means pallet if the item has pallets, 1 means
     * package if it has packages, and anything else means base. For example, packing 2 for an item
     * without pallets falls back to base. setText fires that field's watcher, which fills the
     * other two fields.
     */
    private EditText initQuantity(BigDecimal curQ, int packing) {
        EditText edit = null;
        if (packing == -1) {
            edit = editQuantityBase;
        } else if (packing == 2 && itemFull.hasPallet()) {
            edit = editQuantityPal;
        } else if (packing == 1 && itemFull.hasPackage()) {
            edit = editQuantityPck;
        } else {
            edit = editQuantityBase;
        }
        edit.setText(Utils.formatQuantity(curQ));
        return edit;
    }

    /**
     * Sets the text while the field's own watcher is blocked, relying on setText calling
     * TextWatchers synchronously. It skips the update when the text already matches, which avoids
     * a needless change event. The finally block lifts the block even if setText throws; otherwise
     * that field would stop recalculating for good.
     */
    private void setQuantityWithoutChangeListener(EditText edit, BigDecimal quantity){
        String newText = Utils.formatQuantity(quantity);
        if(Utils.equals(edit.getText(), newText)) return;
        try{
            listenerBlocked.add(edit);
            edit.setText(newText);
        }finally {
            listenerBlocked.remove(edit);
        }
    }

    private boolean canTextChangedListener(EditText edit){
        return !listenerBlocked.contains(edit);
    }

    /**
     * When the base changes, packages and pallets are both derived from it through itemFull.
     */
    private void recalcFromBase() {
        BigDecimal numBase = Utils.numFromStr(editQuantityBase.getText());
        BigDecimal numPck = itemFull.calcPackagesDecimal(numBase);
        BigDecimal numPal = itemFull.calcPalletsDecimal(numBase);
        setQuantityWithoutChangeListener(editQuantityPck, numPck);
        setQuantityWithoutChangeListener(editQuantityPal, numPal);
    }

    /**
     * When packages change, the base is computed first and pallets follow from that base, so all
     * three fields agree on one base value.
     */
    private void recalcFromPck() {
        BigDecimal numPck = Utils.numFromStr(editQuantityPck.getText());
        BigDecimal numBase = itemFull.calcQuantityFromPackages(numPck);
        BigDecimal numPal = itemFull.calcPalletsDecimal(numBase);
        setQuantityWithoutChangeListener(editQuantityBase, numBase);
        setQuantityWithoutChangeListener(editQuantityPal, numPal);
    }

    /**
     * Mirrors recalcFromPck: base from pallets first, then packages from that base.
     */
    private void recalcFromPal() {
        BigDecimal numPal = Utils.numFromStr(editQuantityPal.getText());
        BigDecimal numBase = itemFull.calcQuantityFromPallets(numPal);
        BigDecimal numPck = itemFull.calcPackagesDecimal(numBase);
        setQuantityWithoutChangeListener(editQuantityBase, numBase);
        setQuantityWithoutChangeListener(editQuantityPck, numPck);
    }

    private boolean showDetails() {
        showItem();
        if (Utils.isEmpty(iditemShowed)) return Utils.showAsyncNovalid(this, "Zadajte kód tovaru", editIditem);
        // A changed item code must name an existing item, while the original item passes even if
        // it no longer exists.
        if (!iditemShowed.equals(iditemOrig) && !itemFull.exists) return Utils.showAsyncNovalid(this, "Zvolený tovar neexistuje", editIditem);
        ItemDetail.showDetailAsync(this, sql, iditemShowed);
        return true;
    }

    /**
     * A new row has nothing stored, so the screen just closes without setting a result. An
     * existing row is removed only after confirmation.
     */
    private void delete() {
        if (Utils.isEmpty(id)) finish();
        else Utils.showAsyncAsk(this, "Naozaj si želáte zmazať záznam?", () -> deleteForce());
    }

    private void deleteForce() {
        exit(true, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Checks run in this order: refresh the item and require one; require a non-zero quantity with
     * at most 3 decimals; require every enabled detail field; parse and check the dates; reject an
     * unchanged existing row; finally warn about expiry and remainder.
     */
    private boolean saveAndFinish() {
        try {
            // pending delayed refresh would run showItem a second time
            handlerDelay.removeCallbacks(showItemRunnable);
            showItem();
            final String iditem = iditemShowed;
            if (Utils.isEmpty(iditem)) return Utils.showAsyncNovalid(this, "Zadajte kód tovaru", editIditem);
            if (!iditemShowed.equals(iditemOrig) && !itemFull.exists) return Utils.showAsyncNovalid(this, "Zvolený tovar neexistuje", editIditem);

            final BigDecimal quantity = Utils.numFromStr(editQuantityBase.getText());
            if (quantity == null || quantity.signum() == 0) return Utils.showAsyncNovalid(this, "Zadajte množstvo", editQuantityBase);
            // Fails when rounding to 3 places changes the value. For example, 1.2345 rounds to
            // 1.235 and is rejected, while 1.5 equals 1.500 under compareTo and passes.
            if(quantity.compareTo(quantity.setScale(3, RoundingMode.HALF_UP)) != 0) return Utils.showAsyncNovalid(this, "Množstvo môže mať maximálne 3 desatiny", editQuantityBase);
            // Disabled fields are not required, and a field is disabled when the item does not use
            // it.
            if (Utils.isEmpty(editBatch) && editBatch.isEnabled()) return Utils.showAsyncNovalid(this, "Zadajte šaržu", editBatch);
            if (Utils.isEmpty(editMade) && editMade.isEnabled()) return Utils.showAsyncNovalid(this, "Zadajte dátum výroby", editMade);
            if (Utils.isEmpty(editExpire) && editExpire.isEnabled()) return Utils.showAsyncNovalid(this, "Zadajte dátum spotreby", editExpire);
            if (Utils.isEmpty(editPlace) && editPlace.isEnabled()) return Utils.showAsyncNovalid(this, "Zadajte miesto", editPlace);

            final String batch = Utils.emptyToNull(editBatch.getText().toString());
            final Date made = Utils.dateFromText(editMade.getText());
            final Date expire = Utils.dateFromText(editExpire.getText());
            final String sscc = Utils.emptyToNull(editSscc.getText().toString());
            final String place = Utils.emptyToNull(editPlace.getText().toString());

            final String notice = Utils.emptyToNull(editNotice.getText().toString());

            // Hidden rows are disabled, so their original ids pass through unchanged.
            final String centreId = editCentre.isEnabled() ? centreSelected.id : centreOrig;
            final String contractId = editContract.isEnabled() ? contractSelected.id : contractOrig;
            final String calctagId = editCalctag.isEnabled() ? calctagSelected.id : calctagOrig;

            // Non-empty text that parses to null is treated as a badly formatted date.
            if (!Utils.isEmpty(editMade) && made == null) return Utils.showAsyncNovalid(this, "Dátum výroby nie je v formáte rr.mm.yyyy", editMade);
            if (!Utils.isEmpty(editExpire) && expire == null) return Utils.showAsyncNovalid(this, "Dátum spotreby nie je v formáte rr.mm.yyyy", editExpire);
            // The made date must not be in the future and must not fall after the expire date; a
            // made date equal to the expire date passes.
            if (made != null && made.compareTo(new Date()) > 0) return Utils.showAsyncNovalid(this, "Dátum výroby je novší ako aktuálny deň", editMade);
            if (made != null && expire != null && made.compareTo(expire) > 0) return Utils.showAsyncNovalid(this, "Dátum výroby je po dátume spotreby", editExpire);

            // Applies only to existing rows; a new row is saved even when it holds only its
            // starting values.
            if (!Utils.isEmpty(id) && iditem.equals(iditemOrig) && quantity.compareTo(quantityOrig) == 0
                    && Utils.equals(batch, batchOrig) && Utils.equals(made, madeOrig) && Utils.equals(expire, expireOrig)
                    && Utils.equals(sscc, ssccOrig) && Utils.equals(place, placeOrig)
                    && Utils.equals(centreId, centreOrig) && Utils.equals(contractId, contractOrig) && Utils.equals(calctagId, calctagOrig)
                    && Utils.equals(notice, noticeOrig)) {
                return Utils.showAsyncMsgError(this, "Žiaden údaj sa nezmenil");
            }

            String m1 = null;
            String m2 = null;

            // m1 and m2 stay null when their check passes. Both go to showAsyncWarningsAndRun
            // together with the exit call to run.
            if (minExpire >= 0) {
                int percent = Utils.calcExpiredPercent(made, expire, itemFull.warranty_months, itemFull.warranty_days);
                if (percent < minExpire) {
                    m1 = "Expirácia " + percent + "% je menšia ako požadované minimum " + minExpire + "%.\nNaozaj si želáte uložiť záznam?";
                }
            }

            // For example, a remainder of 10 and a quantity of 12 gives compareTo < 0 and a
            // warning, while a quantity of 10 passes.
            if (remainder != null && remainder.compareTo(quantity) < 0) {
                m2 = "Množstvo presiahlo zostatok " + Utils.formatQuantity(remainder, itemFull.getUnit()) + ".\nNaozaj si želáte uložiť záznam?";
            }

            Utils.showAsyncWarningsAndRun(this, () ->
                    exit(false, iditem, quantity, batch, made, expire, sscc, place, centreId, contractId, calctagId, notice),
                    m1, m2
            );
        } catch (Throwable th) {
            Utils.showAsyncException(this, th);
            return false;
        }
        return true;
    }

    /**
     * Builds the result. The delete flag, id and idtempl are always included, and the row values
     * only on a save. Dates go back as text through Utils.dateToText and the quantity through
     * Utils.numToStr, in the text form that onCreate parses.
     */
    private void exit(boolean delete,
                      String iditem, BigDecimal quantity, String batch, Date made, Date expire, String sscc, String place,
                      String centreId, String contractId, String calctagId, String notice) {
        Intent intent = new Intent();
        intent.putExtra(EXTRAS_OUT_DELETE, delete);
        intent.putExtra(EXTRAS_INOUT_ID, id);
        intent.putExtra(EXTRAS_INOUT_IDTEMPL, idtempl);
        if (!delete) {
            intent.putExtra(RowActivity.EXTRAS_INOUT_IDITEM, iditem);
            intent.putExtra(EXTRAS_INOUT_QUANTITY, Utils.numToStr(Utils.numFixDecimals(quantity, 0)));
            intent.putExtra(EXTRAS_INOUT_BATCH, batch);
            intent.putExtra(EXTRAS_INOUT_MADE, Utils.dateToText(made));
            intent.putExtra(EXTRAS_INOUT_EXPIRE, Utils.dateToText(expire));
            intent.putExtra(EXTRAS_INOUT_SSCC, sscc);
            intent.putExtra(EXTRAS_INOUT_PLACE, place);

            intent.putExtra(EXTRAS_INOUT_CENTRE, centreId);
            intent.putExtra(EXTRAS_INOUT_CONTRACT, contractId);
            intent.putExtra(EXTRAS_INOUT_CALCTAG, calctagId);

            intent.putExtra(EXTRAS_INOUT_NOTICE, notice);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

}
