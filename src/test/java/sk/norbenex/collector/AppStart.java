package sk.norbenex.collector;

import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.CollectorServer;

/**
 * The app's host for a start from the command line (see README): Robolectric creates and sets up
 * MainActivity as Android would, pointed at the stand-in server started here, and this prints
 * what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        CollectorServer server = CollectorServer.start(0, new File("stubs/seed.txt"));
        AppTest.pointAt(server.port());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StringBuilder screen = new StringBuilder();
        screen.append("== ").append(activity.getSupportActionBar().getTitle()).append(" ==\n");
        ListView list = (ListView) activity.findViewById(R.id.fncListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textFnc);
            screen.append("  ").append(i + 1).append(". ").append(text.getText()).append('\n');
        }
        screen.append(((TextView) activity.findViewById(R.id.textCollector)).getText()).append('\n');
        screen.append(((TextView) activity.findViewById(R.id.textRecordsInfo)).getText()).append('\n');
        System.out.print(screen);
        server.stop();
    }
}
