/*
 * Lists the user's goals as onboarding categories, lets the user add, recolor or delete them, and
 * requires at least one before moving on to the budget step. A new name is inserted as a goal
 * first and then shown in the adapter with the ID the database returned. Deletions and color
 * changes reach the database only for items whose ID is positive. The adapter's items decide which
 * palette colors count as used, so a new category gets an unused color while one exists. The color
 * picker callback depends on editingPosition, which is set when a row's color is tapped and
 * cleared after the choice.
 */
package digital.simply.goalsandtasks.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import digital.simply.colorpicker.ColorPickerDialog;
import digital.simply.colorpicker.ColorPickerSwatch;
import digital.simply.colorpicker.Utils;
import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.ui.adapters.OnboardingCategoryAdapter;
import digital.simply.goalsandtasks.utils.Analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * OnboardingCategoriesActivity allows users to select or customize
 * their categories during onboarding.
 */
public class OnboardingCategoriesActivity extends OnboardingBaseActivity
        implements OnboardingCategoryAdapter.OnCategoryActionListener,
        ColorPickerSwatch.OnColorSelectedListener {

    static final String TAG = "OnboardingCategories";

    // Track which category is being edited for color picker
    private int editingPosition = -1;

    private OnboardingCategoryAdapter adapter;
    private EditText editTextNewCategory;
    private ImageButton buttonAddCategory;
    private TextView buttonContinue;
    private RecyclerView recyclerView;
    /**
     * Serves both as the picker's swatches and as the pool for new categories' colors. It is
     * filled in onCreate before any of these can run.
     */
    private int[] colorPalette;

    private Random random = new Random();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_onboarding_categories);
        applyThemeBackground(R.id.onboarding_categories_root);

        colorPalette = Utils.ColorUtils.colorChoice(this);
        setupUI();
        // Must follow setupUI, because it fills the adapter created there.
        loadCategories();
        saveCurrentStep(STEP_CATEGORIES);
    }

    private void setupUI() {
        // Setup RecyclerView
        recyclerView = findViewById(R.id.recycler_view_categories);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new OnboardingCategoryAdapter(this);
        recyclerView.setAdapter(adapter);

        // Setup add category input
        editTextNewCategory = findViewById(R.id.edit_text_new_category);
        editTextNewCategory.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action adds a category. Returning true consumes it, and other
                // actions fall through to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    addNewCategory();
                    return true;
                }
                return false;
            }
        });

        buttonAddCategory = findViewById(R.id.button_add_category);
        buttonAddCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewCategory();
            }
        });

        // Setup continue button
        buttonContinue = findViewById(R.id.button_continue);
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinueClick();
            }
        });
    }

    /**
     * Loads existing goals from the database and displays them in the adapter.
     */
    private void loadCategories() {
        // Existing goals are shown with their database IDs, so later recolors and deletes reach
        // the matching rows.
        List<Goal> goals = GoalsAndTasksApp.getAppData().queryGoalsAsList();

        Log.i(TAG, "Loading " + goals.size() + " existing goals from database");

        for (Goal goal : goals) {
            adapter.addCategory(goal.getId(), goal.getName(), goal.getColor());
        }
    }

    /**
     * Inserts a goal into the database and adds it to the adapter.
     *
     * @param name  The goal name.
     * @param color The goal color.
     * @return The database-assigned goal ID.
     */
    private int insertCategoryToDb(String name, int color) {
        Goal goal = new Goal(name, color, 0.0, "active", 0);
        // The ID returned by insertGoal is narrowed to int. It becomes the adapter item's goal ID,
        // which the delete and recolor handlers later check for being positive.
        int id = (int) GoalsAndTasksApp.getAppData().insertGoal(goal);
        Log.i(TAG, "Inserted goal: " + name + " with ID " + id);
        adapter.addCategory(id, name, color);
        return id;
    }

    private void addNewCategory() {
        String name = editTextNewCategory.getText().toString().trim();
        // Blank or whitespace-only input is ignored. Duplicate names are not checked and are
        // inserted as separate goals.
        if (!name.isEmpty()) {
            int color = getAvailableRandomColor();
            insertCategoryToDb(name, color);
            // Clears the field for the next entry. The list then scrolls to the last position,
            // where addCategory has just appended the new item.
            editTextNewCategory.setText("");

            // Scroll to bottom
            recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);

            Analytics.logEventOnboardingGoalAddedMilestone();
        }
    }

    /**
     * Picks at random among palette colors that no current category uses. For example, with ten
     * palette colors and three in use, the result is one of the other seven.
     */
    private int getAvailableRandomColor() {
        // Get colors currently in use
        List<Integer> usedColors = new ArrayList<>();
        for (OnboardingCategoryAdapter.OnboardingCategory category : adapter.getCategories()) {
            usedColors.add(category.getColor());
        }

        // Find available colors from palette
        List<Integer> availableColors = new ArrayList<>();
        for (int color : colorPalette) {
            if (!usedColors.contains(color)) {
                availableColors.add(color);
            }
        }

        // If all colors are used, just pick a random one
        if (availableColors.isEmpty()) {
            // Reached only when every palette color is taken, so colors may repeat from here on.
            // nextInt needs a positive bound, so the palette must hold at least one color.
            return colorPalette[random.nextInt(colorPalette.length)];
        }

        return availableColors.get(random.nextInt(availableColors.size()));
    }

    // ========================================
    // OnboardingCategoryAdapter.OnCategoryActionListener Implementation
    // ========================================

    @Override
    public void onEditColorClick(int position, OnboardingCategoryAdapter.OnboardingCategory category) {
        // Remembers the row so that onColorSelected, which the dialog calls later, knows which
        // category to change.
        editingPosition = position;
        showColorPickerDialog(category.getColor());
    }

    @Override
    public void onDeleteClick(int position, OnboardingCategoryAdapter.OnboardingCategory category) {
        // Refuses to delete the last remaining category, which matches the at-least-one rule that
        // Continue enforces.
        if (adapter.getItemCount() <= 1) {
            Snackbar snackbar = Snackbar.make(recyclerView, R.string.onboarding_categories_min_one, Snackbar.LENGTH_SHORT);
            snackbar.setAnchorView(buttonContinue);
            snackbar.show();
            return;
        }

        // Delete from database if it has a valid ID
        int goalId = category.getGoalId();
        // Only items with a positive ID are deleted from the database. Any other item is just
        // removed from the list.
        if (goalId > 0) {
            GoalsAndTasksApp.getAppData().deleteGoal(goalId);
            Log.i(TAG, "Deleted goal ID " + goalId + " from database");
        }

        adapter.removeCategory(position);
        Analytics.logEventOnboardingGoalDeleted();
    }

    // ========================================
    // Color picker
    // ========================================

    private void showColorPickerDialog(int initialColor) {
        // Shows the shared palette with the category's current color preselected. The two trailing
        // numbers are passed straight to newInstance.
        ColorPickerDialog dialog = ColorPickerDialog.newInstance(
                R.string.color_picker_default_title,
                colorPalette,
                initialColor,
                5,
                2
        );
        dialog.setOnColorSelectedListener(this);
        dialog.show(getFragmentManager(), "colorpicker");
    }

    @Override
    public void onColorSelected(int color) {
        // Ignores a selection when no edit is pending. If getCategoryAt returns null, nothing is
        // changed, but editingPosition is still cleared below.
        if (editingPosition >= 0) {
            OnboardingCategoryAdapter.OnboardingCategory category =
                    adapter.getCategoryAt(editingPosition);
            if (category != null) {
                // The list is updated before the database. The stored goal is then re-read by ID
                // and saved only if it still exists.
                adapter.updateCategoryColor(editingPosition, color);

                // Update in database if it has a valid ID
                int goalId = category.getGoalId();
                if (goalId > 0) {
                    Goal goal = GoalsAndTasksApp.getAppData().getGoalById(goalId);
                    if (goal != null) {
                        goal.setColor(color);
                        GoalsAndTasksApp.getAppData().updateGoal(goal);
                        Log.i(TAG, "Updated color for goal ID " + goalId);
                    }
                }
            }
            editingPosition = -1;
        }
    }

    private void onContinueClick() {
        // Blocks moving on with an empty list, for example when the database had no goals and none
        // were added.
        if (adapter.getItemCount() == 0) {
            Snackbar snackbar = Snackbar.make(recyclerView, R.string.onboarding_categories_min_one, Snackbar.LENGTH_SHORT);
            snackbar.setAnchorView(buttonContinue);
            snackbar.show();
            return;
        }

        Analytics.logEventOnboardingGoalAddingCompleted();
        // Stores the next step before navigating to the budget screen, which stores the same step
        // again in its own onCreate.
        saveCurrentStep(STEP_BUDGET);
        navigateToNext(OnboardingBudgetActivity.class);
    }
}
