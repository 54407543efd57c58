/*
 * Backs a goal picker spinner whose last entry is always a synthetic "create new goal" item with
 * id CREATE_NEW_GOAL_ID, built both in the constructor and in updateGoals. The closed spinner
 * shows only the name through the selected layout. Dropdown rows show a colored label icon, and
 * the synthetic item is in italics. The goal whose id matches currentGoalId gets its color and a
 * check mark. Callers set that id through setCurrentGoalId and look up positions by name or id,
 * and both lookups fall back to position 0.
 */
package digital.simply.goalsandtasks.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Goal;

import java.util.ArrayList;
import java.util.List;

public class GoalSpinnerAdapter extends ArrayAdapter<Goal> {
    private static final String TAG = "GoalSpinnerAdapter";
    
    /**
     * The value -2 keeps the synthetic item apart from -1, which marks "no current goal" and
     * missing items in getItemId.
     */
    public static final int CREATE_NEW_GOAL_ID = -2;
    private final Context context;
    private final int selectedLayoutResourceId;
    private final int dropdownLayoutResourceId;
    /**
     * At -1 no dropdown row is highlighted unless some goal really has id -1.
     */
    private int currentGoalId = -1;

    public GoalSpinnerAdapter(Context context, int selectedLayoutResourceId, 
                             int dropdownLayoutResourceId, List<Goal> goals, 
                             String createNewGoalText) {
        super(context, selectedLayoutResourceId, new ArrayList<>(goals));
        this.context = context;
        this.selectedLayoutResourceId = selectedLayoutResourceId;
        this.dropdownLayoutResourceId = dropdownLayoutResourceId;
        
        // Add the "Create New Goal" option as the last item with the localized text
        Goal createNewGoal = new Goal(CREATE_NEW_GOAL_ID, createNewGoalText, 0, 0, 0.0, "", 0, "", "", "");
        add(createNewGoal);
    }

    public void setCurrentGoalId(int goalId) {
        this.currentGoalId = goalId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(selectedLayoutResourceId, parent, false);
        }

        Goal goal = getItem(position);
        if (goal != null) {
            TextView nameText = convertView.findViewById(R.id.text_selected_name);
            if (nameText != null) {
                nameText.setText(goal.getName());
            }
        }

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(dropdownLayoutResourceId, parent, false);
        }

        Goal goal = getItem(position);
        if (goal != null) {
            // Set the text and color
            TextView nameText = convertView.findViewById(R.id.text_goal_name);
            if (nameText != null) {
                nameText.setText(goal.getName());
                
                // Make it so the text isn't bold by default.
                nameText.setTypeface(null, Typeface.NORMAL);
                // Typeface and color are reset on every bind because rows are recycled, and
                // italics or a goal color from an earlier row would otherwise carry over.
                int textColor = context.getResources().getColor(android.R.color.black);
                nameText.setTextColor(textColor);
                
                // Check if this is the current goal and set color
                if (goal.getId() == currentGoalId) {
                    // The current-goal test comes first, so the synthetic item is only italic
                    // while currentGoalId is not -2.
                    nameText.setTextColor(goal.getColor());
                } else if (goal.getId() == CREATE_NEW_GOAL_ID) {
                    nameText.setTypeface(null, Typeface.ITALIC);
                }
            }

            // Set color label
            ImageView colorRect = convertView.findViewById(R.id.view_color_rect);
            if (colorRect != null) {
                // If this is the "Create New Goal" option
                if (goal.getId() == CREATE_NEW_GOAL_ID) {
                    colorRect.setImageResource(R.drawable.ic_label_outline_black_24dp);
                    // Clearing the filter keeps a recycled view from keeping the tint of the goal
                    // it showed before.
                    colorRect.setColorFilter(null); 
                } else {
                    colorRect.setImageResource(R.drawable.ic_label_white_24dp);
                    colorRect.setColorFilter(goal.getColor());
                }
            }

            // Show/hide selected check mark
            ImageView selectedImage = convertView.findViewById(R.id.image_selected);
            if (selectedImage != null) {
                if (goal.getId() == currentGoalId) {
                    selectedImage.setVisibility(View.VISIBLE);
                    selectedImage.setColorFilter(goal.getColor());
                } else {
                    // INVISIBLE rather than GONE keeps the check mark's space, so names line up
                    // across rows.
                    selectedImage.setVisibility(View.INVISIBLE);
                }
            }
        }

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        Goal goal = getItem(position);
        // The synthetic item reports -2 here, so callers can detect it by id.
        return goal != null ? goal.getId() : -1;
    }

    @Override
    public boolean hasStableIds() {
        // Stable ids rely on goal ids being unique and not equal to -2.
        return true;
    }

    public void updateGoals(List<Goal> newGoals, String createNewGoalText) {
        clear();
        if (newGoals != null && !newGoals.isEmpty()) {
            for (Goal goal : newGoals) {
                add(goal);
            }
        }
        
        // Always add the "Create New Goal" option at the end with localized text
        Goal createNewGoal = new Goal(CREATE_NEW_GOAL_ID, createNewGoalText, 0, 0, 0.0, "", 0, "", "", "");
        add(createNewGoal);
        
        // The synthetic item is appended before this notify, so observers never see the list
        // without it.
        notifyDataSetChanged();
    }

    /**
     * This is a linear scan in which the first name match wins when names repeat. The result 0 for
     * a missing name looks the same as a real match at the top of the list.
     */
    public int getPositionByName(String goalName) {
        for (int i = 0; i < getCount(); i++) {
            Goal goal = getItem(i);
            if (goal != null && goal.getName().equals(goalName)) {
                return i;
            }
        }
        return 0; // Default to first item if not found
    }
    
    /**
     * Passing CREATE_NEW_GOAL_ID finds the synthetic last item; an unknown id returns 0, the first
     * entry.
     */
    public int getPositionById(int goalId) {
        for (int i = 0; i < getCount(); i++) {
            Goal goal = getItem(i);
            if (goal != null && goal.getId() == goalId) {
                return i;
            }
        }
        return 0; // Default to first item if not found
    }
}
