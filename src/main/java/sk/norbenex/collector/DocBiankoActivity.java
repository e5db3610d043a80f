/*
 * Shows and edits one document made of a head and its rows, either loaded by id or created fresh
 * from a category, and lists the rows through the inner ListAdapter with an optional contract
 * filter. Scanned barcodes, menu actions and row clicks open child activities (RowActivity,
 * ItemsActivity, HeadActivity), and their results come back through onActivityResult, keyed by
 * request code, to be saved through DataSql. The fields transferBarcodeData and transferGtin carry
 * scan data across those child round trips. A sent head blocks head editing, row insertion and row
 * editing, though it can still be re-sent or deleted. Sending runs in an AsyncTaskWait through
 * DataRest.
 */
package sk.norbenex.collector;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import sk.norbenex.collector.data.BarcodeData;
import sk.norbenex.collector.data.BarcodeInfo;
import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.DocCategory;
import sk.norbenex.collector.data.Packing;
import sk.norbenex.collector.data.RecHead;
import sk.norbenex.collector.data.RecIdName;
import sk.norbenex.collector.data.RecItemFull;
import sk.norbenex.collector.data.RecRow;
import sk.norbenex.collector.data.RecStore;

public final class DocBiankoActivity extends AppCompatActivity {

	/**
	 * Request codes tell onActivityResult which child returned; new and edited rows both end up in
	 * saveRow.
	 */
	private static final int REQ_HEAD_EDIT = 0;
	private static final int REQ_ROW_NEW = 1;
	private static final int REQ_ROW_EDIT = 2;
	private static final int REQ_ITEM_SELECT = 3;
	private static final int REQ_ITEM_ASSIGN = 4;
	/**
	 * An empty or missing id starts a new document that is not stored yet; the category extra is
	 * used only in that case.
	 */
	public static final String EXTRAS_IN_ID = "id";
	public static final String EXTRAS_IN_CATEGORY = "category";

	/**
	 * Opened in onCreate and closed in onDestroy; every load and save in this activity goes
	 * through this one connection.
	 */
	private final DataSql sql = new DataSql();
	private LinearLayout layoutRoot;
	private TextView textHeadNotice;
	private TextView textFilterContract;
	private Button btnFilterContract;
	private TextView textListEmpty;
	private ListView listview;

	/**
	 * A null head.id means the document has no stored head yet; saveRow stores the head first in
	 * that case, and reload shows an empty list.
	 */
	private RecHead head;
	private ListAdapter adapter;
	private MenuItem mnuShowDetails;
	/**
	 * Persisted under the preference key "DocBiankoShowDetails" and decides whether the head
	 * notice line is shown.
	 */
	private boolean showDetails;
	private int colorSentBackground;

	private final Scanner scanner = new Scanner();
	private final Barcode barcode = new Barcode();
	/**
	 * Filled from the last scanned barcode before a direct insert or an ItemsActivity selection,
	 * so insertRowOnBarcode(Intent) can still use it after the child returns; a manual insert
	 * clears it with init().
	 */
	private final BarcodeData transferBarcodeData = new BarcodeData();
	/**
	 * Holds the GTIN chosen for assignment while ItemsActivity is open; assignGtin reads it when
	 * the result arrives.
	 */
	private String transferGtin;

