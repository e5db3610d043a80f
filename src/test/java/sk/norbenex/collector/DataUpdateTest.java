package sk.norbenex.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

public class DataUpdateTest extends AppTest {

    /** The six imports from the stand-in fill SQLite and the start screen's counts. */
    @Test
    public void dataUpdate() throws Throwable {
        MainActivity main = mainWithData();
        assertEquals("Tovary: 15   Doklady: 0", text(main, R.id.textRecordsInfo));

        DataSql sql = new DataSql();
        sql.open(main);
        assertEquals("HL", sql.loadMainStore().id);
        assertEquals(3, sql.loadContracts().size());
        sql.close();
    }

    /** The data update with no server on the set port: the error is shown and the counts stay as they were. */
    @Test
    public void dataUpdateWithoutServer() throws Exception {
        MainActivity main = mainWithData();
        pointAtNoServer();

        function(main, "Aktualizácia údajov");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals("Chyba", shadowOf(error).getTitle().toString());
        assertTrue(shadowOf(error).getMessage().toString().contains("Connection refused"));
        assertEquals("Tovary: 15   Doklady: 0", ((TextView) main.findViewById(R.id.textRecordsInfo)).getText().toString());
    }
}
