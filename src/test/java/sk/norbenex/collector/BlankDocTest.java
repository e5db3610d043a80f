/*
 * Drives blank documents through the screens as a user would: each test imports the server's seed
 * data with mainWithData, stores heads and rows straight into SQLite through the shared sql field,
 * then walks MainActivity, DocsActivity, DocBiankoActivity and the row or head screens, checking
 * titles, toasts, dialogs and what the database holds afterwards. The order of steps matters:
 * openSql must run before doc(), and a screen only lists rows saved before it was created, which
 * is why several tests build a fresh MainActivity after seeding. Category letters A, B and C show
 * as Príjem, Výdaj and Univerzál, and the category dialog lists them in that order, so pick(1)
 * yields B.
 */
package sk.norbenex.collector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import sk.norbenex.collector.data.RecHead;
import sk.norbenex.collector.data.RecItemBrief;
import sk.norbenex.collector.data.RecPlaceIn;
import sk.norbenex.collector.data.RecPlaceOut;
import sk.norbenex.collector.data.RecRow;
import sk.norbenex.collector.data.RecTemplHead;

/** Blank documents. */
public class BlankDocTest extends AppTest {

    /**
     * Computed once when the class loads; titles, head dates and the sent XML date are all
     * compared against it. sendDoc rearranges it assuming day at positions 0-1, month at 3-4 and
     * year from 6 on, the same shape as "01.02.2025" used elsewhere.
     */
    private static final String TODAY = Utils.dateToText(new Date());
    /**
     * The GS1 group separator character, which ends a variable-length field inside a scanned
     * GS1-128 code.
     */
    private static final String FNC = "\u001d";

    /**
     * Set only by openSql; tests that never call it leave it null.
     */
    private DataSql sql;

    @After
    public void closeSql() {
        // The null check lets tests that never opened the database finish without an exception
        // here.
        if (sql != null) sql.close();
    }

    // ----- helpers -----

    private void openSql(Activity activity) throws Throwable {
        // Opened on a running activity so it reaches the same database the screens read; docList
        // shows rows saved here appearing in the app's lists.
        sql = new DataSql();
        sql.open(activity);
    }

    /** A stored blank document; rows are "item|quantity|contract". */
    private RecHead doc(String category, int docnum, String notice, String... rows) throws Exception {
        // The head is saved first because each row takes head.id, which saveHead must have filled
        // in by the time the loop reads it.
        RecHead head = new RecHead();
        head.date = TODAY;
        head.docnum = docnum;
        head.category = category;
        head.store = "HL";
        head.notice = notice;
        sql.saveHead(head);
        for (String r : rows) {
            // The -1 limit keeps trailing empty fields: "10001|5|" splits into "10001", "5" and
            // "", and "10001|5|Z2024-01" into three non-empty parts.
            String[] f = r.split("\\|", -1);
            RecRow row = new RecRow();
            row.idhead = head.id;
            row.iditem = f[0];
            row.quantity = f[1];
            // An empty or absent third field stores no contract, so "10001|5|" gives null while
            // "10001|5|Z2024-01" gives "Z2024-01".
            row.contract = f.length > 2 && !f[2].isEmpty() ? f[2] : null;
            sql.saveRow(row);
        }
        return head;
    }

    /** Opens the document at a list position through "Zoznam dokladov". */
    private DocBiankoActivity open(int position) {
        // A new MainActivity is built each time so the document list is read after any rows the
        // test saved; positions count from the top, where higher numbers come first (editHead's
        // open(1) opens document 1 when documents 1 and 2 exist).
        MainActivity main = main();
        function(main, "Zoznam dokladov");
        DocsActivity docs = next(main, DocsActivity.class);
        shadowOf(list(docs)).performItemClick(position);
        return next(docs, DocBiankoActivity.class);
    }

