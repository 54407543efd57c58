/*
 * Builds the About screen: it inflates the layout, applies the themed background, then four setup
 * steps fill in the version text, show the account tier with an upgrade entry point, and wire two
 * rows that open an email chooser prefilled with stored user details. Account state comes from
 * User helpers, and the email details come from the default SharedPreferences. Every step calls
 * getActivity(), so the screen only works while the fragment is attached to its activity.
 */
package digital.simply.goalsandtasks.ui;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Theme;
import digital.simply.goalsandtasks.model.User;
import digital.simply.goalsandtasks.utils.Utils;

public class AboutFragment extends Fragment {

    static String TAG = "AboutFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The title is set on the host activity each time the view is created, so returning to
        // this fragment restores it.
        getActivity().setTitle(getString(R.string.about_activity_name));

        View fragment = inflater.inflate(R.layout.fragment_about, container, false);
        fragment.setBackground(Theme.getSecondaryBackground(getActivity()));

            // Each helper finds its views by id inside the freshly inflated view, so they must run
            // after inflate and before the view is returned.
            setUpVersionText(fragment);
            addAccountStatusInfo(fragment);
            setUpFeedbackLink(fragment);
            setUpSupportLink(fragment);

        Log.e(TAG, "About Fragment Drawn");
        return fragment;
    }

    private void setUpVersionText(View fragment){
        TextView versionText = (TextView) fragment.findViewById(R.id.version_number);
        String version = Utils.getVersionName(getActivity());
        // The text is the localized version label, a space, and then the version name.
        versionText.setText(getText(R.string.about_version) + " " + version);

        boolean isUserBeta = User.isUserBeta(getActivity().getApplicationContext());
        if (isUserBeta) {
            String versionTextString = (String) versionText.getText();
            versionText.setText(versionTextString);
        }
    }

    private void addAccountStatusInfo(View fragment) {
        TextView accountStatusInfo = (TextView) fragment.findViewById(R.id.account_status_info);
        TextView accountStatusUpgrade = (TextView) fragment.findViewById(R.id.account_status_upgrage);
        RelativeLayout accountStatusRow = (RelativeLayout) fragment.findViewById(R.id.account_status_row);

        String accountTypeLabel = getString(R.string.account_type);

        // Paid premium users see the premium label; the upgrade text and arrow are removed from
        // the row and no click listener is attached, so the row does nothing when tapped.
        if (User.isUserPaidPremium(getActivity().getApplicationContext())) {
            accountStatusInfo.setText(accountTypeLabel + " " +
                    getString(R.string.account_premium));

            accountStatusRow.removeView(accountStatusUpgrade);
            accountStatusRow.removeView(fragment.findViewById(R.id.view_arrow));
        } else {
            // Non-paying users get the upgrade text tinted with the app's goal accent color, and
            // the whole row opens the purchase screen.
            accountStatusUpgrade.setTextColor(((GoalsAndTasksApp) getActivity().getApplication()).getGoalAccentColor());
            accountStatusRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.e(TAG, "click listener called");
                    Intent intent = new Intent(getActivity(), PurchaseActivity.class);
                    // The "About" extra tells PurchaseActivity which screen the purchase flow was
                    // started from.
                    intent.putExtra(PurchaseActivity.SOURCE_TAG, "About");
                    startActivity(intent);
                }
            });

            // The first-week label takes precedence; after the first week the plain free label is
            // shown.
            if (User.isFirstWeek(getActivity().getApplicationContext())) {
                accountStatusInfo.setText(accountTypeLabel + " " +
                        getString(R.string.account_first_week));
            } else {
                accountStatusInfo.setText(accountTypeLabel + " " +
                        getString(R.string.account_free));
            }
        }
    }

    private void setUpFeedbackLink(View fragment){
        RelativeLayout helloRow = (RelativeLayout) fragment.findViewById(R.id.hello_email_row);
        helloRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                emailUs(v);
            }
        });
    }

    /**
     * Reads the stored name, key and email from the default preferences; a missing key yields
     * null, which string concatenation renders as "null". The body is the email-body text followed
     * by those three values, each on its own line.
     */
    private void emailUs(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String name = prefs.getString("USER_NAME", null);
        String userKey = prefs.getString("USER_KEY", null);
        String email = prefs.getString("EMAIL", null);

        String emailBody = getText(R.string.email_body) + name + "\n" + userKey + "\n" + email + "\n";

        Intent emailHelpIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email.
        emailHelpIntent.setType("message/rfc822");
        emailHelpIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{(String) getText(R.string.email_hello)});
        emailHelpIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.about_hello_email_subject));
        emailHelpIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
        try {
            // The chooser is shown even when only one app matches; if none can handle the intent,
            // a Snackbar on the tapped row reports it.
            startActivity(Intent.createChooser(emailHelpIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Snackbar.make(view, getText(R.string.error_no_email_client), Snackbar.LENGTH_LONG).show();
        }
    }

    private void setUpSupportLink(View fragment){
        RelativeLayout helpRow = (RelativeLayout) fragment.findViewById(R.id.support_email_row);
        helpRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                emailHelp(v);
            }
        });
    }

    /**
     * Same flow as emailUs, except that it sends to the help address with the help subject line.
     */
    private void emailHelp(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String name = prefs.getString("USER_NAME", null);
        String userKey = prefs.getString("USER_KEY", null);
        String email = prefs.getString("EMAIL", null);

        String emailBody = getText(R.string.email_body) + name + "\n" + userKey + "\n" + email + "\n";

        Intent emailHelpIntent = new Intent(Intent.ACTION_SEND);
        emailHelpIntent.setType("message/rfc822");
        emailHelpIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{(String) getText(R.string.account_help)});
        emailHelpIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.about_help_email_subject));
        emailHelpIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
        try {
            startActivity(Intent.createChooser(emailHelpIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
        Snackbar.make(view, getText(R.string.error_no_email_client), Snackbar.LENGTH_LONG).show();
        }
    }

}
