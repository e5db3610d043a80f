/*
 * Lets the user enter a serial number, either typed or scanned, and attaches it on the server to
 * the item described by the four values in the starting intent. A scan replaces the field text.
 * Save checks that the field is not empty and sends the number in a background task. Only after
 * that call succeeds does the screen finish with RESULT_OK and the number. The scanner is armed in
 * onResume and released in onPause.
 */
package sk.norbenex.collector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import sk.norbenex.collector.data.DataSettings;

/**
 * "Výrobné číslo" activity.
 */

public final class SnActivity extends Activity {

    // ----- INPUT/OUTPUT params keys -----

    /* IN
    1. EXTRAS_IN_ID     - ID, vysiela sa ako info pre server
    2. EXTRAS_IN_DOC    - doklad, vysiela sa ako info pre server
    3. EXTRAS_IN_CODE   - code, vysiela sa ako info pre server
    4. EXTRAS_IN_PV     - pv, vysiela sa ako info pre server
    OUT
    1. EXTRAS_OUT_SN    - načítané výrobné číslo
    */
    public static final String EXTRAS_IN_ID = "id";
    public static final String EXTRAS_IN_DOC = "doc";
    public static final String EXTRAS_IN_CODE = "code";
    public static final String EXTRAS_IN_PV = "pv";
    /**
     * Result extra key; its value is the serial number exactly as it stood in the field when
     * saved.
     */
    public static final String EXTRAS_OUT_SN = "sn";


    // ----- PRIVATE properties -----

    private EditText editSn;
    private final Scanner scanner;
    private String id;
    private String doc;
    private String code;
    private String pv;


    // ----- Constructor -----

    public SnActivity() {

        scanner = new Scanner();
    }


    // ----- Activity callbacks -----

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_sn);
            Log.d("SnActivity", "Create");

            // načítam vstupné parametre
            id = getIntent().getExtras().getString(EXTRAS_IN_ID);
            // These four values are never shown on screen; they are only passed on to attachSn. A
            // missing extras bundle throws here and is reported by the catch below.
            doc = getIntent().getExtras().getString(EXTRAS_IN_DOC);
            code = getIntent().getExtras().getString(EXTRAS_IN_CODE);
            pv = getIntent().getExtras().getString(EXTRAS_IN_PV);

            editSn = (EditText) findViewById(R.id.editSn);
            Button btnSave = (Button) findViewById(R.id.btnSave);
            btnSave.setOnClickListener(view -> saveAndFinish());

            // Scanned codes go through onReceivedBarcode, which overwrites whatever the user had
            // typed.
            scanner.setListener(arg -> onReceivedBarcode(arg));

            Utils.firstFocus(editSn);

        } catch (Throwable ex) {

            Utils.showAsyncException(this, ex);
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


    // ----- PRIVATE methods -----

    private boolean onReceivedBarcode(final String barcode) {

        try {
            // A scan that arrives while the scanner says this screen cannot take it is dropped
            // without touching the field.
            if (!scanner.checkActivityCanReceiveBarcode()) return false;

            // A code longer than 40 characters is rejected with an error and leaves the field
            // unchanged; exactly 40 is accepted.
            if (barcode.length() > 40) {

                return Utils.showAsyncMsgError(this, "Výrobné číslo môže mať maximálne 40 znakov");
            }

            editSn.setText(barcode);

        } catch (Throwable ex) {

            Utils.showAsyncException(this, ex);
            return false;
        }

        return true;
    }

    private boolean saveAndFinish() {

        try {
            if (Utils.isEmpty(editSn)) {

                return Utils.showAsyncNovalid(this, "Zadajte výrobné číslo", editSn);
            }

            final String sn = editSn.getText().toString();

            // Finishing happens in the task's onSuccess, not here, so the result is set only after
            // attachSn returns without throwing.
            saveAsyncAndFinish(sn);

        } catch (Throwable ex) {

            Utils.showAsyncException(this, ex);
            return false;
        }

        return true;
    }

    private void saveAsyncAndFinish(final String sn) {

        // inner trieda
        new AsyncTaskWait(this, "Vloženie výrobného čísla") {
            @Override
            protected void work() throws Exception {

                DataSettings settings = DataSettings.get(getActivity());

                DataRest rest = new DataRest();

                rest.attachSn(settings, id, doc, code, pv, sn);
            }

            @Override
            protected void onSuccess() {

                // setResult gets the same Intent object that then receives the serial number, so
                // the extra travels with the result delivered by finish.
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                data.putExtra(EXTRAS_OUT_SN, sn);
                finish();
            }
        }.execute();
    }
}
