/*
 * Lists the rows of a stock document that can carry serial numbers and opens RowSnActivity to edit
 * one of them. The rows are fetched through DataRest inside an AsyncTaskProgress and handed to the
 * adapter on the UI thread. A row is picked either by tapping it or by scanning a barcode. For a
 * scan, the code is parsed as GS1, its GTIN is looked up in the local DataSql store, and
 * ItemsActivity is started as a picker when several items share that GTIN. The result item is then
 * matched against the loaded rows by code. An edit that returns OK marks this screen's result as
 * changed and reloads the list. The sort mode is kept in shared preferences and passed to the
 * server read. The static showAsync checks the document category before opening the screen.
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import sk.norbenex.collector.data.BarcodeInfo;
import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.RecItemFull;
import sk.norbenex.collector.data.RecSklDocInfo;
import sk.norbenex.collector.data.RecSnRow;

// Zoznam tovarov na prisluchajucich radkoch, ktore mozu mat vyrobne cisla.
//-------------------------------------------------------------------------------------------------

public final class DocSnActivity extends AppCompatActivity
{
  // Parametre
  public static final String EXTRAS_INOUT_ID = "id";
  /**
   * Document type string, used to build the short title and passed on to RowSnActivity.
   */
  public static final String EXTRAS_IN_DOC = "doc";

  // Internal
  private final static int ORDER_CODE = 0;
  /**
   * These values and ORDER_CODE are stored under the DocSnOrderMode preference and sent unchanged
   * to readSnRows. Renumbering them changes how saved settings and the server read interpret them.
   */
  private final static int ORDER_NAME = 1;
  private final static int ORDER_R = 2;

  // Konstanty
  private final static int REQ_ROW_EDIT = 1;
  /**
   * Request codes that tell onActivityResult whether the item picker or the row editor returned.
   */
  private final static int REQ_ITEM_SELECT = 2;

  /**
   * Opened in onCreate and closed in onDestroy. Every GTIN and item lookup for scans goes through
   * it.
   */
  private final DataSql sql = new DataSql();
  private final Scanner scanner = new Scanner();
  /**
   * One parser is reused for every scan, and setBarcode replaces the previous code each time.
   */
  private final Barcode barcode = new Barcode();

  /**
   * Also sent back in the result intent by setResultChanged.
   */
  private String id;     // ID dokladu
  private String doc;    // Typ dokladu
  private String docShort;      // Skrateny vypis nazvu dokladu
  private TextView textListEmpty;
  private ListView listview;
  private ListAdapter adapter;
  /**
   * The three colours are resolved once in onCreate and passed to every row's getColor call in
   * getView.
   */
  private int colorDone;
  private int colorBelow;
  private int colorAbove;
  /**
   * Holds one of the ORDER_* values, saved in preferences whenever it changes.
   */
  private int orderMode;        // Poradie zoznamu
  /**
   * Assigned in onCreateOptionsMenu; updateMenuOrder depends on them being set.
   */
  private MenuItem mnuOrderCode;
  private MenuItem mnuOrderName;
  private MenuItem mnuOrderR;

  //===============================================================================================
  private class ViewHolder
  {
    /**
     * Caches the row's child views in the view tag so recycled rows skip findViewById.
     */
    private TextView textIditem;
    private TextView textName;
    private TextView textQaQt;
  }

  //===============================================================================================
  public class ListAdapter extends BaseAdapter
  {
    private final LayoutInflater layoutInflater;
    /**
     * Null before the first load finishes and after a failed load. It is only replaced inside the
     * Runnable posted to the UI thread.
     */
    private List<RecSnRow> listData;

    //---------------------------------------------------------------------------------------------
    public ListAdapter(Activity activity)
    {
      // Only the inflater is kept; the rows arrive later through reload.
      layoutInflater = activity.getLayoutInflater();
    }

    //-------------------------------------------------------------------------------------------
    public void reload(DataSettings settings, DataRest rest, boolean resetPosition,
        AsyncTaskProgress progress) throws Exception
    {
      List<RecSnRow> data = null;
      try
      {
        // The data stays null if the read throws, so the view shows an empty list and the
        // title shows "?" instead of stale rows.
        int order = getOrderType();
        // This runs on the worker thread of AsyncTaskProgress, so the rows are read into a local
        // and listData is replaced on the UI thread.
        data = rest.readSnRows(settings, id, order, progress);
      }
      finally
      {
        // The posted Runnable can only capture an effectively final local, and data is reassigned
        // inside the try.
        final List<RecSnRow> newData = data;
        // Posting happens in finally, so the UI is updated even when the read throws. The
        // exception still propagates out of reload to the calling task.
        listview.post(new Runnable()
        {
          @Override
          public void run()
          {
            listData = newData;
            // listData must be replaced before refreshTitle and resolveEmpty, since both read it
            // through getCount.
            refreshTitle();
            resolveEmpty();
            adapter.notifyDataSetChanged();
            // True only after a sort change, so the list jumps back to the first row.
            if (resetPosition)
              listview.setSelection(0);
          }
        });
      }
    }

    //-----------------------------------------------------------------------------------------------
    private void resolveEmpty()
    {
      // Exactly one of the empty-text view and the list is visible.
      boolean empty = (getCount() == 0);
      textListEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
      listview.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public int getCount()
    {
      // A null list counts as zero rows, so the empty text shows before the first load and after a
      // failed one.
      return listData == null ? 0 : listData.size();
    }

    //-------------------------------------------------------------------------------------------
    @Override
    public RecSnRow getItem(int position)
    {
      return listData.get(position) ;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public long getItemId(int position)
    {
      // Positions double as ids, so ids are not stable across reloads.
      return position;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      ViewHolder vh;

      // A null convertView means a fresh row layout is inflated and its ViewHolder created.
      // Otherwise the holder stored in the tag is reused.
      if (convertView == null)
      {
        // Inflated without a parent; the ListView attaches the view itself.
        convertView = layoutInflater.inflate(R.layout.list_item_row_sn, null);
        vh = new ViewHolder();
        vh.textIditem = convertView.findViewById(R.id.textIditem);
        vh.textName = convertView.findViewById(R.id.textName);
        vh.textQaQt = convertView.findViewById(R.id.textQaQt);
        convertView.setTag(vh);
      }
      else
      {
        vh = (ViewHolder)convertView.getTag();
      }

      RecSnRow rec = listData.get(position);

      vh.textIditem.setText(rec.code);
      Utils.setTextOrHide(vh.textName, rec.name);
      vh.textQaQt.setText(rec.getQaQt());
      // The record chooses among the three preloaded colours for its quantity text.
      vh.textQaQt.setTextColor(rec.getColor(colorDone, colorBelow, colorAbove));
      return convertView;
    }
  }

  //===============================================================================================

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // The whole setup is wrapped so that any failure, including missing extras, is shown as an
    // error dialog instead of ending the activity.
    try
    {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_doc_sn);

      Log.d("DocSnActivity", "Create");

      // Must run before any barcode lookup, because onReceivedBarcode and editRowOnBarcode query
      // it.
      sql.open(this);

      colorDone = ContextCompat.getColor(this, R.color.sn_assigned_done);
      colorBelow = ContextCompat.getColor(this, R.color.sn_assigned_below);
      colorAbove = ContextCompat.getColor(this, R.color.sn_assigned_above);

      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      // With no saved value the list starts sorted by code.
      orderMode = prefs.getInt("DocSnOrderMode", ORDER_CODE);

      // Layout
      textListEmpty = findViewById(R.id.textListEmpty);
      listview = findViewById(R.id.listView);
      // The tapped position is resolved through the adapter's current listData, then the row
      // editor is opened.
      listview.setOnItemClickListener((parent, view, position, id) -> editRow(adapter.getItem(position)));

      // Parametre vstupu
      Bundle extras = getIntent().getExtras();
      // The caller must supply both extras; showAsync puts them in.
      id = extras.getString(EXTRAS_INOUT_ID);
      doc = extras.getString(EXTRAS_IN_DOC);
      // The short document label becomes the prefix of the action bar title in refreshTitle.
      docShort = RecSklDocInfo.getDocShort(doc);

      // Adaptery a data
      adapter = new ListAdapter(this);
      // The adapter is attached with no data yet, so the list shows as empty until refreshAsync
      // posts the rows.
      listview.setAdapter(adapter);

      // Scanner naviazat
      scanner.setListener(code -> onReceivedBarcode(code));

      // Pripravit data pre zoznam
      refreshAsync(false);
    }
    catch (Throwable e)
    {
      Utils.showAsyncException(this, e);
    }
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  protected void onResume()
  {
    super.onResume();
    Log.d("DocSnActivity", "Resume");
    // The scanner is enabled only while the activity is resumed, and is paired with onPause.
    scanner.onResume(this);
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  protected void onPause()
  {
    Log.d("DocSnActivity", "Pause");
    super.onPause();
    // Stops barcode delivery while the activity is not in front, such as when the row editor or
    // item picker is open.
    scanner.onPause(this);
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  protected void onDestroy()
  {
    Log.d("DocSnActivity", "Destroy");
    super.onDestroy();
    // Closes the store opened in onCreate.
    sql.close();
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Cancelled pickers or editors change nothing: no reload and no result set.
    if (resultCode != RESULT_OK)
      return;

    // A picker result leads on to the row editor, and an editor result leads to a reload.
    try
    {
      // Od vyberu tovaru
      if (requestCode == REQ_ITEM_SELECT)
        editRowAfterSelect(data);

      // Po ukonceni editacie SN zaznamov
      else if (requestCode == REQ_ROW_EDIT)
        afterRowEdited();
    }
    catch (Throwable e)
    {
      // Failures are reported in a dialog, and the activity stays open.
      Utils.showAsyncException(this, e);
    }
  }

  //-----------------------------------------------------------------------------------------------
  // Menu
  //-----------------------------------------------------------------------------------------------
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // The order items are looked up after inflation so they can be checked.
    getMenuInflater().inflate(R.menu.menu_doc_sn, menu);

    mnuOrderCode = menu.findItem(R.id.mnuDocSnOrderCode);
    mnuOrderName = menu.findItem(R.id.mnuDocSnOrderName);
    mnuOrderR = menu.findItem(R.id.mnuDocSnOrderR);
    // The item matching the restored orderMode is checked.
    updateMenuOrder();

    return true;
  }

  //---------------------------------------------------------------------------------------------
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    try
    {
      // This local id is the menu item id and hides the document id field within the method.
      int id = item.getItemId();

      if (id == R.id.mnuDocSnOrderCode)
        changeOrderMode(ORDER_CODE);

      else if (id == R.id.mnuDocSnOrderName)
        changeOrderMode(ORDER_NAME);

      else if (id == R.id.mnuDocSnOrderR)
        changeOrderMode(ORDER_R);

    }
    catch (Throwable e)
    {
      Utils.showAsyncException(this, e);
    }

    // Returns true for every item, including ones that are not order items.
    return true;
  }

  //-----------------------------------------------------------------------------------------------
  private void updateMenuOrder()
  {
    // A stored value outside the three ORDER_* constants leaves every order item unchecked.
    if (orderMode == ORDER_CODE)
      mnuOrderCode.setChecked(true);

    else if (orderMode == ORDER_NAME)
      mnuOrderName.setChecked(true);

    else if (orderMode == ORDER_R)
      mnuOrderR.setChecked(true);
  }

  //-----------------------------------------------------------------------------------------------
  private void changeOrderMode(int newMode)
  {
    // Picking the current mode does nothing: nothing is saved and nothing is reloaded.
    if (orderMode == newMode)
      return;

    orderMode = newMode;

    // Ulozit do nastaveni
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("DocSnOrderMode", orderMode);
    // apply queues the write without blocking the UI thread.
    editor.apply();

    // Zobrazit
    updateMenuOrder();
    // A new order reloads from the server and scrolls back to the top.
    refreshAsync(true);
  }

  //-----------------------------------------------------------------------------------------------
  private int getOrderType()
  {
    // Returns the raw ORDER_* value that readSnRows receives.
    return orderMode;
  }

  //===============================================================================================

  //-----------------------------------------------------------------------------------------------
  private void refreshAsync(final boolean resetPosition)
  {
    try
    {
      // Runs work on a background thread with a progress display. The adapter posts its UI changes
      // back itself.
      new AsyncTaskProgress(this, "Načítanie dokladu")
      {
        @Override
        protected void work() throws Exception
        {
          DataSettings settings = DataSettings.get(getActivity());
          DataRest rest = new DataRest();
          // One phase is declared before the task is handed to readSnRows as its progress.
          setPhases(1);
          // Any exception from the read propagates out of work to AsyncTaskProgress.
          adapter.reload(settings, rest, resetPosition, this);
        }
      }
      .execute();
    }
    catch (Throwable e)
    {
      // This only catches failures in starting the task; errors in work go to AsyncTaskProgress.
      Utils.showAsyncException(this, e);
    }
  }

  //===============================================================================================
  // Skenovanie a vebrane tovaru
  //===============================================================================================

  //-----------------------------------------------------------------------------------------------
  private boolean onReceivedBarcode(String code)
  {
    // Returns true only when a row editor was opened. The check refusal, starting the picker and a
    // caught exception return false. The other failure paths return whatever showAsyncMsgError
    // returns.
    try
    {
      // Nesmie bezat progress
      if (!scanner.checkActivityCanReceiveBarcode())
        return false;

      // Parsovanie GS1
      barcode.setBarcode(code);
      // A code that does not parse is reported with the parser's own message.
      if (barcode.isError())
        return Utils.showAsyncMsgError(this, barcode.getError());

      // Primarne id tovaru je GTIN
      Gtins gtins = barcode.loadGtins();
      // A null result means the code carries no GTIN, and nothing more is looked up.
      if (gtins == null)
        return Utils.showAsyncMsgError(this, "Čiarový kód nemá GTIN");

      // Vyhladanie GTIN, vysledkom je pocet zaznamov tovaru
      BarcodeInfo info = sql.loadBarcodeInfo(gtins);

      // A null result means no local item has this GTIN.
      if (info == null)
        return Utils.showAsyncMsgError(this, "Nenájdený tovar s čiarovým kódom " + gtins.getStringShow());

      // Several items sharing the GTIN need the user to pick one. Otherwise the single iditem goes
      // straight to row matching.
      if (info.many)
        return selectItemAndEditRow(gtins);
      else
        return editRowOnBarcode(info.iditem);
    }
    catch (Throwable e)
    {
      Utils.showAsyncException(this, e);
    }

    return false;
  }

  //-----------------------------------------------------------------------------------------------
  // Edituje riadok na doklade pre iditem ziskany z vybraneho tovaru
  //-----------------------------------------------------------------------------------------------
  private void editRowAfterSelect(Intent intent) throws Exception
  {
    // ItemsActivity in select mode returns the chosen item under the "id" extra.
    String iditem = intent.getExtras().getString("id");
    editRowOnBarcode(iditem);
  }

  //-----------------------------------------------------------------------------------------------
  // Vracia: true=ok, riadok sa edituje, false=chyba
  //-----------------------------------------------------------------------------------------------
  private boolean editRowOnBarcode(String iditem) throws Exception
  {
    // Existuje tovar?
    RecItemFull item = sql.loadItem(iditem);
    // loadItem is expected to return a record with an exists flag rather than null.
    if (!item.exists)
      return Utils.showAsyncMsgError(this, "Neexistujúci tovar " + iditem);

    // V doklade je tovar?
    RecSnRow rec = findRowForUse(item.id);
    // The item must appear among the currently loaded rows. Before the first load, or after a
    // failed one, nothing matches and this error is shown.
    if (rec == null)
      return Utils.showAsyncMsgError(this, "V doklade nie je tovar\n" + item.id + " - " + item.name);

    // Edit
    editRow(rec);
    // Returns true once the row editor has been started.
    return true;
  }

  //-----------------------------------------------------------------------------------------------
  private RecSnRow findRowForUse(String iditem)
  {
    // Rows are matched by code against the item id; the first match is used. With no loaded rows
    // nothing matches.
    if (adapter.listData == null)
      return null;
    // Linear scan, so the first row whose code equals the id is used.
    for (RecSnRow rec : adapter.listData)
    {
      // iditem is the receiver of equals, so a row with a null code simply does not match.
      if (iditem.equals(rec.code))
        return rec;
    }

    return null;
  }

  //-----------------------------------------------------------------------------------------------
  // Otvori okno pre vyber tovaru, potom prikaze dialog pre zadanie SN
  //-----------------------------------------------------------------------------------------------
  private boolean selectItemAndEditRow(Gtins gtins)
  {
    // Opens the item list in select mode, filtered by the encoded GTINs. Its result returns
    // through REQ_ITEM_SELECT to editRowAfterSelect.
    Intent intentItems = new Intent(this, ItemsActivity.class);
    intentItems.putExtra(ItemsActivity.EXTRAS_IN_MODE, ItemsActivity.MODE_SELECT);
    intentItems.putExtra("gtins", gtins.encodeToString());
    startActivityForResult(intentItems, REQ_ITEM_SELECT);
    // Returns false because the row editor has not been opened yet; it only starts after the
    // picker returns OK.
    return false;
  }

  //-----------------------------------------------------------------------------------------------
  // Edituje riadok na doklade
  //-----------------------------------------------------------------------------------------------
  private void editRow(RecSnRow row)
  {
    // RowSnActivity returns under REQ_ROW_EDIT, and an OK result leads to afterRowEdited.
    RowSnActivity.showAsync(this, id, doc, row, REQ_ROW_EDIT);
  }

  //-----------------------------------------------------------------------------------------------
  private void afterRowEdited()
  {
    // The result is set before the reload starts, so the caller is told of the change even if the
    // reload fails.
    setResultChanged();
    refreshAsync(false);
  }

  //-----------------------------------------------------------------------------------------------
  // Aktualizuje title na aktualny pocet zaznamov
  //-----------------------------------------------------------------------------------------------
  private void refreshTitle()
  {
    // Shows "?" while no data has arrived or after a failed load. For example, 5 rows give
    // "<docShort> (5)".
    String s = (adapter == null || adapter.listData == null) ? "?" : Integer.toString(adapter.getCount());
    s = docShort + " (" + s + ")";
    getSupportActionBar().setTitle(s);
  }

  //-----------------------------------------------------------------------------------------------
  private void setResultChanged()
  {
    // An OK result carrying the document id tells the caller that this document's rows were
    // edited.
    Intent intent = new Intent();
    intent.putExtra(EXTRAS_INOUT_ID, id);
    setResult(RESULT_OK, intent);
  }

  //===============================================================================================

  public static void showAsync(final Activity parent, final String id, final int requestCode)
  {
    // Looks up the document info in the background, then opens this activity for the given id. A
    // negative requestCode starts it without expecting a result.
    try
    {
      new AsyncTaskWait(parent, "Vyhľadanie dokladu")
      {
        // Filled by work on the background thread and read in onSuccess.
        private RecSklDocInfo info = null;

        @Override
        protected void work() throws Exception
        {
          DataSettings settings = DataSettings.get(getActivity());
          info = new DataRest().readSklInfo(settings, id);
        }

        @Override
        protected void onSuccess()
        {
          // Only documents outside the move and correction categories are opened. Those two
          // categories get an error message instead.
          if (info.categ != RecSklDocInfo.CATEG_MOVE && info.categ != RecSklDocInfo.CATEG_CORRECT)
          {
            Intent intent = new Intent(parent, DocSnActivity.class);
            intent.putExtra(DocSnActivity.EXTRAS_INOUT_ID, id);
            intent.putExtra(DocSnActivity.EXTRAS_IN_DOC, info.doc);
            // For example, -1 uses startActivity, while 0 or more asks for a result under that
            // code.
            if (requestCode < 0)
              parent.startActivity(intent);
            else
              parent.startActivityForResult(intent, requestCode);
          }
          else
          {
            // The message names the numeric category that was rejected.
            Utils.showAsyncMsgError(parent, "Doklad kategorie " + info.categ + " nie je vhodný pre výrobné čísla");
          }
        }

      }
      .execute();
    }
    catch (Throwable e)
    {
      Utils.showAsyncException(parent, e);
    }
  }

}

//-------------------------------------------------------------------------------------------------
