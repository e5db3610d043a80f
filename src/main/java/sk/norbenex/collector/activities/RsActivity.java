/*
 * Lists the stock positions (batch, place, production and expiry dates, expiry percent) of one
 * item in one store, so the user can pick one. onCreate reads the item and filter extras, then
 * loads the list on a background task. When kaldocid is present the stock comes from
 * readKalRsStockDoc scoped by kaldocid and zid, and otherwise from readRsStock for the store.
 * Tapping a row returns its batch, place and dates as text with RESULT_OK and closes the screen.
 */
package sk.norbenex.collector.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import sk.norbenex.collector.AsyncTaskProgress;
import sk.norbenex.collector.DataRest;
import sk.norbenex.collector.R;
import sk.norbenex.collector.Scanner;
import sk.norbenex.collector.Utils;
import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.RecItemRs;
import sk.norbenex.collector.data.RecRs;

public final class RsActivity extends AppCompatActivity {

  // answer
  public static final String EXTRAS_OUT_BATCH = "batch";
  public static final String EXTRAS_OUT_PLACE = "place";
  public static final String EXTRAS_OUT_MADE = "made";
  public static final String EXTRAS_OUT_EXPIRE = "expire";

  // common
  public static final String EXTRAS_IN_STORE = "store";
  /**
   * Minimum expiry percent. At 0 or below the percent colouring and the header note are both
   * switched off.
   */
  public static final String EXTRAS_IN_MIN_EXPIRE = "min_expire";
  public static final String EXTRAS_IN_KAL_DOC_ID = "kaldocid";

  // item
  public static final String EXTRAS_IN_ITEM_ID = "item_id";
  public static final String EXTRAS_IN_ITEM_NAME = "item_name";
  public static final String EXTRAS_IN_ITEM_UNIT = "item_unit";
  public static final String EXTRAS_IN_ITEM_FLAGS = "item_flags";
  public static final String EXTRAS_IN_ITEM_PCK_UNIT = "item_pck_unit";
  public static final String EXTRAS_IN_ITEM_PCK_VALUE = "item_pck_value";
  public static final String EXTRAS_IN_ITEM_PAL_UNIT = "item_pal_unit";
  public static final String EXTRAS_IN_ITEM_PAL_VALUE = "item_pal_value";

  public static final String EXTRAS_IN_Z_ID = "zid";

  /**
   * Item description used for the header and for formatting quantities with package and pallet
   * units.
   */
  private final RecItemRs item;
  private int colorExpirePercentOk;
  /**
   * Colour for rows whose expiry percent is below minExpire.
   */
  private int getColorExpirePercentLow;
  private int colorDateError;
  private int minExpire;
  private String store;
  private String kaldocid;
  private String zid;

  // controls

  private TextView textListEmpty;
  private ListView listview;
  private final Scanner scanner;

  // adapter

  private ListAdapter adapter;

  {
    item = new RecItemRs();
    scanner = new Scanner();
  }

  private class ViewHolder {
    private TextView textBatch;
    private TextView textQuantity;
    private TextView textExpire;
    private TextView textMade;
    private TextView textPercent;
    private TextView textPlace;
  }

  public class ListAdapter extends BaseAdapter {

    private final LayoutInflater layoutInflater;

    private List<RecRs> listData;
    /**
     * Default row text colour, captured from the place view when a row is first inflated; rows
     * that are valid or unchecked go back to it.
     */
    private int colorBase;
    /**
     * Timestamp taken at each reload, so every row's dates are judged against the same moment.
     */
    private long now;

    public ListAdapter(Activity activity) {
      layoutInflater = activity.getLayoutInflater();
    }

