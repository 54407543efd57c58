/*
 * Holds an ordered list of onboarding categories, each with a name, a color and a goal id that
 * stays -1 until one is assigned. Each category shows as a row tinted with its color, with
 * edit-color and delete buttons reported to a listener. Categories enter through either
 * addCategory overload and get ids later through setGoalId. They are recolored or removed by
 * position, and each change notifies the RecyclerView of the rows it touched. Button handlers read
 * the holder's adapter position at click time, not the position given to bind, so they stay right
 * after earlier rows are removed.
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

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter for displaying onboarding categories.
 * Each category row has a colored background, name text, edit (color) button, and delete button.
 */
public class OnboardingCategoryAdapter extends RecyclerView.Adapter<OnboardingCategoryAdapter.CategoryViewHolder> {

    /**
     * Both callbacks receive the adapter's own category object, so changes made to it show on the
     * next bind.
     */
    public interface OnCategoryActionListener {
        void onEditColorClick(int position, OnboardingCategory category);
        void onDeleteClick(int position, OnboardingCategory category);
    }

    /**
     * The adapter owns this list. getCategories hands out a copy, while getCategoryAt returns the
     * live element.
     */
    private List<OnboardingCategory> categories = new ArrayList<>();
    private OnCategoryActionListener listener;

    public OnboardingCategoryAdapter(OnCategoryActionListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_onboarding_category, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        OnboardingCategory category = categories.get(position);
        holder.bind(category, position);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public void addCategory(String name, int colorId) {
        OnboardingCategory category = new OnboardingCategory(name, colorId);
        categories.add(category);
        // The new item is appended, so its position is the last index.
        notifyItemInserted(categories.size() - 1);
    }

    /**
     * This overload is for categories that already belong to a stored goal.
     */
    public void addCategory(int goalId, String name, int colorId) {
        OnboardingCategory category = new OnboardingCategory(goalId, name, colorId);
        categories.add(category);
        notifyItemInserted(categories.size() - 1);
    }

    /**
     * No notify is sent because the goal id is not shown in the row; positions out of range are
     * ignored.
     */
    public void setGoalId(int position, int goalId) {
        if (position >= 0 && position < categories.size()) {
            categories.get(position).setGoalId(goalId);
        }
    }

    public void removeCategory(int position) {
        if (position >= 0 && position < categories.size()) {
            categories.remove(position);
            notifyItemRemoved(position);
            // Rows from the removed position onward rebind so their click handlers and contents
            // follow the shift. Removing index 1 of 4 passes start 1 and count 3.
            notifyItemRangeChanged(position, categories.size());
        }
    }

    public void updateCategoryColor(int position, int newColorId) {
        if (position >= 0 && position < categories.size()) {
            categories.get(position).setColor(newColorId);
            notifyItemChanged(position);
        }
    }

    public List<OnboardingCategory> getCategories() {
        // Reordering or resizing the returned list leaves the adapter alone, but the category
        // objects in it are shared.
        return new ArrayList<>(categories);
    }

    public OnboardingCategory getCategoryAt(int position) {
        if (position >= 0 && position < categories.size()) {
            return categories.get(position);
        }
        // Null is returned for any position outside the list, including negative positions.
        return null;
    }

    /**
     * This is an inner class, not a static one, so click handlers can reach the adapter's
     * categories and listener.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder {
        private View container;
        private TextView nameText;
        private ImageButton editButton;
        private ImageButton deleteButton;

        CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.category_row_container);
            nameText = itemView.findViewById(R.id.category_name);
            editButton = itemView.findViewById(R.id.button_edit_color);
            deleteButton = itemView.findViewById(R.id.button_delete);
        }

        void bind(OnboardingCategory category, int position) {
            // Set category name
            nameText.setText(category.getName());

            // Set background color from the category color
            GradientDrawable background = (GradientDrawable) container.getBackground().mutate();
            // Calling mutate() first keeps this row's tint from spreading to other rows that share
            // the layout's background drawable. The cast needs the container background to be a
            // GradientDrawable.
            background.setColor(category.getColor());
            container.setBackground(background);

            // Set click listeners
            editButton.setOnClickListener(v -> {
                // While a removal or layout is pending the position is NO_POSITION, and such
                // clicks are dropped instead of indexing a stale slot.
                if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    int pos = getAdapterPosition();
                    listener.onEditColorClick(pos, categories.get(pos));
                }
            });

            deleteButton.setOnClickListener(v -> {
                if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    int pos = getAdapterPosition();
                    listener.onDeleteClick(pos, categories.get(pos));
                }
            });
        }
    }

    /**
     * Represents an onboarding category with an optional goal id, a name and a color.
     */
    public static class OnboardingCategory {
        private int goalId;
        private String name;
        private int color;

        public OnboardingCategory(String name, int color) {
            // A goal id of -1 marks a category not yet linked to a goal.
            this.goalId = -1; // Placeholder for new categories
            this.name = name;
            this.color = color;
        }

        public OnboardingCategory(int goalId, String name, int color) {
            this.goalId = goalId;
            this.name = name;
            this.color = color;
        }

        public int getGoalId() {
            return goalId;
        }

        public void setGoalId(int goalId) {
            this.goalId = goalId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }
    }
}
