/*
 * Each test builds a fresh start screen with Robolectric's buildActivity(...).setup(), which runs
 * it through create, start and resume, with no items or documents loaded. The tests then check its
 * function list and counters, the refusal of the item list while no items exist, the settings
 * screen it starts and where that screen stores its values, and how it reports a database that
 * cannot be opened.
 */
package sk.norbenex.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import sk.norbenex.collector.data.DataSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The start screen lists the nine functions and the counts; items are needed first. */
    @Test
    public void startScreen() {
        // No data has been loaded here, so the counters below read zero and the item list function
        // has nothing to show.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Collector 1.0", activity.getSupportActionBar().getTitle().toString());
        ListView list = (ListView) activity.findViewById(R.id.fncListView);
        String[] labels = {"Nový doklad podľa", "Nový doklad bianko", "Zoznam dokladov", "Zoznam tovarov",
                "Aktualizácia údajov", "Uloženie tovaru", "RS funkcie", "Výrobné čísla", "Koniec"};
        assertEquals(labels.length, list.getAdapter().getCount());
        for (int i = 0; i < labels.length; i++) {
            // Passing null as the recycled view makes the adapter inflate each row itself, so
            // labels are read without relying on laid-out list children.
            TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textFnc);
            assertEquals(labels[i], text.getText().toString());
        }
        assertEquals("COLLECTOR", ((TextView) activity.findViewById(R.id.textCollector)).getText().toString());
        assertEquals("Tovary: 0   Doklady: 0", ((TextView) activity.findViewById(R.id.textRecordsInfo)).getText().toString());

        // Position 3 is "Zoznam tovarov" in the labels above; with no items a toast is shown
        // instead, and the null next activity proves no screen was started.
        shadowOf(list).performItemClick(3);
        assertEquals("Neexistuje žiaden tovar, vykonajte najrpv aktualizáciu údajov", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Settings from the options menu are stored where DataSettings reads them. */
    @Test
    public void settings() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shadowOf(main).clickMenuItem(R.id.mnuMainSettings));
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        EditText host = (EditText) activity.findViewById(R.id.editApiHost);
        assertEquals("192.168.133.231", host.getText().toString());
        // An empty host must be refused with a toast while the settings screen stays open.
        host.setText("");
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals("Zadajte host", ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());

        ((EditText) activity.findViewById(R.id.editApiClient)).setText("term2");
        host.setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.editApiPort)).setText("9090");
        activity.findViewById(R.id.btnSave).performClick();
        assertTrue(activity.isFinishing());

        // DataSettings and the raw preferences are both read, which checks that the port is stored
        // as an int under "apiPort".
        DataSettings settings = DataSettings.get(main);
        assertEquals("TERM2", settings.apiClient);
        assertEquals("127.0.0.1", settings.apiHost);
        assertEquals(9090, settings.apiPort);
        assertEquals(9090, PreferenceManager.getDefaultSharedPreferences(main).getInt("apiPort", 0));
    }

    /** A database that can't be opened is reported on the start screen, which stays up. */
    @Test
    public void databaseNotOpened() {
        // A directory created at the database path stops the "Collector" database from opening, so
        // the start screen has to show the loading error instead of the counts.
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("Collector").mkdirs());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Chyba načítania záznamov", ((TextView) activity.findViewById(R.id.textRecordsInfo)).getText().toString());
        assertTrue(!activity.isFinishing());
    }
}
