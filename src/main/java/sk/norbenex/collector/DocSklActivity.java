/*
 * Shows the rows of one warehouse document read through DataRest and lets the user record entries
 * against them in RowZActivity, either from a row's popup menu or by scanning a barcode. showAsync
 * checks the document's category and status and then starts the activity with the id, document
 * text and storaging extras. onCreate reads those extras and starts a background reload whose
 * lists are posted back to the UI thread. Child activities report back through onActivityResult,
 * keyed by the request codes. Every scan and row action is refused until the storaging flag is
 * set, either from the extra or after the lock button succeeds.
 */
package sk.norbenex.collector;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import sk.norbenex.collector.data.BarcodeData;
import sk.norbenex.collector.data.BarcodeInfo;
import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.Packing;
import sk.norbenex.collector.data.QuantityData;
import sk.norbenex.collector.data.RecItemFull;
import sk.norbenex.collector.data.RecRowZ;
import sk.norbenex.collector.data.RecSklDoc;
import sk.norbenex.collector.data.RecSklDocInfo;
import sk.norbenex.collector.data.RecSklRow;

@SuppressWarnings({"unused","ConstantConditions"}) // constants in instantiated code
public final class DocSklActivity extends AppCompatActivity
{
	// constants
	public final static String EXTRAS_IN_DOC="doc";
	// Boolean extra that is true when the document is already in storaging status; the lock button
	// is then hidden from the start.
	public final static String EXTRAS_IN_STORAGING="storaging";
	// Document id, read from the starting intent and put back into the result intent by
	// setResultChanged.
	public final static String EXTRAS_INOUT_ID="id";
	// Request codes that onActivityResult uses to route a returned result to its handler.
	private static final int REQ_ROW_OPERATION = 1;
	private static final int REQ_ITEM_SELECT = 2;
	private static final int REQ_ITEM_ASSIGN = 3;
	
	// orderby
	private static final int ORDER_R = 0;
	// Sort codes handed to readSklRows through getOrderType; ORDER_PLACE is the default when no
	// preference has been stored.
	private static final int ORDER_CODE = 1;
	private static final int ORDER_NAME = 2;
	private static final int ORDER_LOCATION = 3;
	private static final int ORDER_PLACE = 4;
	
