package sk.norbenex.collector;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Serial numbers of stock documents against the stand-in. */
public class SerialNumberTest extends AppTest {

    private static final String SN_BLACK = "356938035643809";

    /** The screen `from` started; `from` goes to the background as on a device (no scans reach it). */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
        return next(from, type);
    }

    /** Leaves `callee` (back key unless it finished itself) and returns to `caller` with its result. */
    private static void back(Activity caller, Activity callee) {
        if (!callee.isFinishing()) callee.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(callee);
        finishInto(caller, callee);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(caller);
    }

    /** The serial number documents reached from the start screen after a data update. */
    private static DocsSnActivity docs() {
        MainActivity main = mainWithData();
        function(main, "Výrobné čísla");
        return open(main, DocsSnActivity.class);
    }

    private static void tap(Activity activity, int position) {
        shadowOf((ListView) activity.findViewById(R.id.listView)).performItemClick(position);
        idle();
    }

    /** D202 "VY 0202" (first of the not-done documents), its row 10014 "čierny" (qt 3, one SN). */
    private static RowSnActivity blackRow() {
        DocsSnActivity docs = docs();
        tap(docs, 0);
        DocSnActivity doc = open(docs, DocSnActivity.class);
        tap(doc, 0);
        return open(doc, RowSnActivity.class);
    }

    /** The text of view `id` in each row of the screen's list. */
    private static List<String> column(Activity activity, int id) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        return out;
    }

    private static int rowColor(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.textQaQt)).getCurrentTextColor();
    }

    private static int color(int id) {
        return ContextCompat.getColor(RuntimeEnvironment.getApplication(), id);
    }

    private static int pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt(key, -1);
    }

    /** The not-done documents with qa/qt coloured; the filter menu shows all and is remembered. */
    @Test
    public void documentList() {
        DocsSnActivity docs = docs();
        assertEquals("Výrobné čísla (2)", title(docs));
        assertEquals(asList("VY 0202", "PR 0203"), column(docs, R.id.textDoc));
        assertEquals(asList("1/6", "0/3"), column(docs, R.id.textQaQt));
        assertEquals(color(R.color.sn_assigned_below), rowColor(docs, 0));

        assertTrue(shadowOf(docs).clickMenuItem(R.id.mnuDocsSnFilterAll));
        idle();
        assertEquals(asList("PR 0201", "VY 0202", "PR 0203"), column(docs, R.id.textDoc));
        assertEquals("2/2", column(docs, R.id.textQaQt).get(0));
        assertEquals(color(R.color.sn_assigned_done), rowColor(docs, 0));
        assertEquals(0, pref("DocsSnFilterMode"));

        assertEquals("Výrobné čísla (3)", title(start(DocsSnActivity.class, null)));
    }

    /** A scanned SKL@ id and a tapped document open the document's rows. */
    @Test
    public void openDocument() {
        DocsSnActivity docs = docs();
        scan(docs, "SKL@D203");
        DocSnActivity scanned = open(docs, DocSnActivity.class);
        assertEquals("PR 0203 (1)", title(scanned));
        assertEquals(asList("0/3"), column(scanned, R.id.textQaQt));
        back(docs, scanned);

        tap(docs, 0);
        DocSnActivity tapped = open(docs, DocSnActivity.class);
        assertEquals("VY 0202 (3)", title(tapped));
        assertEquals(asList("Mobilný telefón Ľahký", "Mobilný telefón Ľahký", "Notebook 15,6\" Ťažký"),
                column(tapped, R.id.textName));
        assertEquals(asList("1/3", "0/2", "0/1"), column(tapped, R.id.textQaQt));
    }

    /** Opening refusals: category I/J (named by its category), another module, an unknown id. */
    @Test
    public void documentRefusals() {
        DocsSnActivity docs = docs();
        scan(docs, "SKL@D107");
        assertEquals("Doklad kategorie J nie je vhodný pre výrobné čísla", toast());
        scan(docs, "SKL@D301");
        assertEquals("Doklad kategorie I nie je vhodný pre výrobné čísla", toast());
        scan(docs, "RS@D202");
        assertEquals("Čiarový kód obsahuje ID pre modul RS, očakáva sa modul SKL", toast());
        scan(docs, "SKL@D999");
        AlertDialog error = dialog();
        assertTrue(error.isShowing());
        assertTrue(shadowOf(error).getMessage().toString().contains("D999"));
        assertEquals(null, shadowOf(docs).getNextStartedActivity());
    }

    /** Rows by code by default; the order menu re-reads them and the choice is remembered. */
    @Test
    public void rowOrder() {
        DocsSnActivity docs = docs();
        tap(docs, 0);
        DocSnActivity doc = open(docs, DocSnActivity.class);
        assertEquals(asList("10014", "10014", "10015"), column(doc, R.id.textIditem));

        assertTrue(shadowOf(doc).clickMenuItem(R.id.mnuDocSnOrderR));
        idle();
        assertEquals(asList("10015", "10014", "10014"), column(doc, R.id.textIditem));
        assertEquals(2, pref("DocSnOrderMode"));
        back(docs, doc);

        tap(docs, 0);
        assertEquals(asList("10015", "10014", "10014"), column(open(docs, DocSnActivity.class), R.id.textIditem));
    }

    /** A scanned item of the document opens its row; others are refused. */
    @Test
    public void openRowByScan() {
        DocsSnActivity docs = docs();
        tap(docs, 0);
        DocSnActivity doc = open(docs, DocSnActivity.class);
        scan(doc, "8580001000138");
        assertEquals("V doklade nie je tovar\n10013 - Vŕtačka príklepová 750 W", toast());
        scan(doc, "8580001999999");
        assertTrue(toast().startsWith("Nenájdený tovar s čiarovým kódom"));

        scan(doc, "8580001000152");
        RowSnActivity row = open(doc, RowSnActivity.class);
        assertEquals("Výrobné čísla (0/1)", title(row));
        assertEquals("10015\nNotebook 15,6\" Ťažký", text(row, R.id.textItemInfo));
    }

    /** A tapped row lists its serial numbers, the count over qt in the title. */
    @Test
    public void serialNumbersOfRow() {
        RowSnActivity row = blackRow();
        assertEquals("Výrobné čísla (1/3)", title(row));
        assertEquals(asList(SN_BLACK), column(row, R.id.textSn));
        assertEquals("VY 0202", text(row, R.id.textDocInfo));
        assertEquals(color(R.color.sn_assigned_below), ((TextView) row.findViewById(R.id.textDocInfo)).getCurrentTextColor());
    }

    /** Scans attach until qt; a duplicate, an over-long one and one too many are refused. */
    @Test
    public void attachByScan() {
        RowSnActivity row = blackRow();
        scan(row, "MT-0002");
        assertEquals(asList(SN_BLACK, "MT-0002"), column(row, R.id.textSn));
        assertEquals("Výrobné čísla (2/3)", title(row));

        scan(row, SN_BLACK);
        assertEquals("Výrobné číslo už je v zozname", toast());
        scan(row, "12345678901234567890123456789012345678901");
        assertEquals("Výrobné číslo môže mať maximálne 40 znakov", toast());

        scan(row, "MT-0003");
        assertEquals("Výrobné čísla (3/3)", title(row));
        assertEquals(color(R.color.sn_assigned_done), ((TextView) row.findViewById(R.id.textDocInfo)).getCurrentTextColor());
        scan(row, "MT-0004");
        assertEquals("Všetky položky už majú pridelené výrobné číslo", toast());
        assertEquals(asList(SN_BLACK, "MT-0002", "MT-0003"), column(row, R.id.textSn));
    }

    /** The menu's form attaches a typed number; empty and (server-checked) duplicate are refused. */
    @Test
    public void attachByHand() {
        RowSnActivity row = blackRow();
        assertTrue(shadowOf(row).clickMenuItem(R.id.mnuRowSnNew));
        SnActivity form = open(row, SnActivity.class);
        EditText edit = (EditText) form.findViewById(R.id.editSn);

        form.findViewById(R.id.btnSave).performClick();
        idle();
        assertEquals("Zadajte výrobné číslo", toast());
        edit.setText(SN_BLACK);
        form.findViewById(R.id.btnSave).performClick();
        idle();
        assertEquals("Výrobné číslo " + SN_BLACK + " už je v doklade VY 0202 priradené", toast());
        assertFalse(form.isFinishing());

        edit.setText("MT-0009");
        form.findViewById(R.id.btnSave).performClick();
        idle();
        back(row, form);
        assertEquals(asList(SN_BLACK, "MT-0009"), column(row, R.id.textSn));
        assertEquals("Výrobné čísla (2/3)", title(row));
    }

    /** A tapped number is detached after asking; qa drops on the row and on the document list. */
    @Test
    public void detach() {
        DocsSnActivity docs = docs();
        tap(docs, 0);
        DocSnActivity doc = open(docs, DocSnActivity.class);
        tap(doc, 0);
        RowSnActivity row = open(doc, RowSnActivity.class);

        tap(row, 0);
        assertEquals("Naozaj si želáte zmazať výrobné číslo " + SN_BLACK + "?", shadowOf(dialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Výrobné čísla (0/3)", title(row));
        assertEquals(0, column(row, R.id.textSn).size());

        back(doc, row);
        assertEquals("0/3", column(doc, R.id.textQaQt).get(0));
        back(docs, doc);
        assertEquals("0/6", column(docs, R.id.textQaQt).get(0));
    }
}
