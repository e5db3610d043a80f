package sk.norbenex.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.CollectorServer;

/**
 * Base of the job tests: the stand-in server on a free port, the app's settings pointed at it,
 * background tasks run in place, and the steps a user takes from MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected CollectorServer server;

    @Before
    public void startServer() throws Exception {
        server = CollectorServer.start(0, new File("stubs/seed.txt"));
        pointAt(server.port());
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://sk.norbenex.collector/" + R.raw.beep),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The settings as SettingsActivity saves them: terminal, host 127.0.0.1 and the port. */
    static void pointAt(int port) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("apiClient", "COLLECTOR").putString("apiHost", "127.0.0.1").putInt("apiPort", port).commit();
    }

    /** The settings pointed at a port where no server listens. */
    static void pointAtNoServer() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            pointAt(socket.getLocalPort());
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates the screen as Android does, with window focus so that it takes scans. */
    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
        idle();
        return activity;
    }

    protected static MainActivity main() {
        return start(MainActivity.class, null);
    }

    /** Taps a function of the start screen by its label. */
    protected static void function(MainActivity main, String label) {
        ListView list = (ListView) main.findViewById(R.id.fncListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textFnc);
            if (label.contentEquals(text.getText())) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no function " + label);
    }

    /** The data update as a user runs it: the start screen with the data imported from the stand-in. */
    protected static MainActivity mainWithData() {
        MainActivity main = main();
        function(main, "Aktualizácia údajov");
        assertEquals("Aktualizácia prebehla úspešne", toast());
        return main;
    }

    /** The screen that an activity started last, created from its intent. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** What the scanner device sends for a read code. */
    protected static void scan(Activity activity, String code) {
        activity.sendBroadcast(new Intent("scan").putExtra("com.symbol.datawedge.data_string", code));
        idle();
    }

    /** Finishes a screen started for a result and hands its result to the screen that started it. */
    protected static void finishInto(Activity caller, Activity callee) {
        assertEquals(true, callee.isFinishing());
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button of the latest dialog (AlertDialog.BUTTON_POSITIVE for "Áno"). */
    protected static void answer(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Picks an item of the popup menu the screen showed last. */
    protected static void popup(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    protected static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.listView);
    }

    protected static String title(AppCompatActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
