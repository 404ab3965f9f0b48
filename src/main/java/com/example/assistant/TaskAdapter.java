/*
 * Shows Task objects in a RecyclerView, one item_task row per task with its goal and its status,
 * the status coloured by its value. The adapter keeps the list reference it is given instead of
 * copying it, so the caller's later changes show up only after the adapter is notified. Tapping a
 * row opens TaskDetailActivity with the task's uuid as the task_uuid extra.
 */
package com.example.assistant;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.ViewHolder> {

    private final List<Task> tasks;
    private final Context context;

    public TaskAdapter(List<Task> tasks, Context context) {
        this.tasks = tasks;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent still supplies
        // the layout params.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_task, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Task task = tasks.get(position);
        holder.textViewGoal.setText(task.goal);
        holder.textViewStatus.setText(task.status);
        holder.textViewStatus.setTextColor(ContextCompat.getColor(context, statusColor(task.status)));
        // The listener captures this position's task and is replaced on every rebind, so a
        // recycled row opens the task it currently shows.
        holder.itemView.setOnClickListener(v -> context.startActivity(
                new Intent(context, TaskDetailActivity.class).putExtra("task_uuid", task.task_uuid)));
    }

    private static int statusColor(String status) {
        // Any status not listed, queued included, falls through to the queued colour; for example,
        // "done" maps to status_done and "waiting" to status_queued.
        switch (status) {
            case "processing": return R.color.status_processing;
            case "done": return R.color.status_done;
            case "error": return R.color.status_error;
            case "cancelled": return R.color.status_cancelled;
            default: return R.color.status_queued;
        }
    }

    @Override
    public int getItemCount() {
        return tasks.size();
    }

    /**
     * Both TextViews are looked up once, when the holder is created, so binding does not search
     * the row's view tree each time.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView textViewGoal, textViewStatus;

        ViewHolder(View itemView) {
            super(itemView);
            textViewGoal = itemView.findViewById(R.id.textViewGoal);
            textViewStatus = itemView.findViewById(R.id.textViewStatus);
        }
    }
}
