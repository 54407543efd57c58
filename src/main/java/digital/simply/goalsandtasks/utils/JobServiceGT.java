/*
 * Holds only a log tag and a package-private constructor, with no other behaviour.
 */
package digital.simply.goalsandtasks.utils;

public class JobServiceGT {
    private static final String TAG = "MyJobService";

    JobServiceGT() {}
}
