/*
 * Shows Realm-backed log entries as list rows built from the logentry layout, each with its level
 * name, formatted timestamp and message. getView inflates a row when none is offered for reuse,
 * gets a holder of its three text views from createViewHolder, and fills them from the entry at
 * the requested position.
 */
package fi.dalrenor.casiovektoriclient.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.dalrenor.casiovektoriclient.R;
import fi.dalrenor.casiovektoriclient.TimeFormatter;
import fi.dalrenor.casiovektoriclient.internals.LogEntry;

import io.realm.OrderedRealmCollection;
import io.realm.RealmBaseAdapter;

public class LogEntryAdapter extends RealmBaseAdapter<LogEntry> {

    /**
     * Groups the row's three text views, looked up by createViewHolder from the layout ids.
     */
    private static class LogEntryHolder {
        TextView typeView;
        TextView timestampView;
        TextView messageView;
    }

    public LogEntryAdapter(OrderedRealmCollection<LogEntry> data) {
        super(data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LogEntryHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.logentry, parent, false);
        } else {
            holder = (LogEntryHolder) convertView.getTag();
        }
        if (holder == null) {
            holder = createViewHolder(convertView);
        }
        // RealmBaseAdapter may hold no collection, and then the row is returned without new text.
        if (adapterData != null) {
            LogEntry item = adapterData.get(position);
            // The stored type is an index into the LogLevel constants, so it must be between 0 and
            // their count minus one, or the array access throws.
            holder.typeView.setText(LogEntry.LogLevel.values()[item.getType()].name());
            holder.timestampView.setText(TimeFormatter.format(item.getTimestamp()));
            holder.messageView.setText(item.getMessage());
        }
        return convertView;
    }

    private LogEntryHolder createViewHolder(View convertView) {
        LogEntryHolder holder = new LogEntryHolder();
        holder.typeView = (TextView) convertView.findViewById(R.id.tvType);
        holder.timestampView = (TextView) convertView.findViewById(R.id.tvTimestamp);
        holder.messageView = (TextView) convertView.findViewById(R.id.tvMessage);
        return holder;
    }
}