	/**
	 * listContractsAll is loaded once in onCreate and supplies contract names; listContractsInDoc
	 * is rebuilt on every adapter reload from the rows' own contracts.
	 */
	private List<RecIdName> listContractsAll;
	private List<RecIdName> listContractsInDoc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_doc_bianko);
			Log.d("DocBiankoActivity", "Create");
			sql.open(this);
			showDetails = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("DocBiankoShowDetails", true);
			colorSentBackground = ContextCompat.getColor(this, R.color.sent_background);

			layoutRoot = (LinearLayout) findViewById(R.id.layoutRoot);
			textHeadNotice = (TextView) findViewById(R.id.textHeadNotice);
			textFilterContract = (TextView) findViewById(R.id.textFilterContract);
			btnFilterContract = (Button) findViewById(R.id.btnFilterContract);
			btnFilterContract.setOnClickListener(view -> selectContract());
			textListEmpty = (TextView) findViewById(R.id.textListEmpty);
			listview = (ListView) findViewById(R.id.listView);
			listview.setOnItemClickListener((parent, view, position, id) -> editRow(adapter.getItem(position)));

			// resolveHead runs before the adapter exists, so its showHead call goes through
			// refreshTitle with a null adapter and shows "?" as the count. Missing extras throw
			// here and are reported by the catch below.
			resolveHead(getIntent().getExtras().getString(EXTRAS_IN_ID), getIntent().getExtras().getString(EXTRAS_IN_CATEGORY));
			adapter = new ListAdapter(this);
			listview.setAdapter(adapter);

			// Must be loaded before the first reload, because extractContractsInDoc looks up
			// contract names in it and reshowContracts tests it for emptiness.
			listContractsAll = sql.loadContracts();
			adapter.reload(false);

			scanner.setListener(data -> onReceivedBarcode(data));
		} catch (Throwable t) {
			Utils.showAsyncException(this, t);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("DocBiankoActivity", "Resume");
		scanner.onResume(this);
	}

	@Override
	protected void onPause() {
		Log.d("DocBiankoActivity", "Pause");
		super.onPause();
		scanner.onPause(this);
	}

	@Override
	protected void onDestroy() {
		Log.d("DocBiankoActivity", "Destroy");
		super.onDestroy();
		sql.close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled children change nothing; the transfer fields simply keep their last values
		// until overwritten.
		if (resultCode != RESULT_OK) {
			return;
		}
		try {
			if (requestCode == REQ_HEAD_EDIT) {
				saveHead(data);
			} else if (requestCode == REQ_ROW_NEW) {
				saveRow(data);
			} else if (requestCode == REQ_ROW_EDIT) {
				saveRow(data);
			} else if (requestCode == REQ_ITEM_SELECT) {
				insertRowOnBarcode(data);
			} else if (requestCode == REQ_ITEM_ASSIGN) {
				assignGtin(data);
			}
		} catch (Throwable t) {
			Utils.showAsyncException(this, t);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_doc_bianko, menu);
		mnuShowDetails = menu.findItem(R.id.mnuDocBiankoShowDetails);
		mnuShowDetails.setChecked(showDetails);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.mnuDocBiankoNew) {
			insertRow();
		} else if (id == R.id.mnuDocBiankoHead) {
			editHead();
		} else if (id == R.id.mnuDocBiankoSend) {
			sendDoc();
		} else if (id == R.id.mnuDocBiankoDelete) {
			deleteDoc();
		} else if (id == R.id.mnuDocBiankoShowDetails) {
			changeDetails();
		}
		return true;
	}

	private void changeDetails() {
		showDetails = !showDetails;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("DocBiankoShowDetails", showDetails);
		editor.apply();
		mnuShowDetails.setChecked(showDetails);
		showHead();
	}

	/**
	 * Scan handling: rejected while the activity cannot take barcodes, when the document is sent,
	 * on a parse error or without a GTIN. An unknown GTIN offers assignment, a GTIN shared by
	 * several items opens a selection, and a single match inserts a row directly.
	 */
	private boolean onReceivedBarcode(String b) {
		try {
			if (!scanner.checkActivityCanReceiveBarcode()) {
				return false;
			}
			barcode.setBarcode(b);

			if (head.sent) {
				return Utils.showAsyncMsgError(this, "Odoslaný doklad už nie je možné zmeniť");
			}
			if (barcode.isError()) {
				return Utils.showAsyncMsgError(this, barcode.getError());
			}

			Gtins gtins = barcode.loadGtins();
			if (gtins == null) {
				return Utils.showAsyncMsgError(this, "Čiarový kód nemá GTIN");
			}
			BarcodeInfo rowb = sql.loadBarcodeInfo(gtins);
			if (rowb == null) {
				return assignGtinWithAsk(gtins);
			}
			// Scan data is copied only once an item is known; the assignment path does not touch
			// transferBarcodeData.
			transferBarcodeData.load(barcode);

			if (rowb.many) {
				return selectItemAndInsertRow(gtins);
			} else {
				return insertRowOnBarcode(rowb.iditem, rowb.packing);
			}
		} catch (Throwable e) {
			Utils.showAsyncException(this, e);
			return false;
		}
	}

	private boolean assignGtinWithAsk(Gtins gtins) throws Exception {
		// Assignment works with one GTIN only, so a barcode carrying several unknown GTINs is
		// reported as not found.
		if (gtins.getList().size() > 1) {
			Utils.showAsyncMsgError(this, "Nenájdený tovar s čiarovým kódom " + gtins.getStringShow());
			return false;
		}
		final String gtin = gtins.getList().get(0);
		Utils.showAsyncAsk(this, "Nenájdený tovar s čiarovým kódom " + gtin + ".\nŽeláte si čiarový kód priradiť k tovaru?", new Runnable() {
			@Override
			public void run() {
				doSelectItemAndAssignGtin(gtin);
			}
		});
		return true;
	}

	private void doSelectItemAndAssignGtin(String gtin) {
		try {
			transferGtin = gtin;
			Intent i = new Intent(this, ItemsActivity.class);
			i.putExtra(ItemsActivity.EXTRAS_IN_MODE, ItemsActivity.MODE_ASSIGN);
			startActivityForResult(i, REQ_ITEM_ASSIGN);
		} catch (Throwable t) {
			Utils.showAsyncException(this, t);
		}
	}

	private void assignGtin(Intent data) throws Exception {
		// ItemsActivity in assign mode returns the chosen item id under "id".
		String iditem = data.getExtras().getString("id");
		GtinAssigner.assignAsyncWithSelectPacking(this, sql, transferGtin, iditem);
	}

	private void insertRowOnBarcode(Intent data) throws Exception {
		// In select mode ItemsActivity returns both the item id and the packing chosen for it.
		insertRowOnBarcode(data.getExtras().getString("id"), data.getExtras().getInt("packing"));
	}

	/**
	 * The item must exist in the database; if it does, RowActivity opens prefilled from
	 * transferBarcodeData with the given packing.
	 */
	private boolean insertRowOnBarcode(String iditem, int packing) throws Exception {
		RecItemFull i = sql.loadItem(iditem);
		if (i.exists) {
			insertRow(iditem, packing, transferBarcodeData);
			return true;
		} else {
			return Utils.showAsyncMsgError(this, "Neexistujúci tovar " + iditem);
		}
	}

	private boolean selectItemAndInsertRow(Gtins gtins) {
		Intent i = new Intent(this, ItemsActivity.class);
		i.putExtra(ItemsActivity.EXTRAS_IN_MODE, ItemsActivity.MODE_SELECT);
		i.putExtra("gtins", gtins.encodeToString());
		startActivityForResult(i, REQ_ITEM_SELECT);
		return true;
	}

	private boolean sendDoc() {
		// Tests listDataAll, not the filtered list, so a contract filter that hides every row does
		// not make the document count as empty.
		if (head.id == null || adapter.listDataAll.isEmpty()) {
			return Utils.showAsyncMsgError(this, "Doklad je prázdny");
		} else {
			String question = "Želáte si odoslať doklad " + head.docnum + "?";
			// Both questions lead to the same send; only the wording changes when the head is
			// already marked sent.
			Utils.showAsyncAsk(this, head.sent ? "Doklad " + head.docnum + " už bol odoslaný.\nNaozaj si želáte odoslať doklad ešte raz?" : question, new Runnable() {
				@Override
				public void run() {
					sendDocForce();
				}
			});
			return true;
		}
	}

	private void sendDocForce() {
		// work() sends the head with all rows, not just the filtered ones. onSuccess redraws the
		// head so its background follows head.sent, and flags the caller that the document
		// changed.
		new AsyncTaskWait(this, "Odosielanie dokladu") {
			@Override
			protected void work() throws Exception {
				DataSettings settings = DataSettings.get(getActivity());
				DataRest rest = new DataRest();
				rest.sendDocAlone(sql, settings, head, adapter.listDataAll);
			}

			@Override
			protected void onSuccess() {
				Utils.showAsyncMsgSuccess(getActivity(), "Odoslanie dokladu prebehlo úspešne");
				showHead();
				adapter.notifyDataSetChanged();
				setResultChanged();
			}
		}.execute();
	}

	private void deleteDoc() {
		// A document that was never stored has nothing to delete, so the activity just closes.
		if (head.id == null) {
			finish();
		} else {
			String question = "Naozaj si želáte zmazať doklad " + head.docnum + "?";
			// For an unsent document, a warning that it was not sent is put before the
			// confirmation question.
			Utils.showAsyncAsk(this, head.sent ? question : "Doklad ešte nebol odoslaný.\n" + question, new Runnable() {
				@Override
				public void run() {
					deleteDocForce();
				}
			});
		}
	}

	private void deleteDocForce() {
		try {
			sql.deleteDoc(head.id, false);
			Utils.showAsyncMsgSuccess(this, "Doklad bol zmazaný");
			setResultChanged();
			finish();
		} catch (Throwable e) {
			Utils.showAsyncException(this, e);
		}
	}

	/**
	 * Tells the calling activity that the document changed; no extras are returned.
	 */
	private void setResultChanged() {
		Intent data = new Intent();
		setResult(RESULT_OK, data);
	}

	/**
	 * A new head gets today's date, the next number (last stored 41 gives 42), the given category
	 * and the main store. It is written to the database only when the first row is saved.
	 */
	private void resolveHead(String id, String category) throws Exception {
		if (Utils.isEmpty(id)) {
			head = new RecHead();
			head.date = Utils.dateToText(new Date());
			head.docnum = sql.loadDocnumLast() + 1;
			head.category = category;
			RecStore store = sql.loadMainStore();
			head.store = store.id;
		} else {
			head = sql.loadHead(id);
		}
		showHead();
	}

	/**
	 * The notice is squeezed to one line and shown only with details on; the background switches
	 * to the sent color once the head is sent.
	 */
	private void showHead() {
		refreshTitle();
		String s = null;
		if (showDetails) {
			s = Utils.toOneLine(head.notice);
		}
		Utils.setTextOrHide(textHeadNotice, s);
		layoutRoot.setBackgroundColor(head.sent ? colorSentBackground : Color.WHITE);
	}

	private boolean editHead() {
		if (head.sent) {
			return Utils.showAsyncMsgError(this, "Odoslaný doklad už nie je možné zmeniť");
		}
		// Extra keys must match what HeadActivity reads and returns; the number travels under
		// "docnun" both ways, and saveHead reads that same key.
		Intent i = new Intent(this, HeadActivity.class);
		i.putExtra("t_type", head.t_type);
		i.putExtra("date", head.date);
		i.putExtra("docnun", head.docnum);
		i.putExtra("category", head.category);
		i.putExtra("store", head.store);
		i.putExtra("extdoc", head.extdoc);
		i.putExtra("notice", head.notice);
		startActivityForResult(i, REQ_HEAD_EDIT);
		return true;
	}

	/**
	 * Only number, category, store, external document and notice are taken back; date and t_type
	 * keep their current values. The head is saved even if it had no id before.
	 */
	private void saveHead(Intent data) throws Exception {
		head.docnum = data.getExtras().getInt("docnun");
		head.category = data.getExtras().getString("category");
		head.store = data.getExtras().getString("store");
		head.extdoc = data.getExtras().getString("extdoc");
		head.notice = data.getExtras().getString("notice");
		showHead();
		sql.saveHead(head);
		setResultChanged();
	}

	/**
	 * A manual insert clears the scan data, so RowActivity opens without an item, with base
	 * packing and quantity "1".
	 */
	private boolean insertRow() {
		transferBarcodeData.init();
		return insertRow(null, Packing.BASE, transferBarcodeData);
	}

	private boolean insertRow(String iditem, int initial_packing, BarcodeData barcodeData) {
		if (head.sent) {
			return Utils.showAsyncMsgError(this, "Odoslaný doklad už nie je možné zmeniť");
		}
		// Quantity defaults to "1" when the barcode carried none; otherwise the number is
		// formatted as text.
		String quantity = barcodeData.quantity == null ? "1" : Utils.numToStr(barcodeData.quantity);
		String batch = barcodeData.batch;
		String made = Utils.dateToText(barcodeData.made);
		String expire = Utils.dateToText(barcodeData.expire);
		String sscc = barcodeData.sscc;

		Intent it = new Intent(this, RowActivity.class);
		it.putExtra("idhead", head.id);
		it.putExtra("id", 0L);
		it.putExtra("iditem", iditem);
		it.putExtra("initial_packing", initial_packing);
		// Tells RowActivity whether quantities count as receipts, based on the head category.
		it.putExtra("receive", isQuantityReceive());
		it.putExtra("quantinty", quantity);
		it.putExtra("batch", batch);
		it.putExtra("made", made);
		it.putExtra("expire", expire);
		it.putExtra("sscc", sscc);
		it.putExtra("store", head.store);

		startActivityForResult(it, REQ_ROW_NEW);
		return true;
	}

	private boolean editRow(RecRow row) {
		if (head.sent) {
			return Utils.showAsyncMsgError(this, "Odoslaný doklad už nie je možné zmeniť");
		}
		Intent it = new Intent(this, RowActivity.class);
		it.putExtra("id", row.id);
		it.putExtra("iditem", row.iditem);
		// -1 marks an edit of an existing row, where new rows pass a real initial packing.
		it.putExtra("initial_packing", -1);
		it.putExtra("receive", isQuantityReceive());
		it.putExtra("store", head.store);
		it.putExtra("quantinty", row.quantity);
		it.putExtra("batch", row.batch);
		it.putExtra("made", row.made);
		it.putExtra("expire", row.expire);
		it.putExtra("sscc", row.sscc);
		it.putExtra("place", row.place);
		it.putExtra("centre", row.centre);
		it.putExtra("contract", row.contract);
		it.putExtra("calctag", row.calctag);
		it.putExtra("notice", row.notice);
		startActivityForResult(it, REQ_ROW_EDIT);
		return true;
	}

	/**
	 * The result holds either a delete flag with the row id, or every row field for an insert or
	 * update. For a new document the head is saved first so the row gets its idhead.
	 */
	private void saveRow(Intent data) throws Exception {
		RecRow row = null;
		boolean newRow = false;
		boolean delete = data.getExtras().getBoolean("delete");
		if (delete) {
			String idrow = data.getExtras().getString("id");
			sql.deleteRow(null, idrow);
		} else {
			row = new RecRow();
			row.id = data.getExtras().getString("id");
			row.iditem = data.getExtras().getString("iditem");
			row.quantity = data.getExtras().getString("quantinty");
			row.batch = data.getExtras().getString("batch");
			row.made = data.getExtras().getString("made");
			row.expire = data.getExtras().getString("expire");
			row.sscc = data.getExtras().getString("sscc");
			row.place = data.getExtras().getString("place");
			row.centre = data.getExtras().getString("centre");
			row.contract = data.getExtras().getString("contract");
			row.calctag = data.getExtras().getString("calctag");
			row.notice = data.getExtras().getString("notice");
			if (head.id == null) {
				sql.saveHead(head);
			}
			row.idhead = head.id;
			// Checked before saveRow, because a new row reaches this point with a null id.
			newRow = row.id == null;
			sql.saveRow(row);
		}

		setResultChanged();
		// Scrolls to the end only for a new row (id null before saving) that the current contract
		// filter shows.
		adapter.reload(newRow && adapter.isInFilter(row));
	}

	private boolean isQuantityReceive() {
		return DocCategory.isReceive(head.category);
	}

	/**
	 * Loads the full item once per row object and caches it. On failure a placeholder item whose
	 * name holds the exception text is stored, so the list still renders. A reload loads fresh row
	 * objects, so items are fetched again.
	 */
	private void loadItemFull(RecRow row) {
		if (row.itemFull != null) {
			return;
		}
		try {
			row.itemFull = sql.loadItem(row.iditem);
		} catch (Throwable t) {
			row.itemFull = new RecItemFull();
			row.itemFull.name = t.toString();
		}
	}

	/**
	 * The count is that of the filtered list, so with a contract filter the title shows only the
	 * visible rows.
	 */
	private void refreshTitle() {
		String count = "?";
		if (adapter != null && adapter.listDataFiltered != null) {
			count = Integer.toString(adapter.getCount());
		}
		String title = head.getCategoryName() + " " + head.getNumAndDate() + " (" + count + ")";
		ActionBar ab = getSupportActionBar();
		ab.setTitle(title);
	}

	/**
	 * The filter label and button stay hidden when no contracts are known at all, or when the
	 * document's rows use fewer than two distinct contracts, because only then does the list get
	 * its ALL entry and exceed one element.
	 */
	private void reshowContracts() {
		if (listContractsAll.isEmpty()) {
			textFilterContract.setText(null);
			textFilterContract.setVisibility(View.GONE);
			btnFilterContract.setVisibility(View.GONE);
		} else {
			textFilterContract.setText("Zákazka: " + adapter.filterContract.toString());
			boolean visible = listContractsInDoc.size() > 1;
			textFilterContract.setVisibility(visible ? View.VISIBLE : View.GONE);
			btnFilterContract.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	private void selectContract() {
		try {
			// The chosen contract is applied through changeFilterContract, which refilters without
			// reloading from the database.
			new RecIdNameSelector().selectAsync(this, "Zákazka", listContractsInDoc, s -> adapter.changeFilterContract(s));
		} catch (Throwable t) {
			Utils.showAsyncException(this, t);
		}
	}

	public class ListAdapter extends BaseAdapter {

		private final LayoutInflater layoutInflater;
		/**
		 * listDataAll holds every row in rownum order; listDataFiltered is either the same list
		 * object (filter ALL) or a new subset.
		 */
		private List<RecRow> listDataAll;
		private List<RecRow> listDataFiltered;
		/**
		 * ALL is a sentinel compared by identity in filterData and isInFilter.
		 */
		private RecIdName filterContract = RecIdName.ALL;

		public ListAdapter(Activity activity) {
			this.layoutInflater = activity.getLayoutInflater();
		}

		/**
		 * Both lists are nulled first, so if loading throws, getCount reports 0 instead of showing
		 * stale rows. Passing true scrolls to the last visible row.
		 */
		private void reload(boolean last) {
			try {
				listDataAll = null;
				listDataFiltered = null;
				if (head.id == null) {
					listDataAll = new ArrayList<RecRow>();
				} else {
					listDataAll = sql.loadRows(head.id, "rownum asc");
				}
				extractContractsInDoc();
				// With one contract or none the filter button is hidden, so any previous filter is
				// reset to ALL and cannot hide rows the user could no longer unfilter.
				if (listContractsInDoc.size() <= 1) {
					filterContract = RecIdName.ALL;
				}
				listDataFiltered = filterData(listDataAll);
				afterChanged(last);
			} catch (Throwable t) {
				Utils.showAsyncException(DocBiankoActivity.this, t);
			}
		}

		/**
		 * The title, the empty notice and the contract controls all read getCount or the contract
		 * lists, so they are refreshed before the list is notified.
		 */
		private void afterChanged(boolean last) {
			refreshTitle();
			resolveEmpty();
			reshowContracts();
			notifyDataSetChanged();
			if (last) {
				// Scrolls to the last filtered position; with 5 visible rows that is position 4.
				Utils.visibleListItem(listview, getCount() - 1);
			}
		}

		private void changeFilterContract(RecIdName filter) {
			this.filterContract = filter;
			listDataFiltered = null;
			listDataFiltered = filterData(listDataAll);
			afterChanged(false);
		}

		private List<RecRow> filterData(List<RecRow> list) {
			// Returns the input list itself rather than a copy, so filtered and full lists then
			// share one object.
			if (filterContract == RecIdName.ALL) {
				return list;
			}
			List<RecRow> result = new ArrayList<>(list.size());
			for (RecRow r : list) {
				if (isInFilter(r)) {
					result.add(r);
				}
			}
			return result;
		}

		private boolean isInFilter(RecRow row) {
			if (filterContract == RecIdName.ALL) {
				return true;
			}
			// A row matches when its contract id is the one selected; the EMPTY entry is how rows
			// without a contract can be chosen.
			return filterContract.isId(row.contract);
		}

		/**
		 * Collects each distinct contract used by the rows and sorts them. ALL goes at index 0
		 * only when there are at least two: rows with contracts "K1", empty and "K1" give two
		 * entries, then ALL makes three.
		 */
		private void extractContractsInDoc() {
			if (listContractsInDoc == null) {
				listContractsInDoc = new ArrayList<>();
			} else {
				listContractsInDoc.clear();
			}
			for (RecRow r : listDataAll) {
				addContractIfNeed(listContractsInDoc, r.contract);
			}
			Collections.sort(listContractsInDoc);
			if (listContractsInDoc.size() > 1) {
				listContractsInDoc.add(0, RecIdName.ALL);
			}
		}

		/**
		 * Duplicates are skipped by looking the id up in the list being built. An empty id maps to
		 * the shared EMPTY entry, and an id missing from listContractsAll gets a placeholder named
		 * as unknown.
		 */
		private void addContractIfNeed(List<RecIdName> listContracts, String id) {
			if (findContract(listContracts, id) != null) {
				return;
			}
			RecIdName r;
			if (Utils.isEmpty(id)) {
				r = RecIdName.EMPTY;
			} else {
				r = findContract(listContractsAll, id);
				if (r == null) {
					r = new RecIdName(id, "Neexistujúca zákazka");
				}
			}
			listContracts.add(r);
		}

		private RecIdName findContract(List<RecIdName> listContracts, String id) {
			for (RecIdName c : listContracts) {
				if (c.isId(id)) {
					return c;
				}
			}
			return null;
		}

		/**
		 * Switches between the empty-list notice and the list itself, based on the filtered count.
		 */
		private void resolveEmpty() {
			boolean empty = getCount() == 0;
			textListEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
			listview.setVisibility(empty ? View.GONE : View.VISIBLE);
		}

		@Override
		public int getCount() {
			return listDataFiltered == null ? 0 : listDataFiltered.size();
		}

		@Override
		public RecRow getItem(int position) {
			// Indexes the filtered list, so a click position maps to the row actually shown.
			return listDataFiltered.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				// Views are recycled with a ViewHolder kept in the tag, so child lookups happen
				// only when a row view is first inflated.
				convertView = layoutInflater.inflate(R.layout.list_item_row_bianko, null);
				viewHolder = new ViewHolder();
				viewHolder.textIditem = (TextView) convertView.findViewById(R.id.textIditem);
				viewHolder.textQuantity = (TextView) convertView.findViewById(R.id.textQuantity);
				viewHolder.textName = (TextView) convertView.findViewById(R.id.textName);
				viewHolder.textBarcode = (TextView) convertView.findViewById(R.id.textBarcode);
				viewHolder.textLocation = (TextView) convertView.findViewById(R.id.textLocation);
				viewHolder.textNotice = (TextView) convertView.findViewById(R.id.textNotice);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			RecRow row = listDataFiltered.get(position);
			// The item is fetched lazily the first time its row is drawn, then reused from
			// row.itemFull.
			loadItemFull(row);
			viewHolder.textIditem.setText(row.iditem);
			Utils.setTextOrHide(viewHolder.textName, row.itemFull.name);
			Utils.setTextOrHide(viewHolder.textBarcode, row.itemFull.barcode);
			Utils.setTextOrHide(viewHolder.textLocation, row.itemFull.location);
			Utils.setTextOrHide(viewHolder.textNotice, row.notice);
			// The raw row quantity is formatted by the item, which can express it in its packages.
			viewHolder.textQuantity.setText(row.itemFull.formatQuantityWithPackages(row.quantity));

			return convertView;
		}

	}

	private class ViewHolder {
		private TextView textIditem;
		private TextView textQuantity;
		private TextView textName;
		private TextView textBarcode;
		private TextView textLocation;
		private TextView textNotice;
	}

}
