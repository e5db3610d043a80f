/*
 * Robolectric tests that drive the document-from-request flow through the screens: pick a request
 * type, open a request, record rows by scan or row menu, edit the head, send and delete. Each test
 * starts from mainWithData, reaches the document screen through heads and load, and checks results
 * three ways: list rows read back through their adapter, the local database through sql, and HTTP
 * answers of the test server through get. The helpers depend on call order: heads must open the
 * request list before load taps a position, and save must follow scanRow or menuRow so the record
 * screen is handed back and paused. Read-back text has non-breaking spaces turned into spaces and
 * newlines into "; ", which is why several expected strings contain "; ".
 */
package sk.norbenex.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import sk.norbenex.collector.data.RecHead;
import sk.norbenex.collector.data.RecRow;
import sk.norbenex.collector.data.RecTemplRow;

public class TemplDocTest extends AppTest {

    /**
     * Positions of the request types in the "Nový doklad podľa" choice dialog, passed straight to
     * clickOnItem, so they must follow that dialog's item order.
     */
    private static final int OBP = 0, OBV = 1, EXT = 2;

    /** Type OBP, its open requests listed; a tap stores the document, locks the request and opens it. */
    @Test
    public void newDocFromRequest() throws Throwable {
        MainActivity main = mainWithData();
        TemplHeadsActivity heads = heads(main, OBP);
        // The count in the title is the number of open requests the server lists, two here.
        assertEquals("Prijaté objednávky (2)", title(heads));
        assertEquals("OP 24/0001", text(row(list(heads), 0), R.id.textCode));

        shadowOf(list(heads)).performItemClick(0);
        idle();
        DocTemplActivity doc = next(heads, DocTemplActivity.class);
        // Opening the document finishes the request list, so Back does not return to it.
        assertTrue(heads.isFinishing());
        // The count 3 matches the three request rows copied into the local database, checked just
        // below.
        assertEquals("Výdaj 1/" + today() + " (3)", title(doc));
        assertEquals("podľa OP 24/0001", text(doc, R.id.textTemplate));
        assertEquals("Potraviny Novák s.r.o.", text(doc, R.id.textTemplNotice));
        assertEquals(3, sql(doc).loadTemplRowsCount("OBP-0001"));

        // Creating the document locks OBP-0001 on the server, so it disappears from the open list
        // while OBP-0002 stays.
        String open = get("templ.heads?type=OBP");
        assertFalse(open, open.contains("OBP-0001"));
        assertTrue(open, open.contains("OBP-0002"));
    }

