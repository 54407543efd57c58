/*
 * Lists the tasks under one goal as rows tinted with that goal's color, optionally followed by a
 * single footer text row built in code. Positions below tasks.size() are tasks, and the next
 * position is the footer, which exists only while footerText is non-null. getItemViewType,
 * getItemCount and onBindViewHolder all depend on that split. Edits and deletes go to a listener
 * with the click-time adapter position. Add, remove and replace keep the list and the RecyclerView
 * notices in step.
 */
package digital.simply.goalsandtasks.ui.adapters;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Task;

import java.util.ArrayList;
import java.util.List;

public class OnboardingTaskAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_TASK = 0;
    private static final int VIEW_TYPE_FOOTER = 1;

    public interface OnTaskActionListener {
        void onEditClick(int position, Task task);
        void onDeleteClick(int position, Task task);
    }

    private List<Task> tasks = new ArrayList<>();
    private int goalColor;
    private OnTaskActionListener listener;
    /**
     * While this is null there is no footer row and the item count equals the task count.
     */
    private String footerText;

    public OnboardingTaskAdapter(int goalColor, OnTaskActionListener listener) {
        this.goalColor = goalColor;
        this.listener = listener;
    }

    public void setFooterText(String footerText) {
        this.footerText = footerText;
        // A full refresh is needed because setting or clearing the text adds or drops the footer
        // row.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 tasks and a footer, positions 0 to 2 are tasks and position 3 is the footer.
        if (position < tasks.size()) {
            return VIEW_TYPE_TASK;
        } else {
            return VIEW_TYPE_FOOTER;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_FOOTER) {
            // Create footer view
            TextView footerView = new TextView(parent.getContext());
            // The footer is built in code rather than inflated. Its text size of 14 is in sp,
            // while the padding values are raw pixels.
            footerView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            footerView.setGravity(android.view.Gravity.CENTER);
            footerView.setTextColor(android.graphics.Color.WHITE);
            footerView.setTextSize(14);
            footerView.setPadding(16, 24, 16, 16);
            return new FooterViewHolder(footerView);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_onboarding_task, parent, false);
            return new TaskViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TaskViewHolder) {
            // A TaskViewHolder is only bound at positions below tasks.size(), so this index is in
            // range.
            Task task = tasks.get(position);
            ((TaskViewHolder) holder).bind(task, position);
        } else if (holder instanceof FooterViewHolder) {
            ((FooterViewHolder) holder).bind(footerText);
        }
    }

    @Override
    public int getItemCount() {
        // Two tasks with footer text give a count of 3, and two tasks without it give 2.
        return tasks.size() + (footerText != null ? 1 : 0);
    }

    public void addTask(Task task) {
        tasks.add(task);
        // The new task goes at tasks.size() - 1, which is just before the footer, so the footer
        // moves down one place.
        notifyItemInserted(tasks.size() - 1);
    }

    public void removeTask(int position) {
        if (position >= 0 && position < tasks.size()) {
            tasks.remove(position);
            notifyItemRemoved(position);
            // Rows from the removed index onward rebind so each keeps the right task and position;
            // out-of-range positions are ignored.
            notifyItemRangeChanged(position, tasks.size());
        }
    }

    public Task getTaskAt(int position) {
        if (position >= 0 && position < tasks.size()) {
            return tasks.get(position);
        }
        return null;
    }

    public List<Task> getTasks() {
        return new ArrayList<>(tasks);
    }

    public void setGoalColor(int goalColor) {
        this.goalColor = goalColor;
        // Every task row draws with goalColor, so every row must rebind.
        notifyDataSetChanged();
    }

    public void setTasks(List<Task> tasks) {
        this.tasks.clear();
        // The elements are copied into the adapter's own list, which the caller's list does not
        // share; a null argument throws.
        this.tasks.addAll(tasks);
        notifyDataSetChanged();
    }

    /**
     * Unlike getItemCount, this count leaves out the footer row.
     */
    public int getTaskCount() {
        return tasks.size();
    }

    static class FooterViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        FooterViewHolder(@NonNull View itemView) {
            super(itemView);
            // The cast holds because onCreateViewHolder passes the bare TextView as the item view.
            textView = (TextView) itemView;
        }

        void bind(String footerText) {
            textView.setText(footerText);
        }
    }

    class TaskViewHolder extends RecyclerView.ViewHolder {
        private View container;
        private TextView nameText;
        private ImageButton editButton;
        private ImageButton deleteButton;

        TaskViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.task_row_container);
            nameText = itemView.findViewById(R.id.task_name);
            editButton = itemView.findViewById(R.id.button_edit_task);
            deleteButton = itemView.findViewById(R.id.button_delete_task);
        }

        void bind(Task task, int position) {
            nameText.setText(task.getName());

            // Calling mutate() keeps this row's tint from reaching other rows that share the
            // background drawable.
            GradientDrawable background = (GradientDrawable) container.getBackground().mutate();
            // Inherit parent goal color for task row
            background.setColor(goalColor);
            container.setBackground(background);

            editButton.setOnClickListener(v -> {
                // The position is read when the button is clicked, because the bound position may
                // be stale after removals.
                if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    int pos = getAdapterPosition();
                    listener.onEditClick(pos, tasks.get(pos));
                }
            });

            deleteButton.setOnClickListener(v -> {
                if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    int pos = getAdapterPosition();
                    listener.onDeleteClick(pos, tasks.get(pos));
                }
            });
        }
    }
}
