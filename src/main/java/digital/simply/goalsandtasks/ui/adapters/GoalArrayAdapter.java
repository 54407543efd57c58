/*
 * Renders each goal as a list row with a filled color rectangle outlined in a darker shade, its
 * name, its weekly hours and a shared marker, reusing recycled row views where the list offers
 * them. Goals are copied into the adapter's own list at construction and replaced as a whole
 * through updateGoals. Row ids come from each goal's id, so the list can follow rows across
 * refreshes.
 */
package digital.simply.goalsandtasks.ui.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class GoalArrayAdapter extends ArrayAdapter<Goal> {
    private static final String TAG = "GoalArrayAdapter";
    
    private final Context context;
    private final int resourceId;

    public GoalArrayAdapter(Context context, int resourceId, List<Goal> goals) {
        // The goals are copied into a new ArrayList, so later changes to the caller's list do not
        // reach the adapter; a null list throws here.
        super(context, resourceId, new ArrayList<>(goals));
        this.context = context;
        this.resourceId = resourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The row is inflated with attachToRoot false because the list view adds the returned
            // row itself.
            convertView = LayoutInflater.from(context).inflate(resourceId, parent, false);
        }

        Goal goal = getItem(position);
        if (goal != null) {
            // Set goal color as background with a darker stroke
            RelativeLayout colorRect = convertView.findViewById(R.id.view_color_rect);
            if (colorRect != null) {
                android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
                
                // Set background to the goal color
                drawable.setColor(goal.getColor());
                
                int strokeColor = Utils.getDarkerColor(goal.getColor());
                // The stroke width is in pixels, and its color is derived from the fill so the
                // outline stays a shade of the goal's own color.
                drawable.setStroke(5, strokeColor);
                colorRect.setBackground(drawable);
            }

            // Set goal name
            TextView nameText = convertView.findViewById(R.id.text_goal_name);
            if (nameText != null) {
                nameText.setText(goal.getName());
            }

            // Set hours per week
            TextView weekTimeText = convertView.findViewById(R.id.text_goal_week_time);
            if (weekTimeText != null) {
                double hoursPerWeek = goal.getHoursPerWeek();
                // Trailing zeros and a bare separator are cut from the two-decimal form: 7.5 gives
                // "7.50" then "7.5", and 3.0 gives "3.00" then "3". The comma case covers locales
                // where String.format writes a decimal comma.
                String formattedHours = String.format("%.2f", hoursPerWeek).replaceAll("[.,]?0+$", "");
                String text = String.format(context.getResources().getString(R.string.about_hours_a_week), formattedHours);
                weekTimeText.setText(text);
            }

            // Set shared icon visibility
            ImageView sharedImage = convertView.findViewById(R.id.view_shared);
            if (sharedImage != null) {
                // Any value other than Goal.IS_SHARED hides the icon with GONE, so it takes no
                // space in the row.
                if (goal.getIs_shared() == Goal.IS_SHARED) {
                    sharedImage.setVisibility(View.VISIBLE);
                } else {
                    sharedImage.setVisibility(View.GONE);
                }
            }
        }

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        Goal goal = getItem(position);
        // A missing item maps to -1, a value the list treats like any other id.
        return goal != null ? goal.getId() : -1;
    }

    @Override
    public boolean hasStableIds() {
        // Stable ids rely on each goal id being unique within the list.
        return true;
    }

    public void updateGoals(List<Goal> newGoals) {
        // With a null or empty list the adapter ends up empty and only the final notify runs.
        clear();
        if (newGoals != null && !newGoals.isEmpty()) {
            for (Goal goal : newGoals) {
                add(goal);
            }
        }
        notifyDataSetChanged();
    }
}
