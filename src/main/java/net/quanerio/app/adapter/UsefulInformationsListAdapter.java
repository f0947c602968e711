/*
 * Shows useful information items in rows of the useful_information_item layout with title, detail,
 * time and an image. The image is fetched from the item's image URL through the app-wide Volley
 * ImageLoader held by AppController. The list is only read; the adapter changes no item and sends
 * no other request.
 */
package net.quanerio.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

import net.quanerio.app.R;
import net.quanerio.app.UsefulInformaitons.UsefulInformationItem;
import net.quanerio.app.volley.AppController;

public class UsefulInformationsListAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private List<UsefulInformationItem> usefulInformationsItems;
    /**
     * Taken from the AppController singleton when the adapter is built; getView asks again if it
     * was null then, so later rows can still load images.
     */
    ImageLoader imageloader = AppController.getInstance().getImageLoader();

    public UsefulInformationsListAdapter(Activity activity, List<UsefulInformationItem> usefulInformationsItems) {
        this.activity = activity;
        // Stored by reference, so the owner must call notifyDataSetChanged after changing the
        // list.
        this.usefulInformationsItems = usefulInformationsItems;
    }

    @Override
    public int getCount() {
        return usefulInformationsItems.size();
    }

    @Override
    public Object getItem(int location) {
        return usefulInformationsItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // New rows are inflated only when no recycled view is given; every field below is set
        // again for the current item.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.useful_information_item, null);

        if (imageloader == null)
            imageloader = AppController.getInstance().getImageLoader();

        TextView title = (TextView) convertView.findViewById(R.id.useful_information_title);
        TextView detail = (TextView) convertView.findViewById(R.id.useful_information_detail);
        TextView timestamp = (TextView) convertView.findViewById(R.id.useful_information_timestamp);
        // The image view loads whatever URL it is given through the shared loader; a recycled row
        // gets the new item's URL on every bind.
        NetworkImageView usefulInformationImage = (NetworkImageView) convertView
                .findViewById(R.id.useful_information_image);

         //getting useful information data for the row
        UsefulInformationItem usefulInformationItem = usefulInformationsItems.get(position);

        // title
        title.setText(usefulInformationItem.getTitle());

        // detail
        detail.setText(usefulInformationItem.getDetail());

        // timestamp
        timestamp.setText(usefulInformationItem.getTimeStamp());

        // image
        usefulInformationImage.setImageUrl(usefulInformationItem.getImage(), imageloader);

        return convertView;
    }
}
