// Replacement, in this project, for the app's backend callable functions, which can't be had. A call is recorded in the
// database replacement at /functions-calls/{function name}/{push key} as { calledAt: millis, uid: the signed-in user's
// uid (left out when no one is signed in), data: what the call was given } and answers success.
// The app calls "requestAccountDeletion" (no data) and "submitStreakSurvey" (the survey answers).
package com.google.firebase.functions;

public class FirebaseFunctions {

    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    private FirebaseFunctions() {
    }

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
