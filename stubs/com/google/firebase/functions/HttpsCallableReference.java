// Replacement, in this project, for the app's backend callable functions: one function, called by name (see
// FirebaseFunctions for where each call is recorded).
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

public class HttpsCallableReference {

    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call() {
        return call(null);
    }

    public Task<HttpsCallableResult> call(Object data) {
        Map<String, Object> record = new HashMap<>();
        record.put("calledAt", System.currentTimeMillis());
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        record.put("uid", user == null ? null : user.getUid());
        record.put("data", data);
        FirebaseDatabase.getInstance().getReference().child("functions-calls").child(name).push().setValue(record);
        // Never fails here, unlike Firebase, whose call can fail.
        return Tasks.forResult(new HttpsCallableResult());
    }
}
