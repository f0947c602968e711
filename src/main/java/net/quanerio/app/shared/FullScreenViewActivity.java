/*
 * Pages through a list of image URLs with a ViewPager. It builds one NetworkImageView for each
 * page the pager asks for and removes it when the pager lets it go. Images load through the shared
 * ImageLoader, so a picture already in its cache appears without a new request.
 */
package net.quanerio.app.shared;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

import net.quanerio.app.R;
import net.quanerio.app.volley.AppController;

/**
 * Shows the image links of the "imageLinks" extra full screen, one a page, swiped.
 */
public class FullScreenViewActivity extends Activity {

    ArrayList<String> imageLinks;
    /**
     * This is taken when the activity object is built. AppController.onCreate has already run by
     * then, so getInstance returns the application.
     */
    ImageLoader imageloader = AppController.getInstance().getImageLoader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_view);

        // The caller must supply the "imageLinks" extra, because the adapter reads its size and
        // entries directly.
        imageLinks = getIntent().getStringArrayListExtra("imageLinks");

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                return imageLinks.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its own view, since instantiateItem returns the view.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                NetworkImageView image = new NetworkImageView(FullScreenViewActivity.this);
                image.setImageUrl(imageLinks.get(position), imageloader);
                // The view must be added to the container here; the pager only keeps the returned
                // object.
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removing the view when the pager releases a page keeps only the pages near the
                // current one in the layout.
                container.removeView((View) object);
            }
        });
    }
}
