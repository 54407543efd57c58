/*
 * Supplies the content of one welcome page. newInstance stores the page index in the fragment's
 * arguments, onCreate reads it back, and onCreateView inflates the layout for that index,
 * rendering HTML markup in the tasks page's text.
 */
package digital.simply.goalsandtasks.ui;

import android.os.Bundle;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import digital.simply.goalsandtasks.R;

public class WelcomeSlideFragment extends Fragment {

    static private final String KEY_POSITION = null;
    final static String TAG = "WelcomeSlideFragment";


    int position;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are used without a null check, so the fragment must be created through
        // newInstance; a missing index reads as 0.
        Bundle data = getArguments();
        position = data.getInt(KEY_POSITION, 0);
        Log.i(TAG, "onCreate called");

    }


    /**
     * Custom side scroll item for Model Fragment
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return ViewGroup pagerView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        ViewGroup pagerView;
        Log.d(TAG, "in oncreateview the position is " + Integer.toString(position));

        // Indexes 0 to 4 pick the five page layouts; any other value falls back to the hello
        // layout.
        switch (position) {
            case 0:
                pagerView = (ViewGroup) inflater.inflate(R.layout.fragment_welcome_hello, container, false);
                break;
            case 1:
                pagerView = (ViewGroup) inflater.inflate(R.layout.fragment_welcome_goals, container, false);
                break;
            case 2:
                pagerView = (ViewGroup) inflater.inflate(R.layout.fragment_welcome_tasks, container, false);
                TextView tv_tasks2 = pagerView.findViewById(R.id.tv_tasks_2);
                // Legacy HTML mode turns the markup in the tasks_2 string into styled spans before
                // the text is set.
                Spanned spannedText2 = HtmlCompat.fromHtml(getString(R.string.tasks_2), HtmlCompat.FROM_HTML_MODE_LEGACY);
                tv_tasks2.setText(spannedText2);
                break;
            case 3:
                pagerView = (ViewGroup) inflater.inflate(R.layout.fragment_welcome_analytics, container, false);
                break;
            case 4:
                pagerView = (ViewGroup) inflater.inflate(R.layout.fragment_welcome_flex_sched, container, false);
                break;
            default:
                pagerView = (ViewGroup) inflater.inflate(R.layout.fragment_welcome_hello, container, false);
                break;
        }

        return pagerView;
    }

    public static WelcomeSlideFragment newInstance(int position) {
        WelcomeSlideFragment welcomeSlideFragment = new WelcomeSlideFragment();
        Bundle args = new Bundle();
        // The index is stored under the same KEY_POSITION that onCreate reads back.
        args.putInt(KEY_POSITION, position);
        welcomeSlideFragment.setArguments(args);
        return welcomeSlideFragment;
    }

}
