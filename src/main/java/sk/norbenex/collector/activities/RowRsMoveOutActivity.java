/*
 * Edits one pick (outgoing) row of a stock-move document. The row's prescribed values and the
 * item's unit data arrive as intent extras and fill the form. The user can enter the quantity in
 * base units, packages or pallets, and scanned barcodes fill either the pick place or the
 * quantity, batch and dates for the matching item. On save the form is validated and the quantity
 * is converted to base units. A background task then creates the document if no idh was passed,
 * sends the row through DataRest and returns idh and the row id in the result before finishing.
 * The SQL helper lives from onCreate to onDestroy, and unitMode is the shared state that decides
 * how the typed number is multiplied in getQuantity.
 */
package sk.norbenex.collector.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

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
import sk.norbenex.collector.data.RecItemRs;
import sk.norbenex.collector.data.RecRsMoveRow;

/**
 * origRow and item are filled once from the extras; afterwards only origRow.id changes, replaced
 * by the id the server returns when a row is sent.
 */
public final class RowRsMoveOutActivity extends Activity {
	private static final String TAG = "RowRsMoveOutActivity";
	/**
	 * The same key is read from the incoming intent and written into the result, so the caller can
	 * pass the document id back for the next row.
	 */
	public static final String EXTRAS_INOUT_IDH = "idh"; // zadanie
	/**
	 * A missing or empty value means a new row is inserted; after saving, the result carries the
	 * id returned by the server under this key.
	 */
	public static final String EXTRAS_INOUT_IDZ = "idz"; // existujuci riadok zadanie
	public static final String EXTRAS_IN_QUANTITY = "quantinty"; // mnozstvo z predpisu
	public static final String EXTRAS_IN_BATCH = "batch"; // sarza z predpisu
	public static final String EXTRAS_IN_MADE = "made"; // vyroba z predpisu
	public static final String EXTRAS_IN_EXPIRE = "expire"; // spotreba z predpisu
	public static final String EXTRAS_IN_PLACE_OUT = "place_out"; // miesto vyberu z predpisu
	public static final String EXTRAS_IN_PLACE_IN = "place_in"; // miesto prijmu z predpisu
	public static final String EXTRAS_IN_NOTICE = "notice";
	public static final String EXTRAS_IN_ITEM_ID = "item_id";
	public static final String EXTRAS_IN_ITEM_NAME = "item_name";
	public static final String EXTRAS_IN_ITEM_UNIT = "item_unit";
	public static final String EXTRAS_IN_ITEM_PCK_UNIT = "item_pck_unit";
	public static final String EXTRAS_IN_ITEM_PCK_VALUE = "item_pck_value";
	public static final String EXTRAS_IN_ITEM_PAL_UNIT = "item_pal_unit";
	public static final String EXTRAS_IN_ITEM_PAL_VALUE = "item_pal_value";
	public static final String EXTRAS_IN_ITEM_FLAGS = "item_flags"; // flags
	/**
	 * Read with default 0 when absent; -1 makes setQuantityAuto try pallets first, then packages,
	 * then base units.
	 */
	public static final String EXTRAS_IN_INITIAL_PACKING = "initial_packing"; // 0=zakladna, 1=balenie, 2=paleta, -1=automaticky
	private String idh; // id zadania ak este neexistuje a vytvara sa
	private boolean modeInsert; // true ak je to insert, false ak update
	private final RecRsMoveRow origRow = new RecRsMoveRow(); // riadok ktory sa edituje alebo prazdny ak je novy
	private final RecItemRs item = new RecItemRs(); // oznaceny tovar
	private int initialPacking; // 0=zakladne, 1=1 balenie, 2=paleta
	private final DataSql sql = new DataSql();
	private final Scanner scanner = new Scanner();
	private final Barcode barcode = new Barcode();
	private final BarcodeData barcodeData = new BarcodeData();
	/**
	 * Created on the first save and then reused, so later saves overwrite the same extras.
	 */
	private Intent resultIntent = null; // ak vznikol novy riadok ulozim aspon jeho ID pre dalsie pouzitie

