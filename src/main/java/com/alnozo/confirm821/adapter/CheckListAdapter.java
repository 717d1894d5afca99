/*
 * Binds check-list task rows to list items, showing each task's name, a completion icon and a
 * subtitle built from the first one or two answered activities of the task's service. For each
 * row, bindView reads the ids of the task and its service and passes them to the tasks database
 * adapter to load that service's activities. It also attaches a delete handler that removes the
 * service from the database and sends a local broadcast so the screen can requery and refresh the
 * list. newView only inflates the row layout; all data is filled in by bindView each time a row is
 * shown or reused.
 */
package com.alnozo.confirm821.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnozo.confirm821.R;
import com.alnozo.confirm821.dao.Activity;
import com.alnozo.confirm821.dao.Option;
import com.alnozo.confirm821.db.DBManager;

/**
 * Binds the check list tasks of a {@link Cursor} to list rows, showing up to two
 * selected options or values of each task's activities as a subtitle.
 */
public final class CheckListAdapter extends CursorAdapter {
    /**
     * Obtained once in the constructor and reused by newView for every row inflation.
     */
    private LayoutInflater mInflater;


    public CheckListAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        TextView lblTaskName = (TextView) view.findViewById(R.id.taskNameTextView);
        TextView lblTaskOptions = (TextView) view.findViewById(R.id.checkListSubTitleTextView);
        ImageView imgStatus = (ImageView) view.findViewById(R.id.checkListStatusImageView);
        ImageView imgDelete = (ImageView)view.findViewById(R.id.deleteImageItem);

        // These ids identify one service instance of a task within a work order; all five go to
        // getActivities below, and the delete handler re-reads four of them.
        final long wosId = cursor.getLong(cursor.getColumnIndex("wos_id"));
        final long itemId = cursor.getLong(cursor.getColumnIndex("item_id"));
        final long taskId = cursor.getLong(cursor.getColumnIndex("task_id"));
        final long serviceId = cursor.getLong(cursor.getColumnIndex("service_id"));
        final long serviceSequence = cursor.getLong(cursor.getColumnIndex("service_sequence"));

        final String taskName = cursor.getString(cursor.getColumnIndex("name"));
        // Only the exact value 1 counts as complete; 0, null or any other number shows the alert
        // icon.
        final boolean isComplete = cursor.getInt(cursor.getColumnIndex("is_complete")) == 1 ? true : false;

        // Hidden on every bind, so the listener attached below only fires if the view is made
        // visible elsewhere.
        imgDelete.setVisibility(View.GONE);
        // The click handler moves this cursor back to the row bound here before reading its ids.
        final int position = cursor.getPosition();
        // The tag is the adapter's cursor itself, so the click reads whatever rows that cursor
        // holds when it happens.
        imgDelete.setTag(cursor);
        imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Cursor c = (Cursor)view.getTag();
                c.moveToPosition(position);
                long wosId = c.getLong(c.getColumnIndex("wos_id"));
                long taskId = c.getLong(c.getColumnIndex("task_id"));
                long serviceId = c.getLong(c.getColumnIndex("service_id"));
                long serviceSequence = c.getLong(c.getColumnIndex("service_sequence"));

                // The ids are first given to createDeletedTaskService and only then to
                // deleteServiceTaskBySequence, so both calls see the same service identity.
                DBManager.getInstance().getTasksDbAdapter(context).createDeletedTaskService(wosId, serviceId, serviceSequence);
                DBManager.getInstance().getTasksDbAdapter(context).deleteServiceTaskBySequence(wosId, taskId, serviceSequence, serviceId);

                // The "refreshCheckList" action with message "CHECKLIST_UPDATED" lets a receiver
                // for that action requery and refresh the list after the delete.
                Intent intent = new Intent("refreshCheckList");
                intent.putExtra("message", "CHECKLIST_UPDATED");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });

        // A service id of zero or less means the task has no service, so no subtitle is built and
        // the label is hidden.
        if(serviceId > 0) {
            String optionsString = "";
            int count = 0;

            // Each activity contributes at most one entry: the title of its first selected option,
            // or its value when it has no options at all. For example, activity A with options X
            // (unselected) and Y (selected), B with value "12" and C with value "5" give "Y - 12",
            // and C is never read.
            for (Activity activity : DBManager.getInstance().getTasksDbAdapter(context).getActivities(wosId, itemId, taskId, serviceId, serviceSequence)) {
                boolean entryAdded = false;
                if (activity.mOptions.size() > 0) {
                    for (Option option: activity.mOptions) {
                        if (option.mIsSelected) {
                            // The separator is added only before the second entry, because at most
                            // two entries are ever joined.
                            if (count == 1)
                                optionsString += " - ";

                            optionsString += option.mTitle;
                            count++;
                            entryAdded = true;
                            break;
                        }
                    }
                } else if (!activity.mValue.isEmpty()) {
                    if (count == 1)
                        optionsString += " - ";

                    optionsString += activity.mValue;
                    count++;
                    entryAdded = true;
                }

                if(entryAdded){
                    // Stops as soon as a second entry has been added, so later activities are
                    // skipped.
                    if (count == 2)
                        break;
                }
            }

            if (count > 0) {
                lblTaskOptions.setVisibility(View.VISIBLE);
                // The text is parsed as HTML, so markup inside option titles or values is rendered
                // rather than shown literally.
                lblTaskOptions.setText(Html.fromHtml(optionsString));
            } else {
                lblTaskOptions.setVisibility(View.GONE);
            }
        }else{
            lblTaskOptions.setVisibility(View.GONE);
        }

        imgStatus.setImageDrawable(isComplete ? context.getResources().getDrawable(R.drawable.ic_complete_status) : context.getResources().getDrawable(R.drawable.ic_alert));
        lblTaskName.setText(taskName);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.fragment_check_list_item, parent, false);
    }
}
