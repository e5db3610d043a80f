/*
 * Shows the serial numbers assigned to one item row of a document and lets the user add them by
 * scanning a barcode or by manual entry, or remove them by tapping a list entry. onCreate copies
 * the intent extras into the id, doc and recSn fields, then loads the list from DataRest on a
 * background task. Every insert or delete is sent to the server first, and the local list, the
 * assigned count in recSn and the title change only after that call succeeds. Any successful
 * change sets RESULT_OK with the document id, so the caller can tell that the document must be
 * reloaded.
 */
package sk.norbenex.collector.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.List;

import sk.norbenex.collector.AsyncTaskProgress;
import sk.norbenex.collector.DataRest;
import sk.norbenex.collector.R;
import sk.norbenex.collector.Scanner;
import sk.norbenex.collector.Utils;
import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.RecSnRow;

public final class RowSnActivity extends AppCompatActivity {

  /**
   * Request code for SnActivity; onActivityResult handles only this code, and only when the result
   * is RESULT_OK.
   */
  private static final int REQ_INSERT_MANUAL = 1;

  public static final String EXTRAS_INOUT_ID = "id"; // document identifier

  public static final String EXTRAS_IN_DOC = "doc";
  public static final String EXTRAS_IN_CODE = "code";
  public static final String EXTRAS_IN_NAME = "name";
  public static final String EXTRAS_IN_QT = "qt"; // quantity total
  public static final String EXTRAS_IN_QA = "qa"; // quantity assigned
  /**
   * The item's pv value travels under the key "flg", and onCreate reads it back from that key into
   * recSn.pv.
   */
  public static final String EXTRAS_IN_PV = "flg";

  /**
   * Text colours for the document header, resolved once in onCreate; recSn.getColor picks one of
   * the three for the current assigned count.
   */
  private int colorDone;
  private int colorBelow;
  private int colorAbove;

  private String id;
  private String doc;
  /**
   * Holds code, name, pv and both quantities of the item being edited; quantityAssigned is kept in
   * step with every local insert and delete.
   */
  private final RecSnRow recSn;

  // inner controls

  private TextView textDocInfo;
  private TextView textListEmpty;
  private ListView listview;
  /**
   * Delivers scanned barcodes to onReceivedBarcode; it is attached in onResume and detached in
   * onPause.
   */
  private final Scanner scanner;

  // adapter

  private ListAdapter adapter;

  {
    recSn = new RecSnRow();
    scanner = new Scanner();
  }

  private class ViewHolder {
    private TextView textSn;
  }

  /**
   * Owns the list of serial numbers shown on screen, as plain strings in server order with local
   * inserts appended at the end; it is null until the first reload finishes.
   */
  public class ListAdapter extends BaseAdapter {

    private final LayoutInflater layoutInflater;

    private List<String> listData;

    public ListAdapter(Activity activity) {
      layoutInflater = activity.getLayoutInflater();
    }

    /**
     * Runs on the background thread of an AsyncTaskProgress. The list is cleared before the fetch,
     * so a failed fetch leaves an empty list and the title shows "?". The finally block still
     * posts the UI refresh, and the exception goes on to the caller.
     */
    public void reload(DataSettings settings, DataRest rest, boolean scrollTop, AsyncTaskProgress progress)
        throws Exception {
      List<String> loaded = null;
      try {
        loaded = rest.readSnList(settings, id, recSn.code, recSn.pv, progress);
      } finally {
        final List<String> data = loaded;
        // Adapter and view changes must happen on the UI thread, so they are posted to the list
        // view rather than run here on the background thread.
        listview.post(() -> {
          listData = data;
          refreshTitle();
          resolveEmpty();
          adapter.notifyDataSetChanged();
          if (scrollTop)
            listview.setSelection(0);
        });
      }
    }

