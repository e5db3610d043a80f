/*
 * Document header fields with helpers that build display texts for its number, date and category.
 */
package sk.norbenex.collector.data;

import sk.norbenex.collector.Utils;

/**
 * Hlavicka dokladu.
 */
public final class RecHead {
    
    public String id;
    public boolean sent;
    
    public String date;
    public int docnum;
    public String category;
    
    public String store;
    public String notice;
    public String extdoc;
    public String fetchInfo;

    public String t_type;
    public String t_doc;
    public String t_notice;

    /**
     * A header counts as template-based only when t_type is non-empty; t_doc is not consulted.
     */
    public boolean hasTemplate() {
        return !Utils.isEmpty(this.t_type);
    }

    public String getNumAndDate() {
        // Docnum 15 with date d gives "15/d".
        return Integer.toString(this.docnum) + "/" + this.date;
    }

    public String getCategoryName() {
        return DocCategory.getAppelation(this.category);
    }

    public String getCategoryNameAndTemplate() {
        
        final String catn = DocCategory.getAppelation(this.category);
        
        // The template's document text is added after " podľa " through Utils.addPrefix, and only
        // for templated headers.
        return ( this.hasTemplate()
                ? (catn + Utils.addPrefix(" podľa ", this.t_doc))
                : catn
        );
        
    }
    
}
