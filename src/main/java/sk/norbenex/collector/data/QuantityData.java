/*
 * Builds three display texts for a document row: the quantity needed, the quantity already used
 * and the remainder between them. Two public calc methods adapt a template row or a stock row and
 * pass on to a private calc for the matching item type; each call overwrites the three builders,
 * which this object reuses. The first line of each text is in the base unit, and a second line in
 * pallets, or failing that in packages, is added only when the needed amount is whole and both
 * need and used convert.
 */
package sk.norbenex.collector.data;

import java.math.BigDecimal;

import sk.norbenex.collector.Utils;

public final class QuantityData {

    /**
     * The builders are reused rather than replaced, so a caller holding one sees its contents
     * change on the next calc.
     */
    public StringBuilder need = new StringBuilder();
    public StringBuilder used = new StringBuilder();
    public StringBuilder remainder = new StringBuilder();

    //--------------------------------------------------------------------------
    
    public void calc(RecTemplRow row) {
        
        // Template rows keep quantities as strings, so they are parsed here before the item-based
        // calculation.
        this.calc(row.itemFull, Utils.numFromStr(row.quantityNeed), Utils.numFromStr(row.quantityUsed));
        
    }
    
    //--------------------------------------------------------------------------
    
    public void calc(RecSklRow row) {
        
        this.calc(row.item, row.quantityNeed, row.quantityUsed);
        
    }
    
    //--------------------------------------------------------------------------
    
    private void calc(
            final RecItemFull item,
            final BigDecimal quantityNeed,
            final BigDecimal quantityUsed
    ) {
        
        // Clearing all three first makes each call start fresh; without it the texts of the
        // previous row would stay in front.
        this.need.setLength(0);
        this.used.setLength(0);
        this.remainder.setLength(0);
        
        // Without a needed quantity nothing can be derived, so all three texts show a single '?'.
        if (quantityNeed == null) {
            // nemame potrebne mnozstvo na zostavenie vysledku
            need.append('?');
            used.append('?');
            remainder.append('?');
            return;
        }

        BigDecimal nqt = quantityNeed;
        BigDecimal uqt = quantityUsed;
        BigDecimal rmq;            // zvysok (quantityNeed - quantityUsed)
        
        // A missing used quantity counts as zero, so the remainder equals the need: need 10 with
        // used null gives used 0 and remainder 10.
        final boolean noUsed = (uqt == null);
        if (noUsed) {
            // pouzite mnozstvo nenaskladnene
            uqt = BigDecimal.ZERO;
        }
        
        // The remainder goes negative when more was used than needed, e.g. need 10 and used 12
        // give -2.
        rmq = nqt.subtract(uqt);
        
        final String ib = item.getUnit(); // item base
        
        Utils.addFormatQuantity(this.need, nqt, ib);
        Utils.addFormatQuantity(this.used, uqt, ib);
        Utils.addFormatQuantity(this.remainder, rmq, ib);
        
        // pri neceloselnom mnozstve sa balenia a palety nepocitaju
        if (! Utils.numIsInteger(nqt)) {
            // A fractional need such as 2.5 stops after the base-unit line, so no package or
            // pallet line is shown.
            return;
        }

        BigDecimal nqx, uqx, rmx;

        // vypis v jednotkach palety
        nqx = item.calcPallets(nqt);
        uqx = item.calcPallets(uqt);  // uqt je vzdy naplnena hodnota
        // A null from either conversion makes the code try packages instead; if packages also fail
        // for need or used, the texts keep only their base-unit line.
        if ( (nqx != null) && (uqx != null) ) {

            rmx = item.calcPallets(rmq);

            // Each text gets its own newline so the second line of all three is in the same unit.
            this.need.append('\n');
            this.used.append('\n');
            this.remainder.append('\n');

            final String ip = item.getPalUnit(); // item pal

            Utils.addFormatQuantity(this.need, nqx, ip);
            Utils.addFormatQuantity(this.used, uqx, ip);
            Utils.addFormatQuantity(this.remainder, rmx, ip);
            
        } else {
            // vypis v jednotkach balenia
            nqx = item.calcPackages(nqt);
            uqx = item.calcPackages(uqt);
            if ( (nqx != null) && (uqx != null) ) {

                rmx = item.calcPackages(rmq);

                this.need.append('\n');
                this.used.append('\n');
                this.remainder.append('\n');

                final String ip = item.getPckUnit(); // item pck

                Utils.addFormatQuantity(this.need, nqx, ip);
                Utils.addFormatQuantity(this.used, uqx, ip);
                Utils.addFormatQuantity(this.remainder, rmx, ip);

            }
        }
        
    }

//--------------------------------------------------------------------------

    private void calc(
            final RecSklItem item,
            final BigDecimal quantityNeed,
            final BigDecimal quantityUsed
    ) {
        
        // Same steps as the RecItemFull variant, but units and conversions come from a RecSklItem,
        // and the used text also receives the noUsed flag.
        this.need.setLength(0);
        this.used.setLength(0);
        this.remainder.setLength(0);
        
        if (quantityNeed == null) {
            // nemame potrebne mnozstvo na zostavenie vysledku
            need.append('?');
            used.append('?');
            remainder.append('?');
            return;
        }

        BigDecimal nqt = quantityNeed;
        BigDecimal uqt = quantityUsed;
        BigDecimal rmq;            // zvysok (quantityNeed - quantityUsed)
        
        final boolean noUsed = (uqt == null);
        if (noUsed) {
            // pouzite mnozstvo nenaskladnene
            uqt = BigDecimal.ZERO;
        }
        
        rmq = nqt.subtract(uqt);
        
        final String ib = item.getUnit(); // item base
        
        Utils.addFormatQuantity(this.need, nqt, ib);
        // Passing noUsed lets Utils.addFormatQuantity format a missing used amount apart from a
        // real zero, while the remainder is still need minus zero.
        Utils.addFormatQuantity(this.used, uqt, noUsed, ib);
        Utils.addFormatQuantity(this.remainder, rmq, ib);
        
        // pri neceloselnom mnozstve sa balenia a palety nepocitaju
        if (! Utils.numIsInteger(nqt)) {
            return;
        }

        BigDecimal nqx, uqx, rmx;

        // vypis v jednotkach palety
        nqx = item.calcPallets(nqt);
        uqx = item.calcPallets(uqt);  // uqt je vzdy naplnena hodnota
        if ( (nqx != null) && (uqx != null) ) {

            rmx = item.calcPallets(rmq);

            this.need.append('\n');
            this.used.append('\n');
            this.remainder.append('\n');

            final String ip = item.getPalUnit(); // item pal

            Utils.addFormatQuantity(this.need, nqx, ip);
            // The pallet and package lines pass noUsed as well, keeping both lines of the used
            // text consistent.
            Utils.addFormatQuantity(this.used, uqx, noUsed, ip);
            Utils.addFormatQuantity(this.remainder, rmx, ip);
            
        } else {
            // vypis v jednotkach balenia
            nqx = item.calcPackages(nqt);
            uqx = item.calcPackages(uqt);
            if ( (nqx != null) && (uqx != null) ) {

                rmx = item.calcPackages(rmq);

                this.need.append('\n');
                this.used.append('\n');
                this.remainder.append('\n');

                final String ip = item.getPckUnit(); // item pck

                Utils.addFormatQuantity(this.need, nqx, ip);
                Utils.addFormatQuantity(this.used, uqx, noUsed, ip);
                Utils.addFormatQuantity(this.remainder, rmx, ip);

            }
        }
        
    }

}
