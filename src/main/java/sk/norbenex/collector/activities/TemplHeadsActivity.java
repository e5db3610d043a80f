/*
 * Shows the server's list of template heads (requests) for one TemplType, filtered by how many
 * days back and sorted by date or document. Both choices are kept in shared preferences per type.
 * A row is picked by tap or by scanning a document barcode. The code then picks a DocCategory,
 * downloads the rows, and rebuilds the local copy in DataSql. It locks the template on the server
 * last and opens DocTemplActivity. The DataSql is opened in onCreate and closed in onDestroy, and
 * the background tasks use it in between.
 */
package sk.norbenex.collector.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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

import sk.norbenex.collector.AsyncTaskProgress;
import sk.norbenex.collector.DataRest;
import sk.norbenex.collector.DataSql;
import sk.norbenex.collector.R;
import sk.norbenex.collector.Scanner;
import sk.norbenex.collector.Utils;
import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.DocCategory;
import sk.norbenex.collector.data.DocumentId;
import sk.norbenex.collector.data.RecTemplHead;
import sk.norbenex.collector.data.RecTemplRow;
import sk.norbenex.collector.data.TemplType;
import sk.norbenex.collector.selectors.DocCategorySelector;

public final class TemplHeadsActivity extends AppCompatActivity {
  /**
   * BACKDAYS values are day counts, and ORDER values are sort modes. Both are sent as they are to
   * readTemplHeads and stored in preferences.
   */
  private static final int
          BACKDAYS_1 = 1,
          BACKDAYS_3 = 3,
          BACKDAYS_7 = 7,
          BACKDAYS_30 = 30,
          BACKDAYS_365 = 365,
          ORDER_DATE = 0,
          ORDER_DOC = 1;

  /**
   * Private key: other screens open this one through showAsync, which sets it.
   */
  private static final String
          EXTRAS_IN_TEMPL_TYPE = "templtype";

  private final DataSql sql = new DataSql();
  private final Scanner scanner = new Scanner();
  /**
   * One DocumentId is reused for every scan. setBarcode overwrites its state each time.
   */
  private final DocumentId docid = new DocumentId();

  private TextView textListEmpty;
  private ListView listview;
  private ListAdapter adapter;
  private MenuItem mnuBackdays1, mnuBackdays3, mnuBackdays7, mnuBackdays30, mnuBackdays365, mnuOrderDate, mnuOrderDoc;
  /**
   * Current filter and sort, mirrored in preferences under the per-type keys below.
   */
  private int backdays, orderMode;
  private String backdaysKey, ordermodeKey;
  private TemplType templtype;

  // Aktivita bola vytvorena prvykrat
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    try {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_templ_heads);
      Log.d("TemplHeadsActivity", "Create");

      sql.open(this);
      // valueOf throws when the extra is missing or unknown. The catch below then reports it, and
      // the list is never loaded.
      templtype = TemplType.valueOf(getIntent().getStringExtra(EXTRAS_IN_TEMPL_TYPE));

      final SharedPreferences sp = Utils.getSharedPreferences(this);
      // The key includes the type name, so each template type keeps its own choice, e.g.
      // "TemplHeadsBackdays_OBP".
      backdaysKey = "TemplHeadsBackdays_" + templtype.name();
      // Defaults when nothing is stored yet: 30 days back, ordered by date.
      backdays = sp.getInt(backdaysKey, BACKDAYS_30);
      ordermodeKey = "TemplHeadsOrdermode_" + templtype.name();
      orderMode = sp.getInt(ordermodeKey, ORDER_DATE);

      textListEmpty = findViewById(R.id.textListEmpty);
      listview = findViewById(R.id.listView);
      listview.setOnItemClickListener((parent, view, position, id) -> loadTemplate(adapter.getItem(position)));
      adapter = new ListAdapter(this);
      listview.setAdapter(adapter);

