/*
 * Fills a vertical container with one preview card per theme and lets the user pick one. Tapping a
 * card saves the theme named by the card's tag, then empties and rebuilds the cards, repaints this
 * screen's background and restyles the activity's drawer menu so they all show the new theme.
 */
package digital.simply.goalsandtasks.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Theme;
import digital.simply.goalsandtasks.utils.Analytics;

/**
 * A Fragment that displays the available themes for the user to select
 */
public class ThemeFragment extends Fragment {

    static String TAG = "ThemeFragment";
    /**
     * Keeps the root view so the click handler can repaint its background after a theme change.
     */
    private View result;
    private LinearLayout cardContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_theme, container, false);
        result = rootView;
        cardContainer = (LinearLayout) rootView.findViewById(R.id.cardHolder);
        getActivity().setTitle(getString(R.string.theme_activity_name));

        rootView.setBackground(Theme.getSecondaryBackground(getActivity()));
        addThemeCards();
        return rootView;
    }


    /**
     * Cards are appended without clearing the container, so callers must remove existing cards
     * first, as themePreviewOnClick does, or every card would appear twice.
     */
    private void addThemeCards() {
        Log.i(TAG,"called addThemeCards");
        Theme[] allThemes = Theme.getAllThemes();

        for (Theme theme : allThemes) {
            View cardView = theme.createPreviewView(getActivity());
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    themePreviewOnClick(view);
                }
            });

            cardContainer.addView(cardView);
        }
    }

    /**
     * The card's tag must hold an Integer theme value, or the unboxing cast throws.
     */
    private void themePreviewOnClick(View view) {
        // Save the newly selected theme
        int viewTag = (int) view.getTag();
        Theme.setSelectedTheme(getActivity(),viewTag);

        Analytics.logEventThemesSetNew();

        cardContainer.removeAllViews();

        // Refresh the background for the newly selected theme
        result.setBackground(Theme.getSecondaryBackground(getActivity()));

        addThemeCards();

        // Update drawer menu to show the newly selected theme
        ViewGroup mDrawerMenu = (ViewGroup) getActivity().findViewById(R.id.drawer_menu);
        // The drawer menu belongs to the activity's layout, not this fragment's, hence the lookup
        // through getActivity().
        Theme.styleDrawerMenu(mDrawerMenu);
    }

}
