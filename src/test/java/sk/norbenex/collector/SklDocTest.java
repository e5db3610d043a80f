/*
 * Drives the batching-document screens as a user would. A test reaches the document list through
 * the start screen's popup, opens a document by tapping or scanning, and works on rows and their
 * records through popups, menus and the record screen. The helpers front and back move between
 * screens and share the paused set, so a screen is paused once when another comes to the front and
 * resumed only if it had been paused. The docs field holds the latest list screen, which open and
 * several tests return to. Assertions read the list views through rows and read the server's state
 * back over HTTP with get.
 */
package sk.norbenex.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import sk.norbenex.collector.data.RecItemBrief;

/**
 * SKL (batching) documents from the "RS funkcie" popup against the stand-in. A tall
 * screen, so that the start screen lays out the "RS funkcie" row that anchors its popup.
 */
@Config(qualifiers = "h1000dp")
public class SklDocTest extends AppTest {

    /**
     * Assigned on every call of docs(main), so it holds the latest list screen rather than the
     * first; open taps in it and tests go back to it.
     */
    private DocsSklActivity docs;
    /**
     * Records which screens front or back has paused, so callActivityOnPause never runs twice on
     * one screen and back resumes a caller only when it was paused.
     */
    private final Set<Activity> paused = new HashSet<>();

    /** The list of batching documents, its filter (remembered) and the status colours. */
    @Test
    public void documentList() {
        MainActivity main = mainWithData();
        DocsSklActivity list = docs(main);
        assertEquals("Šaržovanie (4)", title(list));
        // Each entry joins the document text and the info text of one line with a space, as rows
        // builds it.
        assertEquals("[PR 0101 pripravený, VY 0102 pripravený, SKL2025001 PR-0103 otvorený, VY 0104 otvorený]",
                rows(list, R.id.textDoc, R.id.textInfo).toString());
        ListView view = list.findViewById(R.id.listView);
        // The first and third lines are compared against two different status colours, one ready
        // document and one open one.
        assertEquals(ContextCompat.getColor(list, R.color.skldoc_status_waiting),
                ((TextView) view.getAdapter().getView(0, null, view).findViewById(R.id.textDoc)).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(list, R.color.skldoc_status_other),
                ((TextView) view.getAdapter().getView(2, null, view).findViewById(R.id.textDoc)).getCurrentTextColor());

        // Lock-on leaves the two open documents, and lock-off then leaves the two ready ones, so
        // each filter replaces the previous one instead of narrowing it.
        shadowOf(list).clickMenuItem(R.id.mnuDocsSklFilterLockOn);
        idle();
        assertEquals("[SKL2025001 PR-0103, VY 0104]", rows(list, R.id.textDoc).toString());
        shadowOf(list).clickMenuItem(R.id.mnuDocsSklFilterLockOff);
        idle();
        assertEquals("[PR 0101, VY 0102]", rows(list, R.id.textDoc).toString());
        // Read after lock-off, the last choice made, so this stored value belongs to that filter.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(main).getInt("DocsSklFilterMode", -1));
        // A new trip through the popup opens a new list screen, and its count of 2 shows that the
        // filter outlived the old screen.
        assertEquals("Šaržovanie (2)", title(docs(main)));
    }

    /** A reload hands its rows to the list on the UI thread, so a layout pass before that does not crash. */
    @Test
    public void layoutDuringReload() {
        DocsSklActivity list = docs(mainWithData());
        // The menu click starts a reload, but there is no idle yet, so the layout pass below runs
        // while the rows are still pending.
        shadowOf(list).clickMenuItem(R.id.mnuDocsSklFilterLockOn);
        ListView view = list.findViewById(R.id.listView);
        view.layout(0, 0, view.getWidth(), view.getHeight());
        // The reloaded rows are checked only after idle, and they must arrive intact despite the
        // earlier layout pass.
        idle();
        assertEquals("[SKL2025001 PR-0103, VY 0104]", rows(list, R.id.textDoc).toString());
    }

