/*
 * Binds each classified ad in the caller's list to a row of the classified_item layout, showing
 * its text, counts, city and network image, plus a favourite checkbox whose state comes from the
 * item's favourite string. A click on the box changes the item at once, then sends a POST through
 * the app-wide Volley queue from AppController. The POST carries the member's tokens read from the
 * "member" preferences. If the request fails, or the reply has no "success" key, the item's flag
 * is flipped back and notifyDataSetChanged redraws the list so the box shows its earlier state
 * again. The adapter and its callbacks write straight into the caller's list.
 */
package net.quanerio.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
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

public class ClassifiedListAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    CheckBox favouriteCheck;
    ClassifiedItem classifiedItem;
    SharedPreferences userInfo;
    SharedPreferences.Editor userInfoEditor;
    /**
     * Taken from the AppController singleton when the adapter is built; getView asks for it again
     * if it was null at that time.
     */
    ImageLoader imageloader = AppController.getInstance().getImageLoader();

    /**
     * Holds the caller's list by reference, so favourite flags written by clicks and network
     * callbacks are seen by whoever owns the list.
     */
    private List<ClassifiedItem> classifiedItems;

    public ClassifiedListAdapter(Activity activity, List<ClassifiedItem> classifiedItems) {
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
        // The row position doubles as its id, so an item's id changes whenever items are inserted
        // or removed before it.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row keeps its old checked state, visibility and tag, so every widget below is
        // reset for the new item.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.classified_item, null);

        if (imageloader == null)
            imageloader = AppController.getInstance().getImageLoader();
        // Read on every bind, so the click handler builds its request from the member token and id
        // stored at that moment.
        userInfo = activity.getSharedPreferences("member", Context.MODE_PRIVATE);
        userInfoEditor = userInfo.edit();

        TextView title = (TextView) convertView.findViewById(R.id.classified_title);
        TextView detail = (TextView) convertView.findViewById(R.id.classified_detail);
        TextView timestamp = (TextView) convertView.findViewById(R.id.classified_timestamp);
        TextView readCount = (TextView) convertView.findViewById(R.id.classified_read_count);
        TextView cityName = (TextView) convertView.findViewById(R.id.classified_city_name);
        NetworkImageView classifiedImage = (NetworkImageView) convertView
                .findViewById(R.id.classified_image);
        favouriteCheck = (CheckBox) convertView
                .findViewById(R.id.classified_favourite);

        // getting classified data for the row
        classifiedItem = classifiedItems.get(position);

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

        // setting tag to differentiate between the checkboxes
        favouriteCheck.setTag(position);

        // A recycled row may have hidden the box for an ad without a favourite flag.
        favouriteCheck.setVisibility(View.VISIBLE);
        //change to checked on images if members has favoured the classified.
        if ("true".equals(classifiedItem.getFavourite())) {
            // The flag has three cases: "true" checks the box, "false" clears it, and any other
            // value, including null, hides the box; calling equals on the literal keeps a null
            // flag from throwing.
            favouriteCheck.setChecked(true);
        } else if ("false".equals(classifiedItem.getFavourite())) {
            favouriteCheck.setChecked(false);
        } else {
            favouriteCheck.setVisibility(View.GONE);
        }

        // onclick listener of the checkbox
        favouriteCheck.setOnClickListener(new View.OnClickListener() {
            // Keeps the value this click sent so the response callbacks, which run later, know
            // which way to roll back.
            String favourite;

            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                // if the view was checked
                if (cb.isChecked()) {
                    // get the item at the checkbox pos and set it as
                    // checked
                    favourite = "true";
                    // The tag set while binding maps the clicked box to its list index; the item
                    // is updated before any reply so a redraw in the meantime keeps the box as
                    // clicked.
                    classifiedItems.get((Integer) cb.getTag())
                            .setFavourite(favourite);
                } else {
                    // if it was not checked get at pos and set it
                    // to false
                    favourite = "false";
                    classifiedItems.get((Integer) cb.getTag())
                            .setFavourite(favourite);
                }
                // Missing preference values become empty strings; the favourite parameter carries
                // the "true" or "false" chosen by this click.
                String url = "https://listings.example/api/v1/memberadvertisements/" + classifiedItems.get((Integer) cb.getTag()).getClassifiedId() + "/favourite?access_token=" + "YOUR_ACCESS_TOKEN" + "&member_token=" + userInfo.getString("member_authentication_token", "") + "&favourite=" + favourite + "&member_id=" + userInfo.getString("member_id", "");

                StringRequest make_favourite = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //parse the response from the server
                        try {
                            JSONObject jObj = new JSONObject(response);
                            // getString throws when the reply is not a JSON object or has no
                            // "success" key, which leads to the rollback; the value itself is not
                            // read.
                            jObj.getString("success");
                        } catch (Exception e) {
                            // Example: the member checks the box, so favourite is "true"; a bad
                            // reply sets the item back to "false" and the redraw unchecks the box.
                            classifiedItems.get(position).setFavourite("true".equals(favourite) ? "false" : "true");
                            notifyDataSetChanged();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Not saved: the ad shows its old mark again.
                        classifiedItems.get(position).setFavourite("true".equals(favourite) ? "false" : "true");
                        notifyDataSetChanged();
                    }
                });

                AppController.getInstance().addToRequestQueue(make_favourite);
            }
        });
        return convertView;
    }
}
