// Stand-in for FirebaseUI Auth (com.firebaseui:firebase-ui-auth): builds the Intent of the phone
// sign-in screen, here SignInStandInActivity.
package com.firebase.ui.auth;

import android.app.ActivityThread;
import android.content.ComponentName;
import android.content.Intent;
import java.util.ArrayList;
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
        final String providerId;

        private IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public static class PhoneBuilder {
            public IdpConfig build() {
                return new IdpConfig("phone");
            }
        }
    }

    public static class SignInIntentBuilder {
        private final List<IdpConfig> providers = new ArrayList<>();
        private int theme;

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            this.providers.clear();
            this.providers.addAll(providers);
            return this;
        }

        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        /** The screen offers phone sign-in only. */
        public Intent build() {
            boolean phone = false;
            for (IdpConfig p : providers) phone |= p.providerId.equals("phone");
            if (!phone) throw new IllegalArgumentException("Only phone sign-in is available");
            String appPackage = ActivityThread.currentApplication().getPackageName();
            return new Intent()
                    .setComponent(new ComponentName(appPackage, SignInStandInActivity.class.getName()))
                    .putExtra(SignInStandInActivity.EXTRA_THEME, theme);
        }
    }
}
