/*
 * Builds an HTML summary of one item and shows it in a message window. Detail rows come from
 * DataRest, barcodes from the local DataSql store, and, in one variant, stock places from DataRest
 * too. Each public entry point runs the fetching inside a background task. The task's work step
 * appends to a StringBuilder that the task holds, and its success step passes that builder to the
 * private showDetailAsync overload. Unit names are read from the detail rows first, because both
 * the detail section and the barcode section print them.
 */
package sk.norbenex.collector;

import android.app.Activity;
import android.text.Html;

import java.util.List;

import sk.norbenex.collector.data.BarcodeInfo;
import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.DetailRow;
import sk.norbenex.collector.data.Packing;
import sk.norbenex.collector.data.RecPlaceOut;

/**
 *
 * Zobrazenie detailu tovaru
 *
 */
public class ItemDetail {

    /**
     *
     * Zobrazit detail tovaru s miestami na sklade
     * @param activity the activity
     * @param sql sql
     * @param iditem RecId tovaru
     */
    public static void showDetailWithPlacesAsync(Activity activity, DataSql sql, String iditem) {
        (new AsyncTaskProgress(activity, "Načítanie detailu tovaru") {
            // Filled by work and read by onSuccess, so the text carries over from the fetching
            // step to the display step of the same task.
            final StringBuilder html = new StringBuilder();

            @Override
            protected void work() throws Exception {
                DataSettings settings = DataSettings.get(getActivity());
                DataRest rest = new DataRest();

                // Three phases: details, barcodes and places; readPlacesOut starts the third itself.
                setPhases(3);

                nextPhase();

                // detaily tovaru
                List<DetailRow> details = rest.readItemDetails(settings, iditem);
                // Units are resolved before any HTML is written, because quantity rows and every
                // barcode line append one of these names.
                String unitBase = Utils.getUnitBase(findUnitBase(details));
                String unitPck = Utils.getUnitPck(findUnitPck(details));
                String unitPal = Utils.getUnitPal(findUnitPal(details));
                addDetailsAsHtml(details, unitBase, html);

                nextPhase();

                // čiarové kódy
                addBarcodesAsHtml(sql, iditem, unitBase, unitPck, unitPal, html);

                // lokácie
                List<RecPlaceOut> places = rest.readPlacesOut(settings, null, iditem, this);
                addPlacesAsHtml(places, unitBase, html);
            }

            @Override
            protected void onSuccess() {
                // Passing the StringBuilder selects the private overload that renders the
                // collected HTML, not the public method with the same name.
                showDetailAsync(activity, iditem, html);
            }
        }).execute();
    }

    /**
     * Zobrazuje detaily tovaru a čiarové kódy z lokálnej databázy
     * @param activity the activity
     * @param sql sql
     * @param iditem RecId tovaru
     */
    public static void showDetailAsync(Activity activity, DataSql sql, String iditem) {
        (new AsyncTaskWait(activity, "Načítanie detailu tovaru") {
            final StringBuilder html = new StringBuilder();

            @Override
            protected void work() throws Exception {
                DataSettings settings = DataSettings.get(getActivity());
                DataRest rest = new DataRest();

                // Produces the same first two sections as the variant with places, but has no
                // progress phases and no warehouse places.
                List<DetailRow> details = rest.readItemDetails(settings, iditem);
                String unitBase = Utils.getUnitBase(findUnitBase(details));
                String unitPck = Utils.getUnitPck(findUnitPck(details));
                String unitPal = Utils.getUnitPal(findUnitPal(details));

                addDetailsAsHtml(details, unitBase, html);
                addBarcodesAsHtml(sql, iditem, unitBase, unitPck, unitPal, html);
            }

            @Override
            protected void onSuccess() {
                showDetailAsync(activity, iditem, html);
            }
        }).execute();
    }

    private static String findUnitBase(List<DetailRow> details) {
        for(DetailRow item: details) {
            // The first matching row wins; returns null when no row carries that unit.
            if (item.isUnitBase()) return item.value;
        }
        return null;
    }

    private static String findUnitPck(List<DetailRow> details) {
        for(DetailRow item: details) {
            if (item.isUnitPck()) return item.value;
        }
        return null;
    }

    private static String findUnitPal(List<DetailRow> details) {
        for(DetailRow item: details) {
            if (item.isUnitPal()) return item.value;
        }
        return null;
    }

    /**
     * Appends one line per detail row and skips unit rows. For example, a quantity row titled
     * Stock with value 12 becomes a bold "Stock: " followed by "12", a non-breaking space and the
     * base unit.
     */
    private static void addDetailsAsHtml(List<DetailRow> details, String unitBase, StringBuilder html) {
        for(DetailRow item: details) {
            // jednotky sa nezobrazujú ako samostatný riadok
            if (item.isUnitAny()) continue;

            // The break is added only when something comes before it, so the first line has no
            // leading blank line.
            if (html.length()!=0) html.append("<br>");
            html.append("<b>").append(item.title).append(": </b>");
            // The orange font tag closes after the optional unit, so the unit is colored along
            // with the value.
            if (item.isWarning) html.append("<font color=\"#FF700C\">");
            html.append(item.value);
            if (item.isUnitQuantity) html.append("&nbsp;").append(unitBase);
            if (item.isWarning) html.append("</font>");
        }
    }

    private static void addPlacesAsHtml(List<RecPlaceOut> places, String unitBase, StringBuilder html) {
        // With no places, not even the heading is added.
        if (places.isEmpty()) return;

        html.append("<br><br><b><font color=\"#979797\">Miesta v sklade" + "</font></b>");
        for(RecPlaceOut item: places) {
            html.append("<br><b>").append(item.place).append("</b>");
            html.append("<br>&nbsp;&nbsp;množstvo: ").append(Utils.formatQuantity(item.quantity)).append("&nbsp;").append(unitBase);
            // Batch, production and expiry lines appear only when present, while the quantity is
            // always shown with the base unit.
            if (!Utils.isEmpty(item.batch)) {
                html.append("<br>&nbsp;&nbsp;šarža: ").append(item.batch);
            }
            if (item.made!=null) {
                html.append("<br>&nbsp;&nbsp;vyrobené: ").append(Utils.dateToText(item.made));
            }
            if (item.expire!=null) {
                html.append("<br>&nbsp;&nbsp;spotreba: ").append(Utils.dateToText(item.expire));
            }
        }
    }

    private static void addBarcodesAsHtml(DataSql sql, String iditem, String unitBase, String unitPck, String unitPal, StringBuilder html) throws Exception {
        List<BarcodeInfo> codes = sql.loadBarcodes(iditem);
        // No heading is appended when the item has no stored barcodes.
        if (codes.isEmpty()) return;
        html.append("<br><br><b><font color=\"#979797\">Čiarové kódy" + "</font></b>");
        for(BarcodeInfo item: codes) {
            html.append("<br><b>").append(item.gtin).append("</b>");

            // typ balenia: 2 = paleta, 1 = balenie, inak základná jednotka
            String unit;
            // PAL and PCK codes get their own unit names, and any other packing value falls back
            // to the base unit.
            if (item.packing == Packing.PAL) unit = unitPal;
            else if (item.packing == Packing.PCK) unit = unitPck;
            else unit = unitBase;
            html.append("&nbsp;").append(unit);
        }
    }

    private static void showDetailAsync(Activity activity, String iditem, StringBuilder html) {
        // The window title is "Tovar " plus the item id, and the markup is converted with
        // Html.fromHtml before display.
        Utils.showAsyncMsgWindow(activity, "Tovar " + iditem, Html.fromHtml(html.toString()));
    }
}
