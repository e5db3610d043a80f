/*
 * Keeps the collector's local SQLite data: reference lists (stores, centres, contracts, calctags),
 * the item catalogue with its barcodes, document heads and rows, and template rows that state the
 * quantities a document should reach. open() must run before any instance data method, because
 * each of them uses the db field directly; close() releases it. Queries are built as plain SQL
 * text by createSelect from the static filter builders, which quote values by doubling
 * apostrophes. insertRow, updateRow, deleteRow, deleteRowsForTemplRow and deleteRows recompute the
 * linked template rows' quantity_used and done flag from the summed row quantities.
 */
package sk.norbenex.collector;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sk.norbenex.collector.data.BarcodeInfo;
import sk.norbenex.collector.data.RecHead;
import sk.norbenex.collector.data.RecIdName;
import sk.norbenex.collector.data.RecItemBrief;
import sk.norbenex.collector.data.RecItemFull;
import sk.norbenex.collector.data.RecRow;
import sk.norbenex.collector.data.RecStore;
import sk.norbenex.collector.data.RecTemplHead;
import sk.norbenex.collector.data.RecTemplRow;
import sk.norbenex.collector.data.TemplType;

// Součastí databázy:
//		stores		zoznam skladov
//		centres		zoznam stredisiek
//		contracts	zoznam zakaziek
//		calctags	zoznam kalkulačných vzorcov

//		items		zoznam položiek programu
//		barcodes	gtiny položiek programu

//		heads		hlavičky dokladov
//		rows		riadky dokladov

//		templs		riadky šablón

public final class DataSql {
	/**
	 * Status codes returned by loadDocStatus: 0 when no head has the id, 1 when the head's sent
	 * column is 0, and 2 when it is nonzero.
	 */
	public final static int STATUS_NOT_EXISTS = 0;	//neexistuje v databáze collectora
	public final static int STATUS_EXISTS_UNSENT = 1;	//doklad existuje v databáze collectora a ešte nebol odoslaný
	public final static int STATUS_EXISTS_SENT = 2;

	/**
	 * The tolerance band used by actualizeTemplRow for items whose unit is "kg": such a template
	 * row counts as done once the entered quantity lies between 0.75x and 2.00x the needed
	 * quantity.
	 */
	private final static BigDecimal MIN_COEF = new BigDecimal("0.75");
	private final static BigDecimal MAX_COEF = new BigDecimal("2.00");

	/**
	 * The quote character that stringSql wraps around values and doubles inside them.
	 */
	private final static char APOSTROF = '\'';

	private final static String DATABASE_NAME = "Collector";
	/**
	 * The version handed to SQLiteOpenHelper; onUpgrade only logs, so raising this number does not
	 * change any existing table.
	 */
	private final static int DATABASE_VERSION = 1;

	private final static String TABLE_STORES = "stores";
	private final static String TABLE_CENTRES = "centres";
	private final static String TABLE_CONTRACTS = "contracts";
	private final static String TABLE_CALCTAGS = "calctags";
	private final static String TABLE_ITEMS = "items";
	private final static String TABLE_BARCODES = "barcodes";
	private final static String TABLE_HEADS = "heads";
	private final static String TABLE_ROWS = "rows";
	private final static String TABLE_TEMPLS = "templs";

	/**
	 * Both stay null until open() and again after close(); calling an instance data method in
	 * between throws a NullPointerException on db.
	 */
	private Helper helper;
	private SQLiteDatabase db;

	//otvorene databazy
	public void open(Activity activity) throws Throwable {
		// A second open() while the helper is set does nothing. getWritableDatabase runs onCreate
		// on first use, and onCreate stores its failure in helper.error instead of throwing, so
		// the error is checked and rethrown here.
		if (helper == null) {
			helper = new Helper(activity);
			db = helper.getWritableDatabase();
			if (helper.error != null)
				throw helper.error;
		}
	}

	//uzavrie databazu
	public void close() {
		// The database is closed before its helper, and both fields are nulled so a later open()
		// builds them again.
		if (db != null) {
			db.close();
			db = null;
		}
		if (helper != null) {
			helper.close();
			helper = null;
		}
	}

	//vymaze zoznam skladov
	public void removeStores() throws Exception {
		// Deletes every row of the table, with no filter.
		db.delete(TABLE_STORES, null, null);
	}
	//vymaze zoznam stredisiek
	public void removeCentres() throws Exception {
		db.delete(TABLE_CENTRES, null, null);
	}
	//vymaze zoznam zakaziek
	public void removeContracts() throws Exception {
		db.delete(TABLE_CONTRACTS, null, null);
	}
	//vymaze zoznam kalkulacnych vzoriek
	public void removeCalctags() throws Exception {
		db.delete(TABLE_CALCTAGS, null, null);
	}
	//prida sklad
	public void insertStoreFromValues(ContentValues cv) throws Exception {
		// insertOrThrow raises an SQLException on a constraint failure, for example a duplicate
		// primary-key id, instead of returning -1.
		db.insertOrThrow(TABLE_STORES, null, cv);
	}
	//prida stredisko
	public void insertCentreFromValues(ContentValues cv) throws Exception {
		db.insertOrThrow(TABLE_CENTRES, null, cv);
	}
	//prida zakazku
	public void insertContractFromValues(ContentValues cv) throws Exception {
		db.insertOrThrow(TABLE_CONTRACTS, null, cv);
	}
	//prida kalkulacnu vzorku
	public void insertCalctagFromValues(ContentValues cv) throws Exception {
		db.insertOrThrow(TABLE_CALCTAGS, null, cv);
	}
	//precita zoznam skladov
	public List<RecStore> loadStores() throws Exception {
		//read table stores
		String sqlstr = createSelect("id,name,attr", TABLE_STORES, null, "id");
		// Sorted by id; an empty table yields an empty list, never null.
		Cursor cr = db.rawQuery(sqlstr, null);

		List<RecStore> recs = new ArrayList<RecStore>();

		// moveToFirst is false when there are no rows, and the cursor is closed before the early
		// return.
		if (!cr.moveToFirst()) {
			cr.close();
			return recs;
		}
		do {
			RecStore rec = new RecStore();

			rec.id = cr.getString(0);
			rec.name = cr.getString(1);
			rec.attr = cr.getInt(2);

			recs.add(rec);
		} while (cr.moveToNext());

		cr.close();

		return recs;
	}

