/*
 * Captures one serial number for a document item and sends it to the server. The caller passes id,
 * doc, code and pv as extras. The user types or scans the value, and save checks that it is not
 * empty. It then runs DataRest.attachSn in an AsyncTaskWait, and on success returns RESULT_OK with
 * the number under EXTRAS_OUT_SN. The Scanner follows onResume/onPause, and its listener only
 * fills the edit field.
 */
package sk.norbenex.collector.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import sk.norbenex.collector.AsyncTaskWait;
import sk.norbenex.collector.DataRest;
import sk.norbenex.collector.R;
import sk.norbenex.collector.Scanner;
import sk.norbenex.collector.Utils;
import sk.norbenex.collector.data.DataSettings;

public final class SnActivity extends Activity {
  /**
   * Extra keys: the IN ones are read in onCreate, and the OUT one is set on the result intent.
   */
  public final static String EXTRAS_OUT_SN = "sn";
  public final static String EXTRAS_IN_ID = "id";
  public final static String EXTRAS_IN_DOC = "doc";
  public final static String EXTRAS_IN_CODE = "code";
  public final static String EXTRAS_IN_PV = "pv";

  /**
   * Copied from the launching intent without checks. They are null if the caller left them out,
   * and are passed unchanged to attachSn.
   */
  private String id;
  private String doc;
  private String code;
  private String pv;

  private EditText editSn;
  private final Scanner scanner = new Scanner();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    try {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_sn);
      Log.d("SnActivity", "Create");
      final Intent inputIntent = getIntent();
      id = inputIntent.getStringExtra(EXTRAS_IN_ID);
      doc = inputIntent.getStringExtra(EXTRAS_IN_DOC);
      code = inputIntent.getStringExtra(EXTRAS_IN_CODE);
      pv = inputIntent.getStringExtra(EXTRAS_IN_PV);

      editSn = findViewById(R.id.editSn);
      final Button btnSave = findViewById(R.id.btnSave);
      btnSave.setOnClickListener(v -> saveAndFinish());
      scanner.setListener(this::onReceivedBarcode);
      Utils.firstFocus(editSn);
    } catch (Throwable e) {
      Utils.showAsyncException(this, e);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.d("SnActivity", "Resume");
    scanner.onResume(this);
  }

  @Override
  protected void onPause() {
    Log.d("SnActivity", "Pause");
    super.onPause();
    scanner.onPause(this);
  }

  @Override
  protected void onDestroy() {
    Log.d("SnActivity", "Destroy");
    super.onDestroy();
  }

  /**
   * Returns true only when the scanned code was put into the field. For example, a 41-character
   * code is refused and the field keeps its previous text.
   */
  private boolean onReceivedBarcode(String barcode) {
    try {
      if (!scanner.checkActivityCanReceiveBarcode()) return false;
      if (barcode.length() > 40) return Utils.showAsyncMsgError(this, "Výrobné číslo môže mať maximálne 40 znakov");
      editSn.setText(barcode);
      return true;
    } catch (Throwable e) {
      Utils.showAsyncException(this, e);
      return false;
    }
  }

  private boolean saveAndFinish() {
    try {
      // The field must hold at least some text. Otherwise the validation message's result is
      // returned and nothing is sent.
      if (Utils.isEmpty(editSn)) return Utils.showAsyncNovalid(this, "Zadajte výrobné číslo", editSn);
      saveAsyncAndFinish(editSn.getText().toString());
      return true;
    } catch (Throwable e) {
      Utils.showAsyncException(this, e);
      return false;
    }
  }

  /**
   * attachSn runs in the background action. Setting the result and finishing happen only in the
   * success action, which AsyncTaskWait runs on the UI side.
   */
  private void saveAsyncAndFinish(final String sn) throws Exception {
    final AsyncTaskWait task = new AsyncTaskWait(this, "Vloženie výrobného čísla");
    task.setActionBackground(() -> {
      final DataSettings ds = DataSettings.get(this);
      final DataRest rest = new DataRest();
      rest.attachSn(ds, id, doc, code, pv, sn);
    });
    task.setActionUiSuccess(() -> {
      final Intent resultIntent = new Intent();
      setResult(Activity.RESULT_OK, resultIntent);
      // The caller reads the serial number from EXTRAS_OUT_SN when the result is RESULT_OK.
      resultIntent.putExtra(EXTRAS_OUT_SN, sn);
      finish();
    });
    task.execute();
  }
}
