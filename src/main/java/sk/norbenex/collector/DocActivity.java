/*
 * Shows one document as a header plus a list of rows, and lets the user add, edit and delete rows,
 * edit the header, send the document or delete it. A new document lives only in memory (head.id is
 * null) until its header or first row is saved. Scanned barcodes go through onReceivedBarcode,
 * which looks up their GTINs and then opens the row editor directly, opens an item picker when
 * several items match, or offers to attach an unknown GTIN to an item. Child screens are started
 * with request codes, and onActivityResult sends their results to the matching save method, which
 * also marks the activity's own result as changed.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sk.norbenex.collector.data.BarcodeData;
import sk.norbenex.collector.data.BarcodeInfo;
import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.RecHead;
import sk.norbenex.collector.data.RecItemFull;
import sk.norbenex.collector.data.RecRow;

public final class DocActivity extends AppCompatActivity
{
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them, so each value
	 * must be distinct.
	 */
	private static final int REQ_HEAD_EDIT = 0;
	private static final int REQ_ROW_NEW = 1;
	private static final int REQ_ROW_EDIT = 2;
	private static final int REQ_ITEM_SELECT = 3;
	private static final int REQ_ITEM_ASSIGN = 4;

	public static final String EXTRAS_IN_ID = "id";
	public static final String EXTRAS_IN_CATEGORY = "category";

	/**
	 * Opened in onCreate and closed in onDestroy; all loads and saves in this activity go through
	 * it.
	 */
	private final DataSql sql = new DataSql();
	private ListAdapter adapter;
	private final Scanner scanner = new Scanner();
	private final Barcode barcode = new Barcode();
	/**
	 * Hold scan data between starting a child screen and handling its result: the result handlers
	 * read only the item id (and packing) from the returned intent and take the quantity, batch,
	 * dates or GTIN from these fields.
	 */
	private final BarcodeData transferBarcodeData = new BarcodeData();
	private String transferGtin;

	private ListView listview;
	private RecHead head;
	private LinearLayout layoutRoot;
	private TextView textHeadNotice;
	private int colorSentBackground;
	private boolean showDetails;
	private MenuItem mnuShowDetails;
	
	private class ViewHolder
	{
		private TextView textIditem;
		private TextView textQuantity;
		private TextView textName;
		private TextView textCustomkey;
		private TextView textNotice;
	}

	public class ListAdapter extends BaseAdapter
	{
		private List<RecRow> listData;
		private final LayoutInflater layoutInflater;
		
		public ListAdapter(Activity activity)
		{
			layoutInflater = activity.getLayoutInflater();
		}
		
		/**
		 * Reloads the rows for the head, or an empty list while the head is unsaved, then updates
		 * the title count. It scrolls to the last row only when the list grew: 3 rows before and 4
		 * after scrolls to index 3, while an edit or delete leaves the scroll as it is.
		 */
		public void reload() throws Exception
		{
			int prevSize = (listData == null) ? 0 : listData.size();
			// Cleared first so that if loadRows throws, getCount reports 0 and refreshTitle shows
			// "?" instead of the old rows.
			listData = null;
			if (head.id == null)
			{
				listData = new ArrayList<>();
			} 
			else
			{
				listData = sql.loadRows(head.id, "rownum asc");
			}
			refreshTitle();
			notifyDataSetChanged();
			if (listData.size() > prevSize)
			{
				Utils.visibleListItem(listview, listData.size()-1);
			}
		}
		
		@Override
		public int getCount() 
		{
			return (listData == null) ? 0 : listData.size(); 
		}

		@Override
		public RecRow getItem(int i) 
		{
			return listData.get(i);
		}

		@Override
		public long getItemId(int i) 
		{
			// The item id is the list position, not the row's database id.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) 
		{
			final ViewHolder holder;
			if (view == null)
			{
				view = layoutInflater.inflate(R.layout.list_item_row, null);
				holder = new ViewHolder();
				holder.textIditem = (TextView) view.findViewById(R.id.textIditem);
				holder.textQuantity = (TextView) view.findViewById(R.id.textQuantity);
				holder.textName = (TextView) view.findViewById(R.id.textName);
				holder.textCustomkey = (TextView) view.findViewById(R.id.textCustomkey);
				holder.textNotice = (TextView) view.findViewById(R.id.textNotice);
				view.setTag(holder);
			} 
			else
			{
				holder = (ViewHolder) view.getTag();
			}
			
			final RecRow row = listData.get(i);
			// The row's item is fetched on first display and then kept on the row, so later
			// redraws reuse it.
			loadFetchItem(row);
			holder.textIditem.setText(row.iditem);
			Utils.setTextOrHide(holder.textName, row.fetchItem.name);
			Utils.setTextOrHide(holder.textCustomkey, row.fetchItem.customkey);
			Utils.setTextOrHide(holder.textNotice, row.notice);
			// The quantity text is built by the item from the row's quantity, using its packages.
			holder.textQuantity.setText(row.fetchItem.getQuantityWithPackages(row.quantity));
			
			return view;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// A failure anywhere in setup skips the remaining steps and is shown as a message instead
		// of ending the activity.
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_doc);
			Log.d("DocActivity", "Create");

			sql.open(this);
			showDetails = PreferenceManager.getDefaultSharedPreferences(this)
					.getBoolean("DocShowDetails", true);
			colorSentBackground = ContextCompat.getColor(this, R.color.sent_background);

			layoutRoot = (LinearLayout) findViewById(R.id.layoutRoot);
			textHeadNotice = (TextView) findViewById(R.id.textHeadNotice);

			listview = (ListView) findViewById(R.id.listView);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
		        public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		        {
 		        	editRow(adapter.getItem(position));
		        }
			});

			// The head must exist before the adapter reloads, because reload reads head.id and
			// refreshTitle reads the head.
			resolveHead(getIntent().getExtras().getString(EXTRAS_IN_ID),
					getIntent().getExtras().getString(EXTRAS_IN_CATEGORY));
			adapter = new ListAdapter(this);
			adapter.reload();
			listview.setAdapter(adapter);
			
			scanner.setListener(new Scanner.ScannerListener()
			{
				@Override
				public void onBarcode(String barcode)
				{
					DocActivity.this.onReceivedBarcode(barcode);
				}
			});
		}
		catch (Throwable e)
		{
			Utils.showAsyncException(this, e);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d("DocActivity", "Resume");
		// The scanner runs only between onResume and onPause, so barcodes are received only while
		// the screen is in the foreground.
		scanner.onResume(this);
	}

	@Override
	protected void onPause()
	{
		Log.d("DocActivity", "Pause");
		super.onPause();
		scanner.onPause(this);
	}

	@Override
	protected void onDestroy()
	{
		Log.d("DocActivity", "Destroy");
		super.onDestroy();
		sql.close();
	}

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// A cancelled child screen changes nothing, and the transfer fields keep their values.
		if (resultCode != Activity.RESULT_OK)
		{
			return;
		}
		try
		{
			switch (requestCode)
			{
				case REQ_HEAD_EDIT:
					saveHead(data);
					break;
				// New and edited rows share saveRow, which also handles a row the editor marked
				// for deletion.
				case REQ_ROW_NEW:
					saveRow(data);
					break;
				case REQ_ROW_EDIT:
					saveRow(data);
					break;
				case REQ_ITEM_SELECT:
					insertRowOnBarcode(data);
					break;	
				case REQ_ITEM_ASSIGN:
					assignGtin(data);
					break;	
			}
		}
		catch (Throwable e)
		{
			Utils.showAsyncException(this, e);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_doc, menu);
		mnuShowDetails = menu.findItem(R.id.mnuShowDetails);
		// The check mark starts from the preference read in onCreate.
		mnuShowDetails.setChecked(showDetails);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		final int id = item.getItemId();

		if (id == R.id.mnuNew)
		{
			insertRow();
		}
		else if (id == R.id.mnuHead)
		{
			editHead();
		}
		else if (id == R.id.mnuSend)
		{
			sendDoc();
		}
		else if (id == R.id.mnuDelete)
		{
			deleteDoc();
		}
		else if (id == R.id.mnuShowDetails)
		{
			changeDetails();
		}

		// Every item, including unknown ones, is reported as handled.
		return true;
	}

	/**
	 * Flips the details flag and commits it under the same preference key onCreate reads. Only the
	 * header notice depends on the flag, so showHead is the only redraw needed.
	 */
	private void changeDetails()
	{
		showDetails = !showDetails;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("DocShowDetails", showDetails);
		edit.commit();
		mnuShowDetails.setChecked(showDetails);
		showHead();
	}

	/**
	 * Checks run in order: unreadable barcode, sent document, barcode error, no GTIN. Each stops
	 * with a message. When no known item has any of the GTINs, the user is offered an assignment;
	 * otherwise the barcode values are copied into transferBarcodeData and one match opens the row
	 * editor directly, while several open the picker. The scanner listener ignores the return
	 * value.
	 */
	private boolean onReceivedBarcode(String barcodeText)
	{
		try
		{
			if (!barcode.setBarcode(barcodeText))
			{
				return Utils.showAsyncMsgError(this, "Nenačítaný žiaden čiarový kód");
			} 
			else if (head.sent)
			{
				return Utils.showAsyncMsgError(this, "Odoslaný doklad už nie je možné zmeniť");
			}
			else if (barcode.isError())
			{
				return Utils.showAsyncMsgError(this, barcode.getError());
			}

			Gtins gtins = barcode.loadGtins();
			if (gtins == null)
			{
				return Utils.showAsyncMsgError(this, "Čiarový kód nemá GTIN");
			}
			
			BarcodeInfo barcodeInfo = sql.loadBarcodeInfo(gtins);
			if (barcodeInfo == null) // najdeny nebol uz ani jeden z GTIN cislo danej polozky nemame 
			{
				return assignGtinWithAsk(gtins);
			}
			
			// Copied only after a match is found, since both the picker path and the direct path
			// read it, and the assignment path does not.
			transferBarcodeData.loadFromBarcode(this, barcode);
			if (barcodeInfo.many) // vyskytuje sa viackrat, treba vybrat konkretny
			{
				return selectItemAndInsertRow(gtins);
			}
			else // najdeny bol prave jeden
			{
				return insertRowOnBarcode(barcodeInfo.iditem, barcodeInfo.packing);
			}
		}
		catch (Throwable e)
		{
			Utils.showAsyncException(this, e);
			return false;
		}
	}

	/**
	 * Only a single unknown GTIN can be assigned: with two or more, the user only gets the
	 * not-found message. Otherwise the user is asked, and doSelectItemAndAssignGtin is the action
	 * passed for a yes; the method returns true as soon as the question is shown.
	 */
	private boolean assignGtinWithAsk(final Gtins gtins) throws Exception
	{
		if (gtins.getList().size() > 1)
		{
			Utils.showAsyncMsgError(this, "Nenájdený tovar s čiarovým kódom " + gtins.getStringShow()); 
			return false;
		}
	
		final String gtin = (String) gtins.getList().get(0);
		Utils.showAsyncAsk(this, "Nenájdený tovar s čiarovým kódom " + gtin + ".\nŽeláte si čiarový kód prideliť k tovaru?",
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
			// Stored before the picker starts, because assignGtin reads it when REQ_ITEM_ASSIGN
			// returns.
			transferGtin = gtin;
			Intent intent = new Intent(this, ItemsActivity.class);
			intent.putExtra("choose", true);
			startActivityForResult(intent, REQ_ITEM_ASSIGN);
		}
		catch (Throwable e)
		{
			Utils.showAsyncException(this, e);
		}
	}

	private void assignGtin(Intent data) throws Exception
	{
		String iditem =  data.getExtras().getString("id");
		// Packing selection and storing the GTIN are left to GtinAssigner; no row is inserted
		// here.
		GtinAssigner.assignAsyncWithSelectPacking(this, sql, transferGtin, iditem);
	}

	private void insertRowOnBarcode(Intent data) throws Exception
	{
		insertRowOnBarcode(
				data.getExtras().getString("id"),
				data.getExtras().getInt("packing"));
	}

	private boolean insertRowOnBarcode(String iditem, int packing) throws Exception
	{
		// An item id unknown to the database is rejected before the row editor opens.
		if (!sql.loadItem(iditem).exists)
		{
			return Utils.showAsyncMsgError(this, "Neexistujúci tovar " + iditem);
		}
		insertRow(iditem, packing, transferBarcodeData);
		return true;
	}

	private boolean selectItemAndInsertRow(Gtins gtins)
	{
		Intent intent = new Intent(this, ItemsActivity.class);
		// The candidate GTINs travel to the picker as one encoded string.
		intent.putExtra("gtins", gtins.encodeToString());
		intent.putExtra("choose", true);
		startActivityForResult(intent, REQ_ITEM_SELECT);
		return true;
	}

	/**
	 * An unsaved document cannot be sent. A document already sent gets a question asking to send
	 * it again, and sendDocForce runs only through the confirm action.
	 */
	private boolean sendDoc()
	{
		if (head.id == null)
		{
			return Utils.showAsyncMsgError(this, "Doklad je prázdny");
		}
		
		final String question = "Želáte si odoslať doklad " + head.docnum + "?";
		Utils.showAsyncAsk(this, head.sent ? "Doklad " + head.docnum + " už bol odoslaný.\nNaozaj si želáte odoslať doklad ešte raz?" : question,
			new Runnable()
			{
				public void run()
				{
					sendDocForce();
				}
			});
		return true;
	}

	private void sendDocForce()
	{
		// sendDocAlone runs on a background thread with the head and the rows currently loaded in
		// the adapter. On success, the header and list are redrawn, so any change to head or rows
		// made while sending shows up, and the caller is told the document changed.
		ProgressAsyncTask task = new ProgressAsyncTask(this, "Odosielanie dokladu")
		{
			@Override
			protected void work() throws Exception
			{
				DataSettings dataSettings = new DataSettings();
				dataSettings.load(getActivity());
				DataRest rest = new DataRest();
				rest.sendDocAlone(sql, dataSettings, this, head, adapter.listData);
			}

			@Override
			protected void onSuccess() 
			{
				Utils.showAsyncMsgSuccess(getActivity(), "Odoslanie dokladu prebehlo úspešne");
				showHead();
				adapter.notifyDataSetChanged();
				setResultChanged();
			}
		};
		task.execute();
	}
	
	/**
	 * A document never saved has nothing stored, so the screen just closes. A sent document gets
	 * the plain question, and an unsent one gets a warning before it.
	 */
	private void deleteDoc()
	{
		if (head.id == null)
		{
			finish();
			return;
		}
		final String question = "Naozaj si želáte zmazať doklad " + head.docnum + "?";
		Utils.showAsyncAsk(this, head.sent ? question : "Doklad ešte nebol odoslaný.\n" + question,
			new Runnable()
			{
				public void run()
				{
					deleteDocForce();
				}
			});
	}

	private void deleteDocForce()
	{
		try
		{
			// The success message, changed result and finish run only if the delete does not
			// throw.
			sql.deleteDoc(head.id, false);
			Utils.showAsyncMsgSuccess(this, "Doklad bol zmazaný");
			setResultChanged();
			finish();
		}
		catch (Throwable e)
		{
			Utils.showAsyncException(this, e);
		}
	}

	private void setResultChanged()
	{
		// RESULT_OK with an empty intent tells the caller that the document changed; calling it
		// again just sets the same result.
		setResult(Activity.RESULT_OK, new Intent());
	}

	/**
	 * An empty id starts a new head in memory with today's date, the category from the caller, and
	 * the number after the last stored one (last 41 gives 42). Otherwise the stored head is
	 * loaded.
	 */
	private void resolveHead(String iddoc, String category) throws Exception
	{
		if (Utils.isEmpty(iddoc))
		{
			head = new RecHead();
			head.date = Utils.dateToText(new Date());
			head.docnum = sql.loadDocnumLast() + 1;
			head.category = category;
		}
		else
		{
			head = sql.loadHead(iddoc);
		}
		showHead();
	}

	/**
	 * The notice is shown on one line only while details are on; a null text hides the view. The
	 * background marks a sent document, otherwise it is opaque white.
	 */
	private void showHead()
	{
		refreshTitle();
		String text = null;
		if (showDetails)
		{
			text = Utils.toOneLine(head.notice);
		}
		Utils.setTextOrHide(textHeadNotice, text);
		layoutRoot.setBackgroundColor(head.sent ? colorSentBackground : 0xFFFFFFFF);
	}
	
	/**
	 * Editing is refused once the document is sent. The header editor receives type, date, number,
	 * category and notice, but saveHead reads back only number, category and notice, under the
	 * same keys.
	 */
	private boolean editHead()
	{
		if (head.sent)
		{
			return Utils.showAsyncMsgError(this, "Odoslaný doklad už nie je možné zmeniť");
		}

		Intent intent = new Intent(this, HeadActivity.class);
		intent.putExtra("t_type", head.t_type);
		intent.putExtra("date", head.date);
		intent.putExtra("docnun", head.docnum);
		intent.putExtra("category", head.category);
		intent.putExtra("notice", head.notice);
		startActivityForResult(intent, REQ_HEAD_EDIT);
		return true;
	}

	private void saveHead(Intent data) throws Exception
	{
		head.docnum = data.getExtras().getInt("docnun");
		head.category = data.getExtras().getString("category");
		head.notice = data.getExtras().getString("notice");
		// The header is redrawn before saving, and a head with no id is saved too, so a document
		// can be stored before it has rows.
		showHead();
		sql.saveHead(head);
		setResultChanged();
	}

	private boolean insertRow()
	{
		// A manual row resets the scan data so nothing from an earlier barcode is filled in; there
		// is no item, and the packing is 0.
		transferBarcodeData.init();
		return insertRow(null, 0, transferBarcodeData);
	}
	
	private boolean insertRow(String iditem, int packing, BarcodeData barcodeData)
	{
		if (head.sent)
		{
			return Utils.showAsyncMsgError(this, "Odoslaný doklad už nie je možné zmeniť");
		}

		// Without a scanned quantity the editor starts at "1"; the scanned dates are passed as
		// text.
		String quantity = (barcodeData.quantity == null) ? "1" : Utils.numToStr(barcodeData.quantity);
		String batch = barcodeData.batch;
		String made = Utils.dateToText(barcodeData.made);
		String expire = Utils.dateToText(barcodeData.expire);    

		Intent intent = new Intent(this, RowActivity.class);
		intent.putExtra("idhead", head.id);
		// Id 0 marks a new row; idhead is null while the head is unsaved.
		intent.putExtra("id", 0L);
		intent.putExtra("iditem", iditem);
		intent.putExtra("quantinty", quantity);  
		intent.putExtra("batch", batch);
		intent.putExtra("made", made);
		intent.putExtra("expire", expire);
		intent.putExtra("initial_packing", packing);
		startActivityForResult(intent, REQ_ROW_NEW);
		return true;
	}
	
	private boolean editRow(RecRow row)
	{
		if (head.sent)
		{
			return Utils.showAsyncMsgError(this, "Odoslaný doklad už nie je možné zmeniť");
		}

		Intent intent = new Intent(this, RowActivity.class);
		intent.putExtra("id", row.id);
		intent.putExtra("iditem", row.iditem);
		intent.putExtra("quantinty", row.quantity);
		intent.putExtra("batch", row.batch);
		intent.putExtra("made", row.made);
		intent.putExtra("expire", row.expire);
		intent.putExtra("notice", row.notice);
		// Existing rows pass -1 as the packing, where new rows pass the scanned packing or 0.
		intent.putExtra("initial_packing", -1);
		startActivityForResult(intent, REQ_ROW_EDIT);
		return true;
	}
	
	/**
	 * Deletes the row when the editor flagged it; otherwise it builds the row from the returned
	 * extras and saves it. An unsaved head is saved with its first row, and its id is then copied
	 * onto the row. The list reload refreshes rows, title count and scroll.
	 */
	private void saveRow(Intent data) throws Exception
	{
		if (data.getExtras().getBoolean("delete"))
		{
			String id = data.getExtras().getString("id");
			sql.deleteRow(null, id);
		}
		else
		{
			RecRow row = new RecRow();
			row.id = data.getExtras().getString("id");
			row.iditem = data.getExtras().getString("iditem");
			row.quantity = data.getExtras().getString("quantinty");
			row.batch = data.getExtras().getString("batch");    
			row.made = data.getExtras().getString("made");
			row.expire = data.getExtras().getString("expire");
			row.notice = data.getExtras().getString("notice");
			if (head.id == null)
			{
				sql.saveHead(head);
			}
			row.idhead = head.id;
			sql.saveRow(row);
		}
		setResultChanged();
		adapter.reload();
	}

	/**
	 * Loads the row's item once. If loading fails, a blank item whose name is the exception text
	 * is used, so the row still draws instead of getView failing.
	 */
	private void loadFetchItem(RecRow row)
	{
		if (row.fetchItem != null)
		{
			return;
		}

		try
		{
			row.fetchItem = sql.loadItem(row.iditem);
		}
		catch (Throwable e)
		{
			row.fetchItem = new RecItemFull();
			row.fetchItem.name = e.toString();
		}
	}

	/**
	 * The count shows "?" until the adapter has data, as when resolveHead calls showHead in
	 * onCreate before the adapter exists. The title joins category, number with date, and row
	 * count.
	 */
	private void refreshTitle()
	{
		String count = "?";
		if ((adapter != null) && (adapter.listData != null))
		{
			count = Integer.toString(adapter.getCount());
		}
		String title = head.getCategoryName() + " " + head.getNumAndDate() + " (" + count + ")";
		getSupportActionBar().setTitle(title);
	}
}