	//precita hlavny sklad
	public RecStore loadMainStore() throws Exception {
		//read table stores
		String sqlstr = createSelect("id,name,attr", TABLE_STORES, "attr>0", "id");
		// Takes the first store with attr>0 in id order, so the smallest id wins when several are
		// flagged. When none is flagged it returns a placeholder with id "SKL" and attr 0, so the
		// caller never gets null.
		Cursor cr = db.rawQuery(sqlstr, null);

		RecStore rec = new RecStore();

		if (cr.moveToFirst()) {
			rec.id = cr.getString(0);
			rec.name = cr.getString(1);
			rec.attr = cr.getInt(2);
		}
		else {
			rec.id = "SKL";
			rec.name = "Zástupný predvolený sklad";
			rec.attr = 0;
		}
		cr.close();

		return rec;
	}

	//precita zoznam stredisiek
	public List<RecIdName> loadCentres() throws Exception {
		//read table centres
		return loadRecsIdName(TABLE_CENTRES);
	}
	//precita zoznam zakaziek
	public List<RecIdName> loadContracts() throws Exception {
		//read table contracts
		return loadRecsIdName(TABLE_CONTRACTS);
	}
	//precita zoznam kalkulacnych vzoriek
	public List<RecIdName> loadCalctags() throws Exception {
		//read table calctags
		return loadRecsIdName(TABLE_CALCTAGS);
	}
	//precita zoznam id/nazov z danej tabulky
	private List<RecIdName> loadRecsIdName(String tabname) throws Exception {
		//read table tabname
		String sqlstr = createSelect("id,name", tabname, null, "id");
		// Shared by centres, contracts and calctags, whose tables all have the same id,name
		// layout.
		Cursor cr = db.rawQuery(sqlstr, null);

		List<RecIdName> recs = new ArrayList<RecIdName>();

		if (!cr.moveToFirst()) {
			cr.close();
			return recs;
		}
		do {
			String id = cr.getString(0);
			String name = cr.getString(1);

			recs.add(new RecIdName(id, name));
		} while (cr.moveToNext());

		cr.close();

		return recs;
	}
	//precita pocet poloziek
	public long loadItemsCount() throws Exception {
		// queryNumEntries counts every row of the items table.
		return DatabaseUtils.queryNumEntries(db, TABLE_ITEMS);
	}
	//vymaze polozky a ich gtiny
	public void removeItems() throws Exception {
		// Barcodes are cleared together with items because they point at items through iditem.
		db.delete(TABLE_ITEMS, null, null);
		db.delete(TABLE_BARCODES, null, null);
	}
	//prida polozku
	public void insertItemFromValues(ContentValues cv) throws Exception {
		db.insertOrThrow(TABLE_ITEMS, null, cv);
	}
	//prida gtin
	public void insertBarcodeFromValues(ContentValues cv) throws Exception {
		db.insertOrThrow(TABLE_BARCODES, null, cv);
	}
	//oznaci hlavicku/doklad ako uploadovany
	public void markDocSent(RecHead rhead) throws Exception {
		//update
		ContentValues cv = new ContentValues(1);
		// The in-memory sent flag is set only after the update has changed a row; zero changed
		// rows means no head has that id, and that raises an exception.
		cv.put("sent", 1);
		if (db.update(TABLE_HEADS, cv, filterId(rhead.id), null) < 1)
			throw new Exception("Chyba pri zmene záznamu");

		rhead.sent = true;
	}
	//precita zoznam poloziek
	public List<RecItemBrief> loadItemsWithoutBarcodes(String filter, String order) throws Exception {
		// filter and order are inserted verbatim as SQL and must refer to the table through alias
		// I. packing is set to -1 because no barcode-table package is read here.
		String sqlstr = createSelect("I.id,I.name,I.location,I.price,I.barcode", TABLE_ITEMS+" I", filter, order);
		Cursor cr = db.rawQuery(sqlstr, null);

		List<RecItemBrief> recs = new ArrayList<RecItemBrief>();

		if (!cr.moveToFirst()) {
			cr.close();
			return recs;
		}
		do {
			RecItemBrief rec = new RecItemBrief();

			rec.id = cr.getString(0);
			rec.name = cr.getString(1);
			rec.location = cr.getString(2);
			rec.price = cr.getString(3);
			rec.barcode = cr.getString(4);
			rec.packing = -1;

			recs.add(rec);
		} while (cr.moveToNext());

		cr.close();

		return recs;
	}
	//precita zoznam poloziek
	public List<RecItemBrief> loadItemsWithBarcodes(String filter, String order) throws Exception {
		String sqlstr = createSelect("I.id,I.name,I.location,I.price,B.barcode,B.package", TABLE_ITEMS+" I LEFT OUTER JOIN "+TABLE_BARCODES+" B ON I.id=B.iditem", filter, order);
		Cursor cr = db.rawQuery(sqlstr, null);

		List<RecItemBrief> recs = new ArrayList<RecItemBrief>();

		if (!cr.moveToFirst()) {
			cr.close();
			return recs;
		}
		do {
			RecItemBrief rec = new RecItemBrief();

			rec.id = cr.getString(0);
			rec.name = cr.getString(1);
			rec.location = cr.getString(2);
			rec.price = cr.getString(3);
			rec.barcode = cr.getString(4);
			rec.packing = cr.getInt(5);

			recs.add(rec);
		} while (cr.moveToNext());

		cr.close();

		return recs;
	}
	//precita jednu polozku
	public RecItemFull loadItem(String id) throws Exception {
		// An empty or null id becomes "id IS NULL", which matches nothing because id is a NOT NULL
		// key. The not-found branch then runs. When no item is found, only id and a fixed
		// placeholder name are set.
		String sqlstr = createSelect("name,price,unit,pckunit,pckvalue,palunit,palvalue,location,flags,barcode", TABLE_ITEMS, filterSqlEqualOrNull("id", id), null);
		Cursor cr = db.rawQuery(sqlstr, null);

		RecItemFull rec = new RecItemFull();
		rec.id = id;

		if (cr.moveToFirst()) {
			rec.exists = true;
			rec.name = cr.getString(0);
			rec.price = cr.getString(1);
			rec.unit = cr.getString(2);
			rec.pckunit = cr.getString(3);
			rec.pckvalue = cr.getInt(4);
			rec.palunit = cr.getString(5);
			rec.palvalue = cr.getInt(6);
			rec.location = cr.getString(7);
			rec.flags = cr.getString(8);
			rec.barcode = cr.getString(9);
		}
		else
			rec.name = "Tovar neexistuje";

		cr.close();

		return rec;
	}
	
