/*
 * Binds the member's own classified ads to rows of the my_classified_item layout and lets the
 * member mark an ad done. Each row's button is hidden when the item's my-favourite flag is "true".
 * Otherwise the item's done flag shows it as a disabled "Done" or an enabled "Make Done". A click
 * marks the item done and disables the button before the server answers, then sends a PUT through
 * the shared AppController queue. A failed request, or a reply without a "success" key, sets the
 * flag back to "false" and redraws the list.
 */
package net.quanerio.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;

import java.util.List;

import net.quanerio.app.R;
import net.quanerio.app.classified.ClassifiedItem;
import net.quanerio.app.volley.AppController;

import org.json.JSONObject;

public class MyClassifiedListAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private Button doneButton;
    SharedPreferences userInfo;
    SharedPreferences.Editor userInfoEditor;
    /**
     * Taken from the AppController singleton at construction; getView asks again if it was null
     * then.
     */
    ImageLoader imageloader = AppController.getInstance().getImageLoader();
    private List<ClassifiedItem> classifiedItems;

    public MyClassifiedListAdapter(Activity activity, List<ClassifiedItem> classifiedItems) {
        this.activity = activity;
        this.classifiedItems = classifiedItems;
    }

    @Override
    public int getCount() {
        return classifiedItems.size();
    }

    @Override
    public Object getItem(int location) {
        return classifiedItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so ids shift when items before a row are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Recycled rows keep their old text, visibility and enabled state, so both branches below
        // set each of these every time.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.my_classified_item, null);

        if (imageloader == null)
            imageloader = AppController.getInstance().getImageLoader();
        userInfo = activity.getSharedPreferences("member", Context.MODE_PRIVATE);
        userInfoEditor = userInfo.edit();

        TextView title = (TextView) convertView.findViewById(R.id.classified_title);
        TextView detail = (TextView) convertView.findViewById(R.id.classified_detail);
        TextView timestamp = (TextView) convertView.findViewById(R.id.classified_timestamp);
        TextView readCount = (TextView) convertView.findViewById(R.id.classified_read_count);
        TextView cityName = (TextView) convertView.findViewById(R.id.classified_city_name);
        NetworkImageView classifiedImage = (NetworkImageView) convertView
                .findViewById(R.id.classified_image);
        doneButton = (Button) convertView.findViewById(R.id.make_classified_done);

        // getting classified data for the row
        ClassifiedItem classifiedItem = classifiedItems.get(position);

        // title
        title.setText(classifiedItem.getTitle());

        // detail
        detail.setText(classifiedItem.getDetail());

        // timestamp
        timestamp.setText(classifiedItem.getTimeStamp());

        //read count
        readCount.setText("Seen: " + classifiedItem.getReadCount());

        //city name
        cityName.setText("City: " + classifiedItem.getCityName());

        // image
        classifiedImage.setImageUrl(classifiedItem.getImage(), imageloader);

        doneButton.setTag(position);

        // Only the exact string "true" hides the button; null or any other value shows it.
        if ("true".equals(classifiedItem.getMyFavourite())) {
            doneButton.setVisibility(View.GONE);
        } else {
            doneButton.setVisibility(View.VISIBLE);
        }

        // Only "true" counts as done; a null or other value leaves the button clickable with the
        // "Make Done" label.
        if ("true".equals(classifiedItem.getDone())) {
            // make the button appear done
            doneButton.setText("Done");
            doneButton.setEnabled(false);
        } else {
            // make it Make Done
            doneButton.setText("Make Done");
            doneButton.setEnabled(true);
        }

        // onclick listener of the button
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button db = (Button) v;
                //get the item at the doneButton pos and set it.
                classifiedItems.get((Integer) db.getTag()).setDone("true");
                // set the text as done
                db.setText("Done");
                // disable the button to avoid further clicks
                db.setEnabled(false);
                // The ad is named by its numeric id rather than the classified id the favourite
                // request uses; a missing member token in preferences becomes an empty string.
                String done_url = "https://listings.example/api/v1/memberadvertisements/" + Integer.toString(classifiedItems.get((Integer) db.getTag()).getId()) + "/done?access_token=" + "YOUR_ACCESS_TOKEN" + "&member_token=" + userInfo.getString("member_authentication_token", "");

                StringRequest make_done = new StringRequest(Request.Method.PUT, done_url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //parse the response from the server
                        try {
                            JSONObject jObj = new JSONObject(response);
                            // Throws when the reply is not a JSON object or lacks "success", which
                            // sends control to the rollback below.
                            jObj.getString("success");
                        } catch (Exception e) {
                            // Setting "false" and redrawing brings back the enabled "Make Done"
                            // button, so the member can try again.
                            classifiedItems.get(position).setDone("false");
                            notifyDataSetChanged();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Not recorded: the ad can be made done again.
                        classifiedItems.get(position).setDone("false");
                        notifyDataSetChanged();
                    }
                });

                AppController.getInstance().addToRequestQueue(make_done);
            }
        });
        return convertView;
    }
}
