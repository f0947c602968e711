/*
 * Lists useful-information entries for the country whose id arrives in the fragment's "id"
 * argument. It loads them from the server four per page and appends further pages as the user
 * scrolls to the end. LoadUsefulInformations, called from onCreateView, resets paging, builds a
 * fresh list and adapter, adds a loading footer, queues page one, and installs the scroll and
 * item-click listeners. Every page response goes through parseUsefulInformationsFeed, which
 * appends to the shared item list and notifies the adapter. The fields current_page and
 * loadingMore are shared by the scroll listener and all callbacks, so a new page is requested only
 * after the previous one was parsed or failed. Tapping an entry opens ShowUsefulInformations with
 * its fields as string extras.
 */
package net.quanerio.app.UsefulInformaitons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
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

import net.quanerio.app.R;
import net.quanerio.app.adapter.UsefulInformationsListAdapter;
import net.quanerio.app.main.MainActivity;
import net.quanerio.app.volley.AppController;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link UsefulInformations.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class UsefulInformations extends Fragment {

    /**
     * Read from the "id" argument in onCreate and put into every page URL; it stays null when no
     * "id" was supplied.
     */
    private String country_id;
    private static final String TAG = MainActivity.class.getSimpleName();
    private ArrayList<UsefulInformationItem> usefulInformationItems;
    private UsefulInformationsListAdapter usefulInformationsListAdapter;
    private ListView usefulInformationsListView;
    private View view;
    View footerview;
    private String USEFUL_INFORMATION_URL = "";
    /**
     * Page number of the latest request; it is advanced before a scroll request is sent and
     * stepped back when that request fails.
     */
    private int current_page = 1;
    /**
     * True while a page request is outstanding, or after an empty page marked the end of the data;
     * while true the scroll listener sends nothing.
     */
    private boolean loadingMore = false;
    private OnFragmentInteractionListener mListener;

    /**
     * Creates a new instance of this fragment with an empty argument bundle.
     * The parameters are not used.
     *
     * @return A new instance of fragment UsefulInformations.
     */
    public static UsefulInformations newInstance(String param1, String param2) {
        // Both parameters are ignored and the bundle is empty, so country_id stays null unless the
        // caller later puts an "id" string into the arguments.
        UsefulInformations fragment = new UsefulInformations();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public UsefulInformations() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is created through the constructor without
        // setArguments.
        if (getArguments() != null) {
            country_id = getArguments().getString("id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_useful_informations, container, false);
        // Loading starts here because it needs the inflated view; each new view therefore restarts
        // the list from page one.
        LoadUsefulInformations();
        return view;
    }

    /**
     * Forwards the URI to the host activity and does nothing while the fragment is detached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity's name, so attaching to an activity without the interface
            // fails at once instead of at the first callback.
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
     * Expects a JSON array of objects with a numeric "id" string plus "title", "detail", "date"
     * and "image"; "date" is stored as the item's time stamp. An empty array marks the end of the
     * data: loadingMore stays true and the footer is removed, so scrolling sends no more requests.
     * A non-empty page clears the flag, so the next scroll to the end fetches the following page.
     */
    private void parseUsefulInformationsFeed(String response) {
        try {
            JSONArray usefulInformationsArray = new JSONArray(response);
            if (usefulInformationsArray.length() == 0) {
                loadingMore = true;
                usefulInformationsListView.removeFooterView(footerview);
            } else {
                loadingMore = false;
            }
            for (int i = 0; i < usefulInformationsArray.length(); i++) {
                JSONObject usefulInformationObject = (JSONObject) usefulInformationsArray.get(i);
                UsefulInformationItem usefulInformationItem = new UsefulInformationItem();
                // A missing or non-numeric field jumps to the catch. Items added before it stay in
                // the list, and the catch notifies the adapter.
                usefulInformationItem.setId(Integer.parseInt(usefulInformationObject.getString("id")));
                usefulInformationItem.setTitle(usefulInformationObject.getString("title"));
                usefulInformationItem.setDetail(usefulInformationObject.getString("detail"));
                usefulInformationItem.setTimeStamp(usefulInformationObject.getString("date"));
                usefulInformationItem.setImage(usefulInformationObject.getString("image"));
                usefulInformationItems.add(usefulInformationItem);
            }
            usefulInformationsListAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            // current_page is not stepped back here, so after a page that fails to parse, the next
            // scroll to the end asks for the page after it.
            loadingMore = false;
            usefulInformationsListAdapter.notifyDataSetChanged();
        }
    }

    public void LoadUsefulInformations() {
        loadingMore = true;
        // A new view starts again at the first page.
        current_page = 1;
        USEFUL_INFORMATION_URL = "https://info-portal.example/api/v1/countryinfo/" + country_id + "?access_token=YOUR_ACCESS_TOKEN&current_page=" + current_page + "&per_page=4";
        // The item list and adapter are replaced on every call, so entries from an earlier load
        // are dropped.
        usefulInformationsListView = (ListView) view.findViewById(R.id.useful_informations_list);
        usefulInformationItems = new ArrayList<UsefulInformationItem>();
        usefulInformationsListAdapter = new UsefulInformationsListAdapter(getActivity(), usefulInformationItems);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerview = inflater.inflate(R.layout.list_footer, null, false);
        // Added before setAdapter, which older Android versions require for footers; passing false
        // keeps the footer row from being selectable.
        usefulInformationsListView.addFooterView(footerview, null, false);
        usefulInformationsListView.setAdapter(usefulInformationsListAdapter);
        StringRequest usefulInformationStringRequest = new StringRequest(Request.Method.GET, USEFUL_INFORMATION_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A null body leaves loadingMore true, so the scroll listener sends no further
                // requests.
                if (response != null)
                    parseUsefulInformationsFeed(response);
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
        AppController.getInstance().addToRequestQueue(usefulInformationStringRequest);
        usefulInformationsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Request the next page once the end of the list is on screen
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if ((lastInScreen == totalItemCount) && (!loadingMore)) {
                    loadingMore = true;
                    // Advanced before the URL is built, so the request asks for the next page; the
                    // error handler below undoes this.
                    current_page += 1;
                    USEFUL_INFORMATION_URL = "https://info-portal.example/api/v1/countryinfo/"+country_id+"?access_token=YOUR_ACCESS_TOKEN&current_page=" + current_page + "&per_page=4";
                    StringRequest usefulInformationStringRequest = new StringRequest(Request.Method.GET, USEFUL_INFORMATION_URL, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (response != "[]") {
                                VolleyLog.d(TAG, "Page: " + current_page);
                                parseUsefulInformationsFeed(response);
                                Log.d(TAG, "Response: " + response);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            VolleyLog.d(TAG, "Response: " + error.getMessage());
                            // Clearing the flag lets the next scroll to the end try the same page again.
                            current_page--;
                            loadingMore = false;
                        }
                    });
                    AppController.getInstance().addToRequestQueue(usefulInformationStringRequest);
                }
            }
        });
        usefulInformationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent usefulInformationsIntent = new Intent(getActivity(), ShowUsefulInformations.class);
                UsefulInformationItem usefulInformationItem = (UsefulInformationItem) parent.getItemAtPosition(position);
                // The id goes over as a string because ShowUsefulInformations reads every extra
                // with getStringExtra and puts "id" into its images URL.
                usefulInformationsIntent.putExtra("id", Integer.toString(usefulInformationItem.getId()));
                usefulInformationsIntent.putExtra("title", usefulInformationItem.getTitle());
                usefulInformationsIntent.putExtra("detail", usefulInformationItem.getDetail());
                usefulInformationsIntent.putExtra("image", usefulInformationItem.getImage());
                usefulInformationsIntent.putExtra("timeStamp", usefulInformationItem.getTimeStamp());
                startActivity(usefulInformationsIntent);
            }
        });
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called only from onButtonPressed, with whatever URI that method receives.
         */
        public void onFragmentInteraction(Uri uri);
    }

}
