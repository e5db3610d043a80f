/*
 * Classifies a scanned string as a GS1 element string, a 13-character weight code starting with
 * '2', or a plain code. For GS1, it splits the string into application identifiers (AIs) and their
 * data using a static prefix table. setBarcode must be called first, because it resets and fills
 * the type, the error and the AI map. The load methods then read GTINs, quantity, batch, dates,
 * place or SSCC from that state, returning null when the type or AI does not apply and throwing
 * with a Slovak message when a value is malformed.
 */
package sk.norbenex.collector;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public final class Barcode {

/**
 * Group separator character that ends a variable-length AI field inside a GS1 string.
 */
public final static char FNC_CODE = 0x1d;

private final static int TYPE_EAN_NONE = 0;
private final static int TYPE_EAN_COMMON = 1;
private final static int TYPE_EAN_GS1 = 2;
private final static int TYPE_EAN_WEIGHT = 3;

/**
 * Non-lenient parsing, so impossible values such as month 13 fail instead of rolling over into
 * another date.
 */
private final static SimpleDateFormat sdfYYMMDD = new SimpleDateFormat("yyMMdd");
    static {
        sdfYYMMDD.setLenient(false);
    }//static

/**
 * Index i holds the AIs whose first digit is i, so addAi only scans entries that can match the
 * current character.
 */
private final static AiDef tblDefAis[][]=createTblDefAis();

private String barcode=null;
private String error=null;
private int type=TYPE_EAN_NONE;
private HashMap<String, String> ais=new HashMap<>();

/**
 * All previous state is cleared first, so an earlier error or AI values never leak into the new
 * scan.
 */
public void setBarcode(String barcode) {
    this.barcode = barcode;
    error=null; type=TYPE_EAN_NONE; ais.clear();
    
    if (Utils.isEmpty(barcode)){
        error="Prázdny čiarový kód";
        return;
    }//if
    
    // The GS1 test runs first, and it accepts any string of 15 or more characters, so the weight
    // branch sees only shorter codes without an FNC or a recognised prefix.
    if (isBarcodeGs1(barcode)){
        type=TYPE_EAN_GS1;
        addAisFromGs1();
    } else
    if (barcode.length()==13 && barcode.charAt(0)=='2'){
        type=TYPE_EAN_WEIGHT;
    } else
        type=TYPE_EAN_COMMON;

}//setBarcode

public boolean isError() {
    return error!=null;
}

public String getError() {
    return error;
}

public String getBarcode() {
    return barcode;
}

public static String getBarcodeShow(String barcode) {
    if (barcode==null || barcode.length()==0) return null;
    String s=Utils.strTruncate(barcode, 48).replace(Character.toString(FNC_CODE),"[FNC]");
    return s;
}//getBarcodeShow

//------------------------------------------------------------------------------
public boolean isBarcode() {
    return type!=TYPE_EAN_NONE;
}//isBarcode


public Gtins loadGtins() {
    if (type==TYPE_EAN_GS1) {
        String sGtin=ais.get("01");
        if (sGtin==null)
            sGtin=ais.get("02");
        if (sGtin==null)
            return null;
        // The GTIN taken from AI 01, or failing that AI 02, is cut down with Utils.strRight to 13
        // characters before the Gtins object is built.
        String s=Utils.strRight(sGtin, 13);
        return new Gtins(s);
    }//if
    
    else if (type==TYPE_EAN_WEIGHT) {
        // The first 7 characters are used as the actual item code and the first 6 as the base
        // code, so one weight-code scan yields both lookups.
        String gtinAktual=barcode.substring(0,7);
        String gtinBase=barcode.substring(0,6);
        return new Gtins(gtinAktual, gtinBase);
    }//if
    
    else if (type==TYPE_EAN_COMMON) 
        return new Gtins(barcode);
    
    else return null;
}//loadGtins

public BigDecimal loadQuantity () throws Exception {
    if (type==TYPE_EAN_GS1) {
        // A count from AI 37 takes priority, and AI 310 weight is read only when no count is
        // present.
        BigDecimal d=getAiValueNumber("37","Čiarový kód má chybný počet kusov v prepravnej jednotke");
        if (d==null)
            d=getAiValueNumberWithPrecision ("310","Čiarový kód má chybnú váhu");
        return d;
        
    }//if
    
    else if (type==TYPE_EAN_WEIGHT) {
        // Characters 7–11 hold the weight in thousandths; for example, "2123456012345" gives
        // "01234", which becomes 1.234.
        BigDecimal dQuant=Utils.numFromStr(barcode.substring(7,12));
        if (dQuant==null)
            throw new Exception("Čiarový kód má chybnú váhu");
        dQuant=dQuant.movePointLeft(3);
        return dQuant;
    }//if
    
    else return null;
}//loadQuantity


public String loadBatch () {
    if (type!=TYPE_EAN_GS1) return null;
    String batch=ais.get("21");
    // AI 21 is preferred over AI 10 when both are present.
    if (batch==null)
        batch=ais.get("10");
    return batch;
}//loadBatch

public Date loadMade () throws Exception {
    if (type!=TYPE_EAN_GS1) return null;
    return getAiValueDate("11","Čiarový kód má chybný dátum výroby");
}//loadMade

public Date loadExpire () throws Exception {
    if (type!=TYPE_EAN_GS1) return null;
    
    // AI 15 is preferred over AI 17 when both are present.
    Date d=getAiValueDate("15","Čiarový kód má chybný dátum minimálnej trnvanlivosti");
    if (d==null)
        d=getAiValueDate("17","Čiarový kód má chybný dátum expirácie");
    return d;
}//loadExpire

public String loadPlace () {
    if (type!=TYPE_EAN_GS1) return null;
    return ais.get("403");
}//loadPlace

public String loadSscc () {
    if (type!=TYPE_EAN_GS1) return null;
    return ais.get("00");
}//loadSscc


//==============================================================================
public BigDecimal getAiValueNumberWithPrecision (String ai,String error) throws Exception {
    String s=ais.get(ai);
    if (s==null) return null;
    
    // At least one precision digit and two value digits are required.
    if (s.length()<3)
        throw new Exception(error);
    // The first digit is the number of decimal places: for AI 310 the data "3001250" means 3
    // decimals and 1.250.
    int dec=s.charAt(0)-'0';
    // A first character that is not a digit yields null instead of an exception.
    if (dec<0 || dec>9) return null;
    
    BigDecimal d=Utils.numFromStr(s.substring(1));
    if (d==null)
        throw new Exception(error);
    
    d=d.movePointLeft(dec);
    return d;
}//getAiValueNumberWithPrecision

public BigDecimal getAiValueNumber (String ai,String error) throws Exception {
    String s=ais.get(ai);
    if (s==null) return null;
    
    BigDecimal d=Utils.numFromStr(s);
    if (d==null)
        throw new Exception(error);
    return d;
}//getAiValueNumber

public Date getAiValueDate (String ai,String error) throws Exception {
    String s=ais.get(ai);
    if (s==null) return null;
    if (s.length()!=6)
        throw new Exception(error);
    
    // A day of "00" means the month is given without a day; it is parsed as day 01 and then moved
    // to the month's last day.
    boolean lastDay="00".equals(s.substring(4,6));
    if (lastDay)
        s=s.substring(0,4)+"01";
    Date d=Utils.dateFromStr(s, sdfYYMMDD);
    if (d==null)
        throw new Exception(error);
    if (lastDay)
        d=Utils.dateMonthEnd(d);
    return d;
}//getAiValueDate


//==============================================================================
public static boolean isBarcodeGs1 (String s){
    if (s==null || s.isEmpty())
        return false;
    // Any one signal is enough: a recognised symbology prefix, an embedded FNC separator, or a
    // length of at least 15.
    if (gs1PrefixLength(s)>0)
        return true;
    if (s.indexOf(FNC_CODE)>=0)
        return true;
    if (s.length()>=15)
        return true;
    return false;
}//isBarcodeGs1


/**
 * One AI prefix together with the maximum length of its data.
 */
private static class AiDef {
    private String ai;
    private int datasize;
    
    public AiDef (String ai,int datasize){
        this.ai=ai; this.datasize=datasize;
    }//AiDef
}//AiDef


private static int gs1PrefixLength(String barcode){
    if (barcode.startsWith("]C1")) return 3;
    if (barcode.startsWith("]d2")) return 3;
    if (barcode.startsWith("]e0")) return 3;
    if (barcode.startsWith("]Q3")) return 3;
    return 0;
}//gs1PrefixLength

private void addAisFromGs1(){
    // Parsing starts after any recognised prefix, and each addAi call returns the next position;
    // Integer.MAX_VALUE stops the loop once an error has been recorded.
    int i=gs1PrefixLength(barcode);
    while (i<barcode.length())
        i=addAi(barcode,i,ais);
}//addAisFromGs1

private int addAi(String barcode,int pos,HashMap<String, String> ais) {
    // A separator standing before the next AI is skipped.
    if (barcode.charAt(pos)==FNC_CODE) pos++;
    if (pos>=barcode.length())
        return pos;

    int index1=barcode.charAt(pos)-'0';
    if (index1>=0 && index1<=9) {
        
        AiDef[] ads=tblDefAis[index1];
        // Entries are matched in table order by prefix.
        for (int i=0;i<ads.length;i++) {
            AiDef ad=ads[i];
            // For example, in "0112345678901231" followed by "10ABC", "01" matches at 0 with data
            // from 2 to 16; the next call matches "10" at 16, caps its 20-character end at the
            // string length 21 and stores "ABC".
            if (barcode.startsWith(ad.ai,pos)) {
                int aiStart=pos+ad.ai.length();
                int aiEnd=aiStart+ad.datasize;
                
                if (aiEnd>barcode.length())
                    aiEnd=barcode.length();
            
                // A separator before the fixed maximum ends a variable-length field early, and the
                // returned position then points at the separator.
                int j=barcode.indexOf(FNC_CODE, pos);
                if (j>=0 && j<aiEnd)
                    aiEnd=j;
            
                String data=barcode.substring(aiStart,aiEnd).trim();
                if (data.isEmpty()) {
                    error="Čiarový kód obsahuje na pozícii "+pos+" AI ("+ad.ai+") s prázdnu hodnotou, "+getBarcodeShow(barcode);
                    // Parsing stops at this AI, while the type stays GS1 and the AIs read before
                    // it remain in the map.
                    return Integer.MAX_VALUE;
                }
                ais.put(ad.ai,data);

                return aiEnd;
            }//if
        }//for i
        // Up to 4 characters of the unknown AI are shown in the message.
        String s=barcode.substring(pos);
        if (s.length()>4) s=s.substring(0,4)+"...";
        error="Čiarový kód obsahuje na pozícii "+pos+" nepodporovaný AI ("+s+"), "+getBarcodeShow(barcode);
        return Integer.MAX_VALUE;
    } else {
        error="Čiarový kód obsahuje na pozícii "+pos+" znak, "+getBarcodeShow(barcode);
        return Integer.MAX_VALUE;
    }//if

}//addAi


private static AiDef[][] createTblDefAis(){
    // Rows 5 and 6 are empty, so data starting with those digits always ends as an unsupported-AI
    // error.
    AiDef defAis[][]={
    new AiDef[]{
    new AiDef("00",18),new AiDef("01",14),new AiDef("02",14)
    },
    new AiDef[]{
    new AiDef("10",20),new AiDef("11",6),new AiDef("12",6),
    new AiDef("13",6),new AiDef("15",6),new AiDef("17",6)
    },
    new AiDef[]{
    new AiDef("20",2),new AiDef("21",20),new AiDef("22",29),
    new AiDef("240",30),new AiDef("241",30),new AiDef("242",6),
    new AiDef("250",30),new AiDef("251",30),new AiDef("253",30),
    new AiDef("254",20)
    },
    new AiDef[]{
    new AiDef("30",8),new AiDef("310",7),new AiDef("311",7),
    new AiDef("312",7),new AiDef("313",7),new AiDef("314",7),
    new AiDef("315",7),new AiDef("316",7),new AiDef("317",7),
    new AiDef("318",7),new AiDef("319",7),new AiDef("320",7),
    new AiDef("321",7),new AiDef("322",7),new AiDef("323",7),
    new AiDef("324",7),new AiDef("325",7),new AiDef("326",7),
    new AiDef("327",7),new AiDef("328",7),new AiDef("329",7),
    new AiDef("330",7),new AiDef("331",7),new AiDef("332",7),
    new AiDef("333",7),new AiDef("334",7),new AiDef("335",7),
    new AiDef("336",7),new AiDef("337",7),new AiDef("338",7),
    new AiDef("339",7),new AiDef("340",7),
    new AiDef("341",7),new AiDef("342",7),new AiDef("343",7),
    new AiDef("344",7),new AiDef("345",7),new AiDef("346",7),
    new AiDef("347",7),new AiDef("348",7),new AiDef("349",7),
    new AiDef("350",7),new AiDef("351",7),new AiDef("352",7),
    new AiDef("353",7),new AiDef("354",7),new AiDef("355",7),
    new AiDef("356",7),new AiDef("357",7),new AiDef("358",7),
    new AiDef("359",7),new AiDef("360",7),
    new AiDef("361",7),new AiDef("362",7),new AiDef("363",7),
    new AiDef("364",7),new AiDef("365",7),new AiDef("366",7),
    new AiDef("367",7),new AiDef("368",7),new AiDef("369",7),
    new AiDef("37",8),
    new AiDef("390",16),new AiDef("391",19),new AiDef("392",16),
    new AiDef("393",19),new AiDef("394",5)
    },
    new AiDef[]{
    new AiDef("400",30),new AiDef("401",30),new AiDef("402",17),new AiDef("403",30),
    new AiDef("410",13),new AiDef("411",13),new AiDef("412",13),
    new AiDef("413",13),new AiDef("414",13),new AiDef("415",13),
    new AiDef("420",20),new AiDef("421",12),new AiDef("422",3),
    new AiDef("423",12),new AiDef("424",3),new AiDef("425",3),new AiDef("426",3)
    },
    new AiDef[]{
    },
    new AiDef[]{
    },
    new AiDef[]{
    new AiDef("7001",13),new AiDef("7002",30),new AiDef("7003",10),
    new AiDef("7004",4),new AiDef("703",30)
    },
    new AiDef[]{
    new AiDef("8001",14),new AiDef("8002",20),new AiDef("8003",30),
    new AiDef("8004",30),new AiDef("8005",6),new AiDef("8006",18),
    new AiDef("8007",30),new AiDef("8008",12),new AiDef("8018",18),
    new AiDef("8020",25),new AiDef("8100",6),
    new AiDef("8101",10),new AiDef("8102",2),new AiDef("8110",30),
    new AiDef("8200",70)
    },
    new AiDef[]{
    new AiDef("90",30),new AiDef("91",30),new AiDef("92",30),
    new AiDef("93",30),new AiDef("94",30),new AiDef("95",30),
    new AiDef("96",30),new AiDef("97",30),new AiDef("98",30),
    new AiDef("99",30)
    }
    };//defAis
    
    return defAis;
}//createTblDefAis



}//Barcode
