// Stand-in for FirebaseUI Auth (com.firebaseui:firebase-ui-auth): builds the Intent of the phone
// sign-in screen, here SignInStandInActivity.
package com.firebase.ui.auth;

import android.app.ActivityThread;
import android.content.ComponentName;
import android.content.Intent;
import java.util.List;

public class AuthUI {
    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {
        private IdpConfig() {
        }

        public static class PhoneBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    public static class SignInIntentBuilder {
        private int theme;

        /**
         * Ignored here, where FirebaseUI offers every provider in the list.
         */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            return this;
        }

        /**
         * Ignored here, where FirebaseUI turns Smart Lock on or off.
         */
        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        /** The screen offers phone sign-in only. */
        public Intent build() {
            String appPackage = ActivityThread.currentApplication().getPackageName();
            return new Intent()
                    .setComponent(new ComponentName(appPackage, SignInStandInActivity.class.getName()))
                    .putExtra(SignInStandInActivity.EXTRA_THEME, theme);
        }
    }
}
