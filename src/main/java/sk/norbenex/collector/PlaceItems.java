/*
 * Loads the items stored at one place in a background progress task, renders them as HTML grouped
 * by store, and shows the result in a message window. The task's work step runs the REST read and
 * fills a StringBuilder that belongs to the task. The success step hands that same builder to
 * showDetailAsync, which converts it with Html.fromHtml. A new store heading starts each time the
 * store value changes between neighbouring records, and each heading shows at most
 * MAX_ITEMS_PER_STORE rows followed by a count of the hidden ones.
 */
package sk.norbenex.collector;

import android.app.Activity;
import android.text.Html;

import java.util.List;

import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.RecPlaceItem;

/**
 * Tovary na mieste
 */
public class PlaceItems {
    /**
     * Row cap per store heading; rows past it are still counted so the hidden total can be shown.
     */
    private static final int MAX_ITEMS_PER_STORE = 100;

    /**
     * Nacitanie a zobrazenie tovarov na mieste
     *
     * @param activity  Zobrazuje okno a posiela progress spravy
     * @param placeText Miesto, zobrazene v texte okna
     */
    public static void showItemsAsync(final Activity activity, final String placeText) {
        new AsyncTaskProgress(activity, "Načítanie tovarov na mieste") {
            // Written only in work() and read in onSuccess(), so the HTML travels from the
            // background step to the display step through this field.
            final StringBuilder html = new StringBuilder();

            @Override
            protected void work() throws Exception {
                // vzdy precitaj aktualne nastavenia
                final DataSettings settings = DataSettings.get(getActivity());
                // rest vyhladanie vsetkych tovarov podla miesta
                final DataRest rest = new DataRest();
                // The task itself is passed as the last argument, so the REST read can report
                // progress through it.
                addItemsAsHtml(rest.readPlaceItems(settings, placeText, this), html);
            }

            @Override
            protected void onSuccess() {
                showDetailAsync(activity, placeText, html);
            }
        }.execute();
    }

    /**
     * Groups by runs of equal neighbouring store values and does no sorting here, so stores A, A,
     * B, A produce three headings, with A appearing twice.
     */
    private static void addItemsAsHtml(List<RecPlaceItem> listData, StringBuilder sb) {
        if (listData.isEmpty()) {
            sb.append("<font color=\"#FF700C\">");
            sb.append("Na tomto mieste nie je žiaden tovar");
            sb.append("</font>");
        } else {
            String lastStore = null;
            int numOfItems = 0;
            for (RecPlaceItem item : listData) {
                if (lastStore == null || !lastStore.equals(item.store)) {
                    if (lastStore != null) {
                        // Closes the previous store's run: for example, 130 rows give 130 - 100 =
                        // 30 hidden, while 100 rows give 0 and nothing is added.
                        addSkippedItems(sb, numOfItems - MAX_ITEMS_PER_STORE);
                        sb.append("<br><br>");
                    }
                    sb.append("<b><font color=\"#979797\">");
                    sb.append("Sklad " + item.store);
                    sb.append("</font></b>");
                    lastStore = item.store;
                    numOfItems = 0;
                }

                numOfItems++;
                // The counter keeps rising past the cap so addSkippedItems gets the exact number
                // of hidden rows.
                if (numOfItems > MAX_ITEMS_PER_STORE) {
                    continue;
                }
                // The first row under a heading gets a plain line break, and later rows get a
                // small double break as a spacer.
                if (numOfItems == 1) {
                    sb.append("<br>");
                } else {
                    sb.append("<small><br><br></small>");
                }
                sb.append(item.iditem);
                if (!Utils.isEmpty(item.name)) {
                    sb.append(' ');
                    sb.append(item.name);
                }
                // Negative quantities are wrapped in a coloured font, and the closing tag tests
                // the same sign so the tags stay balanced.
                if (item.quantity.signum() < 0) {
                    sb.append("<font color=\"#FF700C\">");
                }
                sb.append("<br><b>");
                sb.append(Utils.formatQuantity(item.quantity));
                sb.append("&nbsp;");
                sb.append(Utils.getUnitBase(item.unit));
                if (item.quantity.signum() < 0) {
                    sb.append("</font>");
                }
                sb.append("</b>");
            }
            // Flushes the hidden count for the last store, which the loop never closes itself.
            addSkippedItems(sb, numOfItems - MAX_ITEMS_PER_STORE);
        }
    }

    /**
     * Adds nothing when skipped is zero or negative, that is, when the store had at most the cap.
     */
    private static void addSkippedItems(StringBuilder sb, int skipped) {
        if (skipped > 0) {
            sb.append("<small><br><br></small>");
            sb.append("<i>");
            sb.append("Ďalšie tovary, počet: ");
            sb.append(skipped);
            sb.append("</i>");
        }
    }

    /**
     * Zobrazenie detailu miesta
     */
    private static void showDetailAsync(Activity activity, String placeText, StringBuilder html) {
        Utils.showAsyncMsgWindow(activity, "Miesto " + placeText, Html.fromHtml(html.toString()));
    }

}