	// fields
	private final DataSql sql = new DataSql();
	// Delivers scanned codes to onReceivedBarcode, and only between onResume and onPause.
	private final Scanner scanner = new Scanner();
	private final Barcode barcode = new Barcode();
	// Holds the data read from the last scan (quantity, batch, dates, sscc) until insertRow uses
	// it, including across the ItemsActivity round trip; a manual insert clears it with init().
	private final BarcodeData transferBarcodeData = new BarcodeData();
	// Set just before ItemsActivity is started in assign mode and read by assignGtin when that
	// result comes back.
	private String transferGtin;
	@SuppressWarnings("FieldCanBeLocal")
	private ListAdapter adapter;
	private ListView listview;
	private TextView textListEmpty;
	private Button btnStoraging;
	private String id;
	private String docShort;
	// Gate for scans and row actions; once true it is never set back to false in this class.
	private boolean storaging;
	private int colorQuantityRemainder;
	private int colorQuantityDone;
	// Persisted under the DocSklOrderMode preference so the chosen order survives a restart.
	private int orderMode;
	private MenuItem mnuOrderPlace;
	private MenuItem mnuOrderR;
	private MenuItem mnuOrderCode;
	private MenuItem mnuOrderName;
	private MenuItem mnuOrderLocation;
	private MenuItem mnuShowClosed;
	// When false, rows whose isDone() is true are left out of the displayed list; persisted under
	// DocSklShowClosed.
	private boolean showClosed;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    // A failure anywhere in setup is reported through Utils.showAsyncException rather than
	    // thrown, so the activity can remain open half initialised.
	    try
	    {
		    super.onCreate(savedInstanceState);
		    setContentView(R.layout.activity_doc_skl);
		    Log.d("DocSklActivity","Create");
		    // Opened here and closed in onDestroy; it serves the barcode and item lookups.
		    sql.open(this);
		    colorQuantityRemainder = ContextCompat.getColor(this,R.color.quantity_remainder);
		    colorQuantityDone = ContextCompat.getColor(this,R.color.quantity_done);
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		    orderMode = preferences.getInt("DocSklOrderMode", ORDER_PLACE);
		    showClosed = preferences.getBoolean("DocSklShowClosed", false);
		    
		    // views
		    btnStoraging = (Button)findViewById(R.id.btnLock);
		    textListEmpty = (TextView)findViewById(R.id.textListEmpty);
		    listview = (ListView)findViewById(R.id.listView);
			// Both listeners resolve the position through adapter.getItem, which reads the
			// filtered list, so a position always maps to the row actually shown.
			listview.setOnItemClickListener((parent,view,position,id)
				->onClickShort(view,adapter.getItem(position)));
			listview.setOnItemLongClickListener((parent,view,position,id)->
			{
				onClickLong(adapter.getItem(position));
				return true;
			});
		    
		    // load input
		    id = getIntent().getExtras().getString(EXTRAS_INOUT_ID);
		    docShort = RecSklDocInfo.getDocShort(getIntent().getExtras().getString(EXTRAS_IN_DOC));
		    storaging = getIntent().getExtras().getBoolean(EXTRAS_IN_STORAGING);
		    // When not storaging, the lock button stays visible and checkStoraging refuses row
		    // actions until it succeeds.
		    if (storaging) setStoraging();
		    
		    // adapter
		    btnStoraging.setOnClickListener(v->storagingDoc());
		    adapter = new ListAdapter(this);
		    listview.setAdapter(adapter);
		    
		    // scanner
		    scanner.setListener(barcode->onReceivedBarcode(barcode));
		    
		    // refresh data
		    refreshAsync(false);
	    }
	    catch (Throwable e)
	    {
			Utils.showAsyncException(this,e);
	    }
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d("DocSklActivity","Resume");
		// The scanner is registered only while the activity is in the foreground.
		scanner.onResume(this);
	}
	
	@Override
	protected void onPause()
	{
		Log.d("DocSklActivity","Pause");
		super.onPause();
		scanner.onPause(this);
	}
	
	@Override
	protected void onDestroy()
	{
		Log.d("DocSklActivity","Destroy");
		super.onDestroy();
		// The database is closed after super.onDestroy, and no further lookups follow.
		sql.close();
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		// A cancelled or failed child activity is ignored, so no reload happens.
		if (resultCode!=RESULT_OK) return;
		try
		{
			if (requestCode==REQ_ROW_OPERATION)
			{
				afterRowOperation(data);
			}
			else if (requestCode==REQ_ITEM_SELECT)
			{
			    insertRowOnBarcode(data);
			}
			else if (requestCode==REQ_ITEM_ASSIGN)
			{
				assignGtin(data);
			}
		}
		catch (Throwable e)
		{
			Utils.showAsyncException(this,e);
		}
	}
	
	// menu
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_doc_skl,menu);
		mnuOrderPlace = menu.findItem(R.id.mnuDocSklOrderPlace);
		mnuOrderR = menu.findItem(R.id.mnuDocSklOrderR);
		mnuOrderCode = menu.findItem(R.id.mnuDocSklOrderCode);
		mnuOrderName = menu.findItem(R.id.mnuDocSklOrderName);
		mnuOrderLocation = menu.findItem(R.id.mnuDocSklOrderLocation);
		// Must run after all five order items have been assigned, because it dereferences the one
		// matching orderMode.
		updateMenuOrder();
		mnuShowClosed = menu.findItem(R.id.mnuDocSklShowClosed);
		// Reflects the value loaded from preferences in onCreate.
		mnuShowClosed.setChecked(showClosed);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    try
	    {
		    int id = item.getItemId();
		    if (id==R.id.mnuDocSklDone)
		    {
			    doneDoc();
		    }
		    else if (id==R.id.mnuDocSklOrderPlace)
		    {
			    changeOrderMode(ORDER_PLACE);
		    }
		    else if (id==R.id.mnuDocSklOrderR)
		    {
			    changeOrderMode(ORDER_R);
		    }
		    else if (id==R.id.mnuDocSklOrderCode)
		    {
			    changeOrderMode(ORDER_CODE);
		    }
		    else if (id==R.id.mnuDocSklOrderName)
		    {
			    changeOrderMode(ORDER_NAME);
		    }
		    else if (id==R.id.mnuDocSklOrderLocation)
		    {
			    changeOrderMode(ORDER_LOCATION);
		    }
		    else if (id==R.id.mnuDocSklShowClosed)
		    {
			    changeShowClosed();
		    }
	    }
	    catch (Throwable e)
	    {
			Utils.showAsyncException(this,e);
	    }
		// Returns true for every item, including ids this method does not handle.
		return true;
	}
	
	private void updateMenuOrder()
	{
		// A stored mode outside 0 to 4 matches no branch, and then no order item gets checked.
		if (orderMode==ORDER_PLACE) mnuOrderPlace.setChecked(true);
		else if (orderMode==ORDER_R) mnuOrderR.setChecked(true);
		else if (orderMode==ORDER_CODE) mnuOrderCode.setChecked(true);
		else if (orderMode==ORDER_NAME) mnuOrderName.setChecked(true);
		else if (orderMode==ORDER_LOCATION) mnuOrderLocation.setChecked(true);
	}
	
	private void changeOrderMode(int orderMode)
	{
		// Re-selecting the current mode does nothing, which avoids a pointless reload.
		if (this.orderMode==orderMode) return;
		this.orderMode = orderMode;
		
		// store to settings
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("DocSklOrderMode",this.orderMode);
		// apply() writes asynchronously; onCreate reads the value on the next start.
		editor.apply();
		
		updateMenuOrder();
		// The order changed, so the list scrolls back to the top.
		refreshAsync(true);
	}
	
	private int getOrderType()
	{
		return orderMode;
	}
	
	private void changeShowClosed()
	{
		// Flips the filter and persists it; the reload below rebuilds the filtered list.
		showClosed = !showClosed;
		
		// store to settings
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("DocSklShowClosed",showClosed);
		editor.apply();
		
		mnuShowClosed.setChecked(showClosed);
		refreshAsync(true);
	}
	

	// list
	
	private void refreshAsync(final boolean resetPosition)
	{
		try
		{
			// Reload with one progress phase; the adapter itself posts the new lists to the UI
			// thread.
			new AsyncTaskProgress(this,"Načítanie dokladu")
			{
				@Override
				protected void work() throws Exception
				{
					DataSettings settings = DataSettings.get(getActivity());
					DataRest rest = new DataRest();
					setPhases(1);
					adapter.reload(settings,rest,resetPosition,this);
				}
			}.execute();
		}
		catch (Throwable e)
		{
			Utils.showAsyncException(this,e);
		}
	}
	
	@SuppressWarnings("ConstantConditions")
	public class ListAdapter extends BaseAdapter
	{
		/**
		 * The unfiltered list is what findRowForUse searches, so scans can reach done rows that
		 * are hidden. Both lists are null until the first load finishes and again after a failed
		 * one.
		 */
		private List<RecSklRow> listDataAll;
		private List<RecSklRow> listDataFiltered;
		private final LayoutInflater layoutInflater;
		/**
		 * One instance is reused for every getView call; each calc overwrites need, used and
		 * remainder.
		 */
		private QuantityData qd = new QuantityData();
		
		public ListAdapter(Activity activity)
		{
			this.layoutInflater = activity.getLayoutInflater();
		}
		
		public void reload(DataSettings settings,DataRest rest,boolean resetPosition,AsyncTaskProgress progress) throws Exception
		{
			List<RecSklRow> all = null;
			List<RecSklRow> filtered = null;
			try
			{
				// The new lists are built locally and set on the UI thread, so after a failed load
				// getCount returns 0 and the title shows "?" instead of stale rows.
				int orderType = getOrderType();
				all = rest.readSklRows(settings,id,orderType,progress);
				// With showClosed on, both fields point to the same list.
				filtered = all;
				if (!showClosed)
				{
					filtered = new ArrayList<>(all.size());
					for (RecSklRow row: all)
					{
						if (!row.isDone()) filtered.add(row);
					}
				}
			}
			finally
			{
				// The finally block always posts, so a failed read still replaces the old lists
				// with null (or with the unfiltered list alone if only filtering failed); the
				// exception then goes on to AsyncTaskProgress.
				final List<RecSklRow> newAll = all;
				final List<RecSklRow> newFiltered = filtered;
				// The fields read by getView and the notifyDataSetChanged call are changed only on
				// the UI thread, through the list view's message queue.
				listview.post(new Runnable()
				{
					@Override
					public void run()
					{
						listDataAll = newAll;
						listDataFiltered = newFiltered;
						// The title and the empty view are updated before the adapter notifies,
						// from the same new lists.
						refreshTitle();
						resolveEmpty();
						adapter.notifyDataSetChanged();
						// Scrolling to the top happens only when the caller asks for it; after a
						// deletion the position is kept.
						if (resetPosition) listview.setSelection(0);
					}
				});
			}
		}
		
		private void resolveEmpty()
		{
			// Swaps the list view and the empty-text view; a list that failed to load counts as
			// empty.
			boolean empty = (getCount()==0);
			textListEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
			listview.setVisibility(empty ? View.GONE : View.VISIBLE);
		}
		
		@Override
		public int getCount()
		{
			return listDataFiltered==null ? 0 : listDataFiltered.size();
		}
		
		@Override
		public RecSklRow getItem(int position)
		{
			// Throws if the list is null; the click listeners can only call it while rows are
			// shown.
			return listDataFiltered.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(int position,View convertView,ViewGroup parent)
		{
			ViewHolder holder;
			// Standard view recycling: a new row view is inflated only when none is offered, and
			// its child views are cached in a ViewHolder on the tag.
			if (convertView==null)
			{
				convertView = layoutInflater.inflate(R.layout.list_item_row_skl,null);
				holder = new ViewHolder();
				
				holder.textStore = (TextView)convertView.findViewById(R.id.textStore);
				holder.textIditem = (TextView)convertView.findViewById(R.id.textIditem);
				holder.textExtValueAndRow = (TextView)convertView.findViewById(R.id.textExtValueAndRow);
				holder.textStoreInOut = (TextView)convertView.findViewById(R.id.textStoreInOut);
				holder.textBarcode = (TextView)convertView.findViewById(R.id.textBarcode);
				holder.textName = (TextView)convertView.findViewById(R.id.textName);
				holder.textNotice = (TextView)convertView.findViewById(R.id.textNotice);
				holder.textQuantityTempl = (TextView)convertView.findViewById(R.id.textQuantityTempl);
				holder.textQuantityUsed = (TextView)convertView.findViewById(R.id.textQuantityUsed);
				holder.textQuantityRemainder = (TextView)convertView.findViewById(R.id.textQuantityRemainder);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			// data
			RecSklRow row = listDataFiltered.get(position);
			
			holder.textStore.setText(row.store);
			holder.textIditem.setText(row.item.id);
			// For example extValue "A1" and rownum 3 give "A1 (r.3)"; a null extValue gives
			// "(r.3)".
			String extVal = (row.extValue==null)
					? ("(r."+row.rownum+")")
					: (row.extValue+" (r."+row.rownum+")");
			holder.textExtValueAndRow.setText(extVal);
			// The label depends only on the row's receive flag.
			holder.textStoreInOut.setText(row.receive ? "naskladniť" : "vyskladniť");
			Utils.setTextOrHide(holder.textBarcode,row.item.barcode);
			Utils.setTextOrHide(holder.textName,row.item.name);
			Utils.setTextOrHide(holder.textNotice,row.notice);
			
			// Quantity texts come from QuantityData.calc; the remainder colour switches to the
			// done colour once isDone() is true.
			qd.calc(row);
			holder.textQuantityTempl.setText(qd.need);
			holder.textQuantityUsed.setText(qd.used);
			holder.textQuantityRemainder.setText(qd.remainder);
			holder.textQuantityRemainder.setTextColor(row.isDone()
				?colorQuantityDone:colorQuantityRemainder);
			
			return convertView;
		}
	}
	
	// Caches the child views of one recycled row view so getView skips repeated findViewById
	// calls.
	private class ViewHolder
	{
		private TextView textStore;
		private TextView textIditem;
		private TextView textExtValueAndRow;
		private TextView textStoreInOut;
		private TextView textBarcode;
		private TextView textName;
		private TextView textNotice;
		private TextView textQuantityTempl;
		private TextView textQuantityUsed;
		private TextView textQuantityRemainder;
	}
	
	// barcode
	
	private boolean onReceivedBarcode(String code)
	{
		try
		{
			// Scans are refused before the document is locked and when the scanner says this
			// activity may not receive them.
			if (!checkStoraging()) return false;
			if (!scanner.checkActivityCanReceiveBarcode()) return false;
			
			// parse barcode
			barcode.setBarcode(code);
			if (barcode.isError()) return Utils.showAsyncMsgError(this,barcode.getError());
			Gtins gtins = barcode.loadGtins();
			if (gtins==null) return Utils.showAsyncMsgError(this,"Čiarový kód nemá GTIN");
			
			// find gtins
			BarcodeInfo barcodeInfo = sql.loadBarcodeInfo(gtins);
			// No item has any of these GTINs, so the user is offered to assign one.
			if (barcodeInfo==null) return assignGtinWithAsk(gtins);
			// Loaded before branching so that both the direct insert and the later ItemsActivity
			// result use this scan's batch, dates and quantity.
			transferBarcodeData.load(barcode);
			if (barcodeInfo.many) return selectItemAndInsertRow(gtins);
			else return insertRowOnBarcode(barcodeInfo.iditem,barcodeInfo.packing);
		}
		catch (Throwable e)
		{
			Utils.showAsyncException(this,e);
		}
		return false;
	}
	
	private boolean assignGtinWithAsk(final Gtins gtins)
		throws Exception
	{
		// Assignment is offered only for a single GTIN; with more the user gets an error listing
		// them.
		if (gtins.getList().size()>1) // more gtins for select 1
		{
			Utils.showAsyncMsgError(this,"Nenájdený tovar s čiarovým kódom "+gtins.getStringShow());
			return false;
		}
		final String gtin = gtins.getList().get(0);
		// Returns true once the question is shown; the assignment itself starts only when the user
		// confirms.
		Utils.showAsyncAsk(this,
			"Nenájdený tovar s čiarovým kódom "+gtin+".\nŽeláte si čiarový kód prideliť k tovaru?",
			new Runnable()
		{
			public void run()
			{
				doSelectItemAndAssignGtin(gtin);
			}
		});
		return true;
	}

	private void doSelectItemAndAssignGtin(String gtin)
	{
		try
		{
			transferGtin = gtin;
			Intent intent = new Intent(this,ItemsActivity.class);
			intent.putExtra(ItemsActivity.EXTRAS_IN_MODE,ItemsActivity.MODE_ASSIGN);
			startActivityForResult(intent,REQ_ITEM_ASSIGN);
		}
		catch (Throwable e)
		{
			Utils.showAsyncException(this,e);
		}
	}
	
	private void assignGtin(Intent data) throws Exception
	{
		String iditem = data.getExtras().getString("id");
		// Assigns the remembered GTIN to the item chosen in ItemsActivity, with a packing choice.
		GtinAssigner.assignAsyncWithSelectPacking(this,sql,transferGtin,iditem);
	}
	
	private void insertRowOnBarcode(Intent data) throws Exception
	{
		// The item id and packing come back from ItemsActivity's select result;
		// transferBarcodeData still holds the scan that started it.
		insertRowOnBarcode(
			data.getExtras().getString("id"),
			data.getExtras().getInt("packing"));
	}
	
	private boolean insertRowOnBarcode(String iditem,int initialPacking) throws Exception
	{
		RecItemFull item = sql.loadItem(iditem);
		// The item must exist locally and must appear in this document; otherwise an error is
		// shown and nothing is started.
		if (!item.exists) return Utils.showAsyncMsgError(this,"Neexistujúci tovar "+iditem);
		RecSklRow row = findRowForUse(item.id);
		if (row==null) return Utils.showAsyncMsgError(this,"V doklade nie je tovar\n"+item.id+" - "+item.name);
		// The row's remainder is the default quantity unless the scan itself carried one.
		BigDecimal remainder = row.calcRemainderPositive();
		insertRow(row,remainder,initialPacking,transferBarcodeData);
		return true;
	}
	
	// Returns the first not-done row for the item; failing that, the last matching done row; null
	// when nothing matches or nothing is loaded. For rows [A done, A open, A done] it returns the
	// open A.
	private RecSklRow findRowForUse(String iditem)
	{
		RecSklRow result = null;
		if (adapter.listDataAll == null) return null;
		for (RecSklRow row: adapter.listDataAll)
		{
			if (iditem.equals(row.item.id))
			{
				if (!row.isDone()) return row;
				else result = row;
			}
		}
		return result;
	}
	
	private boolean selectItemAndInsertRow(final Gtins gtins)
	{
		// The GTINs travel to ItemsActivity as one encoded string; false is returned because
		// insertion happens only when the result arrives.
		Intent intent = new Intent(this,ItemsActivity.class);
		intent.putExtra(ItemsActivity.EXTRAS_IN_MODE,ItemsActivity.MODE_SELECT);
		intent.putExtra("gtins",gtins.encodeToString());
		startActivityForResult(intent,REQ_ITEM_SELECT);
		return false;
	}
	
	// rows
	
	private void onClickShort(View view,final RecSklRow row)
	{
		// The popup is shown only after storaging; the long click below opens places without that
		// check.
		if (!checkStoraging()) return;
		PopupMenu popup = new PopupMenu(DocSklActivity.this,view);
		Menu menu = popup.getMenu();
		popup.getMenuInflater().inflate(R.menu.menu_row_skl,menu);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				return onRowMenuItem(item,row);
			}
		});
		popup.show();
	}
	
	private void onClickLong(final RecSklRow row)
	{
		showPlaces(row);
	}
	
	public boolean onRowMenuItem(MenuItem item,final RecSklRow row)
	{
		int id = item.getItemId();
		if (id==R.id.mnuRowSklNew)
		{
			insertRow(row);
		}
		else if (id==R.id.mnuRowSklEdit)
		{
			editRow(row);
		}
		else if (id==R.id.mnuRowSklClear)
		{
			clearRow(row);
		}
		else if (id==R.id.mnuRowSklPlaces)
		{
			showPlaces(row);
		}
		// Returns true for every item, even ids it does not handle.
		return true;
	}
	
	private boolean insertRow(RecSklRow row)
	{
		BigDecimal remainder = row.calcRemainderPositive();
		// Clears any data left from an earlier scan, so a manual insert starts in base packing
		// with the row's remainder and no batch or dates.
		transferBarcodeData.init();
		insertRow(row,remainder,Packing.BASE,transferBarcodeData);
		return true;
	}
	
	@SuppressWarnings("unused")
	private void clearRow(final RecSklRow row)
	{
		// Deletion runs only after the user confirms.
		Utils.showAsyncAsk(this,"Naozaj si želáte zmazať záznamy riadka?",new Runnable()
		{
			@Override
			public void run()
			{
				deleteRowForceAndRefreshAsync(row);
			}
		});
	}

	private void deleteRowForceAndRefreshAsync(final RecSklRow row)
	{
		new AsyncTaskProgress(this,"Mazanie záznamov riadka")
		{
			@Override
			protected void work() throws Exception
			{
				DataSettings settings = DataSettings.get(getActivity());
				DataRest rest = new DataRest();
				// Two phases: deleting the row's recorded entries, then reloading without moving
				// the list position.
				setPhases(2);
				nextPhase();
				rest.deleteSklRowsZ(settings,row.id);
				adapter.reload(settings,rest,false,this);

			}
		}.execute();
	}
	
	private boolean editRow(final RecSklRow row)
	{
		try
		{
			// RowZSelector lets the user pick one recorded entry of the row, and editRow opens
			// that entry.
			new RowZSelector().selectAsync(this,row,new RowZSelector.SelectListener()
			{
				@Override
				public void onSelected(RecRowZ rowz)
				{
					editRow(row,rowz);
				}
			});
			return true;
		}
		catch (Throwable e)
		{
			Utils.showAsyncException(this,e);
			return false;
		}
	}
	
	// Adds the edited entry's quantity back to the row's remainder, so the editor sees the
	// remainder as if that entry were absent. For a remainder of 3 and an entry of 2 it gives 5.
	private BigDecimal calcRemainderPure(RecSklRow row,RecRowZ rowz)
	{
		if (row==null) return null;
		BigDecimal remainder = row.calcRemainderPositive();
		return rowz==null ? remainder : remainder.add(rowz.quantity);
	}
	
	private boolean insertRow(RecSklRow row,BigDecimal remainder,int initialPacking,BarcodeData barcodeData)
	{
		// A quantity read from the barcode takes precedence over the row's remainder. If both are
		// null the default is 1. The value is always passed as non-negative, for example a
		// remainder of -4 is sent as 4. The packing is kept only for a quantity from the barcode;
		// the remainder is in base units.
		BigDecimal quantityAbs = ((barcodeData.quantity==null)
			? remainder:barcodeData.quantity);
		// Packing from the result or the caller matters only for a quantity read from the barcode.
		if (barcodeData.quantity==null) initialPacking = Packing.BASE;
		quantityAbs = (quantityAbs==null)?BigDecimal.ONE:quantityAbs.abs();
		Intent intent = new Intent(this,RowZActivity.class);
		intent.putExtra("idrow",row.id);
		intent.putExtra("receive",row.receive);
		intent.putExtra("store",row.store);
		intent.putExtra("quantinty",Utils.numToStr(quantityAbs));
		intent.putExtra("batch",barcodeData.batch);
		intent.putExtra("made", Utils.dateToText(barcodeData.made));
		intent.putExtra("expire", Utils.dateToText(barcodeData.expire));
		intent.putExtra("sscc",barcodeData.sscc);
		intent.putExtra("item_id",row.item.id);
		intent.putExtra("item_name",row.item.name);
		intent.putExtra("item_unit",row.item.unit);
		intent.putExtra("item_pck_unit",row.item.pckunit);
		intent.putExtra("item_pck_value",row.item.pckvalue);
		intent.putExtra("item_pal_unit",row.item.palunit);
		intent.putExtra("item_pal_value",row.item.palvalue);
		intent.putExtra("item_flags",row.item.flags);
		intent.putExtra("min_expire",row.minExpire);
		// A Packing value here marks a new entry; editRow sends -1 instead.
		intent.putExtra("initial_packing",initialPacking);
		// The original remainder is sent as well, separately from the chosen default quantity.
		intent.putExtra("remainder",Utils.numToStr(remainder));
		startActivityForResult(intent,REQ_ROW_OPERATION);
		return true;
	}
	
	private void editRow(RecSklRow row,RecRowZ rowz)
	{
		// Remainder with this entry's own quantity added back.
		BigDecimal remainder = calcRemainderPure(row,rowz);
		Intent intent = new Intent(this,RowZActivity.class);
		intent.putExtra("idrow",row.id);
		// Unlike insertRow, this intent carries the entry's id, place and notice and the receive
		// flag of the entry rather than of the row.
		intent.putExtra("id",rowz.id);
		intent.putExtra("receive",rowz.receive);
		intent.putExtra("store",row.store);
		intent.putExtra("quantinty",Utils.numToStr(rowz.quantity));
		intent.putExtra("batch",rowz.batch);
		intent.putExtra("made", Utils.dateToText(rowz.made));
		intent.putExtra("expire", Utils.dateToText(rowz.expire));
		intent.putExtra("sscc",rowz.sscc);
		intent.putExtra("place",rowz.place);
		intent.putExtra("notice",rowz.notice);
		intent.putExtra("item_id",row.item.id);
		intent.putExtra("item_name",row.item.name);
		intent.putExtra("item_unit",row.item.unit);
		intent.putExtra("item_pck_unit",row.item.pckunit);
		intent.putExtra("item_pck_value",row.item.pckvalue);
		intent.putExtra("item_pal_unit",row.item.palunit);
		intent.putExtra("item_pal_value",row.item.palvalue);
		intent.putExtra("item_flags",row.item.flags);
		intent.putExtra("min_expire",row.minExpire);
		// -1 in place of a Packing value, unlike the insert path.
		intent.putExtra("initial_packing",-1);
		intent.putExtra("remainder",Utils.numToStr(remainder));
		startActivityForResult(intent,REQ_ROW_OPERATION);
	}
	
	private void afterRowOperation(Intent data) throws Exception
	{
		// The result is set before the reload, so the caller sees RESULT_OK with the document id
		// even if the reload fails.
		setResultChanged();
		String operation = data.getExtras().getString("operation");
		// For example, an operation reported as "deleted" keeps the current scroll position; any
		// other value scrolls to the top.
		boolean resetPosition = !"deleted".equals(operation);
		refreshAsync(resetPosition);
	}
	
	private void showPlaces(final RecSklRow row)
	{
		try
		{
			// Receiving rows open PlacesInActivity with the item basics; issuing rows open
			// PlacesOutActivity with min_expire and packing data too. Both open with choose set to
			// false and return no result.
			if (row.receive)
			{
				Intent intent = new Intent(this,PlacesInActivity.class);
				intent.putExtra("choose",false);
				intent.putExtra("store",row.store);
				intent.putExtra("item_id",row.item.id);
				intent.putExtra("item_name",row.item.name);
				intent.putExtra("item_unit",row.item.unit);
				startActivity(intent);
			}
			else
			{
				Intent intent = new Intent(this,PlacesOutActivity.class);
				intent.putExtra("choose",false);
				intent.putExtra("min_expire",row.minExpire);
				intent.putExtra("store",row.store);
				intent.putExtra("item_id",row.item.id);
				intent.putExtra("item_name",row.item.name);
				intent.putExtra("item_unit",row.item.unit);
				intent.putExtra("item_pck_unit",row.item.pckunit);
				intent.putExtra("item_pck_value",row.item.pckvalue);
				intent.putExtra("item_pal_unit",row.item.palunit);
				intent.putExtra("item_pal_value",row.item.palvalue);
				intent.putExtra("item_flags",row.item.flags);
				startActivity(intent);
			}
		}
		catch (Throwable e)
		{
			Utils.showAsyncException(this,e);
		}
	}
	
	// title, lock
	
	private void refreshTitle()
	{
		// "?" marks a list that is not loaded or failed to load, while "0" marks a loaded but
		// empty one.
		String count = (adapter==null || adapter.listDataFiltered==null)
			? "?" : Integer.toString(adapter.getCount());
		String title = docShort+" ("+count+")";
		getSupportActionBar().setTitle(title);
	}
	
	private void storagingDoc()
	{
		new AsyncTaskProgress(this,"Uzamknutie dokladu")
		{
			@Override
			protected void work() throws Exception
			{
				DataSettings settings = DataSettings.get(getActivity());
				DataRest rest = new DataRest();
				// Locks the document on the server; only onSuccess hides the button and sets the
				// result.
				rest.setSklDocStoraging(settings,id);
			}
			
			@Override
			protected void onSuccess()
			{
				setResultChanged();
				setStoraging();
			}
		}.execute();
	}
	
	private void setStoraging()
	{
		storaging = true;
		btnStoraging.setVisibility(View.GONE);
	}
	
	private boolean checkStoraging()
	{
		if (storaging) return true;
		// Shows an error and returns its result when the document is not yet locked.
		return Utils.showAsyncMsgError(this,"Najprv je potrebné stlačiť Pokračovať");
	}
	
	private void setResultChanged()
	{
		// Each call replaces the previous result; every one carries only the document id.
		Intent result = new Intent();
		result.putExtra(EXTRAS_INOUT_ID,id);
		setResult(RESULT_OK,result);
	}
	
	private void doneDoc() throws Exception
	{
		// Closing requires a locked document and then a confirmation.
		if (!checkStoraging()) return;
		Utils.showAsyncAsk(this,
			"Uzatvorený doklad už nebude zobrazený v žiadnom kolektore." +
				"\nNaozaj si želáte uzatvoriť doklad?",new Runnable()
		{
			public void run()
			{
				doneDocForce();
			}
		});
	}
	
	private void doneDocForce()
	{
		new AsyncTaskProgress(this,"Uzatvorenie dokladu")
		{
			@Override
			protected void work() throws Exception
			{
				DataSettings settings = DataSettings.get(getActivity());
				DataRest rest = new DataRest();
				rest.setSklDocDone(settings,id);
			}
			
			@Override
			protected void onSuccess()
			{
				Utils.showAsyncMsgSuccess(getActivity(),
					"Uzatvorenie dokladu prebehlo úspešne");
				setResultChanged();
				// The result is set before finish so the caller receives RESULT_OK with the id.
				DocSklActivity.this.finish();
			}
		}.execute();
	}
	
	// others
	
	public static void showAsync(final Activity parent,final String id,final int requestCode)
	{
	    // Reads the document info in the background and opens this activity only for waiting or
	    // storaging documents; other cases show an error. A negative requestCode starts it without
	    // expecting a result.
	    try
	    {
		    new AsyncTaskWait(parent,"Vyhľadanie dokladu")
		    {
			    // Written in work and read in onSuccess.
			    private RecSklDocInfo info = null;
			
			    @Override
			    protected void work() throws Exception
			    {
				    DataSettings settings = DataSettings.get(getActivity());
				    DataRest rest = new DataRest();
				    info = rest.readSklInfo(settings,id);
			    }
			
			    @Override
			    protected void onSuccess()
			    {
                    // Move and correction categories are rejected first, whatever their status.
                    if (info.categ==RecSklDocInfo.CATEG_MOVE||info.categ==RecSklDocInfo.CATEG_CORRECT)
                    {
                        Utils.showAsyncMsgError(parent,"Doklad kategorie " + info.categ + " nie je možné šaržovať");
                        return;
                    }
					if (info.status==RecSklDoc.STATUS_DONE)
					{
						Utils.showAsyncMsgError(parent,"Doklad "+info.doc+" je už uzatvorený");
					}
					else if (info.status==RecSklDoc.STATUS_CREATING)
					{
						Utils.showAsyncMsgError(parent,"Doklad "+info.doc+" ešte nie je pripravený");
					}
					else if (info.status==RecSklDoc.STATUS_WAITING || info.status==RecSklDoc.STATUS_STORAGING)
					{
						Intent intent = new Intent(parent,DocSklActivity.class);
						intent.putExtra(EXTRAS_INOUT_ID,id);
						intent.putExtra(EXTRAS_IN_DOC,info.doc);
						// Only a storaging document opens with the lock button hidden; a waiting
						// one must be locked first.
						intent.putExtra(EXTRAS_IN_STORAGING,info.status==RecSklDoc.STATUS_STORAGING);
						if (requestCode<0) parent.startActivity(intent);
						else parent.startActivityForResult(intent,requestCode);
					}
					else
					{
						Utils.showAsyncMsgError(parent,"Doklad "+info.doc+" má neočakávaný stav "+info.status);
                    }
			    }
		    }.execute();
	    }
	    catch (Throwable e)
	    {
			Utils.showAsyncException(parent,e);
	    }
	}
}