    private void resolveEmpty() {
      final boolean empty = getCount() == 0;
      textListEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
      listview.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * Called only after the server has accepted the number. It creates the list if no reload has
     * filled it yet, bumps the assigned count and scrolls to the new last row.
     */
    private void insertSn(String sn) {
      if (listData == null)
        listData = new ArrayList<>();
      listData.add(sn);
      ++recSn.quantityAssigned;
      listview.post(() -> {
        refreshTitle();
        resolveEmpty();
        adapter.notifyDataSetChanged();
        listview.setSelection(getCount() - 1);
      });
    }

    /**
     * Does nothing when the number is not in the list, so the assigned count is decremented only
     * for a row that was really removed.
     */
    private void deleteSn(String sn) {
      final int pos = findSn(sn);
      if (pos < 0)
        return;
      listData.remove(pos);
      --recSn.quantityAssigned;
      listview.post(() -> {
        refreshTitle();
        resolveEmpty();
        adapter.notifyDataSetChanged();
      });
    }

    /**
     * Linear search with String.equals, so the match is exact and case-sensitive. It returns -1
     * when nothing has loaded or no entry matches.
     */
    private int findSn(String sn) {
      if (listData == null)
        return -1;
      int result = -1;
      for (int i = 0; i < listData.size(); ++i)
        if (listData.get(i).equals(sn))
          return i;
      return result;
    }

    @Override
    public int getCount() {
      return listData == null ? 0 : listData.size();
    }

    @Override
    public String getItem(int i) {
      // Assumes listData is loaded; the list view asks for items only when getCount is above zero.
      return listData.get(i);
    }

    @Override
    public long getItemId(int i) {
      return i;
    }

    /**
     * Reuses recycled rows through the ViewHolder stored in the view tag, so findViewById runs
     * only when a row is first inflated.
     */
    @Override
    public View getView(
        int position, View oldView, ViewGroup parent) {
      ViewHolder holder;
      if (oldView == null) {
        oldView = layoutInflater.inflate(R.layout.list_item_sn, parent, false);
        holder = new ViewHolder();
        holder.textSn = oldView.findViewById(R.id.textSn);
        oldView.setTag(holder);
      } else
        holder = (ViewHolder) oldView.getTag();
      final String sn = listData.get(position);
      holder.textSn.setText(sn);
      return oldView;
    }
  }


  // ////////////////////////////////////////////////////////////////////// //
  // activity                                                               //
  // ////////////////////////////////////////////////////////////////////// //

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    try {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_row_sn);
      Log.d("DocSnActivity", "Create");

      colorDone = ContextCompat.getColor(this, R.color.sn_assigned_done);
      colorBelow = ContextCompat.getColor(this, R.color.sn_assigned_below);
      colorAbove = ContextCompat.getColor(this, R.color.sn_assigned_above);

      textListEmpty = findViewById(R.id.textListEmpty);

      listview = findViewById(R.id.listView);
      // Tapping a row does not delete at once; deleteSn first validates and asks for confirmation.
      listview.setOnItemClickListener((parent, v, position, id) -> deleteSn(adapter.getItem(position)));

      // extras

      final Intent intent = getIntent();
      id = intent.getStringExtra(EXTRAS_INOUT_ID);
      doc = intent.getStringExtra(EXTRAS_IN_DOC);
      recSn.code = intent.getStringExtra(EXTRAS_IN_CODE);
      recSn.name = intent.getStringExtra(EXTRAS_IN_NAME);
      // A missing quantity extra defaults to 0.
      recSn.quantityTotal = intent.getIntExtra(EXTRAS_IN_QT, 0);
      recSn.quantityAssigned = intent.getIntExtra(EXTRAS_IN_QA, 0);
      recSn.pv = intent.getStringExtra(EXTRAS_IN_PV);

      // controls

      textDocInfo = findViewById(R.id.textDocInfo);
      final TextView textItemInfo = findViewById(R.id.textItemInfo);
      textDocInfo.setText(doc);
      textItemInfo.setText(recSn.code + '\n' + recSn.name);

      adapter = new ListAdapter(this);
      listview.setAdapter(adapter);

      // The scanner reports whether the barcode was accepted through the boolean that
      // onReceivedBarcode returns.
      scanner.setListener(barcode -> onReceivedBarcode(barcode));

