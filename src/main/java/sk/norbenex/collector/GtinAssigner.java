/*
 * Attaches a GTIN to an item in two places: as a row in the local DataSql barcode table and
 * through DataRest.assignBarcode. assignAsyncWithSelectPacking first checks that the item exists
 * and lets the user pick a packing, then hands off to assignAsync. assignAsync runs both writes
 * inside an AsyncTaskWait. Each write catches its own error, so a failure in one does not stop the
 * other, and onSuccess reports which of the two worked.
 */
package sk.norbenex.collector;

import android.app.Activity;
import android.content.ContentValues;

import sk.norbenex.collector.data.BarcodeInfo;
import sk.norbenex.collector.data.DataSettings;
import sk.norbenex.collector.data.RecItemFull;

public final class GtinAssigner {
    public static void assignAsyncWithSelectPacking(final Activity activity, final DataSql sql,
                                                    final String gtin, final String iditem)
            throws Exception {
        // An unknown item throws before any selector is shown.
        final RecItemFull item = sql.loadItem(iditem);
        if (!item.exists) {
            throw new Exception("Neexistujúci tovar " + item.id + " pre pridelenie");
        }
        PackingSelector packingSelector = new PackingSelector();
        // Assignment starts only from this callback, after the user has picked a packing.
        packingSelector.selectAsync(activity, item, new PackingSelector.SelectListener() {
            @Override
            public void onSelected(int packing) {
                assignAsync(activity, sql, gtin, iditem, packing);
            }
        });
    }

    public static void assignAsync(final Activity activity, final DataSql sql,
                                   final String gtin, final String iditem,
                                   final int packing) {
        final BarcodeInfo barcode = new BarcodeInfo();
        barcode.iditem = iditem;
        barcode.gtin = gtin;
        barcode.packing = packing;
        barcode.many = false;

        new AsyncTaskWait(activity, "Pridelenie čiarového kódu") {
            private Throwable eLocal = null;
            private Throwable eCentral = null;

            @Override
            protected void work() throws Exception {
                // The local insert runs first. Its error is kept rather than thrown, so the second
                // call still runs.
                eLocal = assignLocal(barcode, sql);
                eCentral = assignCentral(barcode, activity);
            }

            @Override
            protected void onSuccess() {
                // There are four outcomes. Every failure found is shown with its exception,
                // followed by a message saying whether the code was assigned and whether it was
                // sent. Example: if the local insert fails and the central call succeeds, the
                // message says it was not assigned but was sent.
                if (eLocal != null && eCentral != null) {
                    Utils.showAsyncException(activity, eLocal);
                    Utils.showAsyncMsgSuccess(activity,
                            "Čiarový kód nebol pridelený ani odoslaný");
                } else if (eLocal != null) {
                    Utils.showAsyncException(activity, eLocal);
                    Utils.showAsyncMsgSuccess(activity,
                            "Čiarový kód nebol pridelený ale bol odoslaný");
                } else if (eCentral != null) {
                    Utils.showAsyncException(activity, eCentral);
                    Utils.showAsyncMsgSuccess(activity,
                            "Čiarový kód bol pridelený ale nebol odoslaný");
                } else {
                    Utils.showAsyncMsgSuccess(activity,
                            "Čiarový kód bol pridelený a odoslaný");
                }
            }
        }.execute();
    }

    private static Throwable assignLocal(final BarcodeInfo barcode, final DataSql sql) {
        try {
            // Capacity 4 matches the four columns put below. main is stored as 0, and package
            // holds the chosen packing.
            final ContentValues values = new ContentValues(4);
            values.put("iditem", barcode.iditem);
            values.put("barcode", barcode.gtin);
            values.put("main", 0);
            values.put("package", barcode.packing);
            sql.insertBarcodeFromValues(values);
            return null;
        } catch (final Throwable e) {
            return e;
        }
    }

    private static Throwable assignCentral(final BarcodeInfo barcode,
                                           final Activity activity) {
        try {
            // Settings are read from the activity on every call.
            final DataSettings settings = DataSettings.get(activity);
            final DataRest dataRest = new DataRest();
            dataRest.assignBarcode(
                    settings, barcode.gtin, barcode.iditem, barcode.packing);
            return null;
        } catch (final Throwable e) {
            return e;
        }
    }
}
