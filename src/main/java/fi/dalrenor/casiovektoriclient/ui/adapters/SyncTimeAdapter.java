/*
 * Shows Realm-stored sync schedule times as list rows built from the synctime layout, one time per
 * row. getView inflates a row when none is offered for reuse, gets a holder for its time view, and
 * writes the schedule's hour and minute at the requested position.
 */
package fi.dalrenor.casiovektoriclient.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.dalrenor.casiovektoriclient.R;
import fi.dalrenor.casiovektoriclient.realm.SyncSchedule;

import io.realm.OrderedRealmCollection;
import io.realm.RealmBaseAdapter;

import java.util.Locale;

public class SyncTimeAdapter extends RealmBaseAdapter<SyncSchedule> {

    private static class SyncTimeHolder {
        TextView timeView;
    }

    public SyncTimeAdapter(OrderedRealmCollection<SyncSchedule> data) {
        super(data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SyncTimeHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.synctime, parent, false);
        } else {
            holder = (SyncTimeHolder) convertView.getTag();
        }
        if (holder == null) {
            holder = createViewHolder(convertView);
        }
        if (adapterData != null) {
            SyncSchedule item = adapterData.get(position);
            // Locale.US keeps the digits ASCII, and each field is zero-padded to two places, so
            // hour 7 and minute 5 show as "07:05".
            holder.timeView.setText(String.format(Locale.US, "%1$02d:%2$02d", item.getHour(), item.getMinute()));
        }
        return convertView;
    }

    private SyncTimeHolder createViewHolder(View convertView) {
        SyncTimeHolder holder = new SyncTimeHolder();
        holder.timeView = (TextView) convertView.findViewById(R.id.tvTime);
        return holder;
    }
}