      // Any exception in setup is shown to the user instead of crashing the activity.
      refreshAsync(false);
    } catch (Throwable e) {
      Utils.showAsyncException(this, e);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.d("DocSnActivity", "Resume");
    scanner.onResume(this);
  }

  @Override
  protected void onPause() {
    Log.d("DocSnActivity", "Pause");
    super.onPause();
    scanner.onPause(this);
  }

  @Override
  protected void onDestroy() {
    Log.d("DocSnActivity", "Destroy");
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int req, int res, Intent intent) {
    if (res != RESULT_OK)
      return;
    switch (req) {
      case REQ_INSERT_MANUAL:
        try {
          afterInsertManual(intent);
        } catch (Throwable e) {
          Utils.showAsyncException(this, e);
        }
        break;
    }
  }


  // ////////////////////////////////////////////////////////////////////// //
  // menu                                                                   //
  // ////////////////////////////////////////////////////////////////////// //

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_row_sn, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    try {
      if (item.getItemId() == R.id.mnuRowSnNew)
        insertSnManual();
    } catch (Throwable e) {
      Utils.showAsyncException(this, e);
    }
    return true;
  }

  /**
   * Manual entry follows the same limits as scanning. It is refused when all items already have
   * numbers or when more numbers are assigned than needed.
   */
  private void insertSnManual() throws Exception {
    if (!checkAssignedDone())
      return;
    if (!checkAssignedAbove())
      return;
    final Intent intent = new Intent(this, SnActivity.class);
    intent.putExtra("id", id);
    intent.putExtra("doc", doc);
    intent.putExtra("code", recSn.code);
    intent.putExtra("pv", recSn.pv);
    startActivityForResult(intent, REQ_INSERT_MANUAL);
  }

  /**
   * SnActivity returns the entered number under "sn". It is only added to the local list here,
   * with no server call, and the result is marked as changed.
   */
  private void afterInsertManual(Intent intent) throws Exception {
    setResultChanged();
    final String sn = intent.getStringExtra("sn");
    adapter.insertSn(sn);
  }


  // ////////////////////////////////////////////////////////////////////// //
  // core                                                                   //
  // ////////////////////////////////////////////////////////////////////// //

  // receive

  private void refreshAsync(boolean scrollTop) {
    try {
      // The task's background action does the loading; adapter.reload then posts the UI update
      // itself.
      final AsyncTaskProgress progress = new AsyncTaskProgress(this, "Načítanie dokladu");
      progress.setActionBackground(() -> {
        // params
        final DataSettings settings = DataSettings.get(this);
        final DataRest rest = new DataRest();

        // reload
        progress.setPhases(1);
        adapter.reload(settings, rest, scrollTop, progress);
      });
      progress.execute(new Void[0]);
    } catch (Throwable e) {
      Utils.showAsyncException(this, e);
    }
  }

  /**
   * Rejects barcodes while the scanner says this activity cannot take them, and rejects barcodes
   * longer than 40 characters. For example, a 41-character code shows an error and is never sent
   * to the server.
   */
  private boolean onReceivedBarcode(String barcode) {
    try {
      if (!scanner.checkActivityCanReceiveBarcode())
        return false;
      if (barcode.length() > 40)
        return Utils.showAsyncMsgError(this,
            "Výrobné číslo môže mať maximálne 40 znakov");
      return insertSn(barcode);
    } catch (Throwable e) {
      Utils.showAsyncException(this, e);
      return false;
    }
  }


  // check

  private boolean checkAssignedDone() {
    // The return value is whatever showAsyncMsgError returns, so callers treat it as "may
    // continue".
    if (recSn.isDone())
      return Utils.showAsyncMsgError(this,
          "Všetky položky už majú pridelené výrobné číslo");
    return true;
  }

  private boolean checkAssignedAbove() {
    if (recSn.isAbove())
      return Utils.showAsyncMsgError(this,
          "Výrobných čísel je pridelených viac ako treba");
    return true;
  }

  // actions

  private boolean insertSn(String sn) throws Exception {
    // check
    if (Utils.isEmpty(sn))
      return Utils.showAsyncMsgError(this, "Nezadané výrobné číslo");
    if (adapter.findSn(sn) >= 0)
      return Utils.showAsyncMsgError(this, "Výrobné číslo už je v zozname");
    if (!checkAssignedDone())
      return false;
    if (!checkAssignedAbove())
      return false;

    // insert
    final AsyncTaskProgress progress = new AsyncTaskProgress(this, "Vloženie výrobného čísla");
    progress.setActionBackground(() -> {
      // params
      final DataSettings settings = DataSettings.get(this);
      final DataRest rest = new DataRest();

      // attachSn
      rest.attachSn(settings, id, doc, recSn.code, recSn.pv, sn);
    });

    progress.setActionUiSuccess(() -> {
      setResultChanged();
      adapter.insertSn(sn);
    });

    progress.execute(new Void[0]);
    return true;
  }

  /**
   * Checks for an empty value and for a number that is no longer listed, which can happen after an
   * earlier delete. It then asks for confirmation, and deleteSnForce runs only when the user
   * confirms.
   */
  private boolean deleteSn(String sn) {
    // check
    if (Utils.isEmpty(sn))
      return Utils.showAsyncMsgError(this, "Nezadané výrobné číslo");
    if (adapter.findSn(sn) < 0)
      return Utils.showAsyncMsgError(this, "Výrobné číslo už nie je v zozname");

    Utils.showAsyncAsk(this, "Naozaj si želáte zmazať výrobné číslo " + sn + "?",
        () -> deleteSnForce(sn));
    return true;
  }

  /**
   * Calls detachSn on the server in the background; the row is removed locally only after that
   * call succeeds.
   */
  private void deleteSnForce(String sn) {
    try {
      final AsyncTaskProgress progress = new AsyncTaskProgress(this, "Mazanie výrobného čísla");
      progress.setActionBackground(() -> {
        // params
        final DataSettings settings = DataSettings.get(this);
        final DataRest rest = new DataRest();

        // detachSn
        rest.detachSn(settings, id, recSn.code, recSn.pv, sn);
      });

      progress.setActionUiSuccess(() -> {
        setResultChanged();
        adapter.deleteSn(sn);
      });

      progress.execute(new Void[0]);
    } catch (Throwable e) {
      Utils.showAsyncException(this, e);
    }
  }


  // refresh

  private void refreshTitle() {
    final String c = adapter == null || adapter.listData == null
        ? "?" : Integer.toString(adapter.getCount());
    Utils.setActivityTitle(this, getString(R.string.activity_row_sn) + " (" + c + '/' + recSn.quantityTotal + ')');
    textDocInfo.setTextColor(recSn.getColor(colorDone, colorBelow, colorAbove));
    checkAssignedAbove();
  }

  /**
   * The result carries the document id back under the same key it arrived with, so the caller
   * knows which document changed.
   */
  private void setResultChanged() {
    final Intent intent = new Intent();
    intent.putExtra(EXTRAS_INOUT_ID, id);
    setResult(RESULT_OK, intent);
  }


  // ////////////////////////////////////////////////////////////////////// //
  // static                                                                 //
  // ////////////////////////////////////////////////////////////////////// //

  public static void showAsync(Activity activitySource, String id, String doc, RecSnRow recSn, int reqId) {
    try {
      final Intent intent = new Intent(activitySource, RowSnActivity.class);
      intent.putExtra(EXTRAS_INOUT_ID, id);
      intent.putExtra(EXTRAS_IN_DOC, doc);
      intent.putExtra(EXTRAS_IN_CODE, recSn.code);
      intent.putExtra(EXTRAS_IN_NAME, recSn.name);
      intent.putExtra(EXTRAS_IN_QT, recSn.quantityTotal);
      intent.putExtra(EXTRAS_IN_QA, recSn.quantityAssigned);
      intent.putExtra(EXTRAS_IN_PV, recSn.pv);
      if (reqId < 0)
        activitySource.startActivity(intent);
      else
        activitySource.startActivityForResult(intent, reqId);
    } catch (Throwable e) {
      Utils.showAsyncException(activitySource, e);
    }
  }

}
