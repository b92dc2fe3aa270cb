package standin;

import android.app.Application;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fi.dalrenor.casiovektoriclient.R;
import fi.dalrenor.casiovektoriclient.TimeFormatter;
import fi.dalrenor.casiovektoriclient.internals.LogEntry;
import fi.dalrenor.casiovektoriclient.internals.TaskManagerImpl;
import fi.dalrenor.casiovektoriclient.ui.activities.ControlActivity;
import fi.dalrenor.casiovektoriclient.ui.widgets.StatefulButton;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Stand-in for the register's start button (the start command, see README): starts the web
 * service stand-in, puts the app on the register stand-in, opens ControlActivity with its services,
 * rings up one sale, lets the main looper run a few seconds, prints what the screen shows and exits.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisterApplication.class)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        if (!result.wasSuccessful()) {
            System.out.println(result.getFailures());
        }
        // Robolectric leaves a thread running that would keep the JVM alive
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        int port = Uri.parse(application.getString(R.string.url_apibase_development)).getPort();
        VektoriServer server = VektoriServer.start(port);
        try {
            final AndroidHost host = new AndroidHost(application);
            ControlActivity screen = Robolectric.buildActivity(ControlActivity.class).setup().get();
            host.runUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return host.service(TaskManagerImpl.class) != null;
                }
            }, 5000);
            // Unlike pressing start on a register, this run also rings up one 250 sale and then
            // lets the looper run for a fixed three seconds, so the printed screen shows only what
            // the app did within that time.
            new Register(application).sell("000001", "Coffee", 250, false);
            host.runFor(3000);
            print(screen);
        } finally {
            server.stop();
        }
    }

    private static void print(ControlActivity screen) {
        System.out.println("== " + screen.getTitle());
        StatefulButton queue = (StatefulButton) screen.findViewById(R.id.btnQueue);
        System.out.println("Queue switch: " + queue.getText() + " (" + queue.getState() + ")");
        ListView tasks = (ListView) screen.getSupportFragmentManager().findFragmentById(R.id.fragmentTasks).getView();
        ListAdapter adapter = tasks.getAdapter();
        System.out.println("Tasks: " + adapter.getCount());
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, tasks);
            System.out.println("  " + text(row, R.id.tvType) + "  " + text(row, R.id.tvTimestamp) + "  "
                    + text(row, R.id.tvAttributes) + "  errors: " + text(row, R.id.tvErrorCount));
        }
        System.out.println("Log, newest first:");
        Realm realm = Realm.getDefaultInstance();
        RealmResults<LogEntry> log = realm.where(LogEntry.class).findAllSorted("timestamp", Sort.DESCENDING);
        for (int i = 0; i < Math.min(10, log.size()); i++) {
            LogEntry entry = log.get(i);
            System.out.println("  " + TimeFormatter.format(entry.getTimestamp()) + " "
                    + LogEntry.LogLevel.values()[entry.getType()] + " " + entry.getMessage());
        }
        realm.close();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
