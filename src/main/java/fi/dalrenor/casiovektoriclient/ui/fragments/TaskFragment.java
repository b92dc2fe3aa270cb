/*
 * Lists queued Task records and forwards row button clicks as delete broadcasts. onAttach opens
 * Realm, registers a change listener that refreshes the adapter, and builds the adapter.
 * onCreateView, which runs later, binds that adapter to the list. onDetach undoes this work in
 * reverse order. A click resolves the row position and sends the task's delete intent with that
 * position attached.
 */
package fi.dalrenor.casiovektoriclient.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import fi.dalrenor.casio.model.Log;
import fi.dalrenor.casiovektoriclient.R;
import fi.dalrenor.casiovektoriclient.internals.Task;
import fi.dalrenor.casiovektoriclient.ui.adapters.TaskEntryAdapter;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

/**
 * Fragment to show list of tasks in queue
 */
public class TaskFragment extends Fragment implements View.OnClickListener
{
    /**
     * List of tasks
     */
    private ListView taskList;

    /**
     * Resources to access Realm
     */
    private Realm realm;

    /**
     * Adapter for the tasks
     */
    private TaskEntryAdapter adapter;

    /**
     * A listener for realm changes so adapter can be notified
     */
    private final RealmChangeListener<Realm> realmChangeListener = new RealmChangeListener<Realm>() {
        @Override
        public void onChange(Realm element) {
            // A change can arrive before the adapter exists or after it has been replaced, so the
            // null check keeps the notify from running without an adapter.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Set up adapter
        realm = Realm.getDefaultInstance();
        realm.addChangeListener(realmChangeListener);
        // Tasks with fewer errors come first, and ties are broken oldest first; for example, (0
        // errors, t=5) sorts before (0, t=9), which sorts before (1, t=1).
        RealmResults<Task> items = realm.where(Task.class).findAllSorted(new String[]{"errorCount", "timestamp"}, new Sort[]{Sort.ASCENDING, Sort.ASCENDING});
        Log.v(this, "Number of tasks found: %1$d", items.size());
        adapter = new TaskEntryAdapter(items);
        adapter.setClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_tasks, container, false);
        this.taskList = (ListView) result;
        // The adapter is already set because onAttach runs before onCreateView.
        taskList.setAdapter(adapter);
        return result;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The click listener is removed before the Realm is closed, so no late click reaches a
        // fragment whose Realm is closed.
        if (adapter != null) {
            adapter.setClickListener(null);
        }
        realm.removeChangeListener(realmChangeListener);
        realm.close();
    }

    @Override
    public void onClick(View view) {
        // The clicked view sits inside a row, so the row, its parent, is what the list can map to
        // a position.
        View parent = (View) view.getParent();
        int position = taskList.getPositionForView(parent);
        // Create delete action...
        Intent intent = adapter.getItem(position).createDeleteIntent();
        // ...and add what position was clicked
        intent.putExtra("fi.dalrenor.casiovektoriclient.services.broadcasts.EXTRA_TASK_POSITION", position);
        // ...then send it away
        getContext().sendBroadcast(intent);
    }
}
