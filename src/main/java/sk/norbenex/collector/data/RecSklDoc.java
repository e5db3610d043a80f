/*
 * A stock document with a one-character status, restricted to the four STATUS constants, and
 * checks that turn a status read as text or a character into one of them.
 */
package sk.norbenex.collector.data;

import sk.norbenex.collector.Utils;

/**
 * Skladovy doklad so stavom.
 */
public final class RecSklDoc {

    /**
     * The status values are the digit characters '0' to '3', not the numbers 0 to 3.
     */
    public static final char STATUS_CREATING = '0';
    public static final char STATUS_WAITING = '1';
    public static final char STATUS_STORAGING = '2';
    public static final char STATUS_DONE = '3';
    
    public String id;
    public String doc;
    public char status;
    public String notice;

    public boolean isWaiting() {
        return status == STATUS_WAITING;
    }

    //--------------------------------------------------------------------------
    
    public static char statusFromStringSafeWithCheck(final String s) throws Exception {
        
        if (Utils.isEmpty(s)) {
            throw new Exception("Stav dokladu je prázdny");
        }
        
        // Only one-character strings get through, so "12" or " 1" fail here before the character
        // check.
        if (1 != s.length()) {
            throw new Exception("Neočakávaný stav dokladu " + s);
        }
        
        return statusFromStringSafeWithCheck(s.charAt(0));
        
    }
    public static char statusFromStringSafeWithCheck(final char c) throws Exception {

        // The four known statuses come back unchanged; any other character, such as '4', falls
        // through to the exception.
        switch (c) {
            case STATUS_CREATING:
            case STATUS_WAITING:
            case STATUS_STORAGING:
            case STATUS_DONE:
                return c;
        }

        throw new Exception("Neočakávaný stav dokladu " + c);

    }

}