      // The first load does not force a scroll to the top. Menu changes do.
      refreshAsync(false);
      scanner.setListener(this::onReceivedBarcode);
    } catch (Throwable e) {
      Utils.showAsyncException(this, e);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.d("TemplHeadsActivity", "Resume");
    scanner.onResume(this);
  }

  @Override
  protected void onPause() {
    Log.d("TemplHeadsActivity", "Pause");
    super.onPause();
    scanner.onPause(this);
  }

  @Override
  protected void onDestroy() {
    Log.d("DocActivity", "Destroy");
    super.onDestroy();
    // Closes the database opened in onCreate.
    sql.close();
  }

  /**
   * A scan must parse as a DocumentId whose module matches this list's type, and its id must be in
   * the loaded list. That row is then scrolled into view and opened just like a tap. A code for
   * another module reports both module names.
   */
  private boolean onReceivedBarcode(String barcode) {
    try {
      if (!scanner.checkActivityCanReceiveBarcode()) return false;
      if (!docid.setBarcode(barcode)) return Utils.showAsyncMsgError(this, docid.getError());
      if (!docid.getModule().equals(templtype.module)) return Utils.showAsyncMsgError(this, "Čiarový kód obsahuje ID pre modul " + docid.getModule() + ", očakáva sa modul " + templtype.module);
      final int position = adapter.findId(docid.getId());
      if (position < 0) return Utils.showAsyncMsgError(this, "Požiadavka s ID " + docid.getId() + " nie je v zozname");
      Utils.visibleListItem(listview, position);
      loadTemplate(adapter.getItem(position));
      return true;
    } catch (Throwable e) {
      Utils.showAsyncException(this, e);
      return false;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_heads_templ, menu);
    Utils.menuAdapt(menu);
    // The menu items are kept so the update methods can set their check marks. Those methods run
    // only from here and from menu selections, so the items already exist then.
    mnuBackdays1 = menu.findItem(R.id.mnuDocsBackdays1);
    mnuBackdays3 = menu.findItem(R.id.mnuDocsBackdays3);
    mnuBackdays7 = menu.findItem(R.id.mnuDocsBackdays7);
    mnuBackdays30 = menu.findItem(R.id.mnuDocsBackdays30);
    mnuBackdays365 = menu.findItem(R.id.mnuDocsBackdays365);
    mnuOrderDate = menu.findItem(R.id.mnuDocsOrderDate);
    mnuOrderDoc = menu.findItem(R.id.mnuDocsOrderDoc);
    updateMenuBackDays();
    updateMenuOrder();
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int id = item.getItemId();
    if (id == R.id.mnuDocsBackdays1) {
      changeBackDays(BACKDAYS_1);
    } else if (id == R.id.mnuDocsBackdays3) {
      changeBackDays(BACKDAYS_3);
    } else if (id == R.id.mnuDocsBackdays7) {
      changeBackDays(BACKDAYS_7);
    } else if (id == R.id.mnuDocsBackdays30) {
      changeBackDays(BACKDAYS_30);
    } else if (id == R.id.mnuDocsBackdays365) {
      changeBackDays(BACKDAYS_365);
    } else if (id == R.id.mnuDocsOrderDate) {
      changeOrderMode(ORDER_DATE);
    } else if (id == R.id.mnuDocsOrderDoc) {
      changeOrderMode(ORDER_DOC);
    }
    // Returns true for every item, including ones not handled above.
    return true;
  }

  private void updateMenuBackDays() {
    // Any value other than 1, 3, 7 or 30 checks the 365 item. For example, a stored 14 shows 365
    // checked while 14 is still sent to the server.
    if (backdays == BACKDAYS_1)
      mnuBackdays1.setChecked(true);
    else if (backdays == BACKDAYS_3)
      mnuBackdays3.setChecked(true);
    else if (backdays == BACKDAYS_7)
      mnuBackdays7.setChecked(true);
    else if (backdays == BACKDAYS_30)
      mnuBackdays30.setChecked(true);
    else
      mnuBackdays365.setChecked(true);
  }

  private void changeBackDays(int newBackdays) {
    // Choosing the current value does nothing: no write and no reload.
    if (backdays == newBackdays) return;
    try {
      backdays = newBackdays;
      final SharedPreferences.Editor editor = Utils.getSharedPreferences(this).edit();
      editor.putInt(backdaysKey, backdays);
      editor.apply();
      updateMenuBackDays();
      // Reloads with a scroll to the top, because the list content has changed.
      refreshAsync(true);
    } catch (Throwable e) {
      Utils.showAsyncException(this, e);
    }
  }

  private void updateMenuOrder() {
    // An unknown order mode leaves both items unchecked.
    if (orderMode == ORDER_DATE)
      mnuOrderDate.setChecked(true);
    else if (orderMode == ORDER_DOC)
      mnuOrderDoc.setChecked(true);
  }

  private void changeOrderMode(int newOrderMode) {
    // Same as changeBackDays: no-op for the current mode, otherwise save, re-check and reload from
    // the top.
    if (orderMode == newOrderMode) return;
    try {
      orderMode = newOrderMode;
      final SharedPreferences.Editor editor = Utils.getSharedPreferences(this).edit();
      editor.putInt(ordermodeKey, orderMode);
      editor.apply();
      updateMenuOrder();
      refreshAsync(true);
    } catch (Throwable e) {
      Utils.showAsyncException(this, e);
    }
  }

  private void refreshTitle() {
    // Shows "?" while listData is null, that is before the first load finishes or after a failed
    // one. Otherwise it shows the row count, e.g. appelation followed by "(12)".
    final String count = (adapter == null || adapter.listData == null) ? "?" : Integer.toString(adapter.getCount());
    Utils.setActivityTitle(this, templtype.appelation + " (" + count + ")");
  }

  /**
   * Only starts the task. reload runs in the background and posts its own UI refresh, so nothing
   * is done here afterwards.
   */
  private void refreshAsync(final boolean scrollToTop) {
    try {
      final AsyncTaskProgress task = new AsyncTaskProgress(this, "Načítanie dokladov");
      task.setActionBackground(() -> {
        final DataSettings ds = DataSettings.get(this);
        final DataRest rest = new DataRest();
        task.setPhases(1);
        adapter.reload(ds, rest, scrollToTop, task);
      });
      task.execute();
    } catch (Throwable e) {
      Utils.showAsyncException(this, e);
    }
  }

  private void loadTemplate(RecTemplHead head) {
    // OBP always uses category B and OBV category A. For EXT the user chooses in a
    // DocCategorySelector and the import continues in its callback. Any other type is reported as
    // an error.
    if (templtype == TemplType.OBP)
      importRowsAndShowNextActivity(templtype, DocCategory.B, head);
    else if (templtype == TemplType.OBV)
      importRowsAndShowNextActivity(templtype, DocCategory.A, head);
    else if (templtype == TemplType.EXT)
      new DocCategorySelector().selectAsync(this, value -> importRowsAndShowNextActivity(templtype, value, head));
    else
      Utils.showAsyncMsgError(this, "Neočakávaný typ dokladu " + templtype.name());
  }

  private void importRowsAndShowNextActivity(TemplType type, DocCategory category, RecTemplHead head) {
    try {
      // The category is set on the head before the background task, so it is saved with the head
      // by insertHeadTemplate.
      head.category = category.name();
      final AsyncTaskProgress task = new AsyncTaskProgress(this, "Načítanie riadkov požiadavky");
      task.setActionBackground(() -> {
        final DataSettings ds = DataSettings.get(this);
        final DataRest rest = new DataRest();
        // Two phases: reading the rows, then writing them locally. createTemplDoc advances to the
        // second phase.
        task.setPhases(2);
        final List<RecTemplRow> rows = rest.readTemplRows(ds, type.name(), head.id, head.store, task);
        // An empty result stops the import before any local or server change.
        if (rows.isEmpty()) throw new Exception("Zvolená požiadavka nemá žiadne riadky alebo už bola medzičasom spracovaná");
        createTemplDoc(ds, rest, head, rows, task);
      });
      task.setActionUiSuccess(() -> {
        // DocTemplActivity gets the head id under "id". This list then closes, so going back does
        // not return to it.
        final Intent nextIntent = new Intent(this, DocTemplActivity.class);
        nextIntent.putExtra("id", head.id);
        startActivity(nextIntent);
        finish();
      });
      task.execute();
    } catch (Throwable e) {
      Utils.showAsyncException(this, e);
    }
  }

  /**
   * Order matters. The local status is checked first, then the head and its rows are inserted, and
   * the server lock is set only after the local copy exists. The progress maximum counts one step
   * per row plus fixed steps.
   */
  private void createTemplDoc(DataSettings dataSettings, DataRest rest, RecTemplHead head, List<RecTemplRow> rows, AsyncTaskProgress task) throws Exception {
    task.nextPhase();
    task.setMaxPosition(rows.size() + 3);
    // stav dokladu v lokalnej databaze: 2 = mozno prepisat, 1 = rozpracovany
    final int status = sql.loadDocStatus(head.id);
    // Status 2 means the local copy may be replaced, so it is deleted first. Status 1 means work
    // is in progress, so the import is refused. Other values go straight to inserting.
    if (status == 2) {
      sql.deleteDoc(head.id, true);
    } else if (status == 1) {
      throw new Exception("Požiadavka už je v kolektore rozpracovaná");
    }
    task.nextPosition();
    sql.insertHeadTemplate(head);
    task.nextPosition();
    for (RecTemplRow r : rows) {
      task.nextPosition();
      sql.insertRowTemplate(head.id, r);
    }
    // If this lock call throws, the local document has already been written.
    rest.setTemplLock(dataSettings, head.type, head.id);
  }

  // ASYNC SHOW (staticka metoda)
  public static void showAsync(Activity context, TemplType type) {
    // Entry point for other screens. The type travels as its name and onCreate turns it back with
    // valueOf.
    try {
      final Intent intent = new Intent(context, TemplHeadsActivity.class);
      intent.putExtra(EXTRAS_IN_TEMPL_TYPE, type.name());
      context.startActivity(intent);
    } catch (Throwable e) {
      Utils.showAsyncException(context, e);
    }
  }

  /** ListView Adapter, zobrazuje doklady v zozname */
  public class ListAdapter extends BaseAdapter {
    private final LayoutInflater layoutInflater;
    /**
     * Null means not loaded or a failed load. getCount then reports 0 and the title shows "?".
     */
    private List<RecTemplHead> listData;

    public ListAdapter(Activity context) {
      this.layoutInflater = context.getLayoutInflater();
    }

    /**
     * Touches views through refreshTitle and notifyDataSetChanged, so it must be called on the UI
     * thread.
     */
    public void setData(List<RecTemplHead> newData) {
      listData = newData;
      refreshTitle();
      notifyDataSetChanged();
    }

    /**
     * Runs on the background thread. listData is replaced on the UI thread, and if the read
     * throws it becomes null, so the list shows as empty. The finally block still posts the
     * refresh, and the exception still propagates to the task.
     */
    public void reload(DataSettings dataSettings, DataRest rest, boolean doScrollTop, AsyncTaskProgress task) throws Exception {
      List<RecTemplHead> newData = null;
      try {
        newData = rest.readTemplHeads(dataSettings, templtype.name(), backdays, orderMode, task);
      } finally {
        final List<RecTemplHead> data = newData;
        // aktualizacia zobrazenia na UI vlakne
        listview.post(() -> {
          listData = data;
          refreshTitle();
          resolveEmpty();
          adapter.notifyDataSetChanged();
          // Jumps to the first row only when asked to, after a filter or sort change.
          if (doScrollTop) listview.setSelection(0);
        });
      }
    }

    private void resolveEmpty() {
      // Shows the empty-list text instead of the list when there are no rows, including while
      // listData is null.
      final boolean empty = getCount() == 0;
      textListEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
      listview.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * Linear search that returns the first row with an equal id, or -1 if none matches.
     */
    public int findId(String id) {
      for (int i = 0; i < listData.size(); i++)
        if (listData.get(i).id.equals(id))
          return i;
      return -1;
    }

    @Override
    public int getCount() {
      return listData == null ? 0 : listData.size();
    }

    @Override
    public RecTemplHead getItem(int position) {
      return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The position doubles as the row id. The click listener uses the position, not this id.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder view;
      // A new row view is inflated only when none is recycled. Its ViewHolder is stored as the tag
      // so recycled views skip findViewById.
      if (convertView == null) {
        convertView = layoutInflater.inflate(R.layout.list_item_code_name, parent, false);
        view = new ViewHolder();
        view.textCode = convertView.findViewById(R.id.textCode);
        view.textName = convertView.findViewById(R.id.textName);
        convertView.setTag(view);
      } else
        view = (ViewHolder)convertView.getTag();

      final RecTemplHead head = listData.get(position);
      // The code column shows the document number and the name column shows the notice.
      view.textCode.setText(head.doc);
      view.textName.setText(head.notice);
      return convertView;
    }
  }

  /**
   * Caches the two text views of one inflated row.
   */
  private static class ViewHolder {
    private TextView textCode;
    private TextView textName;
  }
}