    /** A scan after a failed reload finds no row to pick and says so. */
    @Test
    public void scanAfterFailedReload() throws Exception {
        DocSklActivity doc = open(mainWithData(), "VY 0104");
        // Comes before the menu click, so the re-read that the order menu makes cannot reach a
        // server.
        pointAtNoServer();
        shadowOf(doc).clickMenuItem(R.id.mnuDocSklOrderCode);
        idle();
        // With the reload failed, the count in the title is unknown and shows as ?.
        assertEquals("VY 0104 (?)", title(doc));
        // With no rows loaded, the scan has no row to match and ends in the not-in-document toast.
        scan(doc, "8580001000077");
        assertEquals("V doklade nie je tovar\n10007 - Cement portlandský 25 kg", toast());
    }

    /** A tap or an SKL@ scan opens status 1 and 2; status 0, 3, category J and unknown ids are refused. */
    @Test
    public void openDocument() {
        MainActivity main = mainWithData();
        // These scans happen on the start screen itself: a category J document and an unknown id
        // are both refused before any list opens.
        scan(main, "SKL@D107");
        assertEquals("Doklad kategorie J nie je možné šaržovať", toast());
        scan(main, "SKL@D999");
        assertEquals("Doklad D999 neexistuje", shadowOf(dialog()).getMessage().toString());
        // Neither refused scan started a screen.
        assertNull(shadowOf(main).getNextStartedActivity());

        DocSklActivity doc = open(main, "PR 0101");
        assertEquals("PR 0101 (3)", title(doc));
        assertEquals(View.VISIBLE, doc.findViewById(R.id.btnLock).getVisibility());
        // This back helper never finishes the callee, so the test finishes it as the back key
        // would before returning to the list.
        doc.finish();
        back(docs, doc);

        scan(docs, "SKL@D105");
        assertEquals("Doklad PR 0105 ešte nie je pripravený", toast());
        scan(docs, "SKL@D106");
        assertEquals("Doklad VY 0106 je už uzatvorený", toast());
        // A prefix for another module is refused by name, although D101 is a known document.
        scan(docs, "SN@D101");
        assertEquals("Čiarový kód obsahuje ID pre modul SN, očakáva sa modul SKL", toast());
        // None of these three refused scans started a screen; only the next scan, of an open
        // document, does.
        assertNull(shadowOf(docs).getNextStartedActivity());
        scan(docs, "SKL@D103");
        doc = front(docs, DocSklActivity.class);
        assertEquals("PR-0103 (3)", title(doc));
        // The open document has no lock button, unlike the ready one above, whose button is
        // visible.
        assertEquals(View.GONE, doc.findViewById(R.id.btnLock).getVisibility());
    }

