/*
 * Builds the account screen and picks between a signed-in setup and an anonymous setup when the
 * view is created. Both branches fill the same rows of one inflated layout: name, email, account
 * status, password reset and delete account. Only the text and the click behavior differ between
 * them. The data-sync and help-email rows are wired the same way for everyone. Signed-in users get
 * an options menu with logout, while anonymous users get prompts to create an account and warning
 * lines in place of actions. Account deletion goes through a confirmation dialog and then a server
 * call.
 */
package digital.simply.goalsandtasks.ui;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.functions.FirebaseFunctions;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.Theme;
import digital.simply.goalsandtasks.model.User;
import digital.simply.goalsandtasks.services.DataUploadService;
import digital.simply.goalsandtasks.utils.Analytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AccountFragment extends Fragment {

    private static final String TAG = "AccountFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Set title bar
        this.getActivity().setTitle(getString(R.string.account_activity_name));

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_account, container, false);

        // Set theme for fragment
        view.setBackground(Theme.getSecondaryBackground(getActivity()));

        Boolean isUserAnon = User.isUserAnon(getActivity());

        Log.d(TAG, "call isUserAnon: " + isUserAnon);

        // The anonymous check decides two things: whether the logout menu appears, and which
        // handler is attached to each shared row. Each of those rows is set up once, in exactly
        // one of the two branches.
        if (isUserAnon) {

            // Hide Option Menu (for the logout)
            setHasOptionsMenu(false);

            // Set Account Information for future
            addNameInfoAnon(view);
            addEmailInfoAnon(view);
            addAccountStatusInfoAnon(view);

            // Password Reset for future
            setUpPasswordResetAnon(view);

            // Setup Delete Account for future
            setUpDeleteAccountInfoAnon(view);

        } else {

            // Enable Option Menu (for the logout)
            setHasOptionsMenu(true);
            // Set Account Information
            addNameInfo(view);
            addEmailInfo(view);
            addAccountStatusInfo(view);


            // Password Reset
            setUpPasswordReset(view);

            // Setup Delete Account
            setUpDeleteAccountInfo(view);
        }

        // Setup Data Sync
        setUpDataSync(view);

        // Setup Help Email Link
        setUpHelpLink(view);

        // The layout is returned with every row already filled and its click listener attached, so
        // none of the listeners wait on a later lifecycle step.
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        // The inflater passed in is replaced with the activity's own menu inflater before
        // account_menu is added to the menu.
        menuInflater = getActivity().getMenuInflater();
        menuInflater.inflate(R.menu.account_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the logout item is handled here. Every item, logout included, still returns
        // whatever the superclass returns.
        if (id == R.id.logout_menu_item) {
            GoalsAndTasksApp app = (GoalsAndTasksApp) getActivity().getApplication();
            app.userLogout();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A null or empty stored name is replaced with the never_gave_name text, shown in italics so
     * it reads as a placeholder rather than a real name.
     */
    private void addNameInfo(View view) {
        TextView tvName = view.findViewById(R.id.account_user_name);
        String userName = User.getCurrentUserName(getActivity());
        if (userName == null || userName.equals("")) {
            userName = getString(R.string.never_gave_name);
            tvName.setTypeface(null, Typeface.ITALIC);
        }
        tvName.setText(userName);
    }

    private void addNameInfoAnon(View view) {
        TextView tvName = view.findViewById(R.id.account_user_name);
        tvName.setText(R.string.need_to_create_account);
    }


    /**
     * Premium users see a premium label, and the upgrade link and arrow are removed from the row.
     * That row gets no click listener. Other users see a link in the accent color that opens
     * PurchaseActivity with the source "Account". Their label reads first-week during the first
     * week and free after that.
     */
    private void addAccountStatusInfo(View view) {
        TextView tvAccountStatus = view.findViewById(R.id.account_status_info);
        TextView tvUpgrade = view.findViewById(R.id.account_status_upgrage);
        RelativeLayout rlUpgrade = view.findViewById(R.id.account_status_row);
        String account = getString(R.string.account_type);
        if (User.isUserPaidPremium(getActivity().getApplicationContext())) {
            tvAccountStatus.setText(account + " " + getString(R.string.account_premium));
            // The upgrade text and arrow are taken out of the row itself rather than hidden, so
            // the row's layout no longer includes them.
            rlUpgrade.removeView(tvUpgrade);
            rlUpgrade.removeView(view.findViewById(R.id.view_arrow));

        } else {
            GoalsAndTasksApp app = (GoalsAndTasksApp) getActivity().getApplication();
            tvUpgrade.setTextColor(app.getGoalAccentColor());
            rlUpgrade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), PurchaseActivity.class);
                    intent.putExtra(PurchaseActivity.SOURCE_TAG, "Account");
                    startActivity(intent);
                }
            });
            if (User.isFirstWeek(getActivity().getApplicationContext())) {
                tvAccountStatus.setText(account + " " + getString(R.string.account_first_week));
            } else {
                tvAccountStatus.setText(account + " " + getString(R.string.account_free));
            }
        }
    }

    /**
     * Reuses the upgrade text view as a create-account link and labels the account type as none.
     * The row opens UserCreateAccountActivity with the anonymous-conversion flag set.
     */
    private void addAccountStatusInfoAnon(View view) {
        TextView tvAccountStatus = view.findViewById(R.id.account_status_info);
        TextView tvConvert = view.findViewById(R.id.account_status_upgrage);
        tvConvert.setText(R.string.button_create_account);
        RelativeLayout rlAnonConvert = view.findViewById(R.id.account_status_row);
        String account = getString(R.string.account_type);
        tvAccountStatus.setText(account + " " + getString(R.string.None));
        GoalsAndTasksApp app = (GoalsAndTasksApp) getActivity().getApplication();
        tvConvert.setTextColor(app.getGoalAccentColor());
        rlAnonConvert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), UserCreateAccountActivity.class);
                intent.putExtra(UserCreateAccountActivity.ANON_CONVERSION, true);
                startActivity(intent);
            }
        });
    }

    private void addEmailInfo(View view) {
        TextView tvEmail = view.findViewById(R.id.account_user_email);
        String userEmail = User.getCurrentUserEmail(getActivity());
        tvEmail.setText(userEmail);
    }

    /**
     * Anonymous users have no email to show, so this slot shows their user ID after the account_id
     * label.
     */
    private void addEmailInfoAnon(View view) {
        TextView tvEmail = view.findViewById(R.id.account_user_email);
        String userId = User.getCurrentUserID(getActivity());
        tvEmail.setText(getText(R.string.account_id) + ": " + userId);
    }

    /**
     * On click, the user ID is read fresh. When both the ID and the activity are present, a toast
     * confirms the sync and an upload is started for that ID. Otherwise the message depends on
     * premium status.
     */
    private void setUpDataSync(View view) {

        RelativeLayout rlDataSync = view.findViewById(R.id.account_data_sync);

        rlDataSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String userKey = User.getCurrentUserID(getActivity());

                if ((userKey != null) && (getActivity() != null)) {
                    String message = getString(R.string.attn_data_sync_started);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                    // The activity's application context is the Application object, which is why
                    // the cast to GoalsAndTasksApp works.
                    DataUploadService.startDataUploadNeeded(userKey, (GoalsAndTasksApp) getActivity().getApplicationContext());

                } else {
                    // This is reached when there is no user ID. Premium users are told to contact
                    // support, and everyone else is told that sync is a premium feature.
                    if (User.isUserPremium(getActivity())) {
                        String message = getString(R.string.attn_contact_support);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    } else {
                        String message = getString(R.string.attn_premium_feature);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });
    }

    private void setUpHelpLink(View view) {
        TextView tvEmail = view.findViewById(R.id.account_email_help);
        GoalsAndTasksApp app = (GoalsAndTasksApp) getActivity().getApplication();
        tvEmail.setTextColor(app.getGoalAccentColor());

        RelativeLayout rlEmailSupport = view.findViewById(R.id.account_email_row);

        rlEmailSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emailForHelp(view);
            }
        });
    }

    /**
     * Reads USER_NAME, USER_KEY and EMAIL from the default shared preferences and appends them,
     * one per line, after the email_body text. A missing value is written as the text "null" by
     * Java string concatenation.
     */
    private void emailForHelp(View view) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String userName = sharedPreferences.getString("USER_NAME", null);
        String userKey = sharedPreferences.getString("USER_KEY", null);
        String email = sharedPreferences.getString("EMAIL", null);

        String emailBodyText = getText(R.string.email_body)
                + userName + "\n"
                + userKey + "\n"
                + email + "\n";

        String[] TO = {(String) getText(R.string.account_help)};

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email messages.
        emailIntent.setType("message/rfc822");

        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.account_help_email_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBodyText);

        // If no app can take the chooser intent, an ActivityNotFoundException is caught and a long
        // snackbar reports that there is no email client.
        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Snackbar.make(view, getText(R.string.error_no_email_client), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * The address is read from the EMAIL preference at click time, not when the row is set up, so
     * it reflects the current stored value.
     */
    private void setUpPasswordReset(View view) {
        RelativeLayout rlPasswordReset = view.findViewById(R.id.account_password_reset);

        rlPasswordReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("EMAIL", null);
                sendPasswordResetEmail(email);
            }
        });
    }

    /**
     * Each click appends another you_have_no_account line to the activity's password-reset text,
     * so repeated clicks stack repeated warnings.
     */
    private void setUpPasswordResetAnon(View view) {
        RelativeLayout rlPasswordReset = view.findViewById(R.id.account_password_reset);

        rlPasswordReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView password = getActivity().findViewById(R.id.tv_password_reset);
                String warning = getActivity().getString(R.string.you_have_no_account);
                password.setText(password.getText() + "\n" + warning);

            }
        });
    }


    /**
     * The reset request runs asynchronously through FirebaseAuth. Its completion appends either a
     * sent line or a contact-support line to the password-reset text in the activity.
     */
    private void sendPasswordResetEmail(String emailAddress) {

        Log.i(TAG, "Attempt to send password reset email");
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.sendPasswordResetEmail(emailAddress)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Log.e(TAG, "onComplete");
                        // The callback can arrive after the fragment has left its activity.
                        // Returning here avoids calling findViewById and getString on a null
                        // activity.
                        if (getActivity() == null) {
                            return;
                        }
                        if (task.isSuccessful()) {
                            Log.i(TAG, "Email sent.");
                            TextView password = getActivity().findViewById(R.id.tv_password_reset);
                            String warning = getActivity().getString(R.string.message_reset_email_sent);
                            password.setText(password.getText() + "\n" + warning);
                        } else {
                            TextView password = getActivity().findViewById(R.id.tv_password_reset);
                            String warning = getActivity().getString(R.string.error_please_contact_support);
                            password.setText(password.getText() + "\n" + warning);
                            Log.w(TAG, "sentPasswordReset:failure", task.getException());
                        }
                        Log.e(TAG, "check 3");
                    }
                });
    }

    private void setUpDeleteAccountInfo(View view) {
        RelativeLayout rlDeleteAccount = view.findViewById(R.id.account_help_delete_account);

        rlDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The view passed on is the clicked delete row. It is later used for the snackbar
                // and to reach the application.
                showDeleteAccountConfirmation(view);
            }
        });
    }

    /**
     * Each click appends another you_have_no_account line to the delete-account text, the same way
     * the anonymous password-reset row does.
     */
    private void setUpDeleteAccountInfoAnon(View view) {
        RelativeLayout rlDeleteAccount = view.findViewById(R.id.account_help_delete_account);

        rlDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView deleteAccount = getActivity().findViewById(R.id.tv_delete_account);
                String warning = getActivity().getString(R.string.you_have_no_account);
                deleteAccount.setText(deleteAccount.getText() + "\n" + warning);
            }
        });
    }



    private void showDeleteAccountConfirmation(final View view) {
        // Calculate the next Monday date
        Calendar calendar = Calendar.getInstance();
        int currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, and MONDAY is 2. Adding 7 before the
        // modulo keeps the result non-negative. On Wednesday (4) this gives (2 - 4 + 7) % 7 = 5
        // days, and on Sunday (1) it gives 1 day.
        int daysUntilMonday = (Calendar.MONDAY - currentDayOfWeek + 7) % 7;
        // If today is Monday, go to the following Monday.
        if (daysUntilMonday == 0) daysUntilMonday = 7;
        // Adding to DAY_OF_YEAR lets Calendar roll over into the next month or year when needed.
        calendar.add(Calendar.DAY_OF_YEAR, daysUntilMonday);
        // The date is formatted as full weekday name, full month name and day number in the device
        // locale. It fills the placeholder in delete_account_confirm_message.
        String nextMonday = new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault()).format(calendar.getTime());

        String message = getString(R.string.delete_account_confirm_message, nextMonday);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete_account_confirm_title);
        builder.setMessage(message);
        // Only the positive button starts the server request. The negative button just closes the
        // dialog.
        builder.setPositiveButton(R.string.delete_account_confirm_button, (dialog, which) -> {
            requestAccountDeletion(view);
        });
        builder.setNegativeButton(R.string.delete_account_cancel_button, (dialog, which) -> {
            dialog.dismiss();
        });
        builder.show();
    }

    /**
     * Deletion is requested from the server through a callable function. On success the user is
     * logged out, and on failure they stay signed in and see a snackbar. The success path reaches
     * the application through the view's context.
     */
    private void requestAccountDeletion(final View view) {
        FirebaseFunctions functions = FirebaseFunctions.getInstance();
        // The callable is invoked with no arguments, so the server identifies the account from the
        // signed-in session.
        functions.getHttpsCallable("requestAccountDeletion")
            .call()
            .addOnSuccessListener(result -> {
                // The analytics event is logged before logout, while the user is still signed in.
                Analytics.logEventAccountDeletionRequested();
                // Sign out the user after a successful deletion request
                GoalsAndTasksApp app = (GoalsAndTasksApp) view.getContext().getApplicationContext();
                app.userLogout();
            })
            .addOnFailureListener(e -> {
                Log.e(TAG, "requestAccountDeletion failed", e);
                // getString needs an attached fragment, so the snackbar is shown only while an
                // activity is present.
                if (getActivity() != null) {
                    Snackbar.make(view, getString(R.string.delete_account_error), Snackbar.LENGTH_LONG).show();
                }
            });
    }
}
