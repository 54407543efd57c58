/*
 * Drives the About section of a newly signed-up account. It checks the version line, then clicks
 * the e-mail row and the account status row and looks at the intent each click starts.
 */
package digital.simply.goalsandtasks.ui;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import digital.simply.goalsandtasks.AppTestSupport;
import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.utils.Utils;

/** About (job 35): the version, the account status row to the upgrade and the e-mail to the team. */
@RunWith(RobolectricTestRunner.class)
public class AboutJobsTest {

    @Test
    public void aboutShowsTheVersionAndDraftsTheHelloEmail() {
        Activity main = AppTestSupport.section(AppTestSupport.signUp("about-hello@example.com"), R.id.about_menu_item);
        assertEquals(main.getString(R.string.about_version) + " " + Utils.getVersionName(main),
                AppTestSupport.text(main, R.id.version_number));

        AppTestSupport.click(main, R.id.hello_email_row);
        // The started intent carries the mail as its EXTRA_INTENT extra, and the mail body must
        // include the signed-up address.
        Intent mail = AppTestSupport.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{main.getString(R.string.email_hello)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("about-hello@example.com"));

        AppTestSupport.click(main, R.id.account_status_row);
        // The upgrade screen learns that it was opened from About through its SOURCE_TAG extra.
        assertEquals("About", AppTestSupport.nextStarted().getStringExtra(PurchaseActivity.SOURCE_TAG));
    }
}
