/*
 * Pairs an id with a name as one selectable entry, with display text, ordering by id and an id
 * match test.
 */
package sk.norbenex.collector.data;

import sk.norbenex.collector.Utils;

/**
 * Dvojica id a meno, pouzitelna vo vyberovom boxe.
 */
public final class RecIdName implements Comparable<RecIdName> {

    /**
     * EMPTY shows as "(prázdne)" because its id is null; ALL carries its label in the id, so it
     * shows as that label.
     */
    public static final RecIdName EMPTY = new RecIdName(null, null);
    public static final RecIdName ALL = new RecIdName("(všetky)", null);
    
    public final String id;
    public final String name;

    public RecIdName(final String id, final String name) {
        this.id = id;
        this.name = name;
    }
    
    @Override
    public String toString() {
        if (this.id == null) {
            return "(prázdne)";
        }
        if (Utils.isEmpty(this.name)) {
            return this.id;
        }
        return this.id + " " + this.name;
    }

    @Override
    public int compareTo(RecIdName def) {

        // Null ids compare as empty strings, so EMPTY sorts before any non-empty id.
        final String mid = (this.id == null) ? "" : this.id;
        final String did = (def.id == null) ? "" : def.id;

        return mid.compareTo(did);

    }
    
    public boolean isId(final String id) {
        
        // An empty or null argument matches an entry whose id is empty or null, so isId(null) is
        // true for EMPTY.
        if (Utils.isEmpty(id)) {
            return Utils.isEmpty(this.id);
        } else {
            return id.equals(this.id);
        }
        
    }

}