	//precita info o jednom gtine
	public BarcodeInfo loadBarcodeInfo(Gtins gtins) throws Exception {
		// Matches any code returned by gtins.getList(); an empty or null list becomes "1=2" and
		// yields null. Only the first match is read, and many is true when a second record also
		// matched, for example one code listed under two items. The result is null when nothing
		// matches.
		String sqlstr = createSelect("barcode,iditem,package", TABLE_BARCODES, filterSqlIn("barcode", gtins.getList()), null);
		Cursor cr = db.rawQuery(sqlstr, null);

		if (!cr.moveToFirst()) {
			cr.close();
			return null;
		}

		BarcodeInfo binf = new BarcodeInfo();

		binf.gtin = cr.getString(0);
		binf.iditem = cr.getString(1);
		binf.packing = cr.getInt(2);
		binf.many = cr.moveToNext();

		cr.close();
		return binf;
	}

	//precita info o jednom gtine
	public BarcodeInfo loadBarcodeInfo(Gtins gtins, String iditem) throws Exception {
		// Limited to one item, so many is always false. With no ORDER BY, it is unspecified which
		// match is read when several codes of the list belong to the item.
		String sqlstr = createSelect("barcode,package", TABLE_BARCODES, filterSqlIn("barcode", gtins.getList())+" AND "+filterId("iditem", iditem), null);
		Cursor cr = db.rawQuery(sqlstr, null);

		if (!cr.moveToFirst()) {
			cr.close();
			return null;
		}

		BarcodeInfo binf = new BarcodeInfo();

		binf.iditem = iditem;
		binf.gtin = cr.getString(0);
		binf.packing = cr.getInt(1);
		binf.many = false;

		cr.close();
		return binf;
	}

	//precita zoznam gtinov pre jednu polozku
	public List<BarcodeInfo> loadBarcodes(String iditem) throws Exception {
		// main desc puts the item's main barcodes first, then package ascending, then the code
		// itself.
		String sqlstr = createSelect("barcode,package", TABLE_BARCODES, filterId("iditem", iditem), "main desc,package,barcode");
		Cursor cr = db.rawQuery(sqlstr, null);

		List<BarcodeInfo> recs = new ArrayList<BarcodeInfo>();

		if (!cr.moveToFirst()) {
			cr.close();
			return recs;
		}
		do {
			BarcodeInfo rec = new BarcodeInfo();

			rec.iditem = iditem;
			rec.gtin = cr.getString(0);
			rec.packing = cr.getInt(1);

			recs.add(rec);
		} while (cr.moveToNext());

		cr.close();

		return recs;
	}
	//precita pocet hlaviciek/dokladov
	public long loadDocsCount() throws Exception {
		return DatabaseUtils.queryNumEntries(db, TABLE_HEADS);
	}
	//precita biezite maximum pre docnum
	public int loadDocnumLast() throws Exception {
		// MAX on an empty table returns one row holding NULL, which Android's SQLite cursor reads
		// as 0, so insertHeadTemplate numbers the first document 1. An aggregate always returns a
		// row, so moveToFirst needs no check.
		Cursor cr = db.rawQuery("SELECT MAX(docnum) FROM "+TABLE_HEADS, null);
		cr.moveToFirst();
		int docnum = cr.getInt(0);
		cr.close();

		return docnum;
	}
	//aktualizuje hlavicku/doklad
	public void saveHead(RecHead rec) throws Exception {
		// A null id marks a record that has not been stored yet; insertHead assigns its id, and
		// otherwise the existing head is updated.
		if (rec.id == null)
			insertHead(rec);
		else
			updateHead(rec);
	}
	//aktualizuje riadok/polozku
	public void saveRow(RecRow rec) throws Exception {
		if (rec.id == null)
			insertRow(rec);
		else
			updateRow(rec);
	}

