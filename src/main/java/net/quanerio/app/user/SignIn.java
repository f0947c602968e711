package net.quanerio.app.user;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import net.quanerio.app.R;
import net.quanerio.app.main.TabMainActivity;
import net.quanerio.app.volley.AppController;

import org.json.JSONObject;

/**
 * Sign In activity for user if he/she wants to access his questions and classifieds
 */
public class SignIn extends ActionBarActivity {

    private EditText signInEmail, signInPassword;
    private Button signInButton;
    private TextView linkToSignUp;

    private ProgressDialog pDialog;

    // Shared preference
    SharedPreferences userInfo;
    SharedPreferences.Editor userInfoEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        signInEmail = (EditText) findViewById(R.id.sign_in_email);
        signInPassword = (EditText) findViewById(R.id.sign_in_password);
        signInButton = (Button) findViewById(R.id.btnSignIn);
        linkToSignUp = (TextView) findViewById(R.id.link_to_sign_up);

        // Progress dialog
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...");

        // Getting shared preferences
        userInfo = getSharedPreferences("member", Context.MODE_PRIVATE);
        userInfoEditor = userInfo.edit();

        // SignIn user if button is pressed
        SignInUser();

        // Listening to register new account link
        linkToSignUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Go to SignUp activity to register
                Intent intent = new Intent(getApplicationContext(), SignUp.class);
                startActivity(intent);
            }
        });

    }

    /**
     * This only wires the button. A request is sent on every tap.
     */
    private void SignInUser() {
        signInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Show progress dialog
                pDialog.show();

                // The fields are read at tap time and captured as finals for getParams.
                final String email = signInEmail.getText().toString();
                final String password = signInPassword.getText().toString();
                String url = "https://api.example/api/v1/sessions?access_token=YOUR_ACCESS_TOKEN";

                // This is a POST, so Volley sends the map from getParams as a form-encoded body.
                final StringRequest signInStringRequest = new StringRequest(Request.Method.POST,
                        url, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getString coerces its value, so this matches both a JSON boolean
                            // true and the text "true". Any other value, false included, is
                            // treated as bad credentials.
                            if ("true".equals(jsonObject.getString("success"))) {
                                // Saving member's id
                                userInfoEditor.putString("member_id", jsonObject.getString("id"));

                                // Saving member's name
                                userInfoEditor.putString("member_name", jsonObject.getString("member_name"));

                                // Saving member's email
                                userInfoEditor.putString("member_email", jsonObject.getString("member_email"));

                                // Saving member's phone
                                userInfoEditor.putString("member_phone", jsonObject.getString("member_phone"));

                                // Saving member's authentication token
                                userInfoEditor.putString("member_authentication_token", jsonObject.getString("member_token"));

                                // Commit changes
                                userInfoEditor.commit();

                                // Hide progress dialog
                                pDialog.hide();

                                // Start tab main activity
                                Intent intent =  new Intent(getApplicationContext(), TabMainActivity.class);
                                // The preferences were committed synchronously above, so
                                // TabMainActivity and the member screens see the new id and token.
                                // The country id goes along as the "id" extra.
                                intent.putExtra("id", getCountryId());
                                // With CLEAR_TOP, if TabMainActivity is already in the task, every
                                // activity above it, this screen included, is closed.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            } else {
                                signInEmail.setError("Invalid email or password");
                                pDialog.hide();
                            }
                        } catch (Exception e) {
                            // An unreadable reply ends the try, as a network error does.
                            pDialog.hide();
                        }

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP errors only hide the dialog, and no message is shown.
                        pDialog.hide();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        // These are the form field names sent to the sessions endpoint.
                        params.put("session[email]", email);
                        params.put("session[password]", password);
                        return params;
                    }
                };

                // Adding request to request queue
                AppController.getInstance().addToRequestQueue(signInStringRequest);
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sign_in, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        // No item is handled here, so every selection goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Get country id
     * @return (String) country id read from the "countryid" file
     */
    public String getCountryId (){
        // Returns an empty string when the file is missing or unreadable. Characters read before a
        // failure are kept.
        String file ="";
        try {
            FileInputStream fin = openFileInput("countryid");
            int c;
            while( ( c = fin.read() ) != -1) {
                // Each byte becomes one char, so only single-byte (ASCII) content reads back
                // unchanged.
                file = file + Character.toString((char) c);
            }
            fin.close();

        }catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

}
