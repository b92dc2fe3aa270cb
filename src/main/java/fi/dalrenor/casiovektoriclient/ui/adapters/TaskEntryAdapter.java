/*
 * Shows Realm-stored tasks as list rows built from the taskentry layout, with type, time,
 * attributes, attempt count and a delete button. getView inflates or reuses a row, keeps its
 * holder in the view's tag, and colours and enables parts of the row from the task's sent, attempt
 * and acknowledged state. Every row's delete button gets the single listener set through
 * setClickListener.
 */
package fi.dalrenor.casiovektoriclient.ui.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import fi.dalrenor.casiovektoriclient.R;
import fi.dalrenor.casiovektoriclient.TimeFormatter;
import fi.dalrenor.casiovektoriclient.internals.Task;

import io.realm.OrderedRealmCollection;
import io.realm.RealmBaseAdapter;

public class TaskEntryAdapter extends RealmBaseAdapter<Task> {

    private static class TaskEntryHolder {
        TextView typeView;
        TextView timestampView;
        TextView attributesView;
        Button deleteButton;
        TextView errorCountView;
    }

    /**
     * Shared by all rows. Rows bound before setClickListener keep their old listener until they
     * are bound again, and a null listener leaves the buttons without a click handler.
     */
    View.OnClickListener clickListener;

    public TaskEntryAdapter(OrderedRealmCollection<Task> data) {
        super(data);
    }

    public void setClickListener (View.OnClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TaskEntryHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.taskentry, parent, false);
        } else {
            holder = (TaskEntryHolder) convertView.getTag();
        }
        if (holder == null) {
            holder = createViewHolder(convertView);
        }
        if (adapterData != null) {
            Task item = adapterData.get(position);
            holder.typeView.setText(item.getType().name());
            holder.timestampView.setText(TimeFormatter.format(item.getTime()));
            holder.attributesView.setText(item.toString());
            holder.deleteButton.setOnClickListener(clickListener);
            holder.errorCountView.setText(Integer.toString(item.getAttempts()));
            // A sent task's type shows in red. The Z report check below can then override that
            // colour for unsent tasks.
            holder.typeView.setTextColor(item.isSent() ? Color.RED : Color.BLACK);
            holder.errorCountView.setTextColor(item.getAttempts() > 0 ? Color.RED : Color.BLACK);
            // INVISIBLE rather than GONE keeps the count's space in the layout when there are no
            // attempts.
            holder.errorCountView.setVisibility(item.getAttempts() > 0 ? View.VISIBLE : View.INVISIBLE);

            // Highlight a pending Z report created within the last minute
            if (item.getType() == Task.TaskType.ZREPORT && !item.isSent()) {
                // Task time is compared with the clock in milliseconds. A report made 30000 ms ago
                // gives 30000 <= 60000 and turns magenta, while one 90000 ms old stays black.
                if ((System.currentTimeMillis() - item.getTime()) <= 60000) {
                    holder.typeView.setTextColor(Color.MAGENTA);
                } else {
                    holder.typeView.setTextColor(Color.BLACK);
                }
            }
            // Acknowledged tasks cannot be deleted from the row.
            holder.deleteButton.setEnabled(!item.isAcknowledged());
        }
        // Storing the holder lets a recycled row skip the view lookups the next time it is bound.
        convertView.setTag(holder);
        return convertView;
    }

    private TaskEntryHolder createViewHolder(View convertView) {
        TaskEntryHolder holder = new TaskEntryHolder();
        holder.typeView = (TextView) convertView.findViewById(R.id.tvType);
        holder.timestampView = (TextView) convertView.findViewById(R.id.tvTimestamp);
        holder.attributesView = (TextView) convertView.findViewById(R.id.tvAttributes);
        holder.deleteButton = (Button) convertView.findViewById(R.id.btnDelete);
        holder.errorCountView = (TextView) convertView.findViewById(R.id.tvErrorCount);
        return holder;
    }
}