	//precita zoznam hlaviciek/dokladov
	public List<RecHead> loadHeads(String filter, String order) throws Exception {
		// The column order must match the getX indexes below; filter and order are raw SQL.
		String sqlstr = createSelect("id,sent,date,docnum,category,store,extdoc,notice,t_type,t_doc,t_notice", TABLE_HEADS, filter, order);
		Cursor cr = db.rawQuery(sqlstr, null);

		List<RecHead> recs = new ArrayList<RecHead>();

		if (!cr.moveToFirst()) {
			cr.close();
			return recs;
		}
		do {
			RecHead rec = new RecHead();

			rec.id = cr.getString(0);
			rec.sent = cr.getInt(1) != 0;
			rec.date = cr.getString(2);
			rec.docnum = cr.getInt(3);
			rec.category = cr.getString(4);
			rec.store = cr.getString(5);
			rec.extdoc = cr.getString(6);
			rec.notice = cr.getString(7);
			rec.t_type = cr.getString(8);
			rec.t_doc = cr.getString(9);
			rec.t_notice = cr.getString(10);

			recs.add(rec);
		} while (cr.moveToNext());

		cr.close();

		return recs;
	}
	//precita jednu hlavicku/doklad
	public RecHead loadHead(String iddoc) throws Exception {
		// A missing id throws a RuntimeException, unlike loadItem, which returns a placeholder
		// record.
		String sqlstr = createSelect("sent,date,docnum,category,store,extdoc,notice,t_type,t_doc,t_notice", TABLE_HEADS, filterId(iddoc), null);
		Cursor cr = db.rawQuery(sqlstr, null);

		if (!cr.moveToFirst()) {
			cr.close();
			throw new RuntimeException("ID dokladu '"+iddoc+"' neexistuje");
		}

		RecHead rec = new RecHead();

		rec.id = iddoc;
		rec.sent = cr.getInt(0) != 0;
		rec.date = cr.getString(1);
		rec.docnum = cr.getInt(2);
		rec.category = cr.getString(3);
		rec.store = cr.getString(4);
		rec.extdoc = cr.getString(5);
		rec.notice = cr.getString(6);
		rec.t_type = cr.getString(7);
		rec.t_doc = cr.getString(8);
		rec.t_notice = cr.getString(9);

		cr.close();

		return rec;
	}
	//vlozi hlavicku/doklad
	public void insertHead(RecHead rec) throws Exception {
		//id
		String id = Utils.getNewId();
		//insert
		ContentValues cv = new ContentValues(6);

		// sent is left to its schema default of 0 (unsent), and the t_* columns stay null, so the
		// head does not count as a template document. The new id reaches rec only after the insert
		// succeeds.
		cv.put("id", id);
		cv.put("date", rec.date);
		cv.put("docnum", rec.docnum);
		cv.put("category", rec.category);
		cv.put("store", rec.store);
		cv.put("extdoc", rec.extdoc);
		cv.put("notice", rec.notice);
		db.insertOrThrow(TABLE_HEADS, null, cv);

		rec.id = id;
	}
	//zmeni hlavicku/doklad
	public void updateHead(RecHead rec) throws Exception {
		//update
		ContentValues cv = new ContentValues(5);
		// sent, id and the t_* template columns are left untouched. An update changing no row
		// raises an exception.
		cv.put("date", rec.date);
		cv.put("docnum", rec.docnum);
		cv.put("category", rec.category);
		cv.put("store", rec.store);
		cv.put("extdoc", rec.extdoc);
		cv.put("notice", rec.notice);
		if (db.update(TABLE_HEADS, cv, filterId(rec.id), null) < 1)
			throw new Exception("Chyba pri zmene dokladu");
	}

	//vrati dalsie volne cislo
	private int loadNextRownum(String iddoc) throws Exception {
		// The next row number is one more than the current maximum for this head. With no rows,
		// MAX gives NULL, read as 0, so numbering starts at 1. Gaps left by deleted rows are not
		// reused: rows 1, 2 and 5 give 6.
		String sqlstr = createSelect("MAX(rownum)", TABLE_ROWS, filterId("idhead", iddoc), null);
		Cursor cr = db.rawQuery(sqlstr, null);

		cr.moveToFirst();
		int rownum = cr.getInt(0);
		cr.close();

		return rownum + 1;
	}

	//precita celkovy pocet riadkov dokladu
	public int loadRowsCount(String iddoc) throws Exception {
		String sqlstr = createSelect("COUNT(*)", TABLE_ROWS, filterId("idhead", iddoc), null);
		Cursor cr = db.rawQuery(sqlstr, null);

		int count = 0;
		if (cr.moveToFirst())
			count = cr.getInt(0);

		cr.close();

		return count;
	}
	
	//precita celkovy pocet templov dokladu
	public int loadTemplRowsCount(String iddoc) throws Exception {
		String sqlstr = createSelect("COUNT(*)", TABLE_TEMPLS, filterId("idhead", iddoc), null);
		Cursor cr = db.rawQuery(sqlstr, null);

		int count = 0;
		if (cr.moveToFirst())
			count = cr.getInt(0);

		cr.close();

		return count;
	}
	//precita pocet uzavretych alebo zrealizovanych templov dokladu
	public int loadTemplClosedCount(String iddoc) throws Exception {
		// Counts template rows that are either closed by hand or done, having reached their
		// quantity.
		String sqlstr = createSelect("COUNT(*)", TABLE_TEMPLS, filterId("idhead", iddoc)+" AND (closed<>0 OR done<>0)", null);
		Cursor cr = db.rawQuery(sqlstr, null);

		int count = 0;
		if (cr.moveToFirst())
			count = cr.getInt(0);

		cr.close();

		return count;
	}

	//precita riadky dokladu
	public List<RecRow> loadRows(String iddoc, String order) throws Exception {
		// The R. prefix is needed because loadRowsFilter may join items, whose table also has an
		// id column.
		return loadRowsFilter(filterId("R.idhead", iddoc), order);
	}
	
	//precita riadky dokladu
	public List<RecRow> loadRowsFilter(String filter, String order) throws Exception {
		// When order starts with "I.", items is joined so sorting by item columns such as I.name
		// works; otherwise only rows is read. order must be non-null because startsWith is called
		// on it, and filter should use the R. prefix so columns stay unambiguous under the join.
		String sqlstr = createSelect("R.id,R.idhead,R.idtempl,R.iditem,R.quantity,R.place,R.centre,R.contract,R.calctag,R.batch,R.made,R.expire,R.sscc,R.notice", (order.startsWith("I.") ? TABLE_ROWS+" R LEFT OUTER JOIN "+TABLE_ITEMS+" I ON R.iditem=I.id" : TABLE_ROWS+" R"), filter, order);
		Cursor cr = db.rawQuery(sqlstr, null);

		List<RecRow> recs = new ArrayList<RecRow>();

		if (!cr.moveToFirst()) {
			cr.close();
			return recs;
		}
		do {
			RecRow rec = new RecRow();

			rec.id = cr.getString(0);
			rec.idhead = cr.getString(1);
			rec.idtempl = cr.getString(2);
			rec.iditem = cr.getString(3);
			rec.quantity = cr.getString(4);
			rec.place = cr.getString(5);
			rec.centre = cr.getString(6);
			rec.contract = cr.getString(7);
			rec.calctag = cr.getString(8);
			rec.batch = cr.getString(9);
			rec.made = cr.getString(10);
			rec.expire = cr.getString(11);
			rec.sscc = cr.getString(12);
			rec.notice = cr.getString(13);

			recs.add(rec);
		} while (cr.moveToNext());

		cr.close();

		return recs;
	}

