package digital.simply.goalsandtasks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import com.google.firebase.auth.FirebaseAuth;
import java.lang.reflect.Field;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import digital.simply.goalsandtasks.ui.UserCreateAccountActivity;

/** Shared steps for the tests: running the main looper, following the screens the app opens, signing up. */
public final class AppTestSupport {
    private AppTestSupport() {}

    /** Runs what is due on the main looper: the database and sign-in replacements answer there, as the real ones do. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A new process: the sign-in replacement is static, so the auth listeners that earlier tests' applications
     * registered are dropped (they would act on this test's sign-outs), and no one is signed in.
     */
    public static void freshProcess() {
        try {
            Field listeners = FirebaseAuth.class.getDeclaredField("listeners");
            listeners.setAccessible(true);
            ((List<?>) listeners.get(FirebaseAuth.getInstance())).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        FirebaseAuth.getInstance().signOut();
        idle();
    }

    /** Builds the activity an intent names, up to resumed. */
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens each screen that the app starts next, until it starts none; returns the last one opened, or null. */
    public static Activity follow() {
        Activity shown = null;
        for (Intent next = nextStarted(); next != null; next = nextStarted()) {
            shown = open(next);
        }
        return shown;
    }

    public static Intent nextStarted() {
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * A new e-mail account, made on the create-account screen and signed in on the sign-in screen it hands on to, as a
     * user does it; returns the screen the app then shows (the main screen).
     */
    public static Activity signUp(String email) {
        Activity create = open(new Intent(RuntimeEnvironment.getApplication(), UserCreateAccountActivity.class));
        type(create, R.id.edit_text_username_create, "Tester");
        type(create, R.id.edit_text_email_create, email);
        type(create, R.id.edit_text_password_create, "secret1");
        click(create, R.id.btn_create_account_final);
        Activity login = open(nextStarted());
        click(login, R.id.button_login);
        return follow();
    }
}
