/*
 * Static helpers for the app's screens. They show centered colored toasts, dialogs and a beep, and
 * they parse and format dates in dd.MM.yyyy and decimals written with a comma. They build quantity
 * texts that add a pallet or package count when the quantity divides evenly, and they hold small
 * text, stream, focus and view helpers. The error and validation message methods beep and return
 * false, so a caller can return their result directly. Number output goes through numFixDecimals,
 * and the date helpers share one non-lenient SimpleDateFormat.
 */
package sk.norbenex.collector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class Utils {
    
    /**
     * The private constructor keeps the class from being instantiated, since every member is
     * static.
     */
    private Utils() {}
    
    
    // =========  GUI Utilities    =====================
    
    public static final char NO_BREAK_SPACE = '\u00A0';
    
    /**
     * Shows a long toast in the screen center and tints its background with the success color
     * through an SRC_IN filter, which keeps the shape and replaces the color.
     */
    public static void showAsyncMsgSuccess(Activity ctx, CharSequence txt) {
        Toast toast = Toast.makeText(ctx, txt, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        View view = toast.getView();
        int c = ContextCompat.getColor(ctx, R.color.msg_success);
        view.getBackground().setColorFilter(c, PorterDuff.Mode.SRC_IN);
        toast.show();
    }
    
    /**
     * Works like showAsyncMsgSuccess but uses the warning color and beeps. It always returns
     * false.
     */
    public static boolean showAsyncMsgError(Activity ctx, CharSequence txt) {
        Toast toast = Toast.makeText(ctx, txt, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        View view = toast.getView();
        int c = ContextCompat.getColor(ctx, R.color.msg_warning);
        view.getBackground().setColorFilter(c, PorterDuff.Mode.SRC_IN);
        toast.show();
        beep(ctx);
        return false;
    }
    
    /**
     * Moves focus to the invalid view before the toast appears, so the user lands on the field to
     * correct. It always returns false.
     */
    public static boolean showAsyncNovalid(Activity ctx, CharSequence txt, View view) {
        view.requestFocus();
        Toast toast = Toast.makeText(ctx, txt, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        View viewt = toast.getView();
        int color = ContextCompat.getColor(ctx, R.color.warning);
        viewt.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        toast.show();
        beep(ctx);
        return false;
    }
    
    /**
     * Logs the throwable, then branches. An ExceptionWarning shows only its message as an error
     * toast, and any other throwable opens a dialog with the whole cause chain. Both paths return
     * false.
     */
    public static boolean showAsyncException(Activity ctx, Throwable e) {
        Log.d("UTILS","showAsyncException",e);
        if (e instanceof ExceptionWarning) {
            return showAsyncMsgError(ctx, e.getMessage());
        } else {
            showAsyncMsgWindow(ctx, "Chyba", exceptionTextFull(e));
            return false;
        }
    }

   
    /**
     * Builds one line per throwable, from the outer one down its getCause chain.
     */
    public static String exceptionTextFull(Throwable e) {
        StringBuilder text = new StringBuilder();
        addExceptionInfoRecursive(text, e, 0);
        return text.toString();
    }

    /**
     * Depth is capped because a cause chain that loops back on itself would otherwise recurse
     * until the stack overflows. With cnt starting at 0, at most 51 entries are written before the
     * trailing ellipsis.
     */
    private static void addExceptionInfoRecursive(StringBuilder text, Throwable e, int cnt) {
        if (cnt > 50) {  //100% loop in exception
            text.append("\n...");
            return;
        }
        String s = e.toString().trim();
        // For a plain java.lang.Exception, the class-name prefix is cut so the user sees only the
        // message text.
        if (s.startsWith(EXCEPTION_IGNORE)) {
            s = s.substring(EXCEPTION_IGNORE.length());
        }
        text.append(s);
        if (e.getCause() != null) {
            text.append('\n');
            addExceptionInfoRecursive(text, e.getCause(), cnt + 1);
        }
    }
    private static final String EXCEPTION_IGNORE = "java.lang.Exception: ";

    
    /**
     * Opens a modal dialog with a single dismiss button and beeps. The button has a null listener,
     * so it only closes the dialog.
     */
    public static void showAsyncMsgWindow(Activity ctx, CharSequence title, CharSequence txt) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(txt);
        builder.setTitle(title);
        builder.setNegativeButton("Ok",null);
        builder.create().show();
        beep(ctx);
    }

    /**
     * Asks the yes/no question with no action for the negative answer.
     */
    public static void showAsyncAsk(Activity ctx, CharSequence txt, final Runnable runIfYes) {
        showAsyncAsk(ctx, txt, runIfYes, null);
    }
    
    /**
     * Each button closes the dialog before running its callback, and a null callback is skipped.
     */
    public static void showAsyncAsk(Activity ctx, CharSequence txt, final Runnable runIfYes, final Runnable runIfNo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(txt);
        builder.setPositiveButton("Áno",new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (runIfYes!=null) {
                    runIfYes.run();
                }
            }
        });
        builder.setNegativeButton("Nie",new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (runIfNo!=null) {
                    runIfNo.run();
                }
            }
        });
        builder.create().show();
    }
    
    
    /**
     * Plays the raw beep sound. MediaPlayer.create returns null when the sound cannot be prepared,
     * and in that case the method returns quietly.
     */
    public static void beep(Activity ctx) {
        try {
            MediaPlayer mp = MediaPlayer.create(ctx, R.raw.beep);
            if (mp == null) {
                return;
            }            
            // The completion listener frees the player after each play. Without it, every beep
            // would keep a native player alive.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) {
                    mp.reset();
                    mp.release();
                }
            });
            mp.start();
        } catch (Throwable e) {
           Log.d("UTILS", "playSound", e);
        }
    }

    // ==========  Format Utilities ==========================
    
    private static final SimpleDateFormat sdfDateText = new SimpleDateFormat("dd.MM.yyyy");
    static {
        // Non-lenient parsing rejects out-of-range fields, so a day 31 in February gives null
        // instead of rolling into March.
        sdfDateText.setLenient(false);
    }
    
    /**
     * Returns null for empty input and for text the format cannot parse, rather than throwing.
     */
    public static Date dateFromStr(CharSequence str, SimpleDateFormat sdf) {
        if (isEmpty(str)) {
            return null;
        }
        try {
            return sdf.parse(str.toString());
        } catch (Throwable e) {
            return null;
        }
    }  
    
    public static Date dateFromText(CharSequence str) {
        return dateFromStr(str, sdfDateText);
    }    
    
    public static String dateToStr(Date date, SimpleDateFormat sdf) {
        if (date == null) {
            return null;
        }
        return sdf.format(date);
    }

    public static String dateToText(Date date) {
        return dateToStr(date, sdfDateText);
    }
    
    /**
     * Moves the date to the last day of its month and keeps the time of day. getActualMaximum
     * gives 28 or 29 for February depending on the year.
     */
    public static Date dateMonthEnd(Date date) {
        if (date == null)
            return null;
        Calendar calc =  Calendar.getInstance();
        calc.setTime(date);
        calc.set(Calendar.DAY_OF_MONTH,calc.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calc.getTime();
    }
    
    /**
     * Returns def for empty input and for text that is not a whole number, e.g. "12a" gives def.
     */
    public static int intFromStr(CharSequence str, int def) {
        if (isEmpty(str)) {
            return def;
        }
        try {
           return Integer.parseInt(str.toString());
        } catch (Throwable e) {
            return def;
        }
    }
    
    public static String numToStr(BigDecimal num) {
        if (num == null) {
            return null;
        }
        return num.toPlainString();
    }

    /**
     * Accepts a comma or a dot as the decimal separator, so "12,5" gives 12.5. Unparsable text
     * gives null.
     */
    public static BigDecimal numFromStr(CharSequence str) {
        if (isEmpty(str)) {
            return null;
        }
        try {
            String s = str.toString().replace(',', '.');
            return new BigDecimal(s);
        } catch (Throwable e) {
            return null;
        }
    }
    
    /**
     * Same parse as numFromStr, but a missing or invalid value throws an Exception with the
     * offending text in its message.
     */
    public static BigDecimal getNumNotNull(CharSequence str) throws Exception {
        BigDecimal num = numFromStr(str);
        if (num==null)
            throw new Exception("Hodnota "+str+ " nie je číslo");
        return num;
    }

    /**
     * Example: "12.5" becomes 12.50 through numFixDecimals, then "12,50". Empty input gives "--",
     * and unparsable input gives "error " plus the exception text.
     */
    public static String formatPrice(String strPrice) {
        if (isEmpty(strPrice)) {
            return "--";
        }
        try {
            return numFixDecimals(new BigDecimal(strPrice), 2).toPlainString().replace('.', ',');
        } catch (Throwable e) {
            return "error "+e.toString(); 
        }
    }
    
    /**
     * With 0 decimals, whole numbers lose trailing zeros: 100.00 becomes "100". A fraction such as
     * 2.5 keeps its own digits and becomes "2,5".
     */
    public static String formatQuantity(BigDecimal quantity) {
        if (quantity == null) {
            return "";
        }
        try {
            return numFixDecimals(quantity, 0).toPlainString().replace('.', ',');
        } catch (Throwable e) {
            return "error "+e.toString(); 
        }
    }

    
    
    /**
     * The base quantity is always written first. Extra units are added only for whole quantities,
     * and a pallet count takes precedence over a package count. Example: 96 with qPal 48 gives the
     * base text plus "; 2" pallets. 24 with qPal 48 and qPack 12 fails the pallet test and gives
     * "; 2" packages.
     */
    public static CharSequence formatQuantityWithPackages(BigDecimal quantity, String unitName, int qPack, String unitNamePck,
            int qPal, String unitNamePal) {
        if (quantity == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        addFormatQuantity(sb, quantity, getUnitBase(unitName));
        if (!numIsInteger(quantity)) {
            return sb;
        }
        // calcRatioInteger returns null unless the quantity is an exact multiple of qPal, and it
        // also returns null when qPal is zero or negative.
        BigDecimal qPallet = calcRatioInteger(quantity, qPal);
        if (qPallet != null) {
            sb.append("; ");
            addFormatQuantity(sb, qPallet, getUnitPal(unitNamePal));
            return sb;
        }
        BigDecimal qPackage = calcRatioInteger(quantity, qPack);
        if (qPackage != null) {
            sb.append("; ");
            addFormatQuantity(sb, qPackage, getUnitPck(unitNamePck));
        }
        return sb;
    }
    
    public static void addFormatQuantity(StringBuilder sb, BigDecimal quantity, String unitName) {
        sb.append(formatQuantity(quantity)).append(NO_BREAK_SPACE).append(unitName);
    }
    
    /**
     * When noValue is set, "--" stands in for the number while the unit is still appended.
     */
    public static void addFormatQuantity(StringBuilder sb, BigDecimal quantity, boolean noValue, String unitName) {
        if (noValue) {
            sb.append("--");
        } else {
            sb.append(formatQuantity(quantity));
        }
        sb.append(NO_BREAK_SPACE).append(unitName);
    }
    
    /**
     * Empty unit names fall back to a fixed default for the base, package and pallet units in the
     * next three methods.
     */
    public static String getUnitBase(String unitBase) {
        return isEmpty(unitBase) ? "ks" : unitBase;
    }
    public static String getUnitPck(String unitNamePck) {
        return isEmpty(unitNamePck) ? "bal" : unitNamePck;
    }
    public static String getUnitPal(String unitNamePal) {
        return isEmpty(unitNamePal) ? "pal" : unitNamePal;
    }

    /**
     * Returns num/ratio only when the division is exact. Example: 48 by 12 gives 4, because 4·12 =
     * 48. 50 by 12 rounds to 4, then 4·12 ≠ 50, so the result is null. Zero gives ZERO for any
     * positive ratio.
     */
    public static BigDecimal calcRatioInteger(BigDecimal num, int ratio) {
        if (ratio <= 0 || num == null) {
            return null;
        }
        if (num.signum() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal rat = new BigDecimal(ratio);
        BigDecimal res = num.divide(rat, 0, RoundingMode.HALF_UP);
        if (res.multiply(rat).compareTo(num) != 0) {
            return null;
        }
        return res;
    }
    
    public static boolean numIsInteger(BigDecimal num) {
        if (num == null) {
            return false;
        }
        // The scale checks treat 5, 5E+1 and 5.00 (stripped to scale 0) as integers, and 5.10
        // stays fractional.
        return (num.signum() == 0) ||(num.scale()<=0) || (num.stripTrailingZeros().scale()<=0);
    }
    
    /**
     * Divides and rounds to three decimals HALF_UP, e.g. 10 by 3 gives 3.333.
     */
    public static BigDecimal calcRatioDecimal(BigDecimal num, int ratio) {
        if (ratio <= 0 || num == null) {
            return null;
        }
        if (num.signum() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal rat = new BigDecimal(ratio);
        BigDecimal res = num.divide(rat, 3, RoundingMode.HALF_UP);
        return res;
    }
    
    /**
     * Multiplies by the ratio and rounds to a whole number HALF_UP, e.g. 1.5·12 gives 18 and
     * 0.05·12 = 0.60 gives 1.
     */
    public static BigDecimal calcQuantity(BigDecimal numUnit, int ratio) {
        if (ratio <= 0 || numUnit == null) {
            return null;
        }
        if (numUnit.signum() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal res = numUnit.multiply(new BigDecimal(ratio)).setScale(0, RoundingMode.HALF_UP);
        return res;
    }
    
    

    /**
     * Pads the scale up to the requested decimals but never rounds digits away. 12.500 with 2
     * decimals strips to 12.5 and pads to 12.50. 1.234 with 2 decimals keeps scale 3 and comes
     * back as 1.234. 100.00 with 0 decimals strips to 1E+2 and is set back to scale 0, giving 100.
     */
    public static BigDecimal numFixDecimals(BigDecimal val, int decimals) {
        if (val == null) {
            return null;
        }
        if (decimals < 0) {
            decimals = 0;
        }
        if (val.scale() == decimals) {
            return val;
        }
        // Zero is handled apart because stripTrailingZeros on zero does not give the requested
        // scale.
        if (val.signum() == 0) {
            BigDecimal zero = BigDecimal.ZERO;
            if (decimals != 0) {                
                zero = zero.setScale(decimals, BigDecimal.ROUND_HALF_UP);
            }
            return zero;
        }
        if (val.scale() > decimals) {
            val = val.stripTrailingZeros();
        }
        if (val.scale() == decimals) {
            return val;
        }
        if (val.scale() < decimals) {
            return val.setScale(decimals, BigDecimal.ROUND_HALF_UP);
        }
        return val;
    }

    
    //=================  Text Utilities ====================================
    
    public static boolean isEmpty(TextView tw) {
        // Reads the view's current text, so the view must not be null.
        return isEmpty(tw.getText());
    }

    
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static String emptyToNull(String txt) {        
        return isEmpty(txt) ? null : txt;
    }
    
  
    /**
     * Both strings must keep the same length and order, because translateChar maps each character
     * to the one at the same index in the other string.
     */
    private static final String UNICODE = "ÁÄČĎÉĚËÍĹĽŇÓÔÖŔŘŠŤÚŮÜÝŽáäčďéěëíĺľňóôöŕřšťúůüýž";
    private static final String ASCII   = "AACDEEEILLNOOORRSTUUUYZaacdeeeillnooorrstuuuyz";

    /**
     * Characters not found in the table become '?' before lowercasing.
     */
    public static String unicodeToAsciiLowerCase(String txt) {
        txt = translateString(txt, UNICODE, ASCII, '?');
        return txt.toLowerCase();
    }

    
    private static String translateString(String text, String search, String replace, char def) {
        if (isEmpty(text)) {
            return text;
        }
        char[] res = new char[text.length()];
        for (int i = 0; i < text.length(); i++) {
            res[i] = translateChar(text.charAt(i), search, replace, def);
        }
        return new String(res);
    }
    
    private static char translateChar(char c, String search, String replace, char def) {
        // Characters up to 126 pass through unchanged, so ordinary ASCII text stays as it is.
        if (c <= 126) {
            return c;
        }
        int index = search.indexOf(c);
        if (index < 0) {
            return def;
        }
        return replace.charAt(index);
    }
    
    /**
     * Returns the last right characters, or the whole text when it is shorter.
     */
    public static String strRight(String text, int right) {
        if (text == null) {
            return null;
        }
        if (text.length() < right) {
            return text;
        }
        return text.substring(text.length() - right);
    }
    
    /**
     * The result is exactly maxLen long, made of maxLen-3 characters plus "...".
     */
    public static String strTruncate(String text, int maxLen) {
        if (text == null) {
            return null;
        }
        if (text.length() <= maxLen) {
            return text;
        }
        return text.substring(0, maxLen - 3) + "...";
    }
    
    public static String randomString(int len) {
        if (len < 1) {
            return "";
        }
        StringBuilder txt = new StringBuilder(len);
        for (int x = 0; x < len; x++) {
            // The expression gives a value from 0 up to below 26, so each character is an
            // uppercase letter from A to Z.
            txt.append((char) (65 + (1000 * Math.random() % 26)));
        }
        return txt.toString();
    }

    /**
     * The seconds elapsed since the fixed epoch below are padded with random letters to 16
     * characters. If the digits alone reach 16, randomString gets a length below 1 and adds
     * nothing.
     */
    public static String getNewId() {
        String random = Long.toString((System.currentTimeMillis() - JANUARY2000MILIS) / 1000);
        random = random + randomString(16 - random.length());
        return random;
    }

    private static long JANUARY2000MILIS = 946681200000L; //2000-01-01    

    public static String readString(InputStream in, String charSet) throws Exception {
        byte[] buff = readBytes(in);
        return new String(buff, charSet);
    }
    
    /**
     * Reads until read returns -1, in 256-byte chunks. The stream is left open for the caller to
     * close.
     */
    public static byte[] readBytes(InputStream in) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] binp = new byte[256];
        int len;
        while ((len = in.read(binp)) >= 0) {
            bout.write(binp, 0, len);
        }
        return bout.toByteArray();
    }    
    
    /**
     * Null is allowed, and any exception thrown by close is ignored.
     */
    public static void closeSafe(Closeable closable) {
        if (closable==null)
            return;
        try {
            closable.close();
        } catch (Throwable e) {
            //ignore
        }
    }

    public static String addPrefix(String prefix, String txt) {
        if (isEmpty(txt))
            return txt;
        return prefix+txt;  
    }

    public static String toOneLine(String txt) {
        if (isEmpty(txt))
            return txt;
        return txt.replace('\n', ' ');
    }

    public static void setTextOrHide(TextView tw,CharSequence txt) {
        tw.setText(txt);
        tw.setVisibility(isEmpty(txt) ? View.GONE: View.VISIBLE);
    }
    
    public static void visibleListItem(ListView lv, int zoznamVisiblePos) {
        lv.smoothScrollToPosition(zoznamVisiblePos);
    }

    /**
     * Compares the toString texts of both objects and treats null and an empty text as equal. For
     * example, (null, "") is true and (5, "5") is true.
     */
    public static boolean equals(Object obj1, Object obj2) {
        String str1 = obj1 == null ? null : emptyToNull(obj1.toString());
        String str2 = obj2 == null ? null : emptyToNull(obj2.toString());
        if (str1 == null && str2 == null) {
            return true;
        }
        if (str1 == null || str2 == null) {
            return false;
        }
        return str1.equals(str2);
    }
    
    /**
     * True when the device configuration reports a hardware keyboard.
     */
    public static boolean isKeyboard(Context ctx) {
        Configuration conf = ctx.getResources().getConfiguration();
        return conf.keyboard != Configuration.KEYBOARD_NOKEYS;
    }
    
    /**
     * Without a hardware keyboard, focus goes to the root view, made focusable in touch mode, so
     * the given view does not take focus.
     */
    public static void firstFocus(View focusedView) {
        if (isKeyboard(focusedView.getContext())) {
            focusedView.requestFocus();
        } else {
            View parentView = focusedView.getRootView();
            parentView.setFocusableInTouchMode(true);
            parentView.requestFocus();
        }
    }
    
    /**
     * The picker opens on the date in the field, or on today when the field is empty or invalid.
     * The chosen date is written back in dd.MM.yyyy, and focus returns to the field.
     */
    public static void showDatePicker(Activity act,final EditText field) {
        final Calendar calendar = new GregorianCalendar();
        Date date = Utils.dateFromText(field.getText());
        if (date == null)
            date = new Date();
        calendar.setTime(date);
        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener(){
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                Date time = calendar.getTime();
                field.setText(Utils.dateToText(time));
                field.requestFocus();
            }            
        };
        int year =  calendar.get(Calendar.YEAR);
        int monthOfYear = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DATE);        
        new DatePickerDialog(act, dateSetListener, year, monthOfYear, dayOfMonth).show();
    }
    
    public static void setReadOnly(final EditText editText){
        // TYPE_NULL means the field opens no soft keyboard.
        editText.setInputType(InputType.TYPE_NULL);
    }
    
    public static void setMultiLine(final EditText editText){
        // The IME action is set to Done, and the raw input type is set to plain text.
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
    }
}
