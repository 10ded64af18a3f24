// Stand-in for com.firebase.ui.auth.IdpResponse: the outcome the sign-in screen returns in its result Intent.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    static final String EXTRA_PHONE_NUMBER = "com.firebase.ui.auth.PHONE_NUMBER";

    private IdpResponse() {
    }

    /** The response in a sign-in result, or null when there is none (sign-in cancelled). */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || !resultIntent.hasExtra(EXTRA_PHONE_NUMBER)) return null;
        return new IdpResponse();
    }

    /** The stand-in screen only returns successful sign-ins, so there is no error. */
    public FirebaseUiException getError() {
        return null;
    }
}
