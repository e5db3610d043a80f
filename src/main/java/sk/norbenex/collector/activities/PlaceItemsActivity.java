/*
 * Lets the user type or scan a place code and shows the items stored at that place through
 * PlaceItems.showItemsAsync. A scan must decode through Barcode to a place, which is written into
 * the edit box before the same refresh that the Find button and the keyboard action use. No
 * database handle is held, so onDestroy only logs.
 */
package sk.norbenex.collector.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import sk.norbenex.collector.Barcode;
import sk.norbenex.collector.PlaceItems;
import sk.norbenex.collector.R;
import sk.norbenex.collector.Scanner;
import sk.norbenex.collector.Utils;

public final class PlaceItemsActivity extends Activity {

    public PlaceItemsActivity() {
        barcode = new Barcode();
    }

    private final Scanner scanner = new Scanner();
    private final Barcode barcode;

    private EditText editPlace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_place_items);
            Log.d("PlaceItemsActivity", "Create");

            editPlace = (EditText) findViewById(R.id.editPlace);

            Utils.addFilterAllCaps(editPlace);

            // Any editor action, such as Enter, runs refresh and is consumed by returning true.
            editPlace.setOnEditorActionListener((v, actionId, event) -> {
                refresh();
                return true;
            });

            Button btnFind = (Button) findViewById(R.id.btnFind);
            btnFind.setOnClickListener(view -> refresh());

            scanner.setListener(barcode -> { return onReceivedBarcode(barcode);});
            Utils.firstFocus(editPlace);
        } catch (Throwable ex) {
            Utils.showAsyncException(this, ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("PlaceItemsActivity", "Resume");

        scanner.onResume(this);
    }

    @Override
    protected void onPause() {
        Log.d("PlaceItemsActivity", "Pause");
        super.onPause();

        scanner.onPause(this);
    }

    @Override
    protected void onDestroy() {
        Log.d("PlaceItemsActivity", "Destroy");

        super.onDestroy();

    }

    private boolean onReceivedBarcode(String codeRead) {
        try {
            if (!scanner.checkActivityCanReceiveBarcode()) return false;
            barcode.setBarcode(codeRead);
            if (barcode.isError()) {
                return Utils.showAsyncMsgError(this, barcode.getError());
            }
            // Null means the code parsed without error but is not a place code.
            String place = barcode.loadPlace();
            if (place == null) {
                return Utils.showAsyncMsgError(this, "Je potrebné naskenovať čiarový kód miesta");
            }
            // Written into the field first because refresh reads the place from the edit box, not
            // from the scan.
            editPlace.setText(place);
            refresh();
            return true;
        } catch (Throwable ex) {
            Utils.showAsyncException(this, ex);
        }
        return false;
    }

    private boolean refresh() {
        try {
            // An empty field is reported against editPlace and no lookup starts.
            if (Utils.isEmpty(editPlace)) {
                return Utils.showAsyncNovalid(this, "Zadajte alebo naskenujte miesto", editPlace);
            }
            PlaceItems.showItemsAsync(this, editPlace.getText().toString());
            return true;
        } catch (Throwable ex) {
            Utils.showAsyncException(this, ex);
            return false;
        }
    }

}