    /** Before "Pokračovať" scans, row taps and closing are refused; the button starts storaging. */
    @Test
    public void startStoraging() throws Exception {
        DocSklActivity doc = open(mainWithData(), "PR 0101");
        scan(doc, "8580001000015");
        assertEquals("Najprv je potrebné stlačiť Pokračovať", toast());
        // All three refusals share one text, so the recorded toasts are cleared and the next
        // assertion can pass only on the toast from the row tap.
        ShadowToast.reset();
        tapRow(doc, "10001");
        assertEquals("Najprv je potrebné stlačiť Pokračovať", toast());
        ShadowToast.reset();
        shadowOf(doc).clickMenuItem(R.id.mnuDocSklDone);
        assertEquals("Najprv je potrebné stlačiť Pokračovať", toast());
        assertNull(shadowOf(doc).getNextStartedActivity());

        // Pressing the lock button starts storaging; the button then hides and the server reports
        // the document's changed state.
        doc.findViewById(R.id.btnLock).performClick();
        idle();
        assertEquals(View.GONE, doc.findViewById(R.id.btnLock).getVisibility());
        // Read from the server, so the change was sent and not only shown.
        assertEquals("PR 0101|A|2", get("skl.info?id=D101"));
        tapRow(doc, "10001");
        // Once storaging has started, a row tap shows the row popup with its new-record item
        // instead of the refusal.
        assertNotNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.mnuRowSklNew));
    }

    /** Rows in the chosen order, done rows only when shown, need/used/remainder by QuantityData. */
    @Test
    public void rows() {
        MainActivity main = mainWithData();
        DocSklActivity doc = open(main, "PR 0101");
        // The default order matches code order here.
        assertEquals("[10001, 10007, 10009]", rows(doc, R.id.textIditem).toString());
        // Visible views of the first line, joined: store, item, external value with row,
        // direction, barcode and name, then need 120 ks (10 kart), used 60 ks (5 kart) and
        // remainder 120 − 60 = 60 ks (5 kart), so one kart holds 12 ks.
        assertEquals("[HL 10001 (r.1) naskladniť 8580001000015 Mlieko polotučné 1,5 % 1 l 120 ks\n10 kart 60 ks\n5 kart 60 ks\n5 kart]",
                rows(doc, R.id.textStore, R.id.textIditem, R.id.textExtValueAndRow, R.id.textStoreInOut, R.id.textBarcode,
                        R.id.textName, R.id.textQuantityTempl, R.id.textQuantityUsed, R.id.textQuantityRemainder).subList(0, 1).toString());
        assertEquals("obj. 4711 (r.4)", rows(doc, R.id.textExtValueAndRow).get(2));

        shadowOf(doc).clickMenuItem(R.id.mnuDocSklOrderName);
        idle();
        assertEquals("[10007, 10001, 10009]", rows(doc, R.id.textIditem).toString());
        // Showing closed rows brings back 10002, a done row, placed in name order among the
        // others.
        shadowOf(doc).clickMenuItem(R.id.mnuDocSklShowClosed);
        idle();
        assertEquals("[10007, 10002, 10001, 10009]", rows(doc, R.id.textIditem).toString());
        assertEquals("PR 0101 (4)", title(doc));
        ListView view = doc.findViewById(R.id.listView);
        // The second line is 10002, and its remainder takes the done colour.
        assertEquals(ContextCompat.getColor(doc, R.color.quantity_done),
                ((TextView) view.getAdapter().getView(1, null, view).findViewById(R.id.textQuantityRemainder)).getCurrentTextColor());

        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(doc).getInt("DocSklOrderMode", -1));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(doc).getBoolean("DocSklShowClosed", false));
        // A newly opened document keeps the name order and the closed row, so both choices outlast
        // the screen.
        assertEquals("[10007, 10002, 10001, 10009]", rows(open(main, "PR 0101"), R.id.textIditem).toString());
    }

    /** A scanned GTIN opens the record with the barcode's quantity in its packing, else the remainder in base units. */
    @Test
    public void addRecordByScan() throws Exception {
        DocSklActivity doc = open(mainWithData(), "PR 0101");
        doc.findViewById(R.id.btnLock).performClick();
        idle();

        // This barcode carries a quantity: the proposal is 2 in the row's packing, shown as 24 ks;
        // 2 kart.
        scan(doc, "0108580001999111372");
        RowZActivity rowz = front(doc, RowZActivity.class);
        assertEquals("2", text(rowz, R.id.editQuantity));
        assertEquals("24 ks; 2 kart", text(rowz, R.id.textPackage).replace('\u00A0', ' '));
        rowz.findViewById(R.id.btnSave).performClick();
        idle();
        back(doc, rowz);
        // Used grows from 60 to 60 + 24 = 84 ks, and from 5 to 7 kart.
        assertEquals("84 ks\n7 kart", rows(doc, R.id.textQuantityUsed).get(0));

        // A plain GTIN carries no quantity, so the proposal is the remainder in base units: 120 −
        // 84 = 36 ks, which is 3 kart.
        scan(doc, "8580001999111");
        rowz = front(doc, RowZActivity.class);
        assertEquals("36", text(rowz, R.id.editQuantity));
        assertEquals("36 ks; 3 kart", text(rowz, R.id.textPackage).replace('\u00A0', ' '));
        rowz.findViewById(R.id.btnSave).performClick();
        idle();
        back(doc, rowz);
        // Saving 36 brings used up to the need of 120, so the row is done and drops out while
        // closed rows are hidden.
        assertEquals("[10007, 10009]", rows(doc, R.id.textIditem).toString());
        // The server's row data now contains 120, and the row's records end with the two new ones
        // of 24 and 36.
        assertTrue(get("skl.rows?id=D101&orderType=0").contains("\"qz\":\"120\""));
        assertTrue(get("skl.records?id=R101").endsWith("{\"id\":\"Z1001\",\"quantity\":\"24\"},{\"id\":\"Z1002\",\"quantity\":\"36\"}]}"));
    }

    /** Scan branches: a GTIN of two items asks for the item; a code without GTIN and an item not in the document are refused. */
    @Test
    public void scanBranches() {
        DocSklActivity doc = open(mainWithData(), "VY 0102");
        doc.findViewById(R.id.btnLock).performClick();
        idle();
        // A code without a GTIN is refused.
        scan(doc, "10L9\u001d17261231");
        assertEquals("Čiarový kód nemá GTIN", toast());
        // A known item with no row in VY 0102 is refused, and the toast gives its code and name.
        scan(doc, "8580001000015");
        assertEquals("V doklade nie je tovar\n10001 - Mlieko polotučné 1,5 % 1 l", toast());
        // This GTIN belongs to two items, so an item list opens to choose from.
        scan(doc, "8580001999913");
        ItemsActivity items = front(doc, ItemsActivity.class);
        ListView list = items.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        // Picks 10005 at whichever of the two positions it takes, because the list order is not
        // asserted.
        shadowOf(list).performItemClick("10005".equals(((RecItemBrief) list.getAdapter().getItem(0)).id) ? 0 : 1);
        back(doc, items);
        // Choosing the item opens the record screen for its row, proposing 10 for an issue.
        RowZActivity rowz = front(doc, RowZActivity.class);
        assertEquals("10005 10 VYSKLADNIŤ", text(rowz, R.id.textIditem) + " " + text(rowz, R.id.editQuantity) + " " + text(rowz, R.id.textInfo));
    }

    /** Record rules for a receive row: quantity, place for flag D (picked from the item's places), dates, the question above the remainder. */
    @Test
    public void recordChecks() throws Exception {
        DocSklActivity doc = open(mainWithData(), "PR 0101");
        doc.findViewById(R.id.btnLock).performClick();
        idle();

        // The new record proposes the row's remainder, 20, and the over-remainder question further
        // down is measured against it.
        RowZActivity rowz = rowMenu(doc, "10007", R.id.mnuRowSklNew);
        assertEquals("20", text(rowz, R.id.editQuantity));
        EditText quantity = rowz.findViewById(R.id.editQuantity);
        // Even with a valid quantity, the missing place is refused first.
        assertSaveRefused(rowz, "Zadajte miesto");
        // An empty, a negative and a four-decimal quantity are each refused in turn, and the
        // screen stays open each time.
        quantity.setText("");
        assertSaveRefused(rowz, "Zadajte množstvo");
        quantity.setText("-1");
        assertSaveRefused(rowz, "Množstvo musí byť kladné");
        quantity.setText("1,2345");
        assertSaveRefused(rowz, "Množstvo môže mať maximálne 3 desatiny");
        quantity.setText("25");
        // The place button lists the item's places; the second is tapped and copied into the place
        // field.
        rowz.findViewById(R.id.btnPlace).performClick();
        PlacesInActivity in = front(rowz, PlacesInActivity.class);
        assertEquals("[A-01-01, B-01-01]", rows(in, R.id.textPlace).toString());
        shadowOf((ListView) in.findViewById(R.id.listView)).performItemClick(1);
        back(rowz, in);
        assertEquals("B-01-01", text(rowz, R.id.editPlace));
        // 25 is above the remainder of 20, so saving asks before it stores the record.
        rowz.findViewById(R.id.btnSave).performClick();
        assertEquals("Zadané množstvo presiahlo zostatok 20.\nNaozaj si želáte uložiť tento záznam?",
                shadowOf(dialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        // Confirming stores the record and finishes the record screen.
        assertTrue(rowz.isFinishing());
        assertTrue(get("skl.records?id=R103").contains("\"quantity\":\"25\",\"place\":\"B-01-01\""));

        rowz = rowMenu(doc, "10009", R.id.mnuRowSklNew);
        ((EditText) rowz.findViewById(R.id.editPlace)).setText("P-01");
        EditText made = rowz.findViewById(R.id.editMade);
        EditText expire = rowz.findViewById(R.id.editExpire);
        // A malformed made date and then a malformed expiry date are refused, and after that a
        // made date later than the expiry date.
        made.setText("1.2.x");
        assertSaveRefused(rowz, "Dátum výroby nie je v formáte rr.mm.yyyy");
        made.setText("01.02.2025");
        expire.setText("x");
        assertSaveRefused(rowz, "Dátum spotreby nie je v formáte rr.mm.yyyy");
        expire.setText("31.01.2025");
        assertSaveRefused(rowz, "Dátum výroby je po dátume spotreby");
        expire.setText("01.02.2026");
        rowz.findViewById(R.id.btnSave).performClick();
        idle();
        // The server holds the dates as year-month-day, with 01.02.2025 stored as 2025-02-01, next
        // to the proposed quantity of 10.
        assertTrue(get("skl.records?id=R104").contains("\"quantity\":\"10\",\"place\":\"P-01\",\"made\":\"2025-02-01\",\"expire\":\"2026-02-01\""));
    }

    /** One record opens directly and is changed; with two a picker is shown, and the chosen one is deleted. */
    @Test
    public void editAndDeleteRecord() throws Exception {
        DocSklActivity doc = open(mainWithData(), "SKL2025001 PR-0103");
        // 10010 has no records, so edit only shows a toast, and rowMenu returns null because no
        // screen started.
        rowMenu(doc, "10010", R.id.mnuRowSklEdit);
        assertEquals("Neexistuje žiaden záznam", toast());

        // With exactly one record, edit opens it directly.
        RowZActivity rowz = rowMenu(doc, "10012", R.id.mnuRowSklEdit);
        assertEquals("5 A-02-01 F3", text(rowz, R.id.editQuantity) + " " + text(rowz, R.id.editPlace) + " " + text(rowz, R.id.editBatch));
        // Saving data that has not changed is refused.
        assertSaveRefused(rowz, "Žiaden údaj sa nezmenil");
        ((EditText) rowz.findViewById(R.id.editQuantity)).setText("6");
        rowz.findViewById(R.id.btnSave).performClick();
        idle();
        back(doc, rowz);

        rowz = rowMenu(doc, "10012", R.id.mnuRowSklNew);
        assertEquals("6", text(rowz, R.id.editQuantity));
        ((EditText) rowz.findViewById(R.id.editQuantity)).setText("4");
        ((EditText) rowz.findViewById(R.id.editPlace)).setText("B-01-02");
        rowz.findViewById(R.id.btnSave).performClick();
        idle();
        back(doc, rowz);
        // The row now has two records, 6 + 4, so used reads 10 ks.
        assertEquals("10 ks", rows(doc, R.id.textQuantityUsed).get(indexOf(doc, "10012")));

        tapRow(doc, "10012");
        // With two records, edit shows a picker instead of opening one.
        popup(R.id.mnuRowSklEdit);
        AlertDialog picker = dialog();
        assertEquals("Výber záznamu", shadowOf(picker).getTitle().toString());
        // The second entry is the new 4 ks record at B-01-02.
        assertEquals("4 ks --> B-01-02", shadowOf(picker).getItems()[1].toString().replace('\u00A0', ' '));
        shadowOf(picker).clickOnItem(1);
        idle();
        rowz = front(doc, RowZActivity.class);
        rowz.findViewById(R.id.btnDelete).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        back(doc, rowz);
        // After the delete only Z124, 6 at A-02-01, is left on the server.
        assertEquals("{\"count\":1,\"rows\":[{\"id\":\"Z124\",\"quantity\":\"6\",\"place\":\"A-02-01\",\"batch\":\"F3\"}]}",
                get("skl.records?id=R125"));
    }

    /** Clearing a row's records after the question. */
    @Test
    public void clearRow() throws Exception {
        DocSklActivity doc = open(mainWithData(), "SKL2025001 PR-0103");
        tapRow(doc, "10009");
        popup(R.id.mnuRowSklClear);
        assertEquals("Naozaj si želáte zmazať záznamy riadka?", shadowOf(dialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        // After the confirmation the server holds no records for the row, and used on the row
        // drops to 0 ks.
        assertEquals("{\"count\":0}", get("skl.records?id=R121"));
        assertEquals("0 ks", rows(doc, R.id.textQuantityUsed).get(indexOf(doc, "10009")));
    }

    /** Places of a receive row (used, free, a place's goods) and of an issue row (lots with expiry percent). */
    @Test
    public void placesOfItem() {
        DocSklActivity doc = open(mainWithData(), "SKL2025001 PR-0103");
        ListView list = doc.findViewById(R.id.listView);
        // Calls the long-click listener directly with a null view; for this row it opens the
        // receive places.
        list.getOnItemLongClickListener().onItemLongClick(list, null, indexOf(doc, "10009"), 0);
        PlacesInActivity in = front(doc, PlacesInActivity.class);
        assertEquals("Miesta príjmu (2)", title(in));
        assertEquals("[A-02-01 20 ks, B-01-01 6 ks]", rows(in, R.id.textPlace, R.id.textQuantity).toString());
        // Tapping a place shows a dialog of the goods stored there, listed under the store.
        shadowOf((ListView) in.findViewById(R.id.listView)).performItemClick(0);
        idle();
        assertEquals("Miesto A-02-01", shadowOf(dialog()).getTitle().toString());
        String goods = shadowOf(dialog()).getMessage().toString().replace('\u00A0', ' ');
        assertTrue(goods, goods.startsWith("Sklad HL\n10002 Jogurt biely 150 g\n96 ks\n\n10004 Káva zrnková 1 kg\n30 ks"));
        // The free-places button swaps the list for another set of places.
        in.findViewById(R.id.btnPlacesFree).performClick();
        idle();
        assertEquals("[B-01-02, B-02-01, P-01]", rows(in, R.id.textPlace).toString());

        // Closed rows are shown so that the second 10009 line exists and can be tapped.
        shadowOf(doc).clickMenuItem(R.id.mnuDocSklShowClosed);
        idle();
        tapRow(doc, "10009", 1);
        popup(R.id.mnuRowSklPlaces);
        PlacesOutActivity out = front(doc, PlacesOutActivity.class);
        assertEquals("Minimálna expirácia 60%", text(out, R.id.textExpireInfo));
        // Each lot gives place, quantity, lot and expiry percent; the first lot, at −2%, is below
        // the 60% minimum shown above.
        assertEquals("[B-01-01 6 ks L4 -2%, A-02-01 20 ks L5 91%]",
                rows(out, R.id.textPlace, R.id.textQuantity, R.id.textBatch, R.id.textPercent).toString());
        ListView places = out.findViewById(R.id.listView);
        View expired = places.getAdapter().getView(0, null, places);
        // The expired lot's date takes the error colour and its percent the low colour.
        assertEquals(ContextCompat.getColor(out, R.color.date_error), ((TextView) expired.findViewById(R.id.textExpire)).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(out, R.color.expire_percent_low), ((TextView) expired.findViewById(R.id.textPercent)).getCurrentTextColor());
        shadowOf(places).performItemClick(0);
        // Tapping a lot does not close this list when it was opened from the row popup.
        assertFalse(out.isFinishing());
    }

    /** The place button picks an issue place from the lots; the record goes out with the row's sign. */
    @Test
    public void pickPlace() throws Exception {
        DocSklActivity doc = open(mainWithData(), "VY 0104");
        RowZActivity rowz = rowMenu(doc, "10007", R.id.mnuRowSklNew);
        // The issue row proposes 5.
        assertEquals("5", text(rowz, R.id.editQuantity));
        rowz.findViewById(R.id.btnPlace).performClick();
        PlacesOutActivity out = front(rowz, PlacesOutActivity.class);
        // Only places appear: the percent view is not visible here, and rows skips views that are
        // not visible.
        assertEquals("[A-01-01, B-01-01]", rows(out, R.id.textPlace, R.id.textPercent).toString());
        shadowOf((ListView) out.findViewById(R.id.listView)).performItemClick(1);
        back(rowz, out);
        assertEquals("B-01-01", text(rowz, R.id.editPlace));
        rowz.findViewById(R.id.btnSave).performClick();
        idle();
        // The stored record is −5, the entered 5 with the issue row's sign.
        assertTrue(get("skl.records?id=R131").endsWith("{\"id\":\"Z1001\",\"quantity\":\"-5\",\"place\":\"B-01-01\"}]}"));
    }

    /** An unknown GTIN scanned in the document is assigned to a chosen item with a packing, then opens its row. */
    @Test
    public void assignUnknownGtin() throws Exception {
        DocSklActivity doc = open(mainWithData(), "SKL2025001 PR-0103");
        // An unknown GTIN asks whether it should be assigned to an item.
        scan(doc, "8580001999005");
        assertEquals("Nenájdený tovar s čiarovým kódom 8580001999005.\nŽeláte si čiarový kód prideliť k tovaru?",
                shadowOf(dialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        ItemsActivity items = front(doc, ItemsActivity.class);
        ListView list = items.findViewById(R.id.listView);
        // The loop finds the line of 10009 in the item list, since its position is not fixed.
        int i = 0;
        while (!"10009".equals(((RecItemBrief) list.getAdapter().getItem(i)).id)) i++;
        shadowOf(list).performItemClick(i);
        back(doc, items);
        AlertDialog packing = dialog();
        assertEquals("Prideliť pre", shadowOf(packing).getTitle().toString());
        // Chooses the second packing offered.
        shadowOf(packing).clickOnItem(1);
        idle();
        assertEquals("Čiarový kód bol pridelený a odoslaný", toast());
        // The server's barcode list now links the GTIN to 10009.
        assertTrue(get("barcodes").contains("{\"c\":\"10009\",\"b\":\"8580001999005\",\"p\":\"A\"}"));

        // The same GTIN now resolves to 10009 and proposes 12, which is one kart of 12 ks.
        scan(doc, "8580001999005");
        RowZActivity rowz = front(doc, RowZActivity.class);
        assertEquals("10009 12", text(rowz, R.id.textIditem) + " " + text(rowz, R.id.editQuantity));
        assertEquals("12 ks; 1 kart", text(rowz, R.id.textPackage).replace('\u00A0', ' '));
    }

    /** Closing after the question; the list no longer shows the document. */
    @Test
    public void closeDocument() throws Exception {
        DocSklActivity doc = open(mainWithData(), "VY 0104");
        shadowOf(doc).clickMenuItem(R.id.mnuDocSklDone);
        assertEquals("Uzatvorený doklad už nebude zobrazený v žiadnom kolektore.\nNaozaj si želáte uzatvoriť doklad?",
                shadowOf(dialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Uzatvorenie dokladu prebehlo úspešne", toast());
        back(docs, doc);
        // After going back, the list that docs points to no longer has VY 0104.
        assertEquals("[PR 0101, VY 0102, SKL2025001 PR-0103]", rows(docs, R.id.textDoc).toString());
        // The server reports the document's changed state after closing.
        assertEquals("VY 0104|B|3", get("skl.info?id=D104"));
    }

    // ----- steps of a user -----

    /** The screen that {@code from} started comes to the front; {@code from} pauses, as on a device. */
    private <T extends Activity> T front(Activity from, Class<T> type) {
        // next hands over the started screen of the given type.
        T started = next(from, type);
        // add returns false for a screen that is already paused, so a second front from the same
        // screen does not pause it again.
        if (paused.add(from)) InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
        return started;
    }

    /** A finished screen goes away and hands its result back; the caller resumes. */
    private void back(Activity caller, Activity callee) {
        // The callee is paused here unless it already was, such as a screen left after it had
        // started another.
        if (paused.add(callee)) InstrumentationRegistry.getInstrumentation().callActivityOnPause(callee);
        finishInto(caller, callee);
        // remove returns true only for a caller that front or back paused, so a screen that is
        // already running is not resumed a second time.
        if (paused.remove(caller)) InstrumentationRegistry.getInstrumentation().callActivityOnResume(caller);
        // Lets work queued by the resumed caller, such as a reload, settle before the next
        // assertion.
        idle();
    }

    /** "RS funkcie" → "Šaržovanie". */
    private DocsSklActivity docs(MainActivity main) {
        // The start screen's popup leads to the list.
        function(main, "RS funkcie");
        popup(R.id.mnuDocRsSarzovanie);
        // Stores the new list screen in docs as well as returning it, because open and the tests
        // go back to it.
        return docs = front(main, DocsSklActivity.class);
    }

    /** Opens a document by tapping its line in the list. */
    private DocSklActivity open(MainActivity main, String number) {
        docs(main);
        // Taps the line whose document text equals number, by its index in what rows reads.
        shadowOf((ListView) docs.findViewById(R.id.listView)).performItemClick(rows(docs, R.id.textDoc).indexOf(number));
        idle();
        // The tapped line starts the document screen, which front brings forward while it pauses
        // the list.
        return front(docs, DocSklActivity.class);
    }

    private static int indexOf(DocSklActivity doc, String item) {
        return rows(doc, R.id.textIditem).indexOf(item);
    }

    private static void tapRow(DocSklActivity doc, String item) {
        tapRow(doc, item, 0);
    }

    /** Taps the n-th shown row of the item. */
    private static void tapRow(DocSklActivity doc, String item, int nth) {
        List<String> items = rows(doc, R.id.textIditem);
        int i = items.indexOf(item);
        // Each pass searches after the last match and adds the offset back; for items [10009,
        // 10010, 10009] and nth 1, i goes from 0 to indexOf 1 in the sublist [10010, 10009], plus
        // 0 + 1, which gives 2.
        for (int k = 0; k < nth; k++) i = items.subList(i + 1, items.size()).indexOf(item) + i + 1;
        shadowOf((ListView) doc.findViewById(R.id.listView)).performItemClick(i);
        idle();
    }

    /** The row's popup item that opens the record screen (null when none opened). */
    private RowZActivity rowMenu(DocSklActivity doc, String item, int menuId) {
        tapRow(doc, item);
        popup(menuId);
        // Checks for a started screen first, so a popup item that only shows a toast or a picker
        // returns null.
        return shadowOf(doc).peekNextStartedActivity() == null ? null : front(doc, RowZActivity.class);
    }

    /**
     * Save counts as refused when the given toast appears and the record screen stays open.
     */
    private static void assertSaveRefused(RowZActivity rowz, String message) {
        rowz.findViewById(R.id.btnSave).performClick();
        idle();
        assertEquals(message, toast());
        assertFalse(rowz.isFinishing());
    }

    /** The texts of the given views in each line of the screen's list, joined by spaces. */
    private static List<String> rows(Activity activity, int... ids) {
        ListView list = activity.findViewById(R.id.listView);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View line = list.getAdapter().getView(i, null, list);
            StringBuilder sb = new StringBuilder();
            for (int id : ids) {
                TextView t = line.findViewById(id);
                // Hidden views add nothing, not even a separating space, so lines whose optional
                // fields are hidden compare as shorter strings.
                if (t.getVisibility() != View.VISIBLE) continue;
                // No-break spaces become plain spaces, so the expected strings can be written with
                // ordinary spaces.
                sb.append(sb.length() > 0 ? " " : "").append(t.getText().toString().replace('\u00A0', ' '));
            }
            out.add(sb.toString());
        }
        return out;
    }

    /** What the stand-in answers to a GET. */
    private String get(String call) throws Exception {
        // Calls the server on the loopback address at the port the test setup gives, under the
        // collector path.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/tangram/collector/" + call).openConnection();
        // On a status other than 200 the error stream is read, so the body comes back whatever the
        // status.
        try (InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream();
             java.util.Scanner s = new java.util.Scanner(in, "UTF-8")) {
            // The \A delimiter makes the whole stream one token, so next returns the full body; an
            // empty body leaves no token and next throws.
            return s.useDelimiter("\\A").next();
        }
    }
}
