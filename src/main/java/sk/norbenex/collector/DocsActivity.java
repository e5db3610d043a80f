/*
 * Lists the document headers stored in DataSql, filtered by sent state and sorted by descending
 * document number. Tapping a header opens the template or bianko editor for it. ListAdapter.reload
 * reads synchronously on the UI thread. It is called on create, when an editor returns OK, and
 * when the filter changes. The filter is kept in shared preferences. Each row's count text is
 * computed on first display and cached in the header's fetchInfo field.
 */
package sk.norbenex.collector;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import sk.norbenex.collector.data.RecHead;

//-------------------------------------------------------------------------------------------------

public final class DocsActivity extends AppCompatActivity
{
  /**
   * Filter values stored under the DocsFilterMode preference. Any value other than the first two
   * loads all documents.
   */
  private static final int FILTER_NONEXPORTED = 0;
  private static final int FILTER_EXPORTED = 1;
  private static final int FILTER_ALL = 2;

  // Konstanty
  private final static int REQ_DOC_EDIT = 0;

  /**
   * Opened in onCreate and closed in onDestroy. It serves both the header list and the per-row
   * counts.
   */
  private final DataSql sql = new DataSql();
  /**
   * Only onResume and onPause are called on it here.
   */
  private final Scanner scanner = new Scanner();

  private TextView textListEmpty;
  private ListView listview;
  private ListAdapter adapter;
  private int filterMode;   // Filter zoznamu: 0=neodoslane, 1=odoslani, 2=vsetko
  /**
   * Assigned in onCreateOptionsMenu; updateMenuFilter depends on them being set.
   */
  private MenuItem mnuFilterUnsent;
  private MenuItem mnuFilterSent;
  private MenuItem mnuFilterAll;

  //===============================================================================================
  private class ViewHolder
  {
    /**
     * Caches the row's child views in the view tag so recycled rows skip findViewById.
     */
    private TextView textDoc;
    private TextView textTemplate;
    private TextView textFetchInfo;
    private TextView textNotice;
    private TextView textSent;
  }

  //===============================================================================================
  public class ListAdapter extends BaseAdapter
  {
    private final LayoutInflater layoutInflater;
    /**
     * Null before the first load and after a failed load.
     */
    private List<RecHead> listData;

    //---------------------------------------------------------------------------------------------
    public ListAdapter(Activity activity)
    {
      layoutInflater = activity.getLayoutInflater();
    }

    //-------------------------------------------------------------------------------------------
    public void reload(boolean resetPosition) throws Exception
    {
      try
      {
        // Cleared first so that a failing load leaves an empty list and a "?" title rather than
        // the old rows.
        listData = null;
        // Stays null for FILTER_ALL and any unknown mode, so no condition is applied. For example,
        // mode 0 loads only rows with sent=0.
        String where = null;
        if (filterMode == FILTER_NONEXPORTED)
          where = "sent=0";
        else if (filterMode == FILTER_EXPORTED)
          where = "sent<>0";
        // Newest document numbers come first.
        listData = sql.loadHeads(where, "docnum desc");
      }
      finally
      {
        // The finally block updates the title, the empty view and the list even when loading
        // throws. The exception still reaches the caller, which shows it.
        refreshTitle();
        resolveEmpty();
        notifyDataSetChanged();
        // True only when the filter changed, so the list returns to the top.
        if (resetPosition)
          listview.setSelection(0);
      }
    }

    //-----------------------------------------------------------------------------------------------
    private void resolveEmpty()
    {
      // Exactly one of the empty-text view and the list is visible.
      boolean empty = getCount() == 0;
      textListEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
      listview.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public int getCount()
    {
      // A null list counts as zero rows, so the empty text shows.
      return listData == null ? 0 : listData.size();
    }

    //-------------------------------------------------------------------------------------------
    @Override
    public RecHead getItem(int position)
    {
      return listData.get(position);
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
        convertView = layoutInflater.inflate(R.layout.list_item_doc, null);
        vh = new ViewHolder();
        vh.textDoc = (TextView)convertView.findViewById(R.id.textDoc);
        vh.textTemplate = (TextView)convertView.findViewById(R.id.textTemplate);
        vh.textFetchInfo = (TextView)convertView.findViewById(R.id.textFetchInfo);
        vh.textNotice = (TextView)convertView.findViewById(R.id.textNotice);
        vh.textSent = (TextView)convertView.findViewById(R.id.textSent);
        convertView.setTag(vh);
      }
      else
      {
        vh = (ViewHolder)convertView.getTag();
      }

      RecHead head = listData.get(position);

      // Must run before fetchInfo is bound. It only queries the first time a given header object
      // is shown.
      loadFetchInfo(head);
      vh.textDoc.setText(head.getNumAndDate());
      vh.textTemplate.setText(head.getCategoryNameAndTemplate());
      vh.textFetchInfo.setText(head.fetchInfo);
      Utils.setTextOrHide(vh.textNotice, head.notice);
      // The sent marker is shown only for exported documents.
      vh.textSent.setVisibility(head.sent ? View.VISIBLE : View.GONE);

      return convertView;
    }
  }

  //===============================================================================================

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    try
    {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_docs);

      Log.d("DocsActivity", "Create");

      sql.open(this);

      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      // With no saved value the list starts with unsent documents.
      filterMode = prefs.getInt("DocsFilterMode", FILTER_NONEXPORTED);

      // Layout
      textListEmpty = findViewById(R.id.textListEmpty);
      listview = findViewById(R.id.listView);
      // The tapped header chooses the editor in editDoc.
      listview.setOnItemClickListener((parent, view, position, id) -> editDoc(adapter.getItem(position)));

