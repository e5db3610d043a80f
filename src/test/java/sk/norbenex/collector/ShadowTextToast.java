package sk.norbenex.collector;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Test stand-in for the device's text toast: on targetSdk 28 Toast.makeText gives a view with a
 * background, which Utils colours; Robolectric's own shadow gives none.
 */
@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView view = new TextView(context);
        view.setText(text);
        view.setBackground(new ColorDrawable(0xFF444444));
        toast.setView(view);
        return toast;
    }
}
