/*
 * Exercises the move-document screens, the place lookup and the item location screen, each reached
 * from the start screen after mainWithData(). The rs helper taps the "RS funkcie" function and
 * fires a popup menu item. The tests then drive the screens with scans, typed fields and taps, and
 * read back list adapter contents. Screen changes go through open, back and close, which pause and
 * resume activities by hand so that only the screen on top takes scans, as on a device. The open
 * helper must run after the action that starts the screen. What the server ends up holding is
 * checked through get, a plain GET on its collector path.
 */
package sk.norbenex.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import sk.norbenex.collector.data.RecItemBrief;
import sk.norbenex.collector.data.RecPlaceIn;
import sk.norbenex.collector.data.RecRsMoveDoc;
import sk.norbenex.collector.data.RecRsMoveRow;

/** RS move documents, places and item locations. */
public class RsMoveTest extends AppTest {

    /** The list of open move documents; a tap and a scanned SKL@id open one, another module is refused. */
    @Test
    public void moveDocList() {
        // The loaded data contains one open move document, D301, whose three rows are listed
        // further down.
        DocsRsMoveActivity docs = rs(mainWithData(), R.id.mnuDocsRsMove, DocsRsMoveActivity.class);
        assertEquals("Doklady presunu (1)", title(docs));
        RecRsMoveDoc d = (RecRsMoveDoc) list(docs).getAdapter().getItem(0);
        // Joining the fields lets one assertion cover the id, document number, creator and row
        // count.
        assertEquals("D301 PRE 0301 COLLECTOR 3", d.id + " " + d.doc + " " + d.creator + " " + d.rowscount);

        DocRsMoveActivity doc = openRow(docs, 0);
        assertEquals("PRE 0301 (3)", title(doc));
        // close resumes the list screen by hand so that the scan below reaches it and not the
        // closed document screen.
        close(docs, doc);

        scan(docs, "SKL@D301");
        doc = open(docs, DocRsMoveActivity.class);
        // Each row reads "item pickPlace>putPlace"; "null" marks the 10004 row, which has no put
        // place yet.
        assertEquals("10001 A-01-01>B-01-02|10004 A-02-01>null|10002 A-01-01>A-02-01", rows(doc));
        close(docs, doc);

        // Only the SKL prefix is accepted; any other module is refused with a toast naming both
        // modules.
        scan(docs, "TPL@D301");
        assertEquals("Čiarový kód obsahuje ID pre modul TPL, očakáva sa modul SKL", toast());
    }

