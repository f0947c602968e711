/*
 * Sends a sign-up form through FormPost. The four field values are wrapped as member[...] params,
 * and the server's error keys map back to the same four fields. No stored member is needed, so the
 * URL carries only the access_token query. A success finishes this screen.
 */
package net.quanerio.app.user;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.quanerio.app.R;
import net.quanerio.app.shared.FormPost;

/**
 * Creates a member's account; on success it closes, back to SignIn.
 */
public class SignUp extends ActionBarActivity {

    private EditText signUpName, signUpEmail, signUpPhone, signUpPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        signUpName = (EditText) findViewById(R.id.sign_up_name);
        signUpEmail = (EditText) findViewById(R.id.sign_up_email);
        signUpPhone = (EditText) findViewById(R.id.sign_up_phone);
        signUpPassword = (EditText) findViewById(R.id.sign_up_password);

        Button signUpButton = (Button) findViewById(R.id.btnSignUp);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://api.example/api/v1/members?access_token=YOUR_ACCESS_TOKEN";

                Map<String, String> params = new HashMap<String, String>();
                params.put("member[name]", signUpName.getText().toString());
                params.put("member[email]", signUpEmail.getText().toString());
                params.put("member[phone]", signUpPhone.getText().toString());
                // Like every param here, the password goes in the form body, not in the URL.
                params.put("member[password]", signUpPassword.getText().toString());

                // Error keys are the bare attribute names, for example "email" for member[email],
                // so each message lands on the field it concerns.
                Map<String, TextView> fields = new LinkedHashMap<String, TextView>();
                fields.put("name", signUpName);
                fields.put("email", signUpEmail);
                fields.put("phone", signUpPhone);
                fields.put("password", signUpPassword);

                FormPost.post(SignUp.this, url, params, fields);
            }
        });
    }
}