      adapter = new ListAdapter(this);
      listview.setAdapter(adapter);

      // A synchronous first load on the UI thread. A failure lands in the catch below.
      adapter.reload(false);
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
    Log.d("DocsActivity", "Resume");
    // The scanner is enabled only while the activity is resumed, and is paired with onPause.
    scanner.onResume(this);
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  protected void onPause()
  {
    Log.d("DocsActivity", "Pause");
    super.onPause();
    scanner.onPause(this);
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  protected void onDestroy()
  {
    Log.d("DocsActivity", "Destroy");
    super.onDestroy();
    // Closes the store opened in onCreate.
    sql.close();
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Editors that return without OK leave the list as it is.
    if (resultCode != RESULT_OK)
      return;

    // The list is reloaded keeping its position, so edited counts and sent flags show.
    if (requestCode == REQ_DOC_EDIT)
    {
      try
      {
        adapter.reload(false);
      }
      catch (Throwable e)
      {
        Utils.showAsyncException(this, e);
      }
    }
  }

  //===============================================================================================
  // Menu
  //===============================================================================================

  //-----------------------------------------------------------------------------------------------
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.menu_docs, menu);

    mnuFilterUnsent = menu.findItem(R.id.mnuDocsFilterUnsent);
    mnuFilterSent = menu.findItem(R.id.mnuDocsFilterSent);
    mnuFilterAll = menu.findItem(R.id.mnuDocsFilterAll);
    // The item matching the restored filterMode is checked.
    updateMenuFilter();

    return true;
  }

  //---------------------------------------------------------------------------------------------
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Filter
    int id = item.getItemId();
    // Any other item id falls through untouched, and the method still returns true.
    if (id == R.id.mnuDocsFilterUnsent)
      changeFilterMode(FILTER_NONEXPORTED);
    else if (id == R.id.mnuDocsFilterSent)
      changeFilterMode(FILTER_EXPORTED);
    else if (id == R.id.mnuDocsFilterAll)
      changeFilterMode(FILTER_ALL);
    // Returns true for every item, including ones that are not filter items.
    return true;
  }

  //-----------------------------------------------------------------------------------------------
  private void updateMenuFilter()
  {
    // The final else checks "all" for any value other than 0 or 1, which matches how reload treats
    // such values.
    if (filterMode == FILTER_NONEXPORTED)
      mnuFilterUnsent.setChecked(true);
    else if (filterMode == FILTER_EXPORTED)
      mnuFilterSent.setChecked(true);
    else
      mnuFilterAll.setChecked(true);
  }

  //---------------------------------------------------------------------------------------------
  private void changeFilterMode(int newMode)
  {
    // Picking the current filter does nothing: nothing is saved and nothing is reloaded.
    if (filterMode == newMode)
      return;

    // The mode is set before reload runs, because reload reads filterMode to build its condition.
    try
    {
      // nastavit
      filterMode = newMode;

      // ulozit do nastaveni
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt("DocsFilterMode", filterMode);
      // apply queues the write without blocking the UI thread.
      editor.apply();

      // reload
      updateMenuFilter();
      // Reloads and scrolls to the top. A failure shows the error, but the new mode stays saved.
      adapter.reload(true);
    }
    catch (Throwable e)
    {
      Utils.showAsyncException(this, e);
    }
  }

  //===============================================================================================

  //-----------------------------------------------------------------------------------------------
  // Edityje dokument podla typu
  //-----------------------------------------------------------------------------------------------
  private void editDoc(RecHead head)
  {
    // Podla sablony sa zavola aktivita pre template alebo bianko
    if (head.hasTemplate())
    {
      // Both editors receive the header id under "id" with the same request code, so
      // onActivityResult handles them alike.
      Intent intent = new Intent(this, DocTemplActivity.class);
      intent.putExtra("id", head.id);
      startActivityForResult(intent, REQ_DOC_EDIT);
    }
    else
    {
      Intent intent = new Intent(this, DocBiankoActivity.class);
      intent.putExtra("id", head.id);
      startActivityForResult(intent, REQ_DOC_EDIT);
    }
  }

  //-----------------------------------------------------------------------------------------------
  private void loadFetchInfo(RecHead head)
  {
    // Once set, the text is not recomputed for this head object, even if counts change while the
    // activity is running.
    if (head.fetchInfo != null)
      return;

    // Stays "?" if any count query throws. That failure text is then cached like a real result.
    String res = "?";

    try
    {
      if (head.hasTemplate())
      {
        int count = sql.loadTemplRowsCount(head.id);
        int closed = sql.loadTemplClosedCount(head.id);
        // For example, 3 closed out of 10 template rows gives "vybavené: 3 z 10".
        res = "vybavené: " + Integer.toString(closed) + " z " + Integer.toString(count);
      }
      else
      {
        int count = sql.loadRowsCount(head.id);
        // Documents without a template show only their plain row count.
        res = "záznamy: " + Integer.toString(count);
      }
    }
    catch (Throwable e)
    {
    }

    // Assigned on every path, so a failed count is not retried for this object.
    head.fetchInfo = res;
  }

  //-----------------------------------------------------------------------------------------------
  // Aktualizuje title na aktualny pocet dokladov
  //-----------------------------------------------------------------------------------------------
  private void refreshTitle()
  {
    // Shows "?" while no data is loaded. For example, 12 headers give "<activity title> (12)".
    String s = (adapter == null || adapter.listData == null) ? "?" : Integer.toString(adapter.getCount());
    s = getString(R.string.activity_docs) + " (" + s + ")";
    getSupportActionBar().setTitle(s);
  }

}

//-------------------------------------------------------------------------------------------------
