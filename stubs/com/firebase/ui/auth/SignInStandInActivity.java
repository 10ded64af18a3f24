// Stand-in for FirebaseUI's phone sign-in screens: the user types a phone number and taps "Sign in";
// that number is signed in without verification. Back cancels (RESULT_CANCELED, no response).
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.google.firebase.auth.FirebaseAuth;

public class SignInStandInActivity extends Activity {
    public static final int PHONE_FIELD_ID = 0x0a510001;
    public static final int CONFIRM_BUTTON_ID = 0x0a510002;
    static final String EXTRA_THEME = "com.firebase.ui.auth.THEME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) setTheme(theme);
        super.onCreate(savedInstanceState);

        EditText phoneField = new EditText(this);
        phoneField.setId(PHONE_FIELD_ID);
        phoneField.setHint("Phone number");
        phoneField.setInputType(InputType.TYPE_CLASS_PHONE);

        Button confirm = new Button(this);
        confirm.setId(CONFIRM_BUTTON_ID);
        confirm.setText("Sign in");
        confirm.setOnClickListener(v -> {
            String phone = phoneField.getText().toString().trim();
            if (phone.isEmpty()) {
                phoneField.setError("Enter a phone number");
                return;
            }
            FirebaseAuth.getInstance().signInWithPhoneNumber(phone);
            // FirebaseUI's result carries an IdpResponse; here it holds only the phone number
            // extra, which IdpResponse.fromResultIntent needs in order to give a non-null
            // response.
            setResult(RESULT_OK, new Intent().putExtra(IdpResponse.EXTRA_PHONE_NUMBER, phone));
            finish();
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(phoneField);
        layout.addView(confirm);
        setContentView(layout);
    }
}