	private Button btnUnitBase, btnUnitPck, btnUnitPal;
	/**
	 * Starts at 0 (UNIT_MODE_BASE) until changeUnitMode is called from initQuantity during
	 * creation.
	 */
	private int unitMode; // aky button je vybrany k mnozstvu
	private int colorBtnSelected, colorBtnUnselected; // farby buttonov rezimu mnozstva
	private static final int UNIT_MODE_BASE = 0;
	private static final int UNIT_MODE_PCK = 1;
	private static final int UNIT_MODE_PAL = 2;
	private static final int REQ_PLACE_OUT_SELECT = 1;
	private TextView textPackage;
	private TextView textIditem, textBatch, textMade, textExpire;
	private TextView textItemName;
	private EditText editQuantity;
	private EditText editBatch;
	private EditText editPlaceOut;
	private EditText editNotice;
	private EditText editMade, editExpire;
	private Button btnMade, btnExpire;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_row_rs_move_out);
			Log.d(TAG, "Create");
			sql.open(this);
			colorBtnSelected = ContextCompat.getColor(this, R.color.btn_selected);
			colorBtnUnselected = ContextCompat.getColor(this, R.color.btn_unselected);
			Intent intent = getIntent();
			idh = intent.getStringExtra(EXTRAS_INOUT_IDH);
			origRow.id = intent.getStringExtra(EXTRAS_INOUT_IDZ);
			origRow.quantity = Utils.numFromStr(intent.getStringExtra(EXTRAS_IN_QUANTITY));
			origRow.batch = intent.getStringExtra(EXTRAS_IN_BATCH);
			origRow.made = Utils.dateFromText(intent.getStringExtra(EXTRAS_IN_MADE));
			origRow.expire = Utils.dateFromText(intent.getStringExtra(EXTRAS_IN_EXPIRE));
			origRow.placeOut = intent.getStringExtra(EXTRAS_IN_PLACE_OUT);
			origRow.placeIn = intent.getStringExtra(EXTRAS_IN_PLACE_IN);
			origRow.notice = intent.getStringExtra(EXTRAS_IN_NOTICE);
			item.id = intent.getStringExtra(EXTRAS_IN_ITEM_ID);
			item.name = intent.getStringExtra(EXTRAS_IN_ITEM_NAME);
			item.unit = intent.getStringExtra(EXTRAS_IN_ITEM_UNIT);
			item.pckunit = intent.getStringExtra(EXTRAS_IN_ITEM_PCK_UNIT);
			// Package and pallet sizes default to 0 when the extra is absent; getQuantity
			// multiplies by these values in package or pallet mode.
			item.pckvalue = intent.getIntExtra(EXTRAS_IN_ITEM_PCK_VALUE, 0);
			item.palunit = intent.getStringExtra(EXTRAS_IN_ITEM_PAL_UNIT);
			item.palvalue = intent.getIntExtra(EXTRAS_IN_ITEM_PAL_VALUE, 0);
			item.flags = intent.getStringExtra(EXTRAS_IN_ITEM_FLAGS);
			initialPacking = intent.getIntExtra(EXTRAS_IN_INITIAL_PACKING, 0);
			// Insert mode is decided only by whether a row id was passed; it enables the "nothing
			// changed" check in saveAndFinish only when false.
			modeInsert = Utils.isEmpty(origRow.id);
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
			Utils.addFilterAllCaps(editBatch);
			Utils.addFilterAllCaps(editPlaceOut);
			Utils.setMultiLine(editNotice);
			btnMade = findViewById(R.id.btnMade);
			btnMade.setOnClickListener(view -> Utils.showDatePicker(this, editMade));
			btnExpire = findViewById(R.id.btnExpire);
			btnExpire.setOnClickListener(view -> Utils.showDatePicker(this, editExpire));
			Button btnPlaceOut = findViewById(R.id.btnPlaceOut);
			btnPlaceOut.setOnClickListener(view -> selectPlaceOut());
			btnUnitBase = findViewById(R.id.btnUnitBase);
			btnUnitBase.setOnClickListener(view -> changeUnitMode(UNIT_MODE_BASE));
			btnUnitPck = findViewById(R.id.btnUnitPck);
			btnUnitPck.setOnClickListener(view -> changeUnitMode(UNIT_MODE_PCK));
			btnUnitPal = findViewById(R.id.btnUnitPal);
			btnUnitPal.setOnClickListener(view -> changeUnitMode(UNIT_MODE_PAL));
			Button btnSave = findViewById(R.id.btnSave);
			btnSave.setOnClickListener(view -> saveAndFinish());
			// Runs after every edit, including the programmatic setText in setQuantityAndUnitMode,
			// so the package breakdown always matches the field.
			editQuantity.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				}

				@Override
				public void afterTextChanged(Editable editable) {
					showPackageInfo();
				}
			});
			// Both the down and up Enter events are consumed so the down event does not move
			// focus, but the save runs only on the up event, so one press saves once.
			editPlaceOut.setOnKeyListener((v, keyCode, event) -> {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_UP)
						saveAndFinish();
					return true; // consume up+down event
				}
				return false;
			});
			scanner.setListener(barcode -> onReceivedBarcode(barcode));
			// Must run after every view and listener is set up, because initQuantity triggers the
			// text watcher and changeUnitMode, which use textPackage and the unit buttons.
			showDataOnCreate();
			Utils.firstFocus(editQuantity);
		} catch (Throwable e) {
			Utils.showAsyncException(this, e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "Resume");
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
		sql.close(); // sql databaze sa spolu s activitou rusi
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled place selection is ignored, so the place already typed stays.
		if (resultCode != RESULT_OK)
			return; // moze sa poslat aj RESULT_CANCEL
		switch (requestCode) {
			case REQ_PLACE_OUT_SELECT:
				try {
					placeOutSelected(data);
				} catch (Throwable e) {
					Utils.showAsyncException(this, e);
				}
				break;
			default:

		}
	}

	//=========================================================================
	/**
	 * Spracovanie nacitaneho ciarovho kodu.
	 * Pri akomkolvek nejasnom zavaze spravu.
	 *
	 * @param code nacitany ciarovy kod
	 * @return true = kod bol spracovany; false = activita kod neprijima alebo nastala chyba
	 */
	private boolean onReceivedBarcode(String code) {
		try {
			// Barcodes arriving while this activity cannot accept them are rejected without a
			// message.
			if (!scanner.checkActivityCanReceiveBarcode())
				return false;
			barcode.setBarcode(code);
			if (barcode.isError())
				return Utils.showAsyncMsgError(this, barcode.getError());
			// A null result means the code holds no product GTIN; it is then read only for place,
			// quantity, batch or dates.
			Gtins gtins = barcode.loadGtins();
			if (gtins == null) { // ciaroveho kodu nerozumiem, bude to len miesto vyberu
				barcodeData.load(barcode);
				if (!useBarcodeDataNoPacking(barcodeData))
					return Utils.showAsyncMsgError(this, "Je potrebné naskenovať čiarový kód miesta alebo doplňujúce údaje");
			} else { // znamy ciarovy kod
				// A known GTIN must belong to the item being edited; a code shared by several
				// items is accepted only if one of them is this item.
				BarcodeInfo info = sql.loadBarcodeInfo(gtins);
				if (info == null)
					return Utils.showAsyncMsgError(this, "Nenájdený tovar s čiarovým kódom " + gtins.getStringShow());
				if (info.many) { // viac tovarov ma tento kod, ktory je tolerovany
					info = sql.loadBarcodeInfo(gtins, item.id);
					if (info == null)
						return Utils.showAsyncMsgError(this, "Čiarový kód má viac tovarov ale žiaden z nich nie je " + item.id);
				} else if (!info.iditem.equals(item.id)) // kod je niekoho ineho
					return Utils.showAsyncMsgError(this, "Čiarový kód je pre tovar " + info.iditem + ", vyžaduje sa však tovar " + item.id);
				// kod je pre spravny tovar, skusim naplnit atributmi pre tovar podla balenia
				barcodeData.load(barcode);
				// The packing stored for the barcode decides the unit mode of any quantity the
				// code carries.
				if (!useBarcodeDataWithPacking(barcodeData, info.packing))
					return Utils.showAsyncMsgError(this, "Čiarový kód je pre správny tovar ale nemá žiadne doplňujúce údaje");
			}
		} catch (Throwable e) {
			Utils.showAsyncException(this, e);
			return false;
		}
		return true; // ak sa kod podarilo aplikovat
	}

	/**
	 * With exactly one GTIN it asks the user and, on confirmation, assigns it to the current item;
	 * with several GTINs it shows an error and returns false without asking.
	 */
	private boolean assignGtinWithAsk(Gtins gtins) throws Exception {
		if (gtins.getList().size() > 1) { // je viac tovarov, volba nie je mozna
			Utils.showAsyncMsgError(this, "Nenájdený tovar s čiarovým kódom " + gtins.getStringShow());
			return false;
		}
		String gtin = gtins.getList().get(0);
		Utils.showAsyncAsk(this, "Nenájdený tovar s čiarovým kódom " + gtin +
				".\nŽeláte si čiarový kód priradiť k tovaru " + item.id + "?", () -> {
			assignGtin(gtin, item.id);
		});
		return true;
	}

	/**
	 * Errors are shown instead of thrown because this runs from the dialog's confirm callback,
	 * where no caller could handle them.
	 */
	private void assignGtin(String gtin, String idItem) { // po priradeni zapise jeho udaje
		try {
			GtinAssigner.assignAsyncWithSelectPacking(this, sql, gtin, idItem);
		} catch (Throwable e) {
			Utils.showAsyncException(this, e);
		}
	}

	/**
	 * A quantity in the code takes precedence: if present, place, batch and dates from the same
	 * code are ignored. For example, a code with quantity 5 and a batch sets only the quantity,
	 * interpreted through initQuantity with the barcode's packing.
	 */
	private boolean useBarcodeDataWithPacking(BarcodeData data, int packing) {
		boolean hasData = false;
		if (data.quantity != null) {
			hasData = true;
			initQuantity(data.quantity, packing);
		}
		// ak bolo mnozstvo, ostatne udaje sa nepouziju
		return hasData || setPlaceBatchMadeExpire(data.place, data.batch, data.made, data.expire);
	}

	/**
	 * The code is not tied to a known item packing, so a quantity is kept in the unit mode the
	 * user has already selected.
	 */
	private boolean useBarcodeDataNoPacking(BarcodeData data) {
		boolean hasData = false;
		if (data.quantity != null) {
			hasData = true;
			setQuantityAndUnitMode(data.quantity, unitMode);
		}
		// ak bolo mnozstvo, ostatne udaje sa nepouziju
		return hasData || setPlaceBatchMadeExpire(data.place, data.batch, data.made, data.expire);
	}

	//=========================================================================
	private boolean setPlaceBatchMadeExpire(String place, String batch, Date made, Date expire) {
		boolean hasData = false;
		if (place != null) {
			editPlaceOut.setText(place);
			hasData = true;
		}
		if (batch != null && editBatch.isEnabled()) {
			editBatch.setText(batch);
			hasData = true;
		}
		if (made != null && editMade.isEnabled()) {
			editMade.setText(Utils.dateToText(made));
			hasData = true;
		}
		if (expire != null && editExpire.isEnabled()) {
			editExpire.setText(Utils.dateToText(expire));
			hasData = true;
		}
		return hasData;
	}

	/**
	 * setVisible runs before setPlaceBatchMadeExpire so prescribed batch or dates are not written
	 * into disabled fields, and the package buttons are set before initQuantity picks a unit mode.
	 */
	private synchronized void showDataOnCreate() {
		textIditem.setText(item.id); // je tu pre prvotne naplnenie
		textItemName.setText(item.name); // je tu pre prvotne naplnenie
		editNotice.setText(origRow.notice);
		showPackageButtons();
		setVisible(textBatch, editBatch, null, item.canBatch());
		setVisible(textMade, editMade, btnMade, item.canMade());
		setVisible(textExpire, editExpire, btnExpire, item.canExpire());
		initQuantity(origRow.quantity, initialPacking);
		setPlaceBatchMadeExpire(origRow.placeOut, origRow.batch, origRow.made, origRow.expire);
	}

	/**
	 * Each button shows the unit name, then the unit size and base unit joined by a non-breaking
	 * space, e.g. "box\n12 pcs". The base button is disabled and unfocusable when the item has
	 * neither packages nor pallets, as base units are then the only choice.
	 */
	private void showPackageButtons() {
		String pckText, palText;
		pckText = palText = null;
		if (item.hasPackage()) {
			pckText = item.getPckUnit() + "\n" + item.pckvalue + "\u00A0" + item.getUnit();
		}
		Utils.setTextOrHide(btnUnitPck, pckText);
		if (item.hasPallet()) {
			palText = item.getPalUnit() + "\n" + item.palvalue + "\u00A0" + item.getUnit();
		}
		Utils.setTextOrHide(btnUnitPal, palText);
		btnUnitBase.setText(item.getUnit());
		boolean customUnits = (pckText != null || palText != null);
		btnUnitBase.setEnabled(customUnits);
		btnUnitBase.setFocusable(customUnits);
	}

	/**
	 * Hiding also disables the edit field and clears its text, so saveAndFinish skips its required
	 * check and the saved row gets null for that value. Null arguments are skipped.
	 */
	public static void setVisible(TextView text, EditText edit, Button button, boolean visible) {
		if (text != null)
			text.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (edit != null) {
			edit.setVisibility(visible ? View.VISIBLE : View.GONE);
			edit.setEnabled(visible);
		}
		if (button != null)
			button.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (!visible && edit != null)
			edit.setText(null);
	}

	// vypise koľko je baleni a paliet
	private void showPackageInfo() {
		BigDecimal quantity = getQuantity();
		textPackage.setText(item.formatQuantityWithPackages(quantity));
	}

	/**
	 * The selected mode is marked only by text color; the info line is refreshed because the same
	 * typed number now means a different base quantity.
	 */
	private void changeUnitMode(int newUnitMode) {
		unitMode = newUnitMode;
		btnUnitBase.setTextColor(unitMode == UNIT_MODE_BASE ? colorBtnSelected : colorBtnUnselected);
		btnUnitPck.setTextColor(unitMode == UNIT_MODE_PCK ? colorBtnSelected : colorBtnUnselected);
		btnUnitPal.setTextColor(unitMode == UNIT_MODE_PAL ? colorBtnSelected : colorBtnUnselected);
		showPackageInfo();
	}

	/**
	 * Uvodna inicializacia mnozstva.
	 * Hodnota packing je z udajov kodu alebo iniciala z predpisu
	 *
	 * @param quantity mnozstvo
	 * @param packing  0=zakladna jednotka, 1=balenie, 2=paleta, -1=automaticka volba
	 */
	private void initQuantity(BigDecimal quantity, int packing) {
		// With packing 1 or 2 the number is shown unchanged as a count of packages or pallets, not
		// converted. If the item lacks the requested packing it falls back to base units with the
		// same number, e.g. packing 2 with quantity 3 on an item without pallets shows 3 base
		// units.
		if (packing == -1)
			setQuantityAuto(quantity);
		else if (packing == 2 && item.hasPallet()) // paleta, ak ju tovar ma
			setQuantityAndUnitMode(quantity, UNIT_MODE_PAL);
		else if (packing == 1 && item.hasPackage()) // balenie, ak ho tovar ma
			setQuantityAndUnitMode(quantity, UNIT_MODE_PCK);
		else
			setQuantityAndUnitMode(quantity, UNIT_MODE_BASE); // neznamy vstup alebo zakladna jednotka
	}

	/**
	 * Uses whichever conversion item.calcPallets or item.calcPackages returns non-null, preferring
	 * pallets, and otherwise keeps the base quantity.
	 */
	private void setQuantityAuto(BigDecimal quantity) {
		BigDecimal palletQuantity = item.calcPallets(quantity);
		if (palletQuantity != null) {
			setQuantityAndUnitMode(palletQuantity, UNIT_MODE_PAL);
			return;
		}
		BigDecimal packageQuantity = item.calcPackages(quantity);
		if (packageQuantity != null) {
			setQuantityAndUnitMode(packageQuantity, UNIT_MODE_PCK);
			return;
		}
		setQuantityAndUnitMode(quantity, UNIT_MODE_BASE);
	}

	/**
	 * setText fires the text watcher, and changeUnitMode then refreshes the info line again under
	 * the new mode.
	 */
	private void setQuantityAndUnitMode(BigDecimal quantity, int newUnitMode) {
		editQuantity.setText(Utils.formatQuantity(quantity));
		changeUnitMode(newUnitMode);
	}

	/**
	 * Ziska kompletny pocet v zakladnych jednotkach
	 *
	 * @return mnozstvo alebo null
	 */
	private BigDecimal getQuantity() {
		BigDecimal quantity = Utils.numFromStr(editQuantity.getText());
		if (quantity == null) // nezadal, skonci bez prispevku
			return null;
		if (unitMode == UNIT_MODE_PCK)
			quantity = quantity.multiply(new BigDecimal(item.pckvalue));
		else if (unitMode == UNIT_MODE_PAL)
			quantity = quantity.multiply(new BigDecimal(item.palvalue));
		return quantity;
	}

	//=========================================================================
	private void selectPlaceOut() {
		try {
			Intent intent = new Intent(RowRsMoveOutActivity.this, PlacesOutActivity.class);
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
		} catch (Throwable e) {
			Utils.showAsyncException(this, e);
		}
	}

	/**
	 * Focus moves to the place field so a following Enter saves the row.
	 */
	private void placeOutSelected(Intent data) throws Exception {
		String place = data.getStringExtra("place");
		editPlaceOut.setText(place);
		editPlaceOut.requestFocus();
	}

	//=========================================================================
	private boolean saveAndFinish() {
		try {
			BigDecimal quantity = getQuantity();
			if (quantity == null)
				return Utils.showAsyncNovalid(this, "Zadajte množstvo", editQuantity);
			if (quantity.signum() < 0)
				return Utils.showAsyncNovalid(this, "Množstvo musí byť kladné", editQuantity);
			if (quantity.compareTo(quantity.setScale(3, RoundingMode.HALF_UP)) != 0)
				return Utils.showAsyncNovalid(this, "Množstvo môže mať maximálne 3 desatiny", editQuantity);
			if (Utils.isEmpty(editBatch) && editBatch.isEnabled())
				return Utils.showAsyncNovalid(this, "Zadajte šaržu", editBatch);
			if (Utils.isEmpty(editMade) && editMade.isEnabled())
				return Utils.showAsyncNovalid(this, "Zadajte dátum výroby", editMade);
			if (Utils.isEmpty(editExpire) && editExpire.isEnabled())
				return Utils.showAsyncNovalid(this, "Zadajte dátum spotreby", editExpire);
			if (Utils.isEmpty(editPlaceOut))
				return Utils.showAsyncNovalid(this, "Zadajte miesto výberu", editPlaceOut);
			RecRsMoveRow row = new RecRsMoveRow();
			row.item = this.item;
			row.id = origRow.id;
			row.quantity = quantity;
			row.batch = Utils.emptyToNull(editBatch.getText().toString());
			row.made = Utils.dateFromText(editMade.getText());
			row.expire = Utils.dateFromText(editExpire.getText());
			// Store is left null and placeIn is copied unchanged from the prescription, because
			// this screen edits only the pick side.
			row.store = null;
			row.placeOut = Utils.emptyToNull(editPlaceOut.getText().toString());
			row.placeIn = this.origRow.placeIn;
			row.notice = Utils.emptyToNull(editNotice.getText().toString());
			// Non-empty date text that dateFromText could not parse is rejected here rather than
			// silently saved as null.
			if (!Utils.isEmpty(editMade) && row.made == null) // zadane nezrozumitelne
				return Utils.showAsyncNovalid(this, "Dátum výroby nie je v formáte rr.mm.yyyy", editMade);
			if (!Utils.isEmpty(editExpire) && row.expire == null) // zadane nezrozumitelne
				return Utils.showAsyncNovalid(this, "Dátum spotreby nie je v formáte rr.mm.yyyy", editExpire);
			// Production date is compared with the current moment, not just the current day.
			if (row.made != null && row.made.compareTo(new Date()) > 0) // vyroba novsia ako aktualny den
				return Utils.showAsyncNovalid(this, "Dátum výroby je novší ako aktuálny deň", editMade);
			if (row.made != null && row.expire != null) {
				if (row.made.compareTo(row.expire) > 0) // vyroba po spotrebe
					return Utils.showAsyncNovalid(this, "Dátum výroby je po dátume spotreby", editExpire);
			}
			// In update mode an unchanged row is rejected. The quantity is compared with
			// compareTo, so 5 and 5.000 count as equal.
			if (!modeInsert && row.quantity.compareTo(origRow.quantity) == 0
					&& Utils.equals(row.batch, origRow.batch)
					&& Utils.equals(row.made, origRow.made) && Utils.equals(row.expire, origRow.expire)
					&& Utils.equals(row.placeOut, origRow.placeOut)
					&& Utils.equals(row.notice, origRow.notice))
				return Utils.showAsyncMsgError(this, "Žiaden údaj sa nezmenil");
			saveAsyncAndFinish(row);
		} catch (Throwable e) {
			Utils.showAsyncException(this, e);
			return false;
		}
		return true;
	}

	/**
	 * Runs in the background with a wait dialog; finish is called only through the success action.
	 */
	private void saveAsyncAndFinish(RecRsMoveRow row) throws Exception {
		AsyncTaskWait wait = new AsyncTaskWait(this, "Uloženie záznamu");
		wait.setActionBackground(() -> {
			DataSettings settings = DataSettings.get(this);
			DataRest rest = new DataRest();
			// When no document exists yet it is created first, and its id is kept in idh so a
			// later save reuses it.
			if (Utils.isEmpty(idh)) //doklad zatial neexistuje
				idh = rest.createRsMoveDoc(settings);
			if (resultIntent == null)
				resultIntent = new Intent();
			resultIntent.putExtra(EXTRAS_INOUT_IDH, idh); // aby volajuci poznal doklad
			resultIntent.putExtra(EXTRAS_INOUT_IDZ, origRow.id); // ak sa pracuje s existujucim
			// The result is set before the row is sent, so the caller learns the document id even
			// if sending the row fails.
			setResult(RESULT_OK, resultIntent);
			// The id returned for the row replaces origRow.id, and it is written into the result
			// so the caller gets the id of a newly created row.
			origRow.id = rest.sendRowRsMove(settings, idh, row);
			resultIntent.putExtra(EXTRAS_INOUT_IDZ, origRow.id); // ak vznikol novy riadok, je treba ho odovzdat
		});
		wait.setActionUiSuccess(() -> finish());
		wait.execute();
	}
}