	//precita riadky templu
	public List<RecTemplRow> loadTemplRows(String iddoc, String order) throws Exception {
		// The same join rule as loadRowsFilter, applied to template rows.
		String sqlstr = createSelect("R.id,R.store,R.iditem,R.quantity_need,R.quantity_used,R.weight,R.centre,R.contract,R.calctag,R.notice,R.rownum,R.closed,R.done", (order.startsWith("I.") ? TABLE_TEMPLS+" R LEFT OUTER JOIN "+TABLE_ITEMS+" I ON R.iditem=I.id" : TABLE_TEMPLS+" R"), filterId("R.idhead", iddoc), order);
		Cursor cr = db.rawQuery(sqlstr, null);

		List<RecTemplRow> recs = new ArrayList<RecTemplRow>();

		if (!cr.moveToFirst()) {
			cr.close();
			return recs;
		}
		do {
			RecTemplRow rec = new RecTemplRow();

			rec.id = cr.getString(0);
			rec.store = cr.getString(1);
			rec.iditem = cr.getString(2);
			rec.quantityNeed = cr.getString(3);
			rec.quantityUsed = cr.getString(4);
			rec.weight = cr.getInt(5);
			rec.centre = cr.getString(6);
			rec.contract = cr.getString(7);
			rec.calctag = cr.getString(8);
			rec.notice = cr.getString(9);
			rec.rownum = cr.getInt(10);
			rec.closed = cr.getInt(11) != 0;
			rec.done = cr.getInt(12) != 0;

			recs.add(rec);
		} while (cr.moveToNext());

		cr.close();

		return recs;
	}

	//vymaze doklad
	public void deleteDoc(String id, boolean isTypeTempl) throws Exception {
		// Child records are removed before the head: template rows only when isTypeTempl is true,
		// then entered rows, then the head. No template recomputation runs because the template
		// rows are gone.
		if (isTypeTempl)
			db.delete(TABLE_TEMPLS, filterId("idhead", id), null);
		db.delete(TABLE_ROWS, filterId("idhead", id), null);
		db.delete(TABLE_HEADS, filterId(id), null);
	}

	//ak existuje doklad s danym docnum
	public boolean existsDocnum(int docnum) throws Exception {
		//read table heads
		String sqlstr = createSelect("null", TABLE_HEADS, "docnum="+docnum, null);
		// The selected constant is never read; the only question is whether any head has this
		// docnum.
		Cursor cr = db.rawQuery(sqlstr, null);

		boolean has = cr.moveToFirst();

		cr.close();

		return has;
	}

