// Replacement, in this project, for the app's backend callable functions: the answer of a successful call (the app
// reads nothing from it).
package com.google.firebase.functions;

/**
 * Lacks Firebase's getData.
 */
public class HttpsCallableResult {

    HttpsCallableResult() {
    }
}
