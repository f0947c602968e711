/*
 * A single static helper that shows a progress dialog and POSTs the params as a form through the
 * shared Volley queue. On the reply it either finishes the calling activity or puts error text on
 * its fields. The fields map links a key in the server's error object to the view that shows its
 * messages. Error keys with no view in the map are ignored.
 */
package net.quanerio.app.shared;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

import net.quanerio.app.volley.AppController;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts a form of SignUp, AddAdvertisement or AddQuestion. The server answers
 * [{"success":"true"},{the new record}], and the screen closes, or
 * [{"success":"false"},{"field":["message", ...]}], and each message shows on its field.
 */
public class FormPost {

    /**
     * Must be called on the main thread, since it creates and shows a dialog. The activity is kept
     * by the listeners until the reply arrives.
     */
    public static void post(final Activity activity, String url, final Map<String, String> params,
                            final Map<String, TextView> fields) {
        final ProgressDialog pDialog = new ProgressDialog(activity);
        pDialog.setMessage("Loading...");
        pDialog.show();

        StringRequest formStringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The dialog is dismissed first on every path, so a parse failure still frees the
                // screen.
                pDialog.dismiss();
                try {
                    JSONArray responseArray = new JSONArray(response);
                    // Success is compared as text, so both "true" and JSON true finish the screen.
                    // Any other value reads the second object as errors.
                    if ("true".equals(((JSONObject) responseArray.get(0)).getString("success"))) {
                        activity.finish();
                    } else {
                        // If the second object is missing or a value in it is not an array, the
                        // exception is only printed. Fields set before the failure keep their
                        // errors.
                        ShowValidationErrors((JSONObject) responseArray.get(1), fields);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error only the dialog goes away. The form stays open with
                // no message, so the user can tap again.
                pDialog.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls this when it builds the body and sends these pairs URL-encoded.
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(formStringRequest);
    }

    /**
     * The loop runs over the fields map, not the error object, so errors for keys without a view
     * are dropped.
     */
    private static void ShowValidationErrors(JSONObject errorsObject, Map<String, TextView> fields) throws Exception {
        for (Map.Entry<String, TextView> field : fields.entrySet()) {
            if (errorsObject.has(field.getKey())) {
                JSONArray messages = errorsObject.getJSONArray(field.getKey());
                String errors = "";
                for (int i = 0; i < messages.length(); i++) {
                    // Messages are joined with " and ". For example, ["is blank","is too short"]
                    // becomes "is blank and is too short", and an empty array gives "".
                    errors += (i == 0 ? "" : " and ") + messages.getString(i);
                }
                // This method never clears an error, so a field with no key in this reply keeps
                // any error from an earlier attempt.
                field.getValue().setError(errors);
            }
        }
    }
}