	//vlozi riadok/polozku dokladu
	public void insertRow(RecRow rec) throws Exception {
		//id
		String id = Utils.getNewId();
		//rownum
		int rownum = loadNextRownum(rec.idhead);
		//insert
		ContentValues cv = new ContentValues(14);

		// rownum was computed from the head's current maximum before this insert.
		cv.put("id", id);
		cv.put("rownum", rownum);
		cv.put("idhead", rec.idhead);
		cv.put("idtempl", rec.idtempl);
		cv.put("iditem", rec.iditem);
		cv.put("quantity", rec.quantity);
		cv.put("place", rec.place);
		cv.put("centre", rec.centre);
		cv.put("contract", rec.contract);
		cv.put("calctag", rec.calctag);
		cv.put("batch", rec.batch);
		cv.put("made", rec.made);
		cv.put("expire", rec.expire);
		cv.put("sscc", rec.sscc);
		cv.put("notice", rec.notice);
		db.insertOrThrow(TABLE_ROWS, null, cv);

		rec.id = id;

		// Recomputes the template row this entry counts toward; a null idtempl means a free row,
		// and actualizeTemplRow then returns at once.
		actualizeTemplRow(rec.idtempl);
	}
	//zmeni riadok/polozku dokladu
	public void updateRow(RecRow rec) throws Exception {
		//update
		ContentValues cv = new ContentValues(10);
		// idhead, idtempl and rownum are not updated, so a row keeps the template link it was
		// inserted with.
		cv.put("iditem", rec.iditem);
		cv.put("quantity", rec.quantity);
		cv.put("place", rec.place);
		cv.put("centre", rec.centre);
		cv.put("contract", rec.contract);
		cv.put("calctag", rec.calctag);
		cv.put("batch", rec.batch);
		cv.put("made", rec.made);
		cv.put("expire", rec.expire);
		cv.put("sscc", rec.sscc);
		cv.put("notice", rec.notice);
		if (db.update(TABLE_ROWS, cv, filterId(rec.id), null) < 1)
			throw new Exception("Chyba pri zmene záznamu");

		// Runs after the quantity change so that quantity_used and done reflect the new value.
		actualizeTemplRow(rec.idtempl);
	}
	//vymaze vsetky riadky dokladu
	public void deleteRows(String iddoc) throws Exception {
		db.delete(TABLE_ROWS, filterId("idhead", iddoc), null);

		// Every template row of the document is recomputed, so each one's quantity_used drops to
		// 0.
		actualizeTemplDoc(iddoc);
	}
	//vymaze vyplnene riadky pre jeden tovar v templdb
	public void deleteRowsForTemplRow(String idtempl) throws Exception {
		db.delete(TABLE_ROWS, filterId("idtempl", idtempl), null);

		// With its rows deleted, the template row's quantity_used becomes 0.
		actualizeTemplRow(idtempl);
	}
	//vymaze vyplneny riadok
	public void deleteRow(String idtempl, String id) throws Exception {
		db.delete(TABLE_ROWS, filterId(id), null);

		// idtempl is passed in separately because the row is already deleted and can no longer be
		// looked up.
		actualizeTemplRow(idtempl);
	}
	//aktualizuje quantity_used pre vsetky tovary
	private void actualizeTemplDoc(String iddoc) throws Exception {
		String sqlstr = createSelect("id", TABLE_TEMPLS, filterId("idhead", iddoc), null);
		// The cursor over the template ids stays open while actualizeTemplRow runs its own queries
		// and updates for each id.
		Cursor cr = db.rawQuery(sqlstr, null);

		if (!cr.moveToFirst()) {
			cr.close();
			return;
		}
		do {
			actualizeTemplRow(cr.getString(0));
		} while (cr.moveToNext());

		cr.close();
	}
	//aktualizuje quantity_used pre jeden tovar
	private void actualizeTemplRow(String idtempl) throws Exception {
		// A row without a template link has nothing to recompute.
		if (idtempl == null)
			return;
		String iditem;
		BigDecimal qneed;
		{
			//read table templs
			String sqlstr = createSelect("iditem,quantity_need", TABLE_TEMPLS, filterId(idtempl), null);
			Cursor cr = db.rawQuery(sqlstr, null);

			iditem = null;
			qneed = null;

			if (cr.moveToFirst()) {
				iditem = cr.getString(0);
				qneed = Utils.numFromStr(cr.getString(1));
			}

			cr.close();
		}

		// Nothing is updated when no template row has this id, or when the needed quantity could
		// not be turned into a number.
		if (qneed == null)
			return;
		BigDecimal qcalc = calcRowsQuantity(idtempl);
		// compareTo ignores scale, so a need of "5" and an entered total of 5.00 count as equal
		// and done. A positive result means too little was entered; a negative result means too
		// much.
		int createStatus = qneed.compareTo(qcalc);
		boolean done = createStatus == 0;
		if (!done) {
			//read table items
			String sqlstr = createSelect("unit", TABLE_ITEMS, filterId(iditem), null);
			Cursor cr = db.rawQuery(sqlstr, null);

			String unit = null;

			if (cr.moveToFirst()) {
				unit = cr.getString(0);
			}

			cr.close();

			// For kg items, a need of 10 with 8 entered gives 7.5 <= 8, which is done, while 7 is
			// not done. In the other direction, 19 entered gives 20 >= 19, which is done, while 21
			// is not.
			if (unit != null && unit.equalsIgnoreCase("kg")) {
				//0.75x .. 2.00x
				done = createStatus > 0 ? qneed.multiply(MIN_COEF).compareTo(qcalc) <= 0 : qneed.multiply(MAX_COEF).compareTo(qcalc) >= 0;
			}
		}
		//update
		ContentValues cv = new ContentValues(2);
		// quantity_used is stored as BigDecimal text. done is written on every recomputation, so a
		// later change can also clear it.
		cv.put("quantity_used", qcalc.toString());
		cv.put("done", done ? 1 : 0);
		// Zero changed rows means the template row vanished after the read above.
		if (db.update(TABLE_TEMPLS, cv, filterId(idtempl), null) < 1)
			throw new Exception("Chyba pri aktualizácii riadka");
	}
	//vypocita zrealizovane mnozstvo pre konkretnu pozicku hlavicky
	private BigDecimal calcRowsQuantity(String idtempl) throws Exception {
		//read table rows
		String sqlstr = createSelect("quantity", TABLE_ROWS, filterId("idtempl", idtempl), null);
		Cursor cr = db.rawQuery(sqlstr, null);

		// With no rows, the total is zero.
		BigDecimal s = BigDecimal.ZERO;

		if (!cr.moveToFirst()) {
			cr.close();
			return s;
		}

		do {
			// Each row's quantity text is converted by Utils.getNumNotNull and added to the total.
			BigDecimal num = Utils.getNumNotNull(cr.getString(0));
			s = s.add(num);
		} while (cr.moveToNext());

		cr.close();

		return s;
	}
	//vypocita realizovane mnozstvo pre polozky za celu hlavicku
	public BigDecimal calcDocQuantity(String iddoc, String iditem) throws Exception {
		//read table rows
		String sqlstr = createSelect("quantity", TABLE_ROWS, filterId("idhead", iddoc)+" AND "+filterId("iditem", iditem), null);
		// Sums only the rows of one document for one item, whether or not they are linked to a
		// template.
		Cursor cr = db.rawQuery(sqlstr, null);

		BigDecimal s = BigDecimal.ZERO;

		if (!cr.moveToFirst()) {
			cr.close();
			// Returns null rather than zero when the item has no rows in the document, so a caller
			// can tell "never entered" from a total of 0.
			return null;
		}

		do {
			BigDecimal num = Utils.getNumNotNull(cr.getString(0));
			s = s.add(num);
		} while (cr.moveToNext());

		cr.close();

		return s;
	}

	public int loadDocStatus(String id) throws Exception {
		// Reads only the sent flag and maps it to the STATUS_ constants.
		String sqlstr = createSelect("sent", TABLE_HEADS, filterId(id), null);
		Cursor cr = db.rawQuery(sqlstr, null);

		if (!cr.moveToFirst()) {
			cr.close();
			return STATUS_NOT_EXISTS;
		}

		boolean sent = cr.getInt(0) != 0;

		cr.close();

		return sent ? STATUS_EXISTS_SENT : STATUS_EXISTS_UNSENT;
	}

	//TEMPL

