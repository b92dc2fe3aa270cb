/*
 * Shows the stored LogEntry records, newest first, in a list, and deletes all of them when any row
 * is long-pressed. The Realm handle opened in onCreate serves both the query in onCreateView and
 * the delete in clearLogs, and onDestroy closes it. Both of those must therefore run between the
 * two lifecycle callbacks.
 */
package fi.dalrenor.casiovektoriclient.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import fi.dalrenor.casiovektoriclient.R;
import fi.dalrenor.casiovektoriclient.internals.LogEntry;
import fi.dalrenor.casiovektoriclient.ui.adapters.LogEntryAdapter;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

public class LogFragment extends Fragment
{
    /**
     * Handle to access the Realm database
     */
    private Realm realm;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        realm = Realm.getDefaultInstance();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Pairs with the Realm instance stored in onCreate(); the clearLogs and onCreateView paths use
        // that same field.
        realm.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_log, container, false);

        // Sorting on "timestamp" in descending order puts the most recent entry at row 0 of the
        // adapter.
        RealmResults<LogEntry> logEntries =
                realm.where(LogEntry.class).findAllSorted("timestamp", Sort.DESCENDING);

        LogEntryAdapter logEntryAdapter = new LogEntryAdapter(logEntries);

        ListView logList = (ListView) root.findViewById(R.id.logList);
        logList.setAdapter(logEntryAdapter);
        logList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // A long press on any row clears the whole log, not just the pressed entry;
                // returning true consumes the event so no ordinary click follows.
                clearLogs(parent);
                return true;
            }
        });

        return root;
    }


    /**
     * Removes every LogEntry object in one write transaction on the fragment's shared Realm.
     */
    public void clearLogs(View view)
    {
        realm.beginTransaction();
        realm.delete(LogEntry.class);
        realm.commitTransaction();
    }
}
