/*
 * Edits and saves the connection settings: the terminal name, the API host and the port. onCreate
 * fills the fields from the stored DataSettings. Save validates the fields, writes a new
 * DataSettings and closes the screen only if saving succeeded. A scanner is registered while the
 * screen is resumed, but it has no listener.
 */
package sk.norbenex.collector;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import sk.norbenex.collector.data.DataSettings;

public final class SettingsActivity extends AppCompatActivity {

    private EditText editApiClient;
    private EditText editApiHost;
    private EditText editApiPort;
    /**
     * No listener is set, so any scan here only shows the scanner's "cannot use a barcode here"
     * error.
     */
    private final Scanner scanner = new Scanner();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_settings);
            Log.d("SettingsActivity", "Create");

            // zobraz

            editApiClient = (EditText) findViewById(R.id.editApiClient);
            editApiHost = (EditText) findViewById(R.id.editApiHost);
            editApiPort = (EditText) findViewById(R.id.editApiPort);
            // The filter turns typed letters into capitals; saveAndFinish also upper-cases the
            // text, which covers pasted or loaded text.
            editApiClient.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

            Button btnSave = (Button)findViewById(R.id.btnSave);
            btnSave.setOnClickListener(v -> saveAndFinish());

            load();
            Utils.firstFocus(editApiClient);
        }catch (Throwable e){
            Utils.showAsyncException(this, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("SettingsActivity", "Resume");

        scanner.onResume(SettingsActivity.this);
    }


    @Override
    protected void onPause() {
        Log.d("SettingsActivity", "Pause");
        super.onPause();

        scanner.onPause(this);
    }

    private void load() throws Exception {
        DataSettings settings = DataSettings.get(this);
        editApiClient.setText( settings.apiClient );
        editApiHost.setText( settings.apiHost );
        // The port is stored as an int and shown as its decimal text.
        editApiPort.setText( Integer.toString(settings.apiPort) );
    }

    // ---------------------------------------------------------------------------------------------

    private boolean validate(){
        if(Utils.isEmpty(editApiClient)) return Utils.showAsyncNovalid(this, "Zadajte terminál", editApiClient);
        if(Utils.isEmpty(editApiHost)) return Utils.showAsyncNovalid(this, "Zadajte host", editApiHost);
        // Text that intFromStr cannot read falls back to 0, so a blank or non-numeric port fails
        // just like 0 or a negative number; "8080" passes.
        if(Utils.intFromStr(editApiPort.getText(), 0) < 1) return Utils.showAsyncNovalid(this, "Zadajte port", editApiPort);
        return true;
    }

    private void saveAndFinish(){
        if(!validate()) return;
        try {
            // A fresh object is filled, so any setting not edited on this screen keeps the default
            // of a new DataSettings.
            DataSettings settings = new DataSettings();
            settings.apiClient = editApiClient.getText().toString().toUpperCase();
            settings.apiHost = editApiHost.getText().toString();
            settings.apiPort = Utils.intFromStr(editApiPort.getText(), 0);
            settings.save(this);
        }catch (Throwable e){
            // A failed save keeps the screen open with the values entered; finish is reached only
            // after save returns.
            Utils.showAsyncException(this, e);
            return;
        }
        finish();
    }
}