	//vlozi hlavicku/doklad
	public void insertHeadTemplate(RecTemplHead rec) throws Exception {
		// The document number continues after the highest docnum across all heads, so template
		// documents share one sequence with manual ones.
		int docnum = loadDocnumLast() + 1;
		//insert
		ContentValues cv = new ContentValues(9);

		// The id comes from the template record rather than from Utils.getNewId. The date is the
		// current moment converted by Utils.dateToText, and sent keeps its default of 0.
		cv.put("id", rec.id);
		//doklad
		cv.put("date", Utils.dateToText(new Date()));
		cv.put("docnum", docnum);
		cv.put("category", rec.category);
		cv.put("store", rec.store);
		//template
		cv.put("t_type", rec.type);
		cv.put("t_doc", rec.doc);
		cv.put("t_notice", rec.notice);
		// For the OBV template type, the template's doc text is also copied into notice.
		if (TemplType.OBV.name().equals(rec.type))
			cv.put("notice", rec.doc);
		db.insertOrThrow(TABLE_HEADS, null, cv);
	}

	//vlozi riadok/polozku dokladu
	public void insertRowTemplate(String iddoc, RecTemplRow rec) throws Exception {
		//insert
		ContentValues cv = new ContentValues(11);

		// The template supplies its own id and rownum. quantity_used starts at '0', and closed and
		// done start at 0, from the schema defaults; actualizeTemplRow updates them later.
		cv.put("idhead", iddoc);
		cv.put("store", rec.store);
		//template
		cv.put("id", rec.id);
		//polozka
		cv.put("rownum", rec.rownum);
		cv.put("iditem", rec.iditem);
		cv.put("quantity_need", rec.quantityNeed);
		//ostatne
		cv.put("weight", rec.weight);
		cv.put("centre", rec.centre);
		cv.put("contract", rec.contract);
		cv.put("calctag", rec.calctag);
		cv.put("notice", rec.notice);
		db.insertOrThrow(TABLE_TEMPLS, null, cv);
	}

	public void updateRowTemplateClosed(RecTemplRow rec, boolean closed) throws Exception {
		//update
		ContentValues cv = new ContentValues(1);
		// The in-memory closed flag follows only after the update has changed a row.
		cv.put("closed", closed ? 1 : 0);
		if (db.update(TABLE_TEMPLS, cv, filterId(rec.id), null) < 1)
			throw new Exception("Chyba pri zmene záznamu");

		rec.closed = closed;
	}

	public void updateItemLocation(RecItemFull rec, String location) throws Exception {
		//update
		ContentValues cv = new ContentValues(1);
		// Changes the location only in the local items table, then mirrors it into rec.
		cv.put("location", location);
		if (db.update(TABLE_ITEMS, cv, filterId(rec.id), null) < 1)
			throw new Exception("Chyba pri zmene záznamu");

		rec.location = location;
	}

	//helpers

	private String createSelect(String cols, String table, String filter, String order) {
		// filter and order are appended verbatim; an empty or null value drops its clause. For
		// example, ("id,name", "centres", null, "id") gives "SELECT id,name FROM centres ORDER BY
		// id".
		StringBuilder sb = new StringBuilder();
		
		sb.append("SELECT ");
		sb.append(cols);
		
		sb.append(" FROM ");
		sb.append(table);
		
		if (!Utils.isEmpty(filter)) {
			sb.append(" WHERE ");
			sb.append(filter);
		}
		
		if (!Utils.isEmpty(order)) {
			sb.append(" ORDER BY ");
			sb.append(order);
		}
		
		return sb.toString();
	}

	public static String filterId(String id) {
		// Shorthand for the key column "id".
		return filterId("id", id);
	}

	public static String filterId(String col, String id) {
		//apostrofy v hodnote sa zdvojia
		return col+"='"+(id == null ? null : id.replace("'", "''"))+"'";
	}

	//field IS NULL
	//field='val'
	public static String filterSqlEqualOrNull(String field, String val) {
		// An empty or null value needs IS NULL, because stringSql would produce NULL and
		// "field=NULL" never matches in SQL.
		if (Utils.isEmpty(val))
			return field+" IS NULL";
		return field+"="+stringSql(val);
	}

	//field LIKE '%str%'
	public static String filterSqlSubstring(String field, String str) {
		// % and _ inside str are not escaped, so they also act as LIKE wildcards.
		return field+" LIKE "+stringSql("%"+str+"%");
	}

	//field IN('a','b','c')
	public static String filterSqlIn(String field, List<String> ins) {
		if (ins == null || ins.isEmpty()) {
			// With an empty list there is nothing to match, and "1=2" is always false; an empty
			// IN() would not be valid SQL.
			return "1=2";
		}
		else if (ins.size() == 1) {
			// A single value becomes a plain equality instead of IN.
			return field+"="+stringSql(ins.get(0));
		}
		else {
			StringBuilder sb = new StringBuilder();
			sb.append(field);
			sb.append(" IN(");
			for (int i = 0; i < ins.size(); ++i) {
				if (i > 0)
					sb.append(',');
				sb.append(stringSql(ins.get(i)));
			}
			sb.append(")");
			return sb.toString();
		}
	}

	//'str'
	public static String stringSql(String str) {
		// An empty or null string becomes the SQL NULL literal, not an empty string.
		if (Utils.isEmpty(str))
			return "NULL";
		else if (str.indexOf(APOSTROF) < 0)
			return APOSTROF+str+APOSTROF;
		else {
			// Capacity covers the worst case of a string made only of apostrophes, each doubled,
			// plus the two outer quotes; "a'b" becomes 'a''b'.
			StringBuilder sb = new StringBuilder(str.length()*2+2);
			sb.append(APOSTROF);
			for (int i = 0; i < str.length(); ++i) {
				char c = str.charAt(i);
				sb.append(c);
				if (c == APOSTROF)
					sb.append(c);
			}
			sb.append(APOSTROF);
			return sb.toString();
		}
	}

