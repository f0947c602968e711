/*
 * Shows a paged list of classified ads fetched over HTTP with Volley, and opens one ad's detail
 * screen on tap. onCreateView inflates the layout and calls LoadClassified. LoadClassified resets
 * the list, adapter and footer, queues the first page request, and installs the scroll and click
 * listeners. Each response goes through parseClassifiedFeed, which appends ClassifiedItem objects
 * to the shared classifiedItems list and notifies the adapter. The request callbacks and the
 * scroll listener share the loadingMore flag and the current_page counter: the flag lets only one
 * page request run at a time, and an empty page ends paging for good.
 */
package net.quanerio.app.classified;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.List;

import net.quanerio.app.R;
import net.quanerio.app.adapter.ClassifiedListAdapter;
import net.quanerio.app.main.MainActivity;
import net.quanerio.app.volley.AppController;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ClassifiedFragement.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ClassifiedFragement#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ClassifiedFragement extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so onButtonPressed forwards only while the fragment
     * is attached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Rebuilt before each page request from country_id, category_id and current_page; the response
     * to a scroll-loaded page logs it.
     */
    private String CLASSIFIED_URL = "";

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Read from the arguments under the keys "id" and "category_id"; a null category_id selects
     * the country listing instead of the category listing.
     */
    private String country_id;
    private String category_id;

    /**
     * One-based number of the latest page requested; each page asks for four ads (per_page=4).
     */
    private int current_page  = 1;

    /**
     * True while a page request is in flight, or after an empty page has ended paging; the scroll
     * listener starts a request only when it is false.
     */
    private boolean loadingMore = false;

    private View view;
    private ListView classifiedListView;
    private List<ClassifiedItem> classifiedItems;
    private ClassifiedListAdapter classifiedListAdapter;
    private SharedPreferences userInfo;
    private SharedPreferences.Editor userInfoEditor;

    /**
     * Footer row shown below the ads; parseClassifiedFeed removes it when a page comes back empty.
     */
    View footerview;

    public static ClassifiedFragement newInstance(String param1, String param2) {
        ClassifiedFragement fragment = new ClassifiedFragement();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ClassifiedFragement() {
        // Required empty public constructor

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read once here, before onCreateView builds the request URLs from them.
        if (getArguments() != null) {
            country_id = getArguments().getString("id");
            category_id = getArguments().getString("category_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        view = inflater.inflate(R.layout.fragment_classified_fragement, container, false);

        // Whether "member_id" is present decides whether favourite flags are computed.
        userInfo        = getActivity().getSharedPreferences("member", Context.MODE_PRIVATE);
        userInfoEditor  = userInfo.edit();

        // Runs on every view creation, so a recreated view starts again from an empty list and
        // page 1.
        LoadClassified();

        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attachment fails with a ClassCastException naming the host activity when the host does
        // not implement the listener interface.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Each call builds a fresh item list, adapter and footer, requests the first page, and
     * installs the scroll and click listeners.
     */
    public void LoadClassified(){

        // Set before the request is queued so the scroll listener installed below cannot ask for
        // page 2 before the first page has been parsed.
        loadingMore  = true;
        // A new view starts again at the first page.
        current_page = 1;

        // Example: category_id null and country_id "3" give the countryads/3 path; category_id "5"
        // instead gives categoryads/3/5.
        if(this.category_id == null){
            CLASSIFIED_URL = "https://classifieds.example/api/v1/countryads/" + country_id + "?access_token=YOUR_ACCESS_TOKEN&current_page="+ current_page +"&per_page=4";
        }else{
            CLASSIFIED_URL = "https://classifieds.example/api/v1/categoryads/" + country_id+'/'+category_id + "?access_token=YOUR_ACCESS_TOKEN&current_page="+ current_page +"&per_page=4";
        }

        classifiedListView = (ListView)view.findViewById(R.id.classified_list);

        // A new list and adapter on each call; parseClassifiedFeed appends to this same list
        // object, which is what the adapter displays.
        classifiedItems             = new ArrayList<ClassifiedItem>();
        classifiedListAdapter       = new ClassifiedListAdapter(getActivity(), classifiedItems);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        footerview = inflater.inflate(R.layout.list_footer, null, false);

        // isSelectable false keeps the footer row out of item clicks.
        classifiedListView.addFooterView(footerview, null, false);

        classifiedListView.setAdapter(classifiedListAdapter);

        StringRequest classifiedStringRequest = new StringRequest(Request.Method.GET,
                CLASSIFIED_URL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                if (response != null) {
                    parseClassifiedFeed(response);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // The next scroll to the end asks for the failed page again.
                current_page--;
                loadingMore = false;
            }
        });

        // AppController supplies the shared Volley queue; Volley delivers both listeners on the
        // main thread, so they can touch the list views.
        AppController.getInstance().addToRequestQueue(classifiedStringRequest);

        classifiedListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {}

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load the next page once the end of the list is visible
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // totalItemCount includes the footer. With four ads plus the footer (5 rows),
                // firstVisibleItem 1 and visibleItemCount 4 give lastInScreen 5, so the next page
                // is requested if no load is running.
                if((lastInScreen == totalItemCount) && !(loadingMore)){

                    loadingMore = true;
                    // Incremented before the URL is built so the request asks for the next page.
                    current_page ++ ;

                    if(category_id == null) {

                        CLASSIFIED_URL = "https://classifieds.example/api/v1/countryads/" + country_id + "?access_token=YOUR_ACCESS_TOKEN&current_page="+ current_page +"&per_page=4";
                    }else{

                        CLASSIFIED_URL = "https://classifieds.example/api/v1/categoryads/" + country_id+'/'+category_id + "?access_token=YOUR_ACCESS_TOKEN&current_page="+ current_page +"&per_page=4";
                    }

                    StringRequest classifiedStringRequest = new StringRequest(Request.Method.GET,
                            CLASSIFIED_URL, new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {

                            if (response != null) {

                                VolleyLog.d(TAG, "URL: " + CLASSIFIED_URL);
                                parseClassifiedFeed(response);
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            VolleyLog.d(TAG, "Error: " + error.getMessage());
                            // Cleared so a later scroll can send a request again; current_page
                            // goes back, so that request asks for the failed page again.
                            current_page--;
                            loadingMore = false;
                        }
                    });

                    AppController.getInstance().addToRequestQueue(classifiedStringRequest);
                }
            }
        });

        classifiedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {

                // The footer was added as not selectable, so clicks come from ad rows and the cast
                // below gets a ClassifiedItem.
                Intent classifiedShowIntent = new Intent(ClassifiedFragement.this.getActivity(), ShowClassified.class);

                ClassifiedItem classifiedItem = (ClassifiedItem) adapterView.getItemAtPosition(position);

                // ShowClassified reads these extras back under the same keys; id is sent as a
                // string because it goes into the image request URL there.
                classifiedShowIntent.putExtra("id", Integer.toString(classifiedItem.getId()));
                classifiedShowIntent.putExtra("title", classifiedItem.getTitle());
                classifiedShowIntent.putExtra("detail", classifiedItem.getDetail() );
                classifiedShowIntent.putExtra("image", classifiedItem.getImage() );
                classifiedShowIntent.putExtra("timeStamp", classifiedItem.getTimeStamp());
                classifiedShowIntent.putExtra("city_name", classifiedItem.getCityName());
                classifiedShowIntent.putExtra("read_count", classifiedItem.getReadCount());
                classifiedShowIntent.putExtra("phone", classifiedItem.getPhone());

                ClassifiedFragement.this.startActivity(classifiedShowIntent);
            }
        });
    }

    /**
     * Expects the body to be a JSON array of ad objects, and appends one ClassifiedItem per object
     * to classifiedItems.
     */
    private void parseClassifiedFeed(String response) {

        try {

            JSONArray classifiedArray = new JSONArray(response);

            // An empty array marks the end: loadingMore stays true, so the scroll listener sends
            // no more requests, and the footer disappears. A non-empty page clears the flag so the
            // next scroll can fetch the following page.
            if(classifiedArray.length() == 0){
                loadingMore = true;
                classifiedListView.removeFooterView(footerview);
            }else{
                loadingMore = false;
            }

            // A missing field or a non-numeric "id" throws and skips the rest of this page; the
            // catch still shows the ads added before it.
            for (int i = 0; i < classifiedArray.length(); i++) {

                JSONObject classifiedObject = (JSONObject) classifiedArray.get(i);


                ClassifiedItem classifiedItem = new ClassifiedItem();

                // The same "id" text is parsed to an int here and also kept as a string in
                // classifiedId.
                classifiedItem.setId(Integer.parseInt(classifiedObject.getString("id")));
                classifiedItem.setTitle(classifiedObject.getString("title"));
                classifiedItem.setDetail(classifiedObject.getString("detail"));
                classifiedItem.setTimeStamp(classifiedObject.getString("date"));
                classifiedItem.setImage(classifiedObject.getString("image"));
                classifiedItem.setReadCount(classifiedObject.getString("read_count"));
                classifiedItem.setCityName(classifiedObject.getString("city_name"));
                classifiedItem.setClassifiedId(classifiedObject.getString("id"));
                classifiedItem.setPhone(classifiedObject.getString("phone"));

                if(userInfo.contains("member_id")){

                    // favourite_members must be a JSON array; if it is missing, the exception ends
                    // this page as described above.
                    classifiedItem.setFavourite(this.getFavouriteCheck(classifiedObject.getJSONArray("favourite_members")));
                }

                classifiedItems.add(classifiedItem);
            }

            // notify data changes to list adapter
            classifiedListAdapter.notifyDataSetChanged();

        }catch(Exception e){
            e.printStackTrace();
            // Cleared so that a later scroll can send a request. current_page is not stepped back
            // here, so that request asks for the page after the one that could not be parsed.
            loadingMore = false;
            classifiedListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the text "true" when the stored member_id appears in the array, else "false".
     * Elements are compared in their toString form, so a numeric 42 and a string "42" both match a
     * stored "42". An element that cannot be read is skipped.
     */
    private String getFavouriteCheck(JSONArray memberFavouriteIds){


        ArrayList<String> ids = new ArrayList<String>();

        for (int i = 0; i < memberFavouriteIds.length(); i++) {

            try{
                ids.add(memberFavouriteIds.get(i).toString());
            }catch (Exception ex){}
        }

        if(ids.contains(userInfo.getString("member_id", ""))){

            return "true";
        }

        return "false";
    }
}
