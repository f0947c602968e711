/*
 * Shows a country's questions as a paged list, fetching four at a time with Volley and appending
 * each page as the user scrolls to the bottom. onCreate takes the country id from the arguments,
 * and onCreateView inflates the layout and calls LoadQuestions, which wires up the list, adapter,
 * footer and listeners and requests page 1. Every response goes through parseQuestionsFeed, which
 * appends to the questionItems list behind the adapter. The first request, the scroll listener and
 * all callbacks share loadingMore and current_page, so only one page is in flight at a time.
 * Tapping a row opens ShowQuestion with that question's fields as extras.
 */
package net.quanerio.app.questions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import net.quanerio.app.adapter.QuestionsListAdapter;
import net.quanerio.app.main.MainActivity;
import net.quanerio.app.volley.AppController;

import org.json.JSONArray;
import org.json.JSONObject;

public class Questions extends Fragment {
    // log tag
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Rebuilt before every request from current_page and country_id. The scroll response logs
     * whatever value this field holds when the response arrives.
     */
    private String QUESTION_URL = "";
    private ListView questionsListView;
    private QuestionsListAdapter questionsListAdapter;
    private List<QuestionItem> questionItems;
    /**
     * Page number sent as current_page. The scroll listener raises it before each request, and the
     * error callbacks lower it again.
     */
    private int current_page = 1;
    private View view;
    private String country_id;
    /**
     * True while a request is in flight, which stops the scroll listener from starting another. It
     * is also left true once a page comes back empty, and that ends paging for this view.
     */
    private boolean loadingMore = false;
    /**
     * Loading row shown below the items until an empty page arrives. It counts toward the list's
     * totalItemCount in onScroll.
     */
    View footerview;

    private OnFragmentInteractionListener mListener;

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment Questions.
     */
    public static Questions newInstance(String param1, String param2) {
        // The arguments start empty. onCreate reads the country id from their "id" key, and this
        // factory sets nothing there.
        Questions fragment = new Questions();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    public Questions() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // country_id must be set before onCreateView, because LoadQuestions puts it into every
        // request URL.
        if (getArguments() != null) {
            country_id = getArguments().getString("id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_questions, container, false);
        // Runs after view is assigned, because LoadQuestions looks up the list inside it.
        LoadQuestions();
        return view;
    }

    /**
     * Forwards to the host only while attached. mListener is null before onAttach and after
     * onDetach.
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
            // If the host does not implement the listener, this cast makes it fail at attach time
            // with a readable message rather than at first use.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a host it has left.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Parses a JSON array of question objects, appends them to questionItems (the list the adapter
     * shows), then refreshes the adapter. An empty array marks the end: loadingMore is set true so
     * the scroll listener never asks again, and the footer is removed. Each object needs id,
     * title, detail, date, member_name and answers. A missing key or a non-array answers value
     * throws, and items added before that point stay in the list.
     */
    private void parseQuestionsFeed(String response) {
        try {
            JSONArray questionsArray = new JSONArray(response);
            if (questionsArray.length() == 0) {
                loadingMore = true;
                questionsListView.removeFooterView(footerview);
            } else {
                loadingMore = false;
            }

            for (int i = 0; i < questionsArray.length(); i++) {
                JSONObject questionObject = (JSONObject) questionsArray.get(i);
                QuestionItem questionItem = new QuestionItem();
                questionItem.setQuestionId(questionObject.getString("id"));
                questionItem.setTitle(questionObject.getString("title"));
                questionItem.setDetail(questionObject.getString("detail"));
                questionItem.setTimeStamp(questionObject.getString("date"));
                questionItem.setMemberName(questionObject.getString("member_name"));
                // The answer count is the length of the nested answers array, so three answer
                // objects give "3". The raw answers JSON text is also kept, so ShowQuestion can
                // rebuild the list without another request.
                questionItem.setAnswersCount(Integer.toString(
                    new JSONArray(
                        questionObject.getString("answers")
                    ).length()
                ));
                questionItem.setAnswers(questionObject.getString("answers"));
                questionItems.add(questionItem);
            }
            questionsListAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            // Reopens paging after a malformed page. current_page keeps that page's number here,
            // so the next scroll asks for the page after it.
            loadingMore = false;
            questionsListAdapter.notifyDataSetChanged();
        }
    }

    private void LoadQuestions() {
        // Blocks the scroll listener until the first page answers.
        loadingMore = true;
        // A new view starts again at the first page.
        current_page = 1;
        QUESTION_URL = "https://forum.example/api/v1/questions?access_token=YOUR_ACCESS_TOKEN&current_page=" + current_page + "&per_page=4&country_id=" + country_id;
        // Every field set here is replaced on each call, so a recreated view starts with an empty
        // list bound to a fresh adapter.
        questionsListView = (ListView) view.findViewById(R.id.questions_list);
        questionItems = new ArrayList<QuestionItem>();
        questionsListAdapter = new QuestionsListAdapter(getActivity(), questionItems);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerview = inflater.inflate(R.layout.list_footer, null, false);
        // The footer is added before setAdapter, which older platform versions require. It is
        // passed as not selectable, so it never produces item clicks.
        questionsListView.addFooterView(footerview, null, false);

        questionsListView.setAdapter(questionsListAdapter);

        StringRequest questionStringRequest = new StringRequest(Request.Method.GET, QUESTION_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    parseQuestionsFeed(response);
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

        // Page 1 is queued before the scroll listener exists. The listener's loadingMore check
        // keeps it from sending page 2 until this response or error clears the flag.
        AppController.getInstance().addToRequestQueue(questionStringRequest);
        questionsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // lastInScreen counts rows from the top through the last visible one, footer
                // included. With 4 questions plus the footer, firstVisibleItem 0 and
                // visibleItemCount 5 give 5, which equals totalItemCount, so the next page loads.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if ((lastInScreen == totalItemCount) && !(loadingMore)) {
                    loadingMore = true;
                    // The page number is advanced before its request, and the error callback below
                    // undoes the step.
                    current_page++;
                    QUESTION_URL = "https://forum.example/api/v1/questions?access_token=YOUR_ACCESS_TOKEN&current_page=" + current_page + "&per_page=4&country_id=" + country_id;
                    StringRequest questionStringRequest = new StringRequest(Request.Method.GET, QUESTION_URL, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (response != null) {
                                VolleyLog.d(TAG, "URL: " + QUESTION_URL);
                                parseQuestionsFeed(response);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            VolleyLog.d(TAG, "Error: " + error.getMessage());
                            current_page--;
                            loadingMore = false;
                        }
                    });
                    AppController.getInstance().addToRequestQueue(questionStringRequest);
                }
            }
        });
        // Only question rows are clickable, because the footer is not selectable, so each clicked
        // item is a QuestionItem. The extra keys here are the ones ShowQuestion reads.
        questionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent questionShowIntent = new Intent(getActivity(), ShowQuestion.class);
                QuestionItem questionItem = (QuestionItem)adapterView.getItemAtPosition(i);
                questionShowIntent.putExtra("question_id", questionItem.getQuestionId());
                questionShowIntent.putExtra("title", questionItem.getTitle());
                questionShowIntent.putExtra("detail", questionItem.getDetail());
                questionShowIntent.putExtra("timeStamp", questionItem.getTimeStamp());
                questionShowIntent.putExtra("member_name", questionItem.getMemberName());
                questionShowIntent.putExtra("answers_count", questionItem.getAnswersCount());
                questionShowIntent.putExtra("answers", questionItem.getAnswers());
                startActivity(questionShowIntent);
            }
        });
    }

}
