package sk.norbenex.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

import sk.norbenex.collector.data.BarcodeInfo;
import sk.norbenex.collector.data.RecItemBrief;
import stubs.CollectorServer;

/** Item list, GTIN assignment, item detail, exit and scans on the start screen. */
public class ItemsTest extends AppTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** All items with the count in the title; search by name; order by code remembered; a scan filters. */
    @Test
    public void itemList() {
        MainActivity main = mainWithData();
        ItemsActivity items = items(main);
        assertEquals("Zoznam tovarov (15)", title(items));
        assertEquals("10007", ids(items).substring(0, 5));

        shadowOf(items).clickMenuItem(R.id.mnuItemsOrderCode);
        assertEquals("10001", ids(items).substring(0, 5));
        assertEquals(true, PreferenceManager.getDefaultSharedPreferences(main).getBoolean("ItemsOrderByCode", false));
        items = items(main);
        assertEquals("10001", ids(items).substring(0, 5));

        shadowOf(items).clickMenuItem(R.id.mnuItemsSearch);
        search(items, "cokolada");
        assertEquals("Zoznam tovarov (4)", title(items));
        assertEquals("10005 10005 10006 10006", ids(items));

        shadowOf(items).clickMenuItem(R.id.mnuItemsSearch);
        assertEquals("Zoznam tovarov (15)", title(items));
        scan(items, "8580001999012");
        assertEquals("10002", ids(items));
    }

    /** Search rules: matches a part of the code or of a barcode; a weighed code finds its item by prefix. */
    @Test
    public void itemSearchAndScanRules() {
        ItemsActivity items = items(mainWithData());
        shadowOf(items).clickMenuItem(R.id.mnuItemsSearch);
        search(items, "1001");
        assertEquals("10012 10014 10015 10010 10011 10013", ids(items));
        search(items, "999913");
        assertEquals("10005 10006", ids(items));

        shadowOf(items).clickMenuItem(R.id.mnuItemsSearch);
        scan(items, "2345670012501");
        assertEquals("10003", ids(items));
        scan(items, "2999990012345");
        assertEquals("Nenájdený tovar s čiarovým kódom 2999990 alebo 299999", toast());
        scan(items, "]C1403A-01-01");
        assertEquals("Čiarový kód nemá GTIN", toast());
        assertNull(shadowOf(items).getNextStartedActivity());
    }

    /** Leaving the list before a typed search runs drops the search, so it never reads the closed database. */
    @Test
    public void leaveBeforeSearch() {
        ItemsActivity items = items(mainWithData());
        shadowOf(items).clickMenuItem(R.id.mnuItemsSearch);
        ((EditText) items.findViewById(R.id.editSearch)).setText("1001");
        AlertDialog shown = dialog();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(items);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertSame(shown, dialog());
    }

    /** An unknown GTIN is assigned to a chosen item as its package, sent to the stand-in and kept. */
    @Test
    public void assignUnknownGtin() throws Throwable {
        MainActivity main = mainWithData();
        ItemsActivity items = items(main);
        scan(items, "8580001777777");
        assertEquals("Nenájdený tovar s čiarovým kódom 8580001777777.\nŽeláte si čiarový kód prideliť k tovaru?",
                shadowOf(dialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        ItemsActivity picker = next(items, ItemsActivity.class);
        assertEquals("Pridelenie tovaru (15)", title(picker));
        tap(picker, "10001");
        finishInto(items, picker);
        blur(picker);
        assertEquals("Prideliť pre", shadowOf(dialog()).getTitle().toString());
        shadowOf(dialog()).clickOnItem(1);
        idle();
        assertEquals("Čiarový kód bol pridelený a odoslaný", toast());

        scan(items, "8580001777777");
        assertEquals("10001", ids(items));

        function(main, "Aktualizácia údajov");
        BarcodeInfo kept = barcode(main, "8580001777777");
        assertEquals("10001", kept.iditem);
        assertEquals(1, kept.packing);
    }

    /** Assignment rules: no choice for an item without packages; with only pallets the second choice is the pallet. */
    @Test
    public void assignPackingChoices() throws Throwable {
        MainActivity main = mainWithData();
        ItemsActivity items = items(main);
        assign(items, "8580001777701", "10010");
        assertEquals("Čiarový kód bol pridelený a odoslaný", toast());

        assign(items, "8580001777702", "10007");
        assertEquals("[Kusy, Palety]", Arrays.toString(shadowOf(dialog()).getItems()));
        shadowOf(dialog()).clickOnItem(1);
        idle();

        assertEquals("Čiarový kód bol pridelený a odoslaný", toast());
        function(main, "Aktualizácia údajov");
        assertEquals(0, barcode(main, "8580001777701").packing);
        assertEquals(2, barcode(main, "8580001777702").packing);
    }

    /** Tapping an item shows "Tovar <id>" with its details, barcodes and places. */
    @Test
    public void itemDetail() {
        ItemsActivity items = items(mainWithData());
        tap(items, "10001");
        assertEquals("Tovar 10001", shadowOf(dialog()).getTitle().toString());
        String text = message();
        assertTrue(text, text.startsWith("Názov: Mlieko polotučné 1,5 % 1 l\nPartNo: ML-015\n"));
        assertTrue(text, text.endsWith("Malé balenie: 12 ks\nVeľké balenie: 720 ks\n"
                + "Jedn. brutto hmotnosť: 1.030\nJedn. brutto objem: 0.001\nLokácia: A-01\nStav zásob: 420 ks\n\n"
                + "Čiarové kódy\n8580001000015 ks\n8580001999111 kart\n8580001999210 pal\n\n"
                + "Miesta v sklade\nA-01-01\n  množstvo: 240 ks\nK-01-01\n  množstvo: 120 ks\nX-01\n  množstvo: 60 ks"));
    }

    /** The row screen's detail of an item without units names the default units, never "null". */
    @Test
    public void itemDetailWithoutUnits() throws Exception {
        serveItemWithoutUnit("10011|Rukavice pracovné, veľkosť L|2.10|pár|", "10011|Rukavice pracovné, veľkosť L|2.10|-|");
        MainActivity main = mainWithData();
        function(main, "Nový doklad bianko");
        shadowOf(dialog()).clickOnItem(0);
        idle();
        DocBiankoActivity doc = next(main, DocBiankoActivity.class);
        shadowOf(doc).clickMenuItem(R.id.mnuDocBiankoNew);
        RowActivity row = next(doc, RowActivity.class);
        ((EditText) row.findViewById(R.id.editIditem)).setText("10011");
        row.findViewById(R.id.btnDetail).performClick();
        idle();
        assertEquals("Tovar 10011", shadowOf(dialog()).getTitle().toString());
        String text = message();
        assertTrue(text, text.contains("\nMalé balenie: 12 ks\n"));
        assertTrue(text, text.endsWith("\nStav zásob: 0 ks"));
    }

    /** "Koniec" ends the process with System.exit(0), caught here by a security manager. */
    @Test
    public void exit() {
        MainActivity main = main();
        int[] status = {-1};
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            function(main, "Koniec");
            fail("the process was not ended");
        } catch (SecurityException e) {
            assertEquals(0, status[0]);
        } finally {
            System.setSecurityManager(before);
        }
    }

    /** SKL@<id> of a waiting document opens its batching screen; a place code shows the place's items. */
    @Test
    public void startScreenScans() {
        MainActivity main = mainWithData();
        scan(main, "SKL@D101");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DocSklActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("D101", intent.getStringExtra("id"));
        assertEquals("PR 0101", intent.getStringExtra("doc"));

        scan(main, "]C1403X-01");
        assertEquals("Miesto X-01", shadowOf(dialog()).getTitle().toString());
        assertEquals("Sklad HL\n10001 Mlieko polotučné 1,5 % 1 l\n60 ks\n\nSklad KE\n10005 Čokoláda horká 70 % 100 g\n35 ks", message());
    }

    /** Start screen scan refusals: another module's id, a code that is neither id nor place, a faulty GS1 code, an empty place. */
    @Test
    public void startScreenScanRefusals() {
        MainActivity main = main();
        scan(main, "SKL@D101");
        assertEquals("Neexistuje žiaden tovar, vykonajte najrpv aktualizáciu údajov", toast());
        function(main, "Aktualizácia údajov");

        scan(main, "OBP@OBP-0001");
        assertEquals("Čiarový kód obsahuje ID pre modul OBP, očakáva sa modul SKL", toast());
        scan(main, "8580001000015");
        assertEquals("Čiarový kód nie je ID dokumentu ani miesto", toast());
        scan(main, "]C1403");
        assertEquals("Čiarový kód obsahuje na pozícii 3 AI (403) s prázdnu hodnotou, ]C1403", toast());
        assertNull(shadowOf(main).getNextStartedActivity());

        scan(main, "]C1403B-02-01");
        assertEquals("Na tomto mieste nie je žiaden tovar", message());
    }

    // ---- steps

    /** "Zoznam tovarov" from the start screen; the start screen then loses window focus as under a new screen. */
    private static ItemsActivity items(MainActivity main) {
        function(main, "Zoznam tovarov");
        ItemsActivity items = next(main, ItemsActivity.class);
        blur(main);
        return items;
    }

    /** A screen under a new one or finished loses window focus, so its scanner refuses scans as on a device. */
    private static void blur(Activity activity) {
        ShadowViewRootImpl root = Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl());
        root.callWindowFocusChanged(false);
        idle();
    }

    /** Scans an unknown GTIN in the list, agrees to assign it and picks the item. */
    private static void assign(ItemsActivity items, String gtin, String item) {
        scan(items, gtin);
        answer(AlertDialog.BUTTON_POSITIVE);
        ItemsActivity picker = next(items, ItemsActivity.class);
        tap(picker, item);
        finishInto(items, picker);
        blur(picker);
    }

    private static void search(ItemsActivity items, String text) {
        ((EditText) items.findViewById(R.id.editSearch)).setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    }

    private static void tap(ItemsActivity items, String id) {
        ListView list = (ListView) items.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (id.equals(((RecItemBrief) list.getAdapter().getItem(i)).id)) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + id);
    }

    private static String ids(ItemsActivity items) {
        ListView list = (ListView) items.findViewById(R.id.listView);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            sb.append(i == 0 ? "" : " ").append(((RecItemBrief) list.getAdapter().getItem(i)).id);
        }
        return sb.toString();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString().replace('\u00A0', ' ');
    }

    private static BarcodeInfo barcode(Activity activity, String gtin) throws Throwable {
        DataSql sql = new DataSql();
        sql.open(activity);
        try {
            return sql.loadBarcodeInfo(new Gtins(gtin));
        } finally {
            sql.close();
        }
    }

    /** Restarts the stand-in on its seed with one [items] line changed. */
    private void serveItemWithoutUnit(String line, String changed) throws Exception {
        List<String> seed = Files.readAllLines(new File("stubs/seed.txt").toPath(), StandardCharsets.UTF_8);
        seed.replaceAll(s -> s.startsWith(line) ? changed + s.substring(line.length()) : s);
        File file = tmp.newFile("seed.txt");
        Files.write(file.toPath(), seed, StandardCharsets.UTF_8);
        server.stop();
        server = CollectorServer.start(0, file);
        pointAt(server.port());
    }
}
