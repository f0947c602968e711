/*
 * Shows one ad from the values ClassifiedFragement puts in the launching intent: title, image,
 * detail, date, read count and city. Two buttons start a phone call or an SMS to the ad's phone
 * number. Tapping the image shows a progress dialog, fetches the ad's image list by its id, and
 * opens FullScreenViewActivity with the links under "imageLinks". The dialog is dismissed when the
 * request or its parsing fails. It is also dismissed in onPause, which runs when the slider
 * activity covers this one.
 */
package net.quanerio.app.classified;

import android.support.v7.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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

public class  ShowClassified extends ActionBarActivity{

    /**
     * The launching intent is kept in a field so the click listeners can read the id and phone
     * extras later.
     */
    Intent intent;
    ProgressDialog pdialog;
    ArrayList<String> imagesList;
    /**
     * This initializer runs when the activity object is constructed; onCreate asks for the loader
     * again if it was null then.
     */
    ImageLoader imageloader = AppController.getInstance().getImageLoader();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_show_classified);

        intent =getIntent();

        TextView showClassifiedTitle = (TextView)findViewById(R.id.show_classified_title);

        showClassifiedTitle.setText(intent.getStringExtra("title"));

        NetworkImageView classifiedImageShow = (NetworkImageView)findViewById(R.id.classified_image_show);

        if (imageloader == null)
            imageloader = AppController.getInstance().getImageLoader();

        // NetworkImageView fetches and caches the image through the shared loader.
        classifiedImageShow.setImageUrl(intent.getStringExtra("image"), imageloader);

        TextView showClassifiedDetail = (TextView)findViewById(R.id.show_classified_detail);
        showClassifiedDetail.setText(intent.getStringExtra("detail"));

        TextView showClassifiedDate = (TextView)findViewById(R.id.show_classified_date);
        showClassifiedDate.setText(intent.getStringExtra("timeStamp"));

        TextView showClassifiedReadCount = (TextView)findViewById(R.id.show_classified_read_count);
        showClassifiedReadCount.setText("Seen: " + intent.getStringExtra("read_count"));

        TextView showClassifiedCityName = (TextView)findViewById(R.id.show_classified_city_name);
        showClassifiedCityName.setText("City: " + intent.getStringExtra("city_name"));

        Button callNowButton    = (Button) findViewById(R.id.call_now);
        Button messageNowButton = (Button) findViewById(R.id.message_now);

        callNowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // ACTION_CALL places the call at once instead of opening the dialer, which
                // requires the CALL_PHONE permission.
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+intent.getStringExtra("phone")));
                startActivity(callIntent);
            }
        });

        messageNowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // ACTION_SENDTO with an smsto: URI opens a messaging app addressed to that number.
                Intent callIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+intent.getStringExtra("phone")));
                startActivity(callIntent);
            }
        });

        // Created here, before the image click listener or onPause can use it.
        pdialog = new ProgressDialog(this);

        classifiedImageShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                pdialog.setMessage("Loading ..");
                pdialog.show();
                // The id extra is the string form of the ad's int id, set by the list screen.
                loadImages(intent.getStringExtra("id"));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.show_classified, menu);

        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The Up arrow enabled in onCreateOptionsMenu only finishes this activity, returning
            // to the screen beneath it.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Requests only the first page of image records, at most four. Each call replaces imagesList
     * with a new list before the request is queued.
     */
    public void loadImages(String classified_id){

        imagesList = new ArrayList<String>();

        String IMAGES_URL = "https://classifieds.example/api/v1/ads/"+classified_id+"/images?access_token=YOUR_ACCESS_TOKEN&current_page=1&per_page=4";

        StringRequest classifiedImagesStringRequest = new StringRequest(Request.Method.GET,
                IMAGES_URL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                if (response != null) {

                    try {

                        // A missing "image" field throws, and the slider is not opened; an empty
                        // array still opens it with no links.
                        JSONArray classifiedImagesArray = new JSONArray(response);

                        for (int i = 0; i < classifiedImagesArray.length(); i++) {

                            JSONObject classiifedObject = (JSONObject) classifiedImagesArray.get(i);

                            imagesList.add(classiifedObject.getString("image"));

                        }

                        Intent sliderIntent = new Intent(getApplicationContext(),FullScreenViewActivity.class);

                        sliderIntent.putStringArrayListExtra("imageLinks", imagesList);

                        // Starting the slider pauses this activity, and onPause then dismisses the
                        // dialog; this callback does not dismiss it itself.
                        startActivity(sliderIntent);

                    }catch(Exception e){
                        e.printStackTrace();
                        pdialog.dismiss();
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Error: " + error.getMessage());
                pdialog.dismiss();
            }
        });

        AppController.getInstance().addToRequestQueue(classifiedImagesStringRequest);


    }

    @Override
    public void onPause() {
        super.onPause();
        // pdialog is always created in onCreate, so it exists whenever this runs.
        pdialog.dismiss();
    }
}