    /** Request rules: scanned TYPE@id, wrong module or unlisted id, an unsent local copy, an empty list. */
    @Test
    public void requestScanAndRefusals() throws Throwable {
        MainActivity main = mainWithData();
        TemplHeadsActivity heads = heads(main, OBP);
        // A scanned request code has the form TYPE@id; the type must match the module of the list
        // that is open.
        scan(heads, "OBV@OBV-0001");
        assertEquals("Čiarový kód obsahuje ID pre modul OBV, očakáva sa modul OBP", toast());
        scan(heads, "OBP@OBP-0009");
        assertEquals("Požiadavka s ID OBP-0009 nie je v zozname", toast());
        scan(heads, "OBP@OBP-0002");
        DocTemplActivity doc = next(heads, DocTemplActivity.class);
        // rows prefixes each store with its item code, so every entry reads "item store".
        assertEquals("[10002 KE, 10004 HL]", rows(doc, R.id.textStore).toString());

        // the request is offered again while its local copy is unsent: refused
        get("templ.unlock?type=OBP&id=OBP-0002");
        // After the server unlock, OBP-0002 is listed again at position 1, but its local copy is
        // still unsent.
        heads = heads(main, OBP);
        shadowOf(list(heads)).performItemClick(1);
        idle();
        assertEquals("Požiadavka už je v kolektore rozpracovaná", shadowOf(dialog()).getMessage().toString());
        // The refusal is a dialog, and no screen is started.
        assertNull(shadowOf(heads).getNextStartedActivity());

        get("templ.lock?type=OBV&id=OBV-0001&client=COLLECTOR.INY");
        get("templ.lock?type=OBV&id=OBV-0002&client=COLLECTOR.INY");
        // Both OBV requests are now locked by another client, so choosing OBV finds an empty list
        // and only shows a toast.
        function(main, "Nový doklad podľa");
        shadowOf(dialog()).clickOnItem(OBV);
        idle();
        assertEquals("Zoznam požiadaviek je prázdny", toast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** The template document opens from "Zoznam dokladov". */
    @Test
    public void openFromDocList() throws Throwable {
        load(mainWithData(), OBP, 0);
        // The main screen is fetched again because load has moved the flow to the document screen.
        MainActivity main = main();
        function(main, "Zoznam dokladov");
        DocsActivity docs = next(main, DocsActivity.class);
        // None of the three request rows is done yet.
        assertEquals("vybavené: 0 z 3", text(row(list(docs), 0), R.id.textFetchInfo));
        shadowOf(list(docs)).performItemClick(0);
        DocTemplActivity doc = next(docs, DocTemplActivity.class);
        assertEquals("Výdaj 1/" + today() + " (3)", title(doc));
    }

    /** A scan opens the row's record with the remainder or the barcode's weight; kg rows are done from 75 %. */
    @Test
    public void recordByScan() throws Throwable {
        DocTemplActivity doc = load(mainWithData(), OBP, 0);
        scan(doc, "8580001000022");
        // Item 10002 is a known item but has no row in this request, so the scan is refused and
        // named.
        assertEquals("V požiadavke nie je tovar\n10002 - Jogurt biely 150 g", toast());

        // This weight barcode yields 1,25 as the offered quantity instead of the row's remainder.
        RowActivity row = scanRow(doc, "2345670012501");
        assertEquals("1,25", text(row, R.id.editQuantityBase));
        save(doc, row);
        // Entries read "item used/remainder"; row 10001 shows two lines, joined by "; ".
        assertEquals("[10005 0 ks/10 ks, 10001 0 ks; 0 kart/24 ks; 2 kart, 10003 1,25 kg/1,25 kg]", quantities(doc));

        row = scanRow(doc, "8580001000015");
        // A plain barcode offers the whole remainder of its row, 24 here.
        assertEquals("24", text(row, R.id.editQuantityBase));
        save(doc, row);
        save(doc, scanRow(doc, "2345670007508"));
        // After the second weight record and the full 24, rows 10001 and 10003 count as done and
        // leave the list.
        assertEquals("[10005 0 ks/10 ks]", quantities(doc));
        assertEquals("Výdaj 1/" + today() + " (1)", title(doc));
    }

    /** New records from the row menu, edit (up to remainder + own quantity) or delete a chosen one, delete all. */
    @Test
    public void rowRecords() throws Throwable {
        DocTemplActivity doc = load(mainWithData(), OBP, 0);
        rowMenu(doc, 0, R.id.mnuRowTemplEdit);
        // Editing needs an existing record; the row has none yet.
        assertEquals("Neexistuje žiaden záznam", toast());

        RowActivity row = menuRow(doc, 0, R.id.mnuRowTemplNew);
        assertEquals("10", text(row, R.id.editQuantityBase));
        type(row, "4");
        save(doc, row);
        row = menuRow(doc, 0, R.id.mnuRowTemplNew);
        // The first record took 4 of 10, so a new one is offered the remaining 6.
        assertEquals("6", text(row, R.id.editQuantityBase));
        type(row, "2");
        save(doc, row);
        // Used is the sum of the row's records, 4 + 2 = 6.
        assertEquals("6 ks", first(quantities(doc)));

        rowMenu(doc, 0, R.id.mnuRowTemplEdit);
        // Item 1 of the record choice is the record of 2, as the offered quantity below shows.
        shadowOf(dialog()).clickOnItem(1);
        idle();
        row = next(doc, RowActivity.class);
        assertEquals("2", text(row, R.id.editQuantityBase));
        type(row, "9");
        row.findViewById(R.id.btnSave).performClick();
        // The limit is the remainder plus the record's own quantity: 10 − 6 = 4 left, plus 2,
        // gives 6; typing 9 exceeds it and asks for confirmation.
        assertEquals("Zadané množstvo presiahlo zostatok 6.\nNaozaj si želáte uložiť tento záznam?",
                shadowOf(dialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        finishInto(doc, row);
        pause(row);
        // Confirmed, the record becomes 9, so used is 4 + 9 = 13.
        assertEquals("13 ks", first(quantities(doc)));

        rowMenu(doc, 0, R.id.mnuRowTemplEdit);
        // Item 0 is the record of 4; deleting it leaves 9.
        shadowOf(dialog()).clickOnItem(0);
        idle();
        row = next(doc, RowActivity.class);
        row.findViewById(R.id.btnDelete).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        finishInto(doc, row);
        assertEquals("9 ks", first(quantities(doc)));

        // This menu item deletes every record of the row after one confirmation.
        rowMenu(doc, 0, R.id.mnuRowTemplDelete);
        assertEquals("Naozaj si želáte zmazať záznamy riadka?", shadowOf(dialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("0 ks", first(quantities(doc)));
        assertEquals(0, sql(doc).loadRowsCount("OBP-0001"));
    }

    /** Close a row (it leaves the list, scans refuse it), reopen it; a done row can't be closed. */
    @Test
    public void closeRow() throws Throwable {
        DocTemplActivity doc = load(mainWithData(), OBP, 0);
        // Saving the full 24 makes row 10001 done, so it is hidden from the default list.
        save(doc, scanRow(doc, "8580001000015"));
        rowMenu(doc, 0, R.id.mnuRowTemplClose);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Row 10005 is now closed and 10001 done, so only 10003 stays listed.
        assertEquals("[10003]", rows(doc, R.id.textIditem).toString());
        scan(doc, "8580001000053");
        // A scan of the closed row's item is refused instead of opening a record.
        assertEquals("Uzatvorený riadok už nie je možné zmeniť", toast());

        shadowOf(doc).clickMenuItem(R.id.mnuDocTemplShowClosed);
        // Showing closed rows brings back both the closed and the done row in the original order.
        assertEquals("[10005, 10001, 10003]", rows(doc, R.id.textIditem).toString());
        rowMenu(doc, 1, R.id.mnuRowTemplClose);
        assertEquals("Riadok už je vybavený", toast());
        // Closing an already closed row offers to reopen it instead.
        rowMenu(doc, 0, R.id.mnuRowTemplClose);
        assertEquals("Naozaj si želáte označiť riadok za neuzatvorený?", shadowOf(dialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, sql(doc).loadTemplClosedCount("OBP-0001"));
        // The reopened row accepts a scan and a saved record again.
        save(doc, scanRow(doc, "8580001000053"));
    }

    /** Stock places of the row's item (issue: places out, receipt: places in, also to pick a record's place) and its detail. */
    @Test
    public void placesAndDetail() throws Throwable {
        MainActivity main = mainWithData();
        DocTemplActivity doc = load(main, OBP, 0);
        // Row 1 of an issue request is item 10001; its places are places out.
        rowMenu(doc, 1, R.id.mnuRowSklPlaces);
        PlacesOutActivity out = next(doc, PlacesOutActivity.class);
        assertEquals("[A-01-01, X-01]", rows(out, R.id.textPlace).toString());

        rowMenu(doc, 1, R.id.mnuRowSklItemDetail);
        assertEquals("Tovar 10001", shadowOf(dialog()).getTitle().toString());
        // The detail dialog names the item in its title and includes its barcode in the message.
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("8580001999111"));

        // A receipt request opens the places in for the same kind of row.
        doc = load(main, OBV, 0);
        rowMenu(doc, 1, R.id.mnuRowSklPlaces);
        PlacesInActivity in = next(doc, PlacesInActivity.class);
        assertEquals("[A-02-01, B-01-01]", rows(in, R.id.textPlace).toString());

        // a receipt record of a flag-D item takes its place from the places in
        RowActivity row = scanRow(doc, "8580001000091");
        // The record takes its contract from the request row.
        assertEquals("Z2024-01 Rekonštrukcia skladu", text(row, R.id.editContract));
        row.findViewById(R.id.btnSave).performClick();
        // Saving without a place is refused for this item.
        assertEquals("Zadajte miesto", toast());
        row.findViewById(R.id.btnPlace).performClick();
        in = next(row, PlacesInActivity.class);
        // Position 1 picks B-01-01, which is handed back to the record screen.
        shadowOf(list(in)).performItemClick(1);
        finishInto(row, in);
        save(doc, row);
        // The saved record keeps the chosen place, the row's contract and the id of the request
        // row it belongs to.
        RecRow rec = sql(doc).loadRows("OBV-0001", "rownum asc").get(0);
        assertEquals("B-01-01 Z2024-01 T0301", rec.place + " " + rec.contract + " " + rec.idtempl);
    }

    /** The head's number, category (EXT: any), external number and notice; OBP keeps category B. */
    @Test
    public void editHead() throws Throwable {
        MainActivity main = mainWithData();
        TemplHeadsActivity heads = heads(main, EXT);
        // Opening an EXT request first asks for a category; item 2 gives the "Univerzál" title.
        shadowOf(list(heads)).performItemClick(0);
        shadowOf(dialog()).clickOnItem(2);
        idle();
        DocTemplActivity doc = next(heads, DocTemplActivity.class);
        assertEquals("Univerzál 1/" + today() + " (2)", title(doc));

        shadowOf(doc).clickMenuItem(R.id.mnuDocTemplHead);
        HeadActivity head = next(doc, HeadActivity.class);
        // The store button is disabled on this head screen.
        assertFalse(head.findViewById(R.id.btnStore).isEnabled());
        ((EditText) head.findViewById(R.id.editDocnum)).setText("7");
        ((EditText) head.findViewById(R.id.editExtdoc)).setText("DL-55");
        ((EditText) head.findViewById(R.id.editNotice)).setText("Poznámka");
        head.findViewById(R.id.btnCategory).performClick();
        shadowOf(dialog()).clickOnItem(0);
        head.findViewById(R.id.btnSave).performClick();
        finishInto(doc, head);
        // The new number and category A change the title to "Príjem 7".
        assertEquals("Príjem 7/" + today() + " (2)", title(doc));
        assertEquals("Poznámka", text(doc, R.id.textHeadNotice));
        RecHead saved = sql(doc).loadHead("EXT-0001");
        assertEquals("A DL-55", saved.category + " " + saved.extdoc);

        doc = load(main, OBP, 0);
        shadowOf(doc).clickMenuItem(R.id.mnuDocTemplHead);
        head = next(doc, HeadActivity.class);
        // For OBP the category stays fixed and the external number cannot be edited.
        assertFalse(head.findViewById(R.id.btnCategory).isEnabled());
        assertFalse(head.findViewById(R.id.editExtdoc).isEnabled());
        head.findViewById(R.id.btnSave).performClick();
        // Saving an unchanged head is refused.
        assertEquals("Žiaden údaj sa nezmenil", toast());
        ((EditText) head.findViewById(R.id.editDocnum)).setText("7");
        head.findViewById(R.id.btnSave).performClick();
        // Number 7 is already taken by the EXT document saved above, so the number is refused.
        assertEquals("Doklad s číslom 7 už existuje", toast());
    }

    /** Import.doc with the records linked to the request rows; the request is processed, the document sent. */
    @Test
    public void sendDoc() throws Throwable {
        DocTemplActivity doc = load(mainWithData(), OBP, 0);
        shadowOf(doc).clickMenuItem(R.id.mnuDocTemplSend);
        // A document without records cannot be sent.
        assertEquals("Doklad ešte nemá žiaden záznam", toast());

        save(doc, scanRow(doc, "2345670012501"));
        shadowOf(doc).clickMenuItem(R.id.mnuDocTemplSend);
        // The recorded weight does not make any row done, so all three are reported as unfinished
        // and the send needs confirmation.
        assertEquals("V doklade sú nevybavené riadky, počet: 3.\nNaozaj si želáte odoslať doklad 1?",
                shadowOf(dialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Odoslanie dokladu prebehlo úspešne", toast());
        String xml = server.importedDoc("OBP-0001");
        assertTrue(xml, xml.contains("<type>OBP</type>"));
        // The sent record names the request row it fulfils, with a dot as decimal separator.
        assertTrue(xml, xml.contains("<idtempl>T0102</idtempl><item>10003</item><quantity>1.25</quantity><centre>200</centre>"));
        // Once the import is processed, the server has no rows left for the request.
        assertEquals("{\"count\":0}", get("templ.rows?type=OBP&id=OBP-0001"));
        assertTrue(sql(doc).loadHead("OBP-0001").sent);

        scan(doc, "8580001000015");
        // A sent document refuses further scans, and a second send starts with a different
        // warning.
        assertEquals("Odoslaný doklad už nie je možné zmeniť", toast());
        shadowOf(doc).clickMenuItem(R.id.mnuDocTemplSend);
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Doklad už bol odoslaný."));
    }

    /** Delete all records, then the unsent document, which unlocks the request. */
    @Test
    public void deleteRecordsAndDoc() throws Throwable {
        DocTemplActivity doc = load(mainWithData(), OBP, 0);
        save(doc, scanRow(doc, "8580001000015"));
        shadowOf(doc).clickMenuItem(R.id.mnuDocTemplDeleteRows);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Deleting all records returns the title count to all three rows.
        assertEquals(0, sql(doc).loadRowsCount("OBP-0001"));
        assertEquals("Výdaj 1/" + today() + " (3)", title(doc));

        shadowOf(doc).clickMenuItem(R.id.mnuDocTemplDeleteDoc);
        assertEquals("Doklad ešte nebol odoslaný.\nNaozaj si želáte zmazať doklad 1?", shadowOf(dialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Doklad bol zmazaný", toast());
        assertTrue(doc.isFinishing());
        // Deleting the unsent document removes it locally and gives the request back to the open
        // list.
        assertEquals(DataSql.STATUS_NOT_EXISTS, sql(doc).loadDocStatus("OBP-0001"));
        assertTrue(get("templ.heads?type=OBP").contains("OBP-0001"));
    }

    /** Order, closed rows and details, remembered in the preferences for the next opening. */
    @Test
    public void listOptions() throws Throwable {
        DocTemplActivity doc = load(mainWithData(), OBP, 0);
        // The default order follows the request rows.
        assertEquals("[10005, 10001, 10003]", rows(doc, R.id.textIditem).toString());
        shadowOf(doc).clickMenuItem(R.id.mnuDocTemplOrderWeight);
        // Ordering by weight puts the heaviest row first; its weight and row number read "3 kg
        // (r.2)".
        assertEquals("[10003, 10001, 10005]", rows(doc, R.id.textIditem).toString());
        assertEquals("3 kg (r.2)", first(rows(doc, R.id.textWeightAndRow)));
        shadowOf(doc).clickMenuItem(R.id.mnuDocTemplOrderCode);
        assertEquals("[10001, 10003, 10005]", rows(doc, R.id.textIditem).toString());
        shadowOf(doc).clickMenuItem(R.id.mnuDocTemplOrderR);

        // With the last order chosen, the done row 10001 leaves the list after saving its full
        // quantity.
        save(doc, scanRow(doc, "8580001000015"));
        assertEquals("[10003, 10005]", rows(doc, R.id.textIditem).toString());
        shadowOf(doc).clickMenuItem(R.id.mnuDocTemplShowClosed);
        shadowOf(doc).clickMenuItem(R.id.mnuDocTemplShowDetails);
        assertEquals(View.GONE, doc.findViewById(R.id.textTemplate).getVisibility());

        // A fresh start with the same intent restores order, shown closed rows and hidden details
        // from the preferences.
        DocTemplActivity again = start(DocTemplActivity.class, doc.getIntent());
        assertEquals("[10001, 10003, 10005]", rows(again, R.id.textIditem).toString());
        assertEquals(View.GONE, again.findViewById(R.id.textTemplate).getVisibility());
        // The last chosen order mode is stored under this key as 3.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(doc).getInt("DocTemplOrderMode", 0));
    }

    /** The contract filter narrows the list and the rows a scan may use. */
    @Test
    public void contractFilter() throws Throwable {
        MainActivity main = mainWithData();
        DocTemplActivity doc = load(main, OBP, 0);
        // The contract filter is hidden for an OBP document.
        assertEquals(View.GONE, doc.findViewById(R.id.btnFilterContract).getVisibility());

        doc = load(main, OBV, 1);
        doc.findViewById(R.id.btnFilterContract).performClick();
        // Item 2 of the contract choice is Z2024-02, which leaves only item 10007 listed.
        shadowOf(dialog()).clickOnItem(2);
        assertEquals("[10007]", rows(doc, R.id.textIditem).toString());
        assertEquals("Zákazka: Z2024-02 Dodávka pre mesto Trenčín", text(doc, R.id.textFilterContract));
        scan(doc, "8580001000121");
        // With the filter set, a scan of an item outside that contract is refused, naming the
        // contract.
        assertEquals("V požiadavke pre zákazku Z2024-02 Dodávka pre mesto Trenčín nie je tovar\n10012 - Farba biela interiérová 5 l", toast());
    }

    /** Mend: deleting a row's records alone hands the change back, so the list of documents shows new counts. */
    @Test
    public void deleteRowRecordsRefreshesDocList() throws Throwable {
        DocTemplActivity doc = load(mainWithData(), OBP, 0);
        save(doc, scanRow(doc, "8580001000015"));
        MainActivity main = main();
        function(main, "Zoznam dokladov");
        DocsActivity docs = next(main, DocsActivity.class);
        // Saving the full 24 for 10001 makes one of three rows done.
        assertEquals("vybavené: 1 z 3", text(row(list(docs), 0), R.id.textFetchInfo));

        shadowOf(list(docs)).performItemClick(0);
        doc = next(docs, DocTemplActivity.class);
        // Closed rows are shown so the done row 10001 can be reached at position 1.
        shadowOf(doc).clickMenuItem(R.id.mnuDocTemplShowClosed);
        rowMenu(doc, 1, R.id.mnuRowTemplDelete);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Finishing the document hands its result back, and the document list redraws with the new
        // count.
        doc.finish();
        finishInto(docs, doc);
        assertEquals("vybavené: 0 z 3", text(row(list(docs), 0), R.id.textFetchInfo));
    }

    /** Mend: weights in tenths of kg, whole kg from 10 tenths on (rounded half up), "0,N kg" below. */
    @Test
    public void weightText() {
        RecTemplRow row = new RecTemplRow();
        // Weights are tenths of kg: 0 gives no text, 9 gives "0,9 kg", and 10, 24 and 25 give
        // whole kg, with 25 rounding half up to 3.
        String[] expected = {null, "0,9 kg", "1 kg", "2 kg", "3 kg"};
        int[] weights = {0, 9, 10, 24, 25};
        for (int i = 0; i < weights.length; i++) {
            row.weight = weights[i];
            assertEquals(expected[i], row.formatWeightWithUnit());
        }
    }

    // ----- steps -----

    private static TemplHeadsActivity heads(MainActivity main, int type) {
        // Opens the type choice from the main screen and returns the request list started for the
        // chosen type.
        function(main, "Nový doklad podľa");
        shadowOf(dialog()).clickOnItem(type);
        idle();
        return next(main, TemplHeadsActivity.class);
    }

    private static DocTemplActivity load(MainActivity main, int type, int position) {
        TemplHeadsActivity heads = heads(main, type);
        shadowOf(list(heads)).performItemClick(position);
        idle();
        DocTemplActivity doc = next(heads, DocTemplActivity.class);
        // The request list is paused so only the document screen stays active for later steps.
        pause(heads);
        return doc;
    }

    /**
     * Scans into the document and returns the record screen the scan started; it fails if the scan
     * only showed a refusal.
     */
    private static RowActivity scanRow(DocTemplActivity doc, String code) {
        scan(doc, code);
        return next(doc, RowActivity.class);
    }

    /** Taps a row (laid out first, as the screen draws it) and picks an item of its popup menu. */
    private static void rowMenu(DocTemplActivity doc, int position, int item) {
        ListView list = list(doc);
        // The list gets an exact 480 × 800 size and a layout first, so it has drawn rows for the
        // tap to hit.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        shadowOf(list).performItemClick(position);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is never shown in the test, so its click listener is called directly with the
        // item found by id in its menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        // Runs the work the menu item posted, such as dialogs or a started screen.
        idle();
    }

    /**
     * Picks a row menu item that starts a record screen and returns that screen.
     */
    private static RowActivity menuRow(DocTemplActivity doc, int position, int item) {
        rowMenu(doc, position, item);
        return next(doc, RowActivity.class);
    }

    private static void type(RowActivity row, String quantity) {
        ((EditText) row.findViewById(R.id.editQuantityBase)).setText(quantity);
    }

    /** Saves the record screen and hands it back; the finished screen stops taking scans. */
    private static void save(DocTemplActivity doc, RowActivity row) {
        row.findViewById(R.id.btnSave).performClick();
        finishInto(doc, row);
        pause(row);
    }

    /**
     * Calls onPause directly through Instrumentation, outside the full lifecycle of the activity.
     */
    private static void pause(Activity activity) {
        new Instrumentation().callActivityOnPause(activity);
    }

    // ----- reading -----

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row view, so reading does not depend
        // on views already on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        // Non-breaking spaces become spaces and newlines become "; ", so expected strings can be
        // written on one line.
        return ((TextView) view.findViewById(id)).getText().toString().replace('\u00A0', ' ').replace("\n", "; ");
    }

    private static List<String> rows(Activity activity, int id) {
        ListView list = list(activity);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            // Store texts alone would be ambiguous, so they are read together with their item
            // code.
            out.add(id == R.id.textStore ? text(row, R.id.textIditem) + " " + text(row, id) : text(row, id));
        }
        return out;
    }

    /** Each row as "item used/remainder". */
    private static String quantities(DocTemplActivity doc) {
        ListView list = list(doc);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            out.add(text(row, R.id.textIditem) + " " + text(row, R.id.textQuantityUsed) + "/" + text(row, R.id.textQuantityRemainder));
        }
        return out.toString();
    }

    /**
     * Returns the first entry and throws if the list is empty.
     */
    private static String first(List<String> list) {
        return list.get(0);
    }

    private static String first(String quantities) {
        // Takes the text between the first space and the first slash, for example "[10005 6 ks/10
        // ks, …]" gives "6 ks", the used quantity of the first row.
        return quantities.substring(quantities.indexOf(' ') + 1, quantities.indexOf('/'));
    }

    private static DataSql sql(Activity activity) throws Throwable {
        // A new DataSql opened on the activity reads the same database the screens write.
        DataSql sql = new DataSql();
        sql.open(activity);
        return sql;
    }

    private static String today() {
        // The date is formatted the same way as in document titles.
        return Utils.dateToText(new Date());
    }

    /** What the stand-in answers to a GET of this client. */
    private String get(String call) throws Exception {
        // The client parameter is appended with "&" only when the call has none, so every call
        // must already contain a "?".
        String url = "http://127.0.0.1:" + server.port() + "/tangram/collector/" + call
                + (call.contains("client=") ? "" : "&client=COLLECTOR.COLLECTOR");
        // The stream is closed by try-with-resources once the whole body is read.
        try (InputStream in = new URL(url).openStream()) {
            // The body is decoded as UTF-8, which the JSON and list contents checked above rely
            // on.
            return new String(Utils.readBytes(in), StandardCharsets.UTF_8);
        }
    }
}