	private class Helper extends SQLiteOpenHelper {
		/**
		 * Holds the exception caught in onCreate, so open() can rethrow it after
		 * getWritableDatabase returns.
		 */
		private Throwable error;
		
		public Helper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Exceptions from the CREATE TABLE statements are caught and stored rather than raised
			// inside SQLiteOpenHelper.
			try {
				Log.d("DBS", "Create database version 1");
				db.execSQL("CREATE TABLE " + TABLE_STORES + "("//sklady
						+ "id TEXT PRIMARY KEY NOT NULL,"//kluc
						+ "name TEXT,"//nazov skladu
						+ "attr INTEGER NOT NULL DEFAULT 0"//attr
				+ ")");
				db.execSQL("CREATE TABLE " + TABLE_CENTRES + "("//stredisko
						+ "id TEXT PRIMARY KEY NOT NULL,"//kluc
						+ "name TEXT"//nazov
				+ ")");
				db.execSQL("CREATE TABLE " + TABLE_CONTRACTS + "("//zakazka
						+ "id TEXT PRIMARY KEY NOT NULL,"//kluc
						+ "name TEXT"//nazov
				+ ")");
				db.execSQL("CREATE TABLE " + TABLE_CALCTAGS + "("//kalkulacna vzorka
						+ "id TEXT PRIMARY KEY NOT NULL,"//kluc
						+ "name TEXT"//nazov
				+ ")");
				db.execSQL("CREATE TABLE " + TABLE_ITEMS + "("//zoznam poloziek programu
						+ "id TEXT PRIMARY KEY NOT NULL,"//kod plu
						+ "name TEXT,"//nazov poloziky
						+ "name_ascii TEXT,"//nazov poloziky
						+ "price TEXT,"//cena
						+ "unit TEXT,"//jednotka
						+ "pckunit TEXT,"//rozmer1
						+ "pckvalue INTEGER NOT NULL DEFAULT 0,"//rozmer2
						+ "palunit TEXT,"//rozmer3
						+ "palvalue INTEGER NOT NULL DEFAULT 0,"//rozmer4
						+ "location TEXT,"//umisteni
						+ "flags TEXT,"//flags
						+ "barcode TEXT"//ean
				+ ")");
				// There is no primary key, so one barcode may be listed under several items;
				// loadBarcodeInfo reports that case through many.
				db.execSQL("CREATE TABLE " + TABLE_BARCODES + "("//zoznam gtinov programu
						+ "iditem TEXT NOT NULL,"//kod plu
						+ "barcode TEXT NOT NULL,"//barcode
						+ "main INTEGER NOT NULL DEFAULT 0,"
						+ "package INTEGER NOT NULL DEFAULT 0"
				+ ")");
				// t_type, t_doc and t_notice are filled only for heads made by insertHeadTemplate.
				db.execSQL("CREATE TABLE " + TABLE_HEADS + "("//hlavicka dokladu
						+ "id TEXT PRIMARY KEY NOT NULL,"//klic
						//template
						+ "t_type TEXT,"//type
						+ "t_doc TEXT,"//doc
						+ "t_notice TEXT,"//notice
						//doklad
						+ "date TEXT NOT NULL,"//datum
						+ "docnum INTEGER NOT NULL,"//cislo dokladu
						+ "sent INTEGER NOT NULL DEFAULT 0,"//ci je uz odoslany
						+ "notice TEXT,"//poznamka
						+ "category TEXT NOT NULL,"//typ dokladu
						+ "store TEXT NOT NULL,"//sklad
						+ "extdoc TEXT"//obchodny partner
				+ ")");
				db.execSQL("CREATE TABLE " + TABLE_ROWS + "("//riadok dokladu
						+ "id TEXT PRIMARY KEY NOT NULL,"//kluc
						+ "idhead TEXT NOT NULL,"//doklad
						+ "idtempl TEXT,"//zaciatocne template
						+ "rownum INTEGER NOT NULL,"//cislo riadku
						+ "iditem TEXT NOT NULL,"//tovar
						+ "quantity TEXT NOT NULL,"//mnozstvo
						+ "notice TEXT,"//poznamka
						+ "place TEXT,"//lokacia
						+ "centre TEXT,"//stredisko
						+ "contract TEXT,"//zakazka
						+ "calctag TEXT,"//kalkulacna vzorka
						+ "batch TEXT,"//sarza
						+ "made TEXT,"//doba vyroby
						+ "expire TEXT,"//doba spotreby
						+ "sscc TEXT"//sscc
				+ ")");
				// quantity_used is text defaulting to '0' and holds the sum of the linked rows'
				// quantities; done is set by actualizeTemplRow.
				db.execSQL("CREATE TABLE " + TABLE_TEMPLS + "("//riadok template
						+ "id TEXT PRIMARY KEY NOT NULL,"//kluc
						+ "idhead TEXT NOT NULL,"//doklad
						+ "rownum INTEGER NOT NULL,"//cislo riadku
						+ "iditem TEXT NOT NULL,"//tovar
						+ "quantity_need TEXT NOT NULL,"//potrebne mnozstvo
						+ "quantity_used TEXT NOT NULL DEFAULT '0',"//zrealizovane mnozstvo
						+ "weight INTEGER NOT NULL DEFAULT 0,"//vazit sa tovar v template
						+ "centre TEXT,"//stredisko
						+ "contract TEXT,"//zakazka
						+ "calctag TEXT,"//kalkulacna vzorka
						+ "notice TEXT,"//poznamka
						+ "closed INTEGER NOT NULL DEFAULT 0,"//oznaceny ako uzavrety
						+ "done INTEGER NOT NULL DEFAULT 0,"//zrealizovane v pozadovanom mnozstve
						+ "store TEXT NOT NULL"//sklad
				+ ")");
			} catch (Throwable ex) {
				error = ex;
			}
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only logs the version change; no table is altered.
			Log.d("DBS", "Database upgrade from version "+oldVersion+" to "+newVersion);
		}
	}
}