    private static String itemText(ListView list, int position, int id) {
        // Builds a fresh row view from the adapter, with no view to reuse, and reads one TextView
        // of it; the row does not need to be on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static EditText edit(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    /** Types an item code and lets the screen's delayed item load run. */
    private static void typeItem(RowActivity row, String code) {
        edit(row, R.id.editIditem).setText(code);
        // The item lookup is posted with a delay, so idle(), which runs only what is due now,
        // would not reach it; advancing the main looper's clock by a second does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static RowActivity newRow(DocBiankoActivity doc) {
        // next() asserts that RowActivity was the screen started and builds it from that intent.
        shadowOf(doc).clickMenuItem(R.id.mnuDocBiankoNew);
        return next(doc, RowActivity.class);
    }

    private static void pick(int index) {
        // Indexes count from 0 in the order the latest dialog lists its items.
        shadowOf(dialog()).clickOnItem(index);
        idle();
    }

    // ----- jobs -----

    /** The list of local documents, its remembered filter and the screen a tap opens. */
    @Test
    public void docList() throws Throwable {
        // With no local document the list function only shows a toast and starts no screen.
        MainActivity main = mainWithData();
        function(main, "Zoznam dokladov");
        assertEquals("Neexistuje žiaden doklad", toast());
        assertNull(shadowOf(main).getNextStartedActivity());

        openSql(main);
        // Three entries to list: unsent document 1 with a notice and two rows, document 2 marked
        // sent, and a template head of category B.
        doc("A", 1, "Pozn. 1", "10001|5|", "10002|3|");
        RecHead sent = doc("B", 2, null, "10004|1|");
        sql.markDocSent(sent);
        RecTemplHead templ = new RecTemplHead();
        templ.id = "OBP-0001";
        templ.category = "B";
        templ.store = "HL";
        templ.type = "OBP";
        templ.doc = "OBP-0001";
        sql.insertHeadTemplate(templ);

        // A new MainActivity so the list is read after the seeding above.
        main = main();
        function(main, "Zoznam dokladov");
        DocsActivity docs = next(main, DocsActivity.class);
        ListView list = list(docs);
        // The default listing shows 2 of the 3 entries, the template entry and document 1, and
        // leaves the sent document 2 out; the highest number comes first.
        assertEquals("Doklady (2)", title(docs));
        assertEquals("3/" + TODAY, itemText(list, 0, R.id.textDoc));
        assertEquals("Výdaj podľa OBP-0001", itemText(list, 0, R.id.textTemplate));
        // A template entry shows how many of its rows were handled, here none of none, while a
        // plain document shows its row count, "záznamy: 2".
        assertEquals("vybavené: 0 z 0", itemText(list, 0, R.id.textFetchInfo));
        assertEquals("1/" + TODAY, itemText(list, 1, R.id.textDoc));
        assertEquals("Príjem", itemText(list, 1, R.id.textTemplate));
        assertEquals("záznamy: 2", itemText(list, 1, R.id.textFetchInfo));
        assertEquals("Pozn. 1", itemText(list, 1, R.id.textNotice));
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.textSent).getVisibility());

