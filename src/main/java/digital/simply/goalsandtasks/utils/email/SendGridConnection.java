/*
 * Package-private class declaring only a log tag constant.
 */
package digital.simply.goalsandtasks.utils.email;

class SendGridConnection {
    static final String TAG = "SendGridConnection";
}
