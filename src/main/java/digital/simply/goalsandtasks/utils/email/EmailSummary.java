/*
 * Declares a log tag and an email() method with an empty body.
 */
package digital.simply.goalsandtasks.utils.email;

import java.io.IOException;

public class EmailSummary {
    static final String TAG = "EmailSummary";

    public static void email() throws IOException {
    }
}
