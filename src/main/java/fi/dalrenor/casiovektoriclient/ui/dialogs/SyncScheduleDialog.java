/*
 * Dialog for editing the list of SyncSchedule hour and minute entries stored in Realm. A Realm
 * instance opened in onCreate and closed in onDestroy serves every read and write. onCreateView
 * lists all entries sorted by hour and then minute. The add button stores the time picker's
 * current value as a new entry, and a long press deletes the entry at the pressed position in the
 * same order.
 */
package fi.dalrenor.casiovektoriclient.ui.dialogs;

import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.Toast;

import fi.dalrenor.casio.model.Log;
import fi.dalrenor.casiovektoriclient.R;
import fi.dalrenor.casiovektoriclient.realm.SyncSchedule;
import fi.dalrenor.casiovektoriclient.ui.adapters.SyncTimeAdapter;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Calendar;

public class SyncScheduleDialog extends AppCompatDialogFragment {

    /**
     * Valid only between onCreate and onDestroy; both listeners and onCreateView use it.
     */
    private Realm realm;
    private TimePicker timePicker;
    private Button addButton;
    private ListView syncList;

    private final View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // The picker is read inside the transaction, so the entry holds the time
                        // shown when the button was clicked.
                        int hour = timePicker.getCurrentHour();
                        int minute = timePicker.getCurrentMinute();
                        SyncSchedule syncTime = new SyncSchedule(hour, minute);
                        realm.copyToRealm(syncTime);
                    }
                });
        }
    };

    private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            Log.d(this, "onItemLongClick - position %1$d", position);

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    try {
                        // The query repeats the adapter's sort, so the list position maps to the
                        // same row; with entries 08:00, 06:30 and 12:15, position 1 is 08:00.
                        SyncSchedule result = realm.where(SyncSchedule.class)
                                .findAll()
                                .sort("hour", Sort.ASCENDING, "minute", Sort.ASCENDING)
                                .get(position);
                        result.deleteFromRealm();
                    } catch (IndexOutOfBoundsException ioobe) {
                        // A position past the end of the current results gives a toast, and
                        // nothing is deleted.
                        Toast.makeText(getContext(), R.string.toast_not_found, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Returning true consumes the long press, so no ordinary item click follows it.
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        realm = Realm.getDefaultInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_syncschedule, container, false);
        getDialog().setTitle(R.string.dialog_title_syncscheduler);

        RealmResults<SyncSchedule> result = realm.where(SyncSchedule.class)
                .findAll()
                .sort("hour", Sort.ASCENDING, "minute", Sort.ASCENDING);

        // The adapter shows these sorted results, and the long-press lookup depends on that same
        // order.
        SyncTimeAdapter syncTimeAdapter = new SyncTimeAdapter(result);
        syncList = (ListView)v.findViewById(R.id.lvSynchronizations);
        syncList.setAdapter(syncTimeAdapter);
        syncList.setOnItemLongClickListener(itemLongClickListener);

        addButton = (Button)v.findViewById(R.id.btnAdd);
        addButton.setOnClickListener(addClickListener);

        // The picker starts at the current local time in 24-hour form, e.g. 14:05.
        Calendar calendar = Calendar.getInstance();
        timePicker = (TimePicker)v.findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        return v;
    }
}
