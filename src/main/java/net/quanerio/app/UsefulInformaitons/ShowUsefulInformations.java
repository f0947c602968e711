/*
 * Shows one useful-information entry from the title, image URL, detail text, date and id that the
 * list screen passes as string intent extras. Tapping the picture asks the server for that entry's
 * image links and opens FullScreenViewActivity with them. The image load and the request both go
 * through the shared AppController singleton. One progress dialog is shared by the click handler,
 * the request callbacks and onPause, and onPause is what closes it once the slider covers this
 * screen.
 */
package net.quanerio.app.UsefulInformaitons;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;

import net.quanerio.app.R;
import net.quanerio.app.shared.FullScreenViewActivity;
import net.quanerio.app.volley.AppController;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowUsefulInformations extends ActionBarActivity {

    /**
     * Taken from the AppController singleton when the activity object is built; onCreate looks it
     * up again if this came back null.
     */
    ImageLoader imageloader = AppController.getInstance().getImageLoader();
    ProgressDialog pdialog;
    Intent intent;
    /**
     * Rebuilt on every loadImages call, so repeated taps never carry over links from an earlier
     * response.
     */
    ArrayList<String> imagesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_useful_informations);
        intent = getIntent();

        TextView showUsefulInformationTitle = (TextView) findViewById(R.id.show_useful_information_title);
        showUsefulInformationTitle.setText(intent.getStringExtra("title"));

        NetworkImageView usefulInformationImageShow = (NetworkImageView) findViewById(R.id.useful_informaiton_image_show);
        // Looks the loader up again if the field got none, because setImageUrl needs one to
        // fetch the picture.
        if (imageloader == null)
            imageloader = AppController.getInstance().getImageLoader();
        usefulInformationImageShow.setImageUrl(intent.getStringExtra("image"), imageloader);

        TextView showUsefulInformationDetail = (TextView) findViewById(R.id.show_useful_information_detail);
        showUsefulInformationDetail.setText(intent.getStringExtra("detail"));

        TextView showUsefulInfromationDate = (TextView) findViewById(R.id.show_useful_information_date);
        showUsefulInfromationDate.setText(intent.getStringExtra("timeStamp"));

        // Created before the click listener is set, so the click handler, the callbacks and
        // onPause always find a dialog.
        pdialog = new ProgressDialog(this);

        usefulInformationImageShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fetch the images and open them in the full screen slider
                pdialog.setMessage("Loading ..");
                pdialog.show();
                loadImages(intent.getStringExtra("id"));
            }
        });

    }

    /**
     * Queues a GET for the first page of up to four image records of the given entry. On success
     * it copies each record's "image" string, in array order, into imagesList and passes the list
     * as the "imageLinks" extra. For example, [{"image":"a"},{"image":"b"}] opens the slider with
     * [a, b]. The dialog is not closed on this path; onPause closes it when the slider comes to
     * the front.
     */
    public void loadImages(String usefulInfromation_id) {
        imagesList = new ArrayList<String>();
        String IMAGES_URL = "https://info-portal.example/api/v1/usefulinfo/" + usefulInfromation_id + "/images?access_token=YOUR_ACCESS_TOKEN&current_page=1&per_page=4";
        StringRequest usefulInformationsImagesStringRequest = new StringRequest(Request.Method.GET, IMAGES_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    try {
                        JSONArray usefulInfromationsImagesArray = new JSONArray(response);
                        for (int i = 0; i < usefulInfromationsImagesArray.length(); i++) {
                            JSONObject usefulInfromationObject = (JSONObject) usefulInfromationsImagesArray.get(i);
                            imagesList.add(usefulInfromationObject.getString("image"));
                        }
                        Intent sliderIntent = new Intent(getApplicationContext(), FullScreenViewActivity.class);
                        sliderIntent.putStringArrayListExtra("imageLinks", imagesList);
                        startActivity(sliderIntent);
                    } catch (Exception e) {
                        // Invalid JSON or a record without "image" lands here: the dialog closes
                        // and the slider does not open, even if some links were already collected.
                        e.printStackTrace();
                        pdialog.dismiss();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request is logged and closes the loading dialog; the slider does not open.
                VolleyLog.d("Error: " + error.getMessage());
                pdialog.dismiss();
            }
        });
        // Volley delivers both callbacks later on the main thread, so the listeners can touch the
        // dialog and start activities directly.
        AppController.getInstance().addToRequestQueue(usefulInformationsImagesStringRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.show_useful_informations, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No items are handled here; every selection goes to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the loading dialog whenever the activity leaves the foreground, including right
        // after the slider starts.
        pdialog.dismiss();
    }
}