    /**
     * Runs on the background thread. The fetched list is handed to the UI thread, so a failed
     * fetch shows the empty state, and the UI update is posted to the UI thread in finally even
     * when the fetch throws.
     */
    public void reload(DataSettings settings, DataRest rest, boolean scrollTop, AsyncTaskProgress progress)
        throws Exception {
      List<RecRs> data = null;
      try {
        now = System.currentTimeMillis();
        if (kaldocid == null)
          data = rest.readRsStock(settings, store, item.id, progress);
        else
          data = rest.readKalRsStockDoc(settings, kaldocid, zid, store, item.id, progress);
      } finally {
        final List<RecRs> result = data;
        listview.post(() -> {
          listData = result;
          refreshTitle();
          resolveEmpty();
          notifyDataSetChanged();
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

    @Override
    public int getCount() {
      return listData == null ? 0 : listData.size();
    }

    @Override
    public RecRs getItem(int i) {
      return listData.get(i);
    }

    @Override
    public long getItemId(int i) {
      return i;
    }

    @Override
    public View getView(
        int position, View oldView, ViewGroup parent) {
      ViewHolder holder;
      if (oldView == null) {
        oldView = layoutInflater.inflate(R.layout.list_item_rs, parent, false);
        holder = new ViewHolder();
        holder.textBatch = oldView.findViewById(R.id.textBatch);
        holder.textQuantity = oldView.findViewById(R.id.textQuantity);
        holder.textMade = oldView.findViewById(R.id.textMade);
        holder.textExpire = oldView.findViewById(R.id.textExpire);
        holder.textPercent = oldView.findViewById(R.id.textPercent);
        holder.textPlace = oldView.findViewById(R.id.textPlace);
        colorBase = holder.textPlace.getCurrentTextColor();
        oldView.setTag(holder);
      } else
        holder = (ViewHolder) oldView.getTag();

      final RecRs rs = listData.get(position);

      Utils.setTextOrHide(holder.textBatch, rs.batch);
      holder.textQuantity.setText(item.formatQuantityWithPackages(rs.quantity));

      // The date views are shown only when at least one date is known; otherwise both are hidden.
      if (rs.made != null || rs.expire != null) {
        holder.textMade.setVisibility(View.VISIBLE);
        holder.textExpire.setVisibility(View.VISIBLE);

        holder.textMade.setText(Utils.dateToText(rs.made));
        holder.textExpire.setText(Utils.dateToText(rs.expire));

        // nowTest is made when made is earlier than now, and now otherwise. So the next check
        // flags only a production date later than now. For example, made at now + 1 day gives
        // nowTest = now and shows the error colour, while made at now - 1 day gives nowTest =
        // made, and made > made is false.
        final long nowTest = rs.made != null && rs.made.getTime() < now ? rs.made.getTime() : now;

        holder.textMade.setTextColor(rs.made != null && rs.made.getTime() > nowTest
          ? colorDateError
          : colorBase);

        // An expiry date already past at load time is shown in the error colour.
        holder.textExpire.setTextColor(rs.expire != null && now > rs.expire.getTime()
          ? colorDateError
          : colorBase);
      } else {
        holder.textMade.setVisibility(View.GONE);
        holder.textExpire.setVisibility(View.GONE);
      }

      // Place and name are joined by Utils.strExt with a space, and the view is hidden when the
      // result has no text.
      Utils.setTextOrHide(holder.textPlace, Utils.strExt(rs.place, " ", rs.name));

      holder.textPercent.setText(Utils.formatExpirePercent(rs.percent));
      // For example, with minExpire 60 a row at 75 percent gets the OK colour and a row at 40
      // percent gets the low colour; with minExpire 0 every row keeps the base colour.
      holder.textPercent.setTextColor(minExpire <= 0
        ? colorBase
        : rs.percent >= minExpire
        ? colorExpirePercentOk
        : getColorExpirePercentLow);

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
      setContentView(R.layout.activity_rs);
      Log.d("RsActivity", "Create");

      colorExpirePercentOk = ContextCompat.getColor(this, R.color.expire_percent_ok);
      getColorExpirePercentLow = ContextCompat.getColor(this, R.color.expire_percent_low);
      colorDateError = ContextCompat.getColor(this, R.color.date_error);

      // in extras

      final Intent intent = getIntent();
      this.minExpire = intent.getIntExtra(EXTRAS_IN_MIN_EXPIRE, 0);
      this.store = intent.getStringExtra(EXTRAS_IN_STORE);
      this.item.id = intent.getStringExtra(EXTRAS_IN_ITEM_ID);
      this.item.name = intent.getStringExtra(EXTRAS_IN_ITEM_NAME);
      this.item.unit = intent.getStringExtra(EXTRAS_IN_ITEM_UNIT);
      this.item.pckunit = intent.getStringExtra(EXTRAS_IN_ITEM_PCK_UNIT);
      // Package and pallet sizes default to 0 when not passed.
      this.item.pckvalue = intent.getIntExtra(EXTRAS_IN_ITEM_PCK_VALUE, 0);
      this.item.palunit = intent.getStringExtra(EXTRAS_IN_ITEM_PAL_UNIT);
      this.item.palvalue = intent.getIntExtra(EXTRAS_IN_ITEM_PAL_VALUE, 0);
      this.item.flags = intent.getStringExtra(EXTRAS_IN_ITEM_FLAGS);
      // A null kaldocid selects the plain store stock query in reload.
      this.kaldocid = intent.getStringExtra(EXTRAS_IN_KAL_DOC_ID);
      this.zid = intent.getStringExtra(EXTRAS_IN_Z_ID);

      // controls

      final TextView textItemInfo = findViewById(R.id.textItemInfo);
      final TextView textExpireInfo = findViewById(R.id.textExpireInfo);
      textListEmpty = findViewById(R.id.textListEmpty);
      listview = findViewById(R.id.listView);

      // setting

      textItemInfo.setText(item.id + ' ' + item.name);
      // The note is hidden when no minimum is set, because setTextOrHide gets empty text.
      Utils.setTextOrHide(textExpireInfo, this.minExpire <= 0
        ? ""
        : "Minimálna expirácia " + this.minExpire + "%");

      // listeners

      listview.setOnItemClickListener((parent, v, position, id) -> onClickShort(adapter.getItem(position)));

      adapter = new ListAdapter(this);
      listview.setAdapter(adapter);

      refreshAsync();
    } catch (Throwable e) {
      Utils.showAsyncException(this, e);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.d("RsActivity", "Resume");
    scanner.onResume(this);
  }

  @Override
  protected void onPause() {
    Log.d("RsActivity", "Pause");
    super.onPause();
    scanner.onPause(this);
  }

  @Override
  protected void onDestroy() {
    Log.d("RsActivity", "Destroy");
    super.onDestroy();
  }

  private void onClickShort(RecRs item) {
    saveAndFinish(item);
  }

  /**
   * Returns only batch, dates and place; quantity and percent are not passed back.
   */
  private void saveAndFinish(RecRs item) {
    final Intent intent = new Intent();
    intent.putExtra(EXTRAS_OUT_BATCH, item.batch);
    intent.putExtra(EXTRAS_OUT_MADE, Utils.dateToText(item.made));
    intent.putExtra(EXTRAS_OUT_EXPIRE, Utils.dateToText(item.expire));
    intent.putExtra(EXTRAS_OUT_PLACE, item.place);
    setResult(RESULT_OK, intent);
    finish();
  }

  // ////////////////////////////////////////////////////////////////////// //
  // core                                                                   //
  // ////////////////////////////////////////////////////////////////////// //

  // receive

  private void refreshAsync() {
    try {
      final AsyncTaskProgress progress = new AsyncTaskProgress(this, "Načítanie miest");
      progress.setActionBackground(() -> {
        // params
        final DataSettings settings = DataSettings.get(this);
        final DataRest rest = new DataRest();

        // reload
        progress.setPhases(1);
        // scrollTop is always true here, so each load shows the first row.
        adapter.reload(settings, rest, true, progress);
      });
      progress.execute(new Void[0]);
    } catch (Throwable e) {
      Utils.showAsyncException(this, e);
    }
  }

  // ////////////////////////////////////////////////////////////////////// //
  // refresh                                                                //
  // ////////////////////////////////////////////////////////////////////// //

  private void refreshTitle() {
    final String c = adapter == null || adapter.listData == null
        ? "?" : Integer.toString(adapter.getCount());
    Utils.setActivityTitle(this, getString(R.string.activity_rs) + " (" + c + ')');
  }

}
