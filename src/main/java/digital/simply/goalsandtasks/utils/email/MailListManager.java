/*
 * Declares only a log tag constant and no other members.
 */
package digital.simply.goalsandtasks.utils.email;

public class MailListManager {
    static final String TAG = "MailListManager";
}
