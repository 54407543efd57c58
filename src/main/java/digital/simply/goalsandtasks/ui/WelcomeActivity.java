/*
 * Shows a five-page welcome pager with a row of five dot indicators, plus links to account
 * creation and to the login screen. onCreate makes the status bar transparent with the layout
 * drawn beneath it, loads settings, builds the pager, dims the dots and enlarges the first, then
 * stores firstRun as false in the default preferences. On each page change the listener shrinks
 * the dot of currentPage, enlarges the dot of the new page and then saves the new position, so
 * currentPage always holds the previously selected page. Back and the previous and next handlers
 * move the pager one page at a time.
 */
package digital.simply.goalsandtasks.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Theme;

public class WelcomeActivity extends FragmentActivity {
    final static String TAG = "WelcomeActivity";

    /**
     * Page count the adapter reports; it must match the five dot views that getDot can return.
     */
    private static final int NUM_PAGES = 5;
    ViewPager welcomePager;
    private PagerAdapter welcomePagerAdapter;
    private int currentPage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // A fully transparent colour; together with the layout flags it lets content extend under
        // the status bar.
        window.setStatusBarColor(0x00000000);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setTitle(R.string.title_activity_welcome);
        ((GoalsAndTasksApp) getApplication()).initSettings();
        setContentView(R.layout.activity_welcome);
        continueButtonSetUp();


        setUpWelcomeViewPager();

        // The dots are dimmed first, then dot 0 is enlarged and currentPage set to 0 to match the
        // pager's first page, so the first swipe shrinks the right dot.
        initDots();
        ImageView fistImg = getDot(0);
        scaleUpDot(fistImg);
        currentPage = 0;

        final RelativeLayout layout_welcome = (RelativeLayout)findViewById(R.id.root);
        layout_welcome.setBackground(Theme.getBrandBackground());
        // Record that the welcome screen has been shown
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor spe = sp.edit();
        // commit writes synchronously, so the flag is stored before onCreate continues.
        spe.putBoolean("firstRun", false).commit();
        ((GoalsAndTasksApp)getApplication()).setCurrentActivity(this);
    }

    private void continueButtonSetUp()
    {
        Button b_progress = (Button) findViewById(R.id.button_progress);
        b_progress.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getApplicationContext(),
                        UserCreateAccountActivity.class);
                startActivity(intent);
            }
        });
    }

    public void accountClickHandler(View view) {
        Intent intent = new Intent(this, UserLoginActivity.class);
        startActivity(intent);
    }

    public void nextClickHandler(View view) {
        // ViewPager clamps out-of-range indexes, so next on the last page and previous on the
        // first leave the page as it is.
        welcomePager.setCurrentItem(welcomePager.getCurrentItem()+1);
    }

    public void prevClickHandler(View view) {
        welcomePager.setCurrentItem(welcomePager.getCurrentItem()-1);
    }

    private void setUpWelcomeViewPager(){
        welcomePager = (ViewPager) findViewById(R.id.pager_welcome);
        welcomePagerAdapter = new WelcomeSlidePagerAdapter(getSupportFragmentManager());
        welcomePager.setAdapter(welcomePagerAdapter);
        //make call to side scroll pager
        welcomePager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // currentPage still holds the old page here, so it must be updated only after the
                // animation call.
                animateDots(currentPage, position);
                currentPage = position;
            }
        });

    }

    @Override
    public void onBackPressed() {
        if (welcomePager.getCurrentItem() == 0) {
            // If the user is currently looking at the first step, allow the system to handle the
            // Back button. This calls finish() on this activity and pops the back stack.
            super.onBackPressed();
        } else {
            // Otherwise, select the previous step.
            welcomePager.setCurrentItem(welcomePager.getCurrentItem() - 1);
        }
    }

    // animation for when user swipes through side scroll pages
    private void animateDots(int oldPosition, int newPosition){
        ImageView oldImg = getDot(oldPosition);
        ImageView newImg = getDot(newPosition);

        scaleDownDot(oldImg);
        scaleUpDot(newImg);

    }
    /**
     * Maps a page index to its dot view; any index other than 0 to 3, including a negative one,
     * returns dot 4.
     */
    private ImageView getDot(int positionIndex) {
        ImageView newImg;
        if(positionIndex == 0) {
            newImg = (ImageView) findViewById(R.id.circle_image_0);
        } else if(positionIndex == 1) {
            newImg = (ImageView) findViewById(R.id.circle_image_1);
        } else if(positionIndex == 2) {
            newImg = (ImageView) findViewById(R.id.circle_image_2);
        } else if(positionIndex == 3) {
            newImg = (ImageView) findViewById(R.id.circle_image_3);
        } else {
            newImg = (ImageView) findViewById(R.id.circle_image_4);
        }
        return newImg;
    }
    private void scaleUpDot(ImageView image){
        // Grows the dot from 1x to 1.5x about its centre over 1000 ms while raising its alpha from
        // half; fill-after keeps the enlarged state after the animation ends.
        ScaleAnimation scale = new ScaleAnimation(1, 1.5f, 1, 1.5f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        scale.setDuration(1000);
        AlphaAnimation alpha = new AlphaAnimation(0.5f, 2.0f);
        alpha.setDuration(1000);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scale);
        animationSet.addAnimation(alpha);
        animationSet.setFillAfter(true);
        image.startAnimation(animationSet);
    }

    private void scaleDownDot(ImageView image){
        // Reverses scaleUpDot over 500 ms, starting from the 1.5x size that scaleUpDot left in
        // place.
        ScaleAnimation scale = new ScaleAnimation(1.5f, 1f, 1.5f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        scale.setDuration(500);
        AlphaAnimation alpha = new AlphaAnimation(2.0f, 0.5f);
        alpha.setDuration(500);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scale);
        animationSet.addAnimation(alpha);
        animationSet.setFillAfter(true);
        image.startAnimation(animationSet);
    }

    private void initDots(){
        ImageView image1 = (ImageView)findViewById(R.id.circle_image_0);
        intiFade(image1);
        ImageView image2 = (ImageView)findViewById(R.id.circle_image_1);
        intiFade(image2);
        ImageView image3 = (ImageView)findViewById(R.id.circle_image_2);
        intiFade(image3);
        ImageView image4 = (ImageView)findViewById(R.id.circle_image_3);
        intiFade(image4);
        ImageView image5 = (ImageView)findViewById(R.id.circle_image_4);
        intiFade(image5);
    }

    private void intiFade(ImageView image){
        // A 1 ms fade to half opacity, kept with fill-after, in effect sets each dot to its dimmed
        // resting state at startup.
        AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.5f);
        alpha.setDuration(1);
        alpha.setFillAfter(true);
        image.startAnimation(alpha);
    }

    private class WelcomeSlidePagerAdapter extends FragmentStatePagerAdapter {
        public WelcomeSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each page gets a new fragment built from its position; FragmentStatePagerAdapter can
         * destroy and recreate off-screen pages, and fragment arguments survive that recreation.
         */
        @Override
        public Fragment getItem(int position) {
            //make new welcome side slide as individual fragment
            return WelcomeSlideFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }


}
