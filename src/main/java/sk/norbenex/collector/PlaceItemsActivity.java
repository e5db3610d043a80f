/*
 * A screen where the user types or scans a place code and then sees the items stored there. Typed
 * input is uppercased. The editor action, the Find button and a valid place barcode all end in
 * refresh(), which checks that the field is not empty and passes its text to
 * PlaceItems.showItemsAsync. The scanner is attached in onResume and detached in onPause, and its
 * listener is set once in onCreate.
 */
package sk.norbenex.collector;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

/**
 * Tovary na mieste
 */

public final class PlaceItemsActivity extends Activity {
    private EditText editPlace;

    private final Scanner scanner = new Scanner();
    /**
     * One Barcode instance is reused for every scan; setBarcode replaces the state left by the
     * previous scan.
     */
    private final Barcode barcode = new Barcode();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure during setup is reported through Utils.showAsyncException instead of
        // propagating out of onCreate.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_place_items);

            Log.d("PlaceItemsActivity", "Create");

            editPlace = findViewById(R.id.editPlace);
            // The AllCaps filter makes the place passed to the search appear in capitals whatever
            // the keyboard produces.
            editPlace.setFilters(new InputFilter[]{
                    new InputFilter.AllCaps()
            });
            // Any editor action, such as the keyboard's done key, runs the search and consumes the
            // event; a hardware Enter comes as key down and key up, and only the up searches.
            editPlace.setOnEditorActionListener((view, actionId, event) -> {
                if (event == null || event.getAction() == KeyEvent.ACTION_UP) refresh();
                return true;
            });

            Button btnFind = findViewById(R.id.btnFind);
            btnFind.setOnClickListener(v -> refresh());

            // The lambda parameter is the scanned text and hides the barcode field of the same
            // name inside the lambda.
            scanner.setListener(barcode -> onReceivedBarcode(barcode));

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

    /**
     * Returns false when the scanner reports that this screen cannot take a barcode, or when an
     * exception occurs. The error check runs before loadPlace, so a malformed code never reaches
     * the place lookup.
     */
    private boolean onReceivedBarcode(String barcodeText) {
        try {
            if (!scanner.checkActivityCanReceiveBarcode()) {
                return false;
            }

            barcode.setBarcode(barcodeText);
            if (barcode.isError()) {
                return Utils.showAsyncMsgError(this, barcode.getError());
            }
            String place = barcode.loadPlace();
            // A readable code that is not a place barcode gives null here and is rejected with a
            // message.
            if (place == null) {
                return Utils.showAsyncMsgError(this, "Je potrebné naskenovať čiarový kód miesta");
            }
            // Writing the place into the field and then calling refresh() sends scanned input
            // through the same validation and search path as typed input.
            editPlace.setText(place);
            refresh();
            return true;
        } catch (Throwable ex) {
            Utils.showAsyncException(this, ex);
            return false;
        }
    }

    private boolean refresh() {
        try {
            // An empty field shows a validation message tied to the field, and the result of that
            // call is returned.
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