        // The sent filter lists only document 2, now with its "Odoslaný" label visible.
        shadowOf(docs).clickMenuItem(R.id.mnuDocsFilterSent);
        assertEquals("Doklady (1)", title(docs));
        assertEquals("2/" + TODAY, itemText(list, 0, R.id.textDoc));
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.textSent).getVisibility());
        assertEquals("Odoslaný", itemText(list, 0, R.id.textSent));
        shadowOf(docs).clickMenuItem(R.id.mnuDocsFilterAll);
        // Choosing "all" is kept in the preferences as mode 2, so the next list opened starts with
        // it.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(docs).getInt("DocsFilterMode", -1));

        function(main, "Zoznam dokladov");
        docs = next(main, DocsActivity.class);
        // The remembered mode lists all three entries.
        assertEquals("Doklady (3)", title(docs));
        shadowOf(list(docs)).performItemClick(0);
        // A template entry opens DocTemplActivity with the template's id as extra instead of the
        // blank-document screen.
        Intent intent = shadowOf(docs).getNextStartedActivity();
        assertEquals(DocTemplActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("OBP-0001", intent.getStringExtra("id"));
        shadowOf(list(docs)).performItemClick(1);
        DocBiankoActivity doc = next(docs, DocBiankoActivity.class);
        // Position 1 is the sent document 2 of category B; the title reads category, number/date
        // and row count in brackets.
        assertEquals("Výdaj 2/" + TODAY + " (1)", title(doc));
    }

    /** A new blank document of the chosen category gets today, the next number and the main store. */
    @Test
    public void newDoc() throws Throwable {
        MainActivity main = mainWithData();
        openSql(main);
        // An existing document 7 makes the new document's number 8, one above it.
        doc("A", 7, null);
        function(main, "Nový doklad bianko");
        AlertDialog categories = dialog();
        assertEquals("Typ dokladu", shadowOf(categories).getTitle().toString());
        assertArrayEquals(new CharSequence[] {"Príjem", "Výdaj", "Univerzál", "Inventúra", "Výroba"}, shadowOf(categories).getItems());
        // Index 1 of the category list is Výdaj, stored as category B.
        pick(1);
        DocBiankoActivity doc = next(main, DocBiankoActivity.class);
        assertEquals("Výdaj 8/" + TODAY + " (0)", title(doc));
        // Still only document 7 is stored: the new head reaches the database together with its
        // first saved row, as the lookup of docnum 8 below shows.
        assertEquals(1, sql.loadDocsCount());

        RowActivity row = newRow(doc);
        typeItem(row, "10001");
        edit(row, R.id.editQuantityBase).setText("5");
        row.findViewById(R.id.btnSave).performClick();
        // The row screen has finished; handing its result back refreshes the document's title and
        // list.
        finishInto(doc, row);

        assertEquals("Výdaj 8/" + TODAY + " (1)", title(doc));
        // loadHeads takes a where clause and an order, both as SQL text.
        RecHead head = sql.loadHeads("docnum=8", "docnum").get(0);
        assertEquals("B", head.category);
        assertEquals("HL", head.store);
        assertEquals(TODAY, head.date);
        List<RecRow> rows = sql.loadRows(head.id, "rownum asc");
        assertEquals(1, rows.size());
        assertEquals("10001", rows.get(0).iditem);
        assertEquals("5", rows.get(0).quantity);
    }

    /**
     * A row by hand with the item, packages, place, centre, contract, calctag, batch and dates;
     * the new row is scrolled into view.
     */
    @Test
    public void rowByHand() throws Throwable {
        MainActivity main = mainWithData();
        openSql(main);
        RecHead head = doc("A", 1, null, "10001|5|");
        // Turns on the package quantity field the row screen shows below.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("pckEnabled", true).commit();
        DocBiankoActivity doc = open(0);
        RowActivity row = newRow(doc);

        row.findViewById(R.id.btnItem).performClick();
        ItemsActivity items = next(row, ItemsActivity.class);
        ListView itemList = list(items);
        int position = 0;
        while (!"10009".equals(((RecItemBrief) itemList.getAdapter().getItem(position)).id)) position++;
        shadowOf(itemList).performItemClick(position);
        finishInto(row, items);
        assertEquals("10009", edit(row, R.id.editIditem).getText().toString());
        // The package unit with its size, joined by a no-break space.
        assertEquals("kart (12\u00A0ks)", text(row, R.id.textQuantityPck));

        edit(row, R.id.editQuantityPck).setText("2");
        // The base quantity follows from packages times package size: 2 cartons of 12 give 24.
        assertEquals("24", edit(row, R.id.editQuantityBase).getText().toString());
        edit(row, R.id.editBatch).setText("L9");
        edit(row, R.id.editMade).setText("01.02.2025");
        edit(row, R.id.editExpire).setText("01.02.2026");
        edit(row, R.id.editSscc).setText("123456789012345678");
        row.findViewById(R.id.btnPlace).performClick();
        // A Príjem document (category A) offers PlacesInActivity here; rowRefusals, with category
        // B, gets PlacesOutActivity instead.
        PlacesInActivity places = next(row, PlacesInActivity.class);
        assertEquals("A-02-01", ((RecPlaceIn) list(places).getAdapter().getItem(0)).place);
        shadowOf(list(places)).performItemClick(0);
        finishInto(row, places);
        row.findViewById(R.id.btnCentre).performClick();
        // Each of the three buttons opens a choice dialog; the picks here give centre 100,
        // contract Z2024-02 and calctag K3, as the saved row confirms.
        pick(1);
        row.findViewById(R.id.btnContract).performClick();
        pick(2);
        row.findViewById(R.id.btnCalctag).performClick();
        pick(3);
        assertEquals("100 Výroba", text(row, R.id.editCentre));
        row.findViewById(R.id.btnSave).performClick();
        finishInto(doc, row);

        assertEquals("Príjem 1/" + TODAY + " (2)", title(doc));
        // The new row is the second one, so the list scrolls to position 1.
        assertEquals(1, shadowOf(list(doc)).getSmoothScrolledPosition());
        // Rows load ordered by rownum, so index 1 is the row just added after the seeded one.
        RecRow saved = sql.loadRows(head.id, "rownum asc").get(1);
        assertEquals("10009|24|L9|01.02.2025|01.02.2026|123456789012345678|A-02-01|100|Z2024-02|K3",
                String.join("|", saved.iditem, saved.quantity, saved.batch, saved.made, saved.expire, saved.sscc,
                        saved.place, saved.centre, saved.contract, saved.calctag));
    }

    /** A scanned GS1 code opens the row prefilled; an unknown GTIN leads to its assignment. */
    @Test
    public void rowByScan() throws Throwable {
        MainActivity main = mainWithData();
        openSql(main);
        RecHead head = doc("A", 1, null, "10001|5|");
        DocBiankoActivity doc = open(0);

        // A plain GTIN the seed data does not know leads to a question whether to assign it to an
        // item.
        scan(doc, "8580009999994");
        assertEquals("Nenájdený tovar s čiarovým kódom 8580009999994.\nŽeláte si čiarový kód priradiť k tovaru?",
                shadowOf(dialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent intent = shadowOf(doc).getNextStartedActivity();
        assertEquals(ItemsActivity.class.getName(), intent.getComponent().getClassName());
        // Agreeing opens the item list with choose set to 2.
        assertEquals(2, intent.getIntExtra("choose", 0));

        // A GS1-128 code (]C1 prefix) holding AI 01 with GTIN 08580001999418, AI 11 made on
        // 250101, AI 17 expiring 261231, AI 37 count 3 closed by the separator, and AI 10 batch
        // K80.
        scan(doc, "]C1" + "0108580001999418" + "11250101" + "17261231" + "373" + FNC + "10K80");
        RowActivity row = next(doc, RowActivity.class);
        assertEquals("10004", edit(row, R.id.editIditem).getText().toString());
        // An item taken from the scan cannot be changed on the row screen.
        assertFalse(edit(row, R.id.editIditem).isEnabled());
        assertEquals("3", edit(row, R.id.editQuantityPck).getText().toString());
        // Count 3 becomes 3 packages, and base quantity 18 follows from a package of 6 for item
        // 10004.
        assertEquals("18", edit(row, R.id.editQuantityBase).getText().toString());
        assertEquals("K80", edit(row, R.id.editBatch).getText().toString());
        // The GS1 dates in yymmdd are shown as dd.MM.yyyy: 250101 becomes 01.01.2025 and 261231
        // becomes 31.12.2026.
        assertEquals("01.01.2025", edit(row, R.id.editMade).getText().toString());
        assertEquals("31.12.2026", edit(row, R.id.editExpire).getText().toString());
        row.findViewById(R.id.btnSave).performClick();
        finishInto(doc, row);
        RecRow saved = sql.loadRows(head.id, "rownum asc").get(1);
        assertEquals("10004|18|K80|01.01.2025|31.12.2026", String.join("|", saved.iditem, saved.quantity, saved.batch, saved.made, saved.expire));
    }

    /** The head's number, category, store, external number and notice; a taken number is refused. */
    @Test
    public void editHead() throws Throwable {
        MainActivity main = mainWithData();
        openSql(main);
        RecHead head = doc("A", 1, null, "10001|5|");
        doc("A", 2, null);
        // Position 1 is document 1, because document 2 sorts above it.
        DocBiankoActivity doc = open(1);
        shadowOf(doc).clickMenuItem(R.id.mnuDocBiankoHead);
        HeadActivity edit = next(doc, HeadActivity.class);
        assertEquals("1", edit(edit, R.id.editDocnum).getText().toString());
        assertEquals("HL Hlavný sklad", edit(edit, R.id.editStore).getText().toString());

        edit.findViewById(R.id.btnSave).performClick();
        // Saving with nothing changed is refused with a toast.
        assertEquals("Žiaden údaj sa nezmenil", toast());
        edit(edit, R.id.editDocnum).setText("2");
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals("Doklad s číslom 2 už existuje", toast());
        // A number another document already has keeps the head screen open.
        assertFalse(edit.isFinishing());

        edit(edit, R.id.editDocnum).setText("5");
        edit.findViewById(R.id.btnCategory).performClick();
        // Index 2 of the category list is Univerzál, stored as C; index 1 of the store list is KE.
        pick(2);
        edit.findViewById(R.id.btnStore).performClick();
        pick(1);
        assertEquals("KE Sklad Košice", edit(edit, R.id.editStore).getText().toString());
        edit(edit, R.id.editExtdoc).setText("ODB-77");
        edit(edit, R.id.editNotice).setText("Dodať ráno");
        edit.findViewById(R.id.btnSave).performClick();
        finishInto(doc, edit);

        // The document screen refreshes its title and notice from the returned result.
        assertEquals("Univerzál 5/" + TODAY + " (1)", title(doc));
        assertEquals("Dodať ráno", text(doc, R.id.textHeadNotice));
        RecHead saved = sql.loadHead(head.id);
        assertEquals("5|C|KE|ODB-77|Dodať ráno", saved.docnum + "|" + saved.category + "|" + saved.store + "|" + saved.extdoc + "|" + saved.notice);
    }

    /** A tapped row opens with its values and is updated; "delete" removes it after confirmation. */
    @Test
    public void editAndDeleteRow() throws Throwable {
        MainActivity main = mainWithData();
        openSql(main);
        RecHead head = doc("B", 1, null, "10001|5|", "10002|3|");
        DocBiankoActivity doc = open(0);

        // A tapped row opens the row screen filled with that row's values.
        shadowOf(list(doc)).performItemClick(0);
        RowActivity row = next(doc, RowActivity.class);
        assertEquals("10001", edit(row, R.id.editIditem).getText().toString());
        assertEquals("5", edit(row, R.id.editQuantityBase).getText().toString());
        edit(row, R.id.editQuantityBase).setText("7");
        row.findViewById(R.id.btnSave).performClick();
        finishInto(doc, row);
        // The edited row keeps its place, rownum order index 0, with the new quantity.
        assertEquals("7", sql.loadRows(head.id, "rownum asc").get(0).quantity);

        shadowOf(list(doc)).performItemClick(1);
        row = next(doc, RowActivity.class);
        // Deleting asks first; only after "Áno" does the row screen finish.
        row.findViewById(R.id.btnDelete).performClick();
        assertEquals("Naozaj si želáte zmazať tento záznam?", shadowOf(dialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        finishInto(doc, row);
        // The count in the title drops from 2 to 1, and the surviving row is the first one.
        assertEquals("Výdaj 1/" + TODAY + " (1)", title(doc));
        List<RecRow> rows = sql.loadRows(head.id, "rownum asc");
        assertEquals(1, rows.size());
        assertEquals("10001", rows.get(0).iditem);
    }

    /** The document goes to import.doc, is marked sent and coloured; sending again asks first. */
    @Test
    public void sendDoc() throws Throwable {
        MainActivity main = mainWithData();
        openSql(main);
        // A negative decimal quantity and a row without contract check how the XML carries both.
        RecHead head = doc("A", 1, "Pozn.", "10001|5|Z2024-01", "10002|-2.5|");
        DocBiankoActivity doc = open(0);

        shadowOf(doc).clickMenuItem(R.id.mnuDocBiankoSend);
        assertEquals("Želáte si odoslať doklad 1?", shadowOf(dialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Odoslanie dokladu prebehlo úspešne", toast());
        // Success marks the head sent in SQLite and paints the screen with the sent background
        // colour.
        assertTrue(sql.loadHead(head.id).sent);
        assertEquals(doc.getResources().getColor(R.color.sent_background),
                ((ColorDrawable) doc.findViewById(R.id.layoutRoot).getBackground()).getColor());
        // The XML the server received for this head id.
        String xml = server.importedDoc(head.id);
        List<RecRow> rows = sql.loadRows(head.id, "rownum asc");
        // The XML date is year-month-day, built here from the day, month and year parts of TODAY.
        String date = TODAY.substring(6) + "-" + TODAY.substring(3, 5) + "-" + TODAY.substring(0, 2);
        // A contract element appears only for the row that has one, and quantities go out as
        // stored, such as -2.5.
        assertTrue(xml, xml.contains("<doc><id>" + head.id + "</id><date>" + date + "</date><docnum>1</docnum>"
                + "<category>A</category><store>HL</store><notice>Pozn.</notice><rows>"
                + "<row><id>" + rows.get(0).id + "</id><item>10001</item><quantity>5</quantity><contract>Z2024-01</contract></row>"
                + "<row><id>" + rows.get(1).id + "</id><item>10002</item><quantity>-2.5</quantity></row></rows></doc>"));

        shadowOf(doc).clickMenuItem(R.id.mnuDocBiankoSend);
        // A document already sent is not sent silently again; the question names its number.
        assertEquals("Doklad 1 už bol odoslaný.\nNaozaj si želáte odoslať doklad ešte raz?", shadowOf(dialog()).getMessage().toString());

        function(main, "Nový doklad bianko");
        // Index 0 makes a new Príjem document with no rows, which is refused before any question.
        pick(0);
        DocBiankoActivity empty = next(main, DocBiankoActivity.class);
        shadowOf(empty).clickMenuItem(R.id.mnuDocBiankoSend);
        assertEquals("Doklad je prázdny", toast());
    }

    /** The document is deleted after confirmation and leaves the list. */
    @Test
    public void deleteDoc() throws Throwable {
        MainActivity main = mainWithData();
        openSql(main);
        RecHead head = doc("A", 1, null, "10001|5|");
        // A new MainActivity so the list includes the document just saved.
        main = main();
        function(main, "Zoznam dokladov");
        DocsActivity docs = next(main, DocsActivity.class);
        shadowOf(list(docs)).performItemClick(0);
        DocBiankoActivity doc = next(docs, DocBiankoActivity.class);

        shadowOf(doc).clickMenuItem(R.id.mnuDocBiankoDelete);
        assertEquals("Doklad ešte nebol odoslaný.\nNaozaj si želáte zmazať doklad 1?", shadowOf(dialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Doklad bol zmazaný", toast());
        // The document screen returns to the list, which reloads and shows no document.
        finishInto(docs, doc);
        assertEquals("Doklady (0)", title(docs));
        assertEquals(0, sql.loadDocsCount());
        // Deleting the head also removes its rows.
        assertEquals(0, sql.loadRowsCount(head.id));
    }

    /** Rows of several contracts can be filtered by one; the details menu toggles the notice. */
    @Test
    public void contractFilterAndDetails() throws Throwable {
        MainActivity main = mainWithData();
        openSql(main);
        doc("A", 1, "Dodať ráno", "10001|1|Z2024-01", "10002|2|Z2024-02", "10004|3|");
        DocBiankoActivity doc = open(0);
        // With rows of more than one contract the filter button is shown and starts at "all".
        assertEquals("Zákazka: (všetky)", text(doc, R.id.textFilterContract));
        assertEquals(View.VISIBLE, doc.findViewById(R.id.btnFilterContract).getVisibility());

        doc.findViewById(R.id.btnFilterContract).performClick();
        // The choices are all, empty, then each contract used in the document with its name.
        assertArrayEquals(new CharSequence[] {"(všetky)", "(prázdne)", "Z2024-01 Rekonštrukcia skladu", "Z2024-02 Dodávka pre mesto Trenčín"},
                shadowOf(dialog()).getItems());
        // Index 3 is Z2024-02; the title count now shows only the 1 matching row.
        pick(3);
        assertEquals("Príjem 1/" + TODAY + " (1)", title(doc));
        assertEquals("10002", itemText(list(doc), 0, R.id.textIditem));
        assertEquals("Zákazka: Z2024-02 Dodávka pre mesto Trenčín", text(doc, R.id.textFilterContract));

        assertEquals(View.VISIBLE, doc.findViewById(R.id.textHeadNotice).getVisibility());
        assertEquals("Dodať ráno", text(doc, R.id.textHeadNotice));
        // The details menu hides the head notice and keeps that choice as false in the
        // preferences.
        shadowOf(doc).clickMenuItem(R.id.mnuDocBiankoShowDetails);
        assertEquals(View.GONE, doc.findViewById(R.id.textHeadNotice).getVisibility());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(doc).getBoolean("DocBiankoShowDetails", true));
    }

    // ----- rules -----

    /** The row screen refuses an empty or unknown item, a zero or over-precise quantity and a missing place. */
    @Test
    public void rowRefusals() throws Throwable {
        MainActivity main = mainWithData();
        openSql(main);
        RecHead head = doc("B", 1, null, "10001|5|");
        DocBiankoActivity doc = open(0);
        RowActivity row = newRow(doc);
        View save = row.findViewById(R.id.btnSave);

        // The checks run in this order, so each toast appears only once the earlier fields pass.
        save.performClick();
        assertEquals("Zadajte kód tovaru", toast());
        typeItem(row, "99999");
        save.performClick();
        assertEquals("Zvolený tovar neexistuje", toast());
        typeItem(row, "10007");
        edit(row, R.id.editQuantityBase).setText("0");
        save.performClick();
        assertEquals("Zadajte množstvo", toast());
        // The comma is accepted as decimal separator, and 4 decimals exceed the limit of 3.
        edit(row, R.id.editQuantityBase).setText("1,2345");
        save.performClick();
        assertEquals("Množstvo môže mať maximálne 3 desatiny", toast());
        edit(row, R.id.editQuantityBase).setText("2");
        save.performClick();
        // A Výdaj row must name a place; saving is refused and the screen stays open.
        assertEquals("Zadajte miesto", toast());
        assertFalse(row.isFinishing());

        row.findViewById(R.id.btnPlace).performClick();
        PlacesOutActivity places = next(row, PlacesOutActivity.class);
        // Whatever place lists first is taken, then compared with the field and the stored row.
        String place = ((RecPlaceOut) list(places).getAdapter().getItem(0)).place;
        shadowOf(list(places)).performItemClick(0);
        finishInto(row, places);
        assertEquals(place, edit(row, R.id.editPlace).getText().toString());
        save.performClick();
        finishInto(doc, row);
        assertEquals(place, sql.loadRows(head.id, "rownum asc").get(1).place);
    }

    /** A document that import.doc refuses stays unsent and the refusal is shown. */
    @Test
    public void sendRefused() throws Throwable {
        MainActivity main = mainWithData();
        openSql(main);
        RecHead head = doc("A", 1, null, "10001|5|");
        // The head is stored again with a store the server refuses, after its row was saved.
        head.store = "XX";
        sql.saveHead(head);
        DocBiankoActivity doc = open(0);

        shadowOf(doc).clickMenuItem(R.id.mnuDocBiankoSend);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Chyba", shadowOf(dialog()).getTitle().toString());
        // The server's refusal text is shown in an error dialog.
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("Sklad XX neexistuje"));
        assertFalse(sql.loadHead(head.id).sent);
        // Nothing was recorded on the server and the head stays unsent.
        assertNull(server.importedDoc(head.id));
    }

    /** A sent document refuses new rows by menu or scan, row edits and head edits. */
    @Test
    public void sentDocRefusesChanges() throws Throwable {
        MainActivity main = mainWithData();
        openSql(main);
        sql.markDocSent(doc("A", 1, null, "10001|5|"));
        // Mode 1 lists sent documents; the default listing leaves them out, so position 0 would
        // not reach it.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("DocsFilterMode", 1).commit();
        DocBiankoActivity doc = open(0);

        shadowOf(doc).clickMenuItem(R.id.mnuDocBiankoNew);
        // Each of the four ways to change the document is refused with the same toast.
        assertEquals("Odoslaný doklad už nie je možné zmeniť", toast());
        // Clearing the toasts makes each later check see only the toast from its own attempt.
        org.robolectric.shadows.ShadowToast.reset();
        scan(doc, "8580001000015");
        assertEquals("Odoslaný doklad už nie je možné zmeniť", toast());
        org.robolectric.shadows.ShadowToast.reset();
        shadowOf(list(doc)).performItemClick(0);
        assertEquals("Odoslaný doklad už nie je možné zmeniť", toast());
        org.robolectric.shadows.ShadowToast.reset();
        shadowOf(doc).clickMenuItem(R.id.mnuDocBiankoHead);
        assertEquals("Odoslaný doklad už nie je možné zmeniť", toast());
        // None of the refused attempts started another screen.
        assertNull(shadowOf(doc).getNextStartedActivity());
    }
}
