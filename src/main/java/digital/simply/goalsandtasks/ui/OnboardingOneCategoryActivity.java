package digital.simply.goalsandtasks.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import digital.simply.colorpicker.ColorPickerDialog;
import digital.simply.colorpicker.ColorPickerSwatch;
import digital.simply.colorpicker.Utils;
import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Goal;
import digital.simply.goalsandtasks.ui.components.WheelOfLifeView;
import digital.simply.goalsandtasks.utils.Analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * OnboardingOneCategoryActivity - Onboarding screen where the user creates life categories.
 * 
 * Each category is shown as a slice of the 12-slice WheelOfLifeView; the slice for the
 * next category is filled with a random unused color, which can be changed by tapping the wheel.
 * The Continue button appears once MIN_CATEGORIES categories exist.
 */
public class OnboardingOneCategoryActivity extends OnboardingBaseActivity implements ColorPickerSwatch.OnColorSelectedListener {

    static final String TAG = "OnboardingOneCategory";
    private static final int MIN_CATEGORIES = 4;

    private int[] colorPalette;
    private int nextColor;
    private int categoryCount = 0;
    private WheelOfLifeView wheelOfLife;
    private EditText editTextCategory;
    private TextView buttonAddAnother;
    private TextView buttonContinue;
    private Random random = new Random();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        setContentView(R.layout.activity_onboarding_one_category);
        applyThemeBackground(R.id.onboarding_one_category_root);

        saveCurrentStep(STEP_ONE_CATEGORY);
        colorPalette = Utils.ColorUtils.colorChoice(this);

        // Count categories that already exist
        categoryCount = GoalsAndTasksApp.getAppData().queryGoalsAsList().size();

        setupUI();
        updateButtonVisibility();
        initializeWheel();
    }

    private void setupUI() {
        // Setup WheelOfLifeView
        wheelOfLife = (WheelOfLifeView) findViewById(R.id.wheel_of_life);

        wheelOfLife.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPickerDialog();
            }
        });
        
        // Setup EditText for category name input
        editTextCategory = (EditText) findViewById(R.id.edit_text_category);
        editTextCategory.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    addCategory();
                    return true;
                }
                return false;
            }
        });
        
        // Setup Add Another button
        buttonAddAnother = (TextView) findViewById(R.id.button_add_another);
        buttonAddAnother.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCategory();
            }
        });

        // Setup Continue button
        buttonContinue = (TextView) findViewById(R.id.button_continue);
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinueClick();
            }
        });
    }

    private void initializeWheel() {
        // Initialize all slices from existing categories
        List<Goal> categories = GoalsAndTasksApp.getAppData().queryGoalsAsList();
        for (int i = 0; i < categories.size(); i++) {
            // The wheel has 12 slices numbered 1 to 12; category 13 wraps to slice 1 and
            // overwrites its color.
            int sliceNumber = (i % 12) + 1;
            Goal category =  categories.get(i);
            wheelOfLife.setSliceColor(sliceNumber, category.getColor());
            wheelOfLife.setSliceState(sliceNumber, WheelOfLifeView.SliceState.OUTLINED);
        }

        // The slice after the last existing category is the one being edited; with 3 categories
        // that is slice 4.
        nextColor = getAvailableRandomColor();
        int currentSliceNumber = (categoryCount % 12) + 1;
        wheelOfLife.setSliceColor(currentSliceNumber, nextColor);
        wheelOfLife.setSliceState(currentSliceNumber, WheelOfLifeView.SliceState.FILLED);
    }

    private void addCategory() {
        String categoryName = editTextCategory.getText().toString().trim();
        
        // Blank or whitespace-only names are ignored, so neither the IME Done action nor the
        // button inserts an empty category.
        if (categoryName.isEmpty()) {
            return;
        }
        
        // Insert category into database
        int colorToUse = nextColor;
        Goal newCategory = new Goal(categoryName,
                colorToUse,
                0.0,
                "active",
                0);
        int goalId = (int) GoalsAndTasksApp.getAppData().insertGoal(newCategory);
        Log.i(TAG, "Inserted category: " + categoryName + " with ID " + goalId + ", color " + colorToUse);

        // Update count and clear input
        categoryCount++;

        editTextCategory.setText("");

        // Focus on EditText again for next category
        editTextCategory.requestFocus();
        // The milestone event is logged for every added category, not only when MIN_CATEGORIES is
        // reached.
        Analytics.logEventOnboardingGoalAddedMilestone();
        updateButtonVisibility();

        // Previous slice - change from filled to outlined
        int prevSliceNumber = ((categoryCount - 1) % 12) + 1;
        wheelOfLife.setSliceState(prevSliceNumber, WheelOfLifeView.SliceState.OUTLINED);

        // Initialize current slice with random color
        nextColor = getAvailableRandomColor();
        // The next empty slice; with count 4 this is slice 5, and with count 12 it wraps to slice
        // 1.
        int currentSliceNumber = (categoryCount % 12) + 1;
        wheelOfLife.setSliceColor(currentSliceNumber, nextColor);
        wheelOfLife.setSliceState(currentSliceNumber, WheelOfLifeView.SliceState.FILLED);
    }
    
    /**
     * Select a random color from the palette that isn't already used by existing goals.
     * If all colors are used, select any random color.
     */
    private int getAvailableRandomColor() {
        // Get list of colors already in use
        List<Integer> usedColors = new ArrayList<>();
        // Reads every goal from storage on each call, including goals not created on this screen.
        List<Goal> goals = GoalsAndTasksApp.getAppData().queryGoalsAsList();
        for (Goal goal : goals) {
            usedColors.add(goal.getColor());
        }

        // Create list of available colors
        List<Integer> availableColors = new ArrayList<>();
        for (int color : colorPalette) {
            if (!usedColors.contains(color)) {
                availableColors.add(color);
            }
        }

        // Select random from available, or from all if all are used
        if (!availableColors.isEmpty()) {
            return availableColors.get(random.nextInt(availableColors.size()));
        } else {
            return colorPalette[random.nextInt(colorPalette.length)];
        }
    }

    private void updateButtonVisibility() {
        // Show Continue button only if minimum categories reached
        if (categoryCount >= MIN_CATEGORIES) {
            buttonContinue.setVisibility(View.VISIBLE);
        } else {
            buttonContinue.setVisibility(View.GONE);
        }
    }

    private void showColorPickerDialog() {
        // The picker opens with the pending color preselected and lays out the palette using the
        // two numeric arguments.
        ColorPickerDialog dialog = ColorPickerDialog.newInstance(
                R.string.color_picker_default_title,
                colorPalette,
                nextColor,
                5,
                2);

        dialog.setOnColorSelectedListener(this);
        dialog.show(getFragmentManager(), "colorpicker");
    }

    @Override
    public void onColorSelected(int color) {
        // Remember the chosen color for the next category
        nextColor = color;
        // only need to update the current slice
        int currentSliceNumber = (categoryCount % 12) + 1;
        wheelOfLife.setSliceColor(currentSliceNumber, color);
    }

    private void onContinueClick() {
        Analytics.logEventOnboardingAddCategoryContinue();
        // Step 3 is saved before leaving so a restart resumes on the categories screen.
        saveCurrentStep(STEP_CATEGORIES);
        navigateToNext(OnboardingCategoriesActivity.class);
    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }
}