    /** A new document starts empty; an existing one switches its pick/put lists and keeps the chosen order. */
    @Test
    public void newAndOpenDoc() {
        MainActivity main = mainWithData();
        DocRsMoveActivity doc = rs(main, R.id.mnuDocRsMoveNew, DocRsMoveActivity.class);
        assertEquals("Nový doklad presunu", title(doc));
        assertEquals("", rows(doc));
        // Finishing and deleting are both refused on a new document, because it is created only
        // when its first row is saved, as addPickRowToNewDoc shows.
        shadowOf(doc).clickMenuItem(R.id.mnuDocRsMoveFinish);
        assertEquals("Doklad ešte nebol vytvorený", toast());
        shadowOf(doc).clickMenuItem(R.id.mnuDocRsMoveDelete);
        assertEquals("Doklad ešte nebol vytvorený", toast());
        close(main, doc);

        DocsRsMoveActivity docs = rs(main, R.id.mnuDocsRsMove, DocsRsMoveActivity.class);
        doc = openRow(docs, 0);
        // The put list shows only the rows still without a put place, here just 10004, and the
        // title count follows the shown rows (1 instead of 3).
        click(doc, R.id.btnIn);
        assertEquals("PRE 0301 (1)", title(doc));
        assertEquals("10004 A-02-01>null", rows(doc));
        click(doc, R.id.btnOut);
        assertEquals("10001 A-01-01>B-01-02|10004 A-02-01>null|10002 A-01-01>A-02-01", rows(doc));
        // After sorting by name, the document is closed and opened again, and the same order comes
        // back. The mode is stored as 2 under DocRsMoveOrderMode.
        shadowOf(doc).clickMenuItem(R.id.mnuDocRsMoveOrderName);
        idle();
        String byName = "10002 A-01-01>A-02-01|10004 A-02-01>null|10001 A-01-01>B-01-02";
        assertEquals(byName, rows(doc));
        close(docs, doc);
        assertEquals(byName, rows(openRow(docs, 0)));
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(doc).getInt("DocRsMoveOrderMode", 0));
    }

    /** Only a move document (category I) in status 0 opens; the refusal names the category. */
    @Test
    public void openRefusesOtherDocs() {
        DocsRsMoveActivity docs = rs(mainWithData(), R.id.mnuDocsRsMove, DocsRsMoveActivity.class);
        scan(docs, "SKL@D101");
        // The screen still opens, with the document number and "?" as its row count. The dialog
        // states the refusal, naming the document's category A against the expected I.
        DocRsMoveActivity doc = open(docs, DocRsMoveActivity.class);
        assertEquals("Doklad je kategorie A, očakáva sa kategoria I", shadowOf(dialog()).getMessage().toString());
        assertEquals("PR 0101 (?)", title(doc));
        close(docs, doc);

        // D302 has the right category but is no longer in the open status, so the refusal names
        // the status instead.
        scan(docs, "SKL@D302");
        doc = open(docs, DocRsMoveActivity.class);
        assertEquals("Doklad PRE 0302 už nie je v stave rozpracovaný", shadowOf(dialog()).getMessage().toString());
    }

    /** A scanned GTIN opens a pick row; its checks; the place from the list or a scan; the first row creates the document. */
    @Test
    public void addPickRowToNewDoc() throws Exception {
        MainActivity main = mainWithData();
        DocRsMoveActivity doc = rs(main, R.id.mnuDocRsMoveNew, DocRsMoveActivity.class);
        // A GTIN scanned in the document opens a pick row with quantity 1 filled in.
        scan(doc, "8580001000046");
        RowRsMoveOutActivity row = open(doc, RowRsMoveOutActivity.class);
        assertEquals("1", text(row, R.id.editQuantity));
        // The checks run in this order: empty, non-positive, more than three decimals (1.0005 has
        // four), then a missing pick place. So the last entry leaves a valid quantity of 5 for the
        // later save.
        String[][] refusals = {{"", "Zadajte množstvo"}, {"-2", "Množstvo musí byť kladné"},
                {"1.0005", "Množstvo môže mať maximálne 3 desatiny"}, {"5", "Zadajte miesto výberu"}};
        for (String[] r : refusals) {
            type(row, R.id.editQuantity, r[0]);
            click(row, R.id.btnSave);
            assertEquals(r[1], toast());
        }

        click(row, R.id.btnPlaceOut);
        PlacesOutActivity places = open(row, PlacesOutActivity.class);
        assertEquals("Miesta výdaja (3)", title(places));
        // The first listed place, B-01-01, is filled in. The GS1 place scan further down replaces
        // it with A-02-01.
        shadowOf(list(places)).performItemClick(0);
        back(row, places);
        assertEquals("B-01-01", text(row, R.id.editPlaceOut));
        // Day 32 is rejected by the date format check before the two dates are compared.
        type(row, R.id.editMade, "32.01.2025");
        click(row, R.id.btnSave);
        assertEquals("Dátum výroby nie je v formáte rr.mm.yyyy", toast());
        type(row, R.id.editMade, "01.02.2025");
        type(row, R.id.editExpire, "01.01.2025");
        click(row, R.id.btnSave);
        assertEquals("Dátum výroby je po dátume spotreby", toast());
        type(row, R.id.editExpire, "01.01.2026");
        // The batch is typed as "k78" and saved as "K78", as the assertion on the saved row shows.
        type(row, R.id.editBatch, "k78");
        scan(row, "]C1403A-02-01");
        assertEquals("A-02-01", text(row, R.id.editPlaceOut));
        click(row, R.id.btnSave);
        back(doc, row);

        // Saving the first row creates the document, and its number, PRE 0901, comes back into the
        // title.
        assertEquals("PRE 0901 (1)", title(doc));
        assertEquals("10004 A-02-01>null", rows(doc));
        RecRsMoveRow saved = (RecRsMoveRow) list(doc).getAdapter().getItem(0);
        assertEquals("5 K78 01.02.2025 01.01.2026", Utils.numToStr(saved.quantity) + " " + saved.batch + " "
                + Utils.dateToText(saved.made) + " " + Utils.dateToText(saved.expire));
        // The new document and its row count must already be on the server after the save.
        assertTrue(get("rsmove.docs").contains("\"doc\":\"PRE 0901\",\"creator\":\"COLLECTOR\",\"rowscount\":1"));

        // This barcode belongs to two items, so the scan opens an item picker with both instead of
        // a row.
        scan(doc, "8580001999913");
        ItemsActivity items = open(doc, ItemsActivity.class);
        assertEquals(2, list(items).getAdapter().getCount());
        pick(items, "10006");
        back(doc, items);
        assertEquals("10006", text(open(doc, RowRsMoveOutActivity.class), R.id.textIditem));
    }

    /** A pick row is edited from its row menu; an unchanged row is refused, the put place is kept. */
    @Test
    public void editPickRow() {
        DocsRsMoveActivity docs = rs(mainWithData(), R.id.mnuDocsRsMove, DocsRsMoveActivity.class);
        DocRsMoveActivity doc = openRow(docs, 0);
        // tap lays out the row so the row menu has a view to anchor to; popup then picks the edit
        // entry.
        tap(list(doc), 0);
        popup(R.id.mnuRowRsMoveOutEdit);
        RowRsMoveOutActivity row = open(doc, RowRsMoveOutActivity.class);
        assertEquals("20", text(row, R.id.editQuantity));
        // A save with no change is refused with a toast and does not close the row screen.
        click(row, R.id.btnSave);
        assertEquals("Žiaden údaj sa nezmenil", toast());
        type(row, R.id.editQuantity, "15");
        // The scanned place replaces only the pick place, from A-01-01 to X-01; the put place
        // B-01-02 stays on the row.
        scan(row, "]C1403X-01");
        click(row, R.id.btnSave);
        back(doc, row);
        assertEquals("10001 X-01>B-01-02|10004 A-02-01>null|10002 A-01-01>A-02-01", rows(doc));
        assertEquals("15", Utils.numToStr(((RecRsMoveRow) list(doc).getAdapter().getItem(0)).quantity));
    }

    /** Put places, through the row selector, the place lists and a scan; the pick place is refused. */
    @Test
    public void putRows() throws Exception {
        DocsRsMoveActivity docs = rs(mainWithData(), R.id.mnuDocsRsMove, DocsRsMoveActivity.class);
        DocRsMoveActivity doc = openRow(docs, 0);
        // In pick mode, Insert opens the item picker; the chosen item then gets a new pick row.
        shadowOf(doc).clickMenuItem(R.id.mnuDocRsMoveInsert);
        ItemsActivity items = open(doc, ItemsActivity.class);
        pick(items, "10004");
        back(doc, items);
        RowRsMoveOutActivity out = open(doc, RowRsMoveOutActivity.class);
        // The place is typed in lower case and appears as B-01-01 in the row list below.
        type(out, R.id.editPlaceOut, "b-01-01");
        click(out, R.id.btnSave);
        back(doc, out);

        click(doc, R.id.btnIn);
        assertEquals("10004 A-02-01>null|10004 B-01-01>null", rows(doc));
        // In put mode, inserting is refused with a toast.
        shadowOf(doc).clickMenuItem(R.id.mnuDocRsMoveInsert);
        assertEquals("Nie je zapnutý režim 'Vyberanie'", toast());
        // The 10001 row already has a put place and is not in the put list, so its scan is
        // refused.
        scan(doc, "8580001000015");
        assertEquals("V doklade nenájdený tovar 10001", toast());
        // 10004 now has two rows without a put place, so a chooser opens; entry 0 is the row
        // picked at A-02-01.
        scan(doc, "8580001000046");
        assertEquals("Výber záznamu pre tovar 10004", shadowOf(dialog()).getTitle().toString());
        shadowOf(dialog()).clickOnItem(0);
        idle();
        RowRsMoveInActivity in = open(doc, RowRsMoveInActivity.class);
        assertEquals("A-02-01", text(in, R.id.fieldPlaceOut));
        // Typed in lower case, the place still matches the pick place A-02-01, so the comparison
        // ignores case and the save is refused.
        type(in, R.id.editPlaceIn, "a-02-01");
        click(in, R.id.btnSave);
        assertEquals("Nové miesto sa rovná miestu výberu", toast());
        click(in, R.id.btnPlaceIn);
        PlacesInActivity places = open(in, PlacesInActivity.class);
        assertEquals("A-02-01 B-01-01 K-01-01", placeList(places));
        // The second place list replaces the first. Entry 3 of it, P-01, is the one the server
        // later holds as place_in for A-02-01.
        click(places, R.id.btnPlacesFree);
        assertEquals("B-01-02 B-02-01 K-02-01 P-01 Z-02", placeList(places));
        shadowOf(list(places)).performItemClick(3);
        back(in, places);
        click(in, R.id.btnSave);
        back(doc, in);
        assertEquals("10004 B-01-01>null", rows(doc));

        shadowOf(list(doc)).performItemClick(0);
        in = open(doc, RowRsMoveInActivity.class);
        // Saving the last row's put place leaves the put list empty.
        scan(in, "]C1403B-02-01");
        click(in, R.id.btnSave);
        back(doc, in);
        assertEquals("", rows(doc));
        // Both saved put places are checked on the server, each paired with its pick place.
        String server = get("rsmove.rows?id=D301&orderType=0");
        assertTrue(server.contains("\"place_out\":\"A-02-01\",\"place_in\":\"P-01\""));
        assertTrue(server.contains("\"place_out\":\"B-01-01\",\"place_in\":\"B-02-01\""));
    }

    /** A row is deleted from its row menu after confirmation. */
    @Test
    public void deleteRow() throws Exception {
        DocsRsMoveActivity docs = rs(mainWithData(), R.id.mnuDocsRsMove, DocsRsMoveActivity.class);
        DocRsMoveActivity doc = openRow(docs, 0);
        // Index 2 in the stored order is the 10002 row, which disappears from the list after the
        // confirmation.
        tap(list(doc), 2);
        popup(R.id.mnuRowRsMoveDelete);
        assertEquals("Naozaj si želáte zmazať zvolený riadok?", shadowOf(dialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("10001 A-01-01>B-01-02|10004 A-02-01>null", rows(doc));
        // The server's row count drops from 3 to 2 along with the local list.
        assertTrue(get("rsmove.docs").contains("\"rowscount\":2"));
    }

    /** Finishing needs every row put away; the stand-in then moves the stock and the document leaves the list. */
    @Test
    public void finishDoc() throws Exception {
        DocsRsMoveActivity docs = rs(mainWithData(), R.id.mnuDocsRsMove, DocsRsMoveActivity.class);
        DocRsMoveActivity doc = openRow(docs, 0);
        // Finishing is refused while the 10004 row still has no put place.
        shadowOf(doc).clickMenuItem(R.id.mnuDocRsMoveFinish);
        assertEquals("Niektoré záznamy nemajú nové miesto", toast());
        click(doc, R.id.btnIn);
        shadowOf(list(doc)).performItemClick(0);
        RowRsMoveInActivity in = open(doc, RowRsMoveInActivity.class);
        type(in, R.id.editPlaceIn, "P-01");
        click(in, R.id.btnSave);
        back(doc, in);

        shadowOf(doc).clickMenuItem(R.id.mnuDocRsMoveFinish);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Ukončenie dokladu prebehlo úspešne", toast());
        back(docs, doc);
        assertEquals("Doklady presunu (0)", title(docs));
        // The finished document is read back as pipe-separated text. Its item 10004 is then listed
        // at P-01 with quantity 5.
        assertEquals("PRE 0301|I|3", get("skl.info?id=D301"));
        assertTrue(get("skl.place.items?place=P-01").contains("\"code\":\"10004\",\"name\":\"Káva zrnková 1 kg\",\"unit\":\"ks\",\"quantity\":\"5\""));
    }

    /** Only an empty document is deleted. */
    @Test
    public void deleteEmptyDoc() throws Exception {
        get("rsmove.create.doc");
        DocsRsMoveActivity docs = rs(mainWithData(), R.id.mnuDocsRsMove, DocsRsMoveActivity.class);
        DocRsMoveActivity doc = openRow(docs, 0);
        shadowOf(doc).clickMenuItem(R.id.mnuDocRsMoveDelete);
        assertEquals("Zmazať je možné len prázdny doklad", toast());
        close(docs, doc);

        doc = openRow(docs, 1);
        assertEquals("PRE 0901 (0)", title(doc));
        shadowOf(doc).clickMenuItem(R.id.mnuDocRsMoveDelete);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Doklad bol zmazaný", toast());
        back(docs, doc);
        assertEquals("Doklady presunu (1)", title(docs));
    }

    /** An unknown GTIN scanned in the document is assigned to a chosen item and then opens its row. */
    @Test
    public void assignUnknownGtin() throws Exception {
        DocRsMoveActivity doc = rs(mainWithData(), R.id.mnuDocRsMoveNew, DocRsMoveActivity.class);
        scan(doc, "8581234567890");
        assertEquals("Nenájdený tovar s čiarovým kódom 8581234567890.\nŽeláte si čiarový kód priradiť k tovaru?",
                shadowOf(dialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        ItemsActivity items = open(doc, ItemsActivity.class);
        pick(items, "10011");
        back(doc, items);
        // After the item is picked, a choice dialog opens, and entry 0 is taken before the barcode
        // is sent.
        shadowOf(dialog()).clickOnItem(0);
        idle();
        assertEquals("Čiarový kód bol pridelený a odoslaný", toast());
        // The server's barcode list has to pair the new GTIN with item 10011.
        assertTrue(get("barcodes").contains("{\"c\":\"10011\",\"b\":\"8581234567890\"}"));

        // Scanned again, the now known GTIN opens a pick row for 10011 directly.
        scan(doc, "8581234567890");
        RowRsMoveOutActivity row = open(doc, RowRsMoveOutActivity.class);
        assertEquals("10011", text(row, R.id.textIditem));
    }

    /** Items at a typed or scanned place by store; an empty field and a non-place code are refused; Enter searches once. */
    @Test
    public void placeItems() {
        PlaceItemsActivity place = rs(mainWithData(), R.id.mnuPlaceItems, PlaceItemsActivity.class);
        // An empty place field is refused before any lookup.
        click(place, R.id.btnFind);
        assertEquals("Zadajte alebo naskenujte miesto", toast());
        type(place, R.id.editPlace, "x-01");
        click(place, R.id.btnFind);
        assertEquals("Miesto X-01", shadowOf(dialog()).getTitle().toString());
        assertEquals("Sklad HL\n10001 Mlieko polotučné 1,5 % 1 l\n60\u00a0ks\n\nSklad KE\n10005 Čokoláda horká 70 % 100 g\n35\u00a0ks",
                shadowOf(dialog()).getMessage().toString());
        // A plain GTIN is not a place code and is refused with a toast.
        scan(place, "8580001000015");
        assertEquals("Je potrebné naskenovať čiarový kód miesta", toast());
        scan(place, "]C1403B-02-01");
        assertEquals("Miesto B-02-01", shadowOf(dialog()).getTitle().toString());
        assertEquals("Na tomto mieste nie je žiaden tovar", shadowOf(dialog()).getMessage().toString());

        type(place, R.id.editPlace, "A-01-02");
        // Only dialogs shown after this point are counted. Both the down and up Enter events are
        // dispatched, and exactly one "Miesto A-01-02" dialog must result.
        int shown = ShadowDialog.getShownDialogs().size();
        EditText edit = (EditText) place.findViewById(R.id.editPlace);
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
        int places = 0;
        for (Dialog d : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
            if (d instanceof AlertDialog && "Miesto A-01-02".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) places++;
        }
        assertEquals(1, places);
    }

    /** An item typed, scanned or picked gets a scanned LOC@ location, stored on the stand-in and locally. */
    @Test
    public void storeLocation() throws Throwable {
        MainActivity main = mainWithData();
        function(main, "Uloženie tovaru");
        LocationsActivity loc = open(main, LocationsActivity.class);
        // A location scan with no item chosen is refused.
        scan(loc, "LOC@B-05");
        assertEquals("Naskenujte alebo zvoľte existujúci tovar", toast());

        type(loc, R.id.editIditem, "10002");
        // The main looper is moved 800 ms ahead so the lookup started by typing the code runs and
        // fills the name and location.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals("Jogurt biely 150 g", text(loc, R.id.textItemName));
        assertEquals("Lokácia:\nA-01", text(loc, R.id.textItemLocations));
        // Scanning the item's current location only confirms it, while a new location asks first
        // and is stored after the positive answer.
        scan(loc, "LOC@A-01");
        assertEquals("Tovar umiestnený na existujúcu lokáciu A-01", toast());
        scan(loc, "LOC@B-05");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Tovar umiestnený na novú lokáciu B-05", toast());
        assertEquals("Lokácia:\nB-05", text(loc, R.id.textItemLocations));
        // The new location has to be both on the server and in the local database.
        assertTrue(get("item.details?code=10002").contains("\"location\":\"B-05\""));
        DataSql sql = new DataSql();
        sql.open(loc);
        assertEquals("B-05", sql.loadItem("10002").location);
        sql.close();

        // Scanning a GTIN chooses its item just as typing its code does.
        scan(loc, "8580001000091");
        assertEquals("Olej slnečnicový 1 l", text(loc, R.id.textItemName));
        click(loc, R.id.btnItem);
        ItemsActivity items = open(loc, ItemsActivity.class);
        pick(items, "10011");
        back(loc, items);
        assertEquals("Zatiaľ bez lokácie", text(loc, R.id.textItemLocations));
    }

    // ===== helpers ==============================================================================

    /** Back pressed on the top screen: it goes away and the screen under it is resumed. */
    private static void close(Activity under, Activity top) {
        // onBackPressed finishes the top screen. The pause and resume below then switch scanning
        // back to the screen under it.
        top.onBackPressed();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(top);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(under);
        idle();
    }

    /** Taps a document of the move document list and returns its screen. */
    private static DocRsMoveActivity openRow(DocsRsMoveActivity docs, int i) {
        // The tap starts the document screen, and open pauses the list before taking the started
        // activity.
        shadowOf(list(docs)).performItemClick(i);
        return open(docs, DocRsMoveActivity.class);
    }

    /** Taps the item with this id in the item picker. */
    private static void pick(ItemsActivity items, String id) {
        ListView l = list(items);
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            if (id.equals(((RecItemBrief) l.getAdapter().getItem(i)).id)) {
                // The picker is expected to finish with this item; back then hands the result to
                // the caller.
                shadowOf(l).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no item " + id);
    }

    private static String placeList(PlacesInActivity places) {
        StringBuilder sb = new StringBuilder();
        ListView l = list(places);
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            sb.append(i > 0 ? " " : "").append(((RecPlaceIn) l.getAdapter().getItem(i)).place);
        }
        return sb.toString();
    }

    /** "RS funkcie" on the start screen, then an item of its popup menu. */
    private static <T extends Activity> T rs(MainActivity main, int item, Class<T> type) {
        // Index 6 is "RS funkcie" in the start screen's function list; tapping it shows the popup
        // used below.
        tap((ListView) main.findViewById(R.id.fncListView), 6);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the menu item found by its id, as a click
        // on that entry would do.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
        return open(main, type);
    }

    /** Taps a row with its laid-out view, scrolled into sight (popup menus are anchored to it). */
    private static void tap(ListView l, int i) {
        // Selecting the row and running the looper for 100 ms lays the row out. The child index is
        // the position minus the first visible one, so the click gets a real view.
        l.setSelection(i);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        l.performItemClick(l.getChildAt(i - l.getFirstVisiblePosition()), i, i);
        idle();
    }

    /** The screen that `from` started, with `from` paused (its scanner off) as Android does. */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        // The caller is paused first so its scanner is off and later scans reach only the new
        // screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
        return next(from, type);
    }

    /** A finished screen goes away and hands its result back; the caller is resumed. */
    private static void back(Activity caller, Activity callee) {
        // The callee is paused before its result goes back, and the caller is resumed after, in
        // the order Android uses.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(callee);
        finishInto(caller, callee);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(caller);
        idle();
    }

    /** Picks an item of the popup menu the screen showed last (row menu of a move document). */
    /** The rows a move document shows: item, pick place > put place. */
    private static String rows(Activity doc) {
        StringBuilder sb = new StringBuilder();
        ListView l = list(doc);
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            RecRsMoveRow r = (RecRsMoveRow) l.getAdapter().getItem(i);
            // Builds "item pickPlace>putPlace" rows joined by "|". A missing place prints as
            // "null".
            sb.append(i > 0 ? "|" : "").append(r.item.id).append(' ').append(r.placeOut).append('>').append(r.placeIn);
        }
        return sb.toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** What the stand-in answers to a GET now. */
    private String get(String endpoint) throws Exception {
        // The port is read from the running server each call, since a test may restart it. The
        // endpoint can carry a query string.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/tangram/collector/" + endpoint).openConnection();
        try (InputStream in = c.getInputStream()) {
            // The \A delimiter makes the whole body one token. An empty body makes next() throw
            // NoSuchElementException.
            return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
