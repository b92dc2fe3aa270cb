package fi.dalrenor.casiovektoriclient.ui.dialogs;

import android.os.Bundle;
import android.support.v7.app.k;
import android.support.v7.widget.ListViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TimePicker;
import android.widget.Toast;

import fi.dalrenor.casio.model.Log;
import fi.dalrenor.casiovektoriclient.R;
import fi.dalrenor.casiovektoriclient.realm.SyncSchedule;
import fi.dalrenor.casiovektoriclient.ui.adapters.SyncTimeAdapter;

import io.realm.ae;
import io.realm.m;
import io.realm.z;

import java.util.Calendar;

public class SyncScheduleDialog extends k {

    private m realm;
    private TimePicker timePicker;
    private Button addButton;
    private ListViewCompat syncList;

    private final View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
                realm.a(new m.a_2() {
                    @Override
                    public void a(m realm) {
                        int hour = timePicker.getCurrentHour();
                        int minute = timePicker.getCurrentMinute();
                        SyncSchedule syncTime = new SyncSchedule(hour, minute);
                        realm.a(syncTime);
                    }
                });
        }
    };

    private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            Log.d(this, "onItemLongClick - position %1$d", position);

            realm.a(new m.a_2() {
                @Override
                public void a(m realm) {
                    try {
                        SyncSchedule result = realm.b(SyncSchedule.class)
                                .b()
                                .a("hour", ae.ASCENDING, "minute", ae.ASCENDING)
                                .a(position);
                        result.u();
                    } catch (IndexOutOfBoundsException ioobe) {
                        Toast.makeText(k(), R.string.toast_not_found, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return true;
        }
    };

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        realm = m.n();
    }

    @Override
    public void t() {
        super.t();
        realm.close();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_syncschedule, container, false);
        a().setTitle(R.string.dialog_title_syncscheduler);

        z result = realm.b(SyncSchedule.class)
                .b()
                .a("hour", ae.ASCENDING, "minute", ae.ASCENDING);

        SyncTimeAdapter syncTimeAdapter = new SyncTimeAdapter(result);
        syncList = (ListViewCompat)v.findViewById(R.id.lvSynchronizations);
        syncList.setAdapter(syncTimeAdapter);
        syncList.setOnItemLongClickListener(itemLongClickListener);

        addButton = (Button)v.findViewById(R.id.btnAdd);
        addButton.setOnClickListener(addClickListener);

        Calendar calendar = Calendar.getInstance();
        timePicker = (TimePicker)v.findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        return v;
    }
}
