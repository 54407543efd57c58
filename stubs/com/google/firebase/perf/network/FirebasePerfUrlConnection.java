// Stand-in, in this project, for the Firebase performance-monitoring service, which is not rebuilt: measures nothing
// and hands the connection back as it was given.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        return connection;
    }
}
