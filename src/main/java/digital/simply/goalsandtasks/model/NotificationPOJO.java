/*
 * Holds a copy of one user notification as plain string fields, for a push notification record.
 * The fields are filled only by the constructor that copies a UserNotification. The empty
 * constructor lets Firebase create the object, and there are no setters. Each field except the
 * push ID can be read through a getter.
 */
package digital.simply.goalsandtasks.model;

public class NotificationPOJO {

    static final String TAG = "NotificationPOJO";

    /**
     * None of these fields has a setter, so the copying constructor is the only place in this
     * class that gives them values.
     */
    private String notificationPushID;
    private String notificationFormat;
    private String notificationReason;
    private String deviceToken;
    private String gmtHour;
    private String gmtDate;
    private String userID;
    private String title;
    private String body;
    private String taskPushID;
    // Empty constructor for firebase
    public NotificationPOJO() {
    }

    public String getUserID() {
        return userID;
    }

    // constructor with actual data
    public NotificationPOJO(UserNotification userNotification) {

        notificationPushID = userNotification.getNotificationPushID();
        notificationFormat = userNotification.getNotificationFormat();
        notificationReason = userNotification.getNotificationReason();
        deviceToken = userNotification.getDeviceToken();
        gmtHour = userNotification.getGmtHour();
        gmtDate = userNotification.getGmtDate();
        title = userNotification.getTitle();
        body = userNotification.getBody();
        taskPushID = userNotification.getTaskPushID();
        // The source's user key is stored under the name userID, and getUserID returns it.
        userID = userNotification.getUserKey();
    }


    public String getNotificationFormat() {
        return notificationFormat;
    }

    public String getNotificationReason() {
        return notificationReason;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getGmtHour() {
        return gmtHour;
    }

    public String getGmtDate() {
        return gmtDate;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getTaskPushID() {
        return taskPushID;
    }

}
