/*
 * Lets the user edit the stored connection settings: terminal, host and port. onCreate fills the
 * three fields from DataSettings, and the save button checks them, writes a new DataSettings and
 * closes the screen. The Scanner is only resumed and paused along with the activity, and no
 * barcode listener is set on it.
 */
package sk.norbenex.collector.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import sk.norbenex.collector.R;
import sk.norbenex.collector.Scanner;
import sk.norbenex.collector.Utils;
import sk.norbenex.collector.data.DataSettings;

public final class SettingsActivity extends AppCompatActivity {
  private EditText editApiClient, editApiHost, editApiPort;
  private final Scanner scanner = new Scanner();

  /** Volane pri zaciatku (prvom zobrazeni) aktivity
   * @param savedInstanceState Stav aktivity, pokial je definovany.
   * */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    try {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_settings);
      Log.d("SettingsActivity", "Create");
      editApiClient = findViewById(R.id.editApiClient);
      editApiHost = findViewById(R.id.editApiHost);
      editApiPort = findViewById(R.id.editApiPort);
      // saveAndFinish upper-cases the client again when saving, so the stored value is upper-case
      // whatever this filter lets through.
      Utils.addFilterAllCaps(editApiClient);
      final Button btnSave = findViewById(R.id.btnSave);
      btnSave.setOnClickListener(v -> saveAndFinish());
      // Must run after the findViewById calls, because it writes into those fields.
      load();
      Utils.firstFocus(editApiClient);
    } catch (Throwable e) {
      // Any failure, including a load that throws, is shown to the user instead of crashing, and
      // the fields may then stay empty.
      Utils.showAsyncException(this, e);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.d("SettingsActivity", "Resume");
    scanner.onResume(this);
  }

  @Override
  protected void onPause() {
    Log.d("SettingsActivity", "Pause");
    super.onPause();
    scanner.onPause(this);
  }

  private void load() throws Exception {
    final DataSettings d = DataSettings.get(this);
    editApiClient.setText(d.apiClient);
    editApiHost.setText(d.apiHost);
    editApiPort.setText(Integer.toString(d.apiPort));
  }

  private boolean validate() {
    if (Utils.isEmpty(editApiClient)) return Utils.showAsyncNovalid(this, "Zadajte terminál", editApiClient);
    if (Utils.isEmpty(editApiHost)) return Utils.showAsyncNovalid(this, "Zadajte host", editApiHost);
    // Ports below 1 are rejected. Since 0 is passed as the fallback, an entry that does not parse
    // also fails here.
    if (Utils.intFromStr(editApiPort.getText(), 0) < 1) return Utils.showAsyncNovalid(this, "Zadajte port", editApiPort);
    return true;
  }

  private void saveAndFinish() {
    if (!validate()) return;
    try {
      DataSettings d = new DataSettings();
      d.apiClient = editApiClient.getText().toString().toUpperCase();
      d.apiHost = editApiHost.getText().toString();
      d.apiPort = Utils.intFromStr(editApiPort.getText(), 0);
      // Only the three edited values are set on this new object before it is saved.
      d.save(this);
    } catch (Throwable e) {
      Utils.showAsyncException(this, e);
    }
    // Runs even when saving threw, so the screen closes after the error is shown. A failed
    // validation returns earlier and keeps the screen open.
    finish();
  }

}
