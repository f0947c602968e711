/*
 * Shows the signed-in member's own questions as a paged list, four per request, and opens
 * ShowQuestion for a tapped one. onCreate reads the country id and opens the "member" preferences,
 * then LoadQuestions builds the list, footer and adapter and sends the GET for page 1.
 * parseQuestionsFeed appends each page to the list behind the adapter. The scroll listener asks
 * for the next page when the end of the list shows. loadingMore, shared by the listener, the
 * parser and the error handlers, allows one request at a time; an empty page stops paging, and a
 * failed request rolls current_page back so the same page can be asked for again.
 */
package net.quanerio.app.user;

import android.support.v7.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import net.quanerio.app.adapter.MyQuestionsListAdapter;
import net.quanerio.app.main.MainActivity;
import net.quanerio.app.questions.QuestionItem;
import net.quanerio.app.questions.ShowQuestion;
import net.quanerio.app.volley.AppController;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Show all questions of current user
 */
public class MyQuestion extends ActionBarActivity {

    /**
     * The tag comes from MainActivity, so debug lines carry that class's simple name.
     */
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Rebuilt from the stored member id, token and current_page before each request.
     */
    private String QUESTION_URL = "";

    /**
     * Handed to the adapter in LoadQuestions; parseQuestionsFeed appends to it and then notifies
     * that adapter.
     */
    private List<QuestionItem> questionItems;
    private ListView questionsListView;
    private MyQuestionsListAdapter questionsListAdapter;

    // Footer view
    View footerview;

    // Shared preferences
    private SharedPreferences userInfo;
    private SharedPreferences.Editor userInfoEditor;

    // country id
    private String country_id;

    // Current page number
    private int current_page = 1;

    // Loading more entries
    private boolean loadingMore = false;

    // Intent
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_question);

        // Get country id
        intent = getIntent();
        // Not used for the listing; passed on only to AddQuestion from the menu.
        country_id = intent.getStringExtra("id");

        // Getting shared preferences
        userInfo = getSharedPreferences("member", Context.MODE_PRIVATE);
        // Must be opened before LoadQuestions, which reads the member id and token to build the
        // first URL.
        userInfoEditor = userInfo.edit();

        // Load Questions
        LoadQuestions();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my_question, menu);

        final ActionBar actionBar = getSupportActionBar();
        // The Up arrow is handled in onOptionsItemSelected by finish().
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Records whether a known item was consumed; other ids fall through to the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            case R.id.action_add_question:
                // This local intent shadows the field; country_id goes on under "id".
                Intent intent = new Intent(this, AddQuestion.class);
                intent.putExtra("id", country_id);
                startActivity(intent);
                handled = true;
                break;
        }
        // Handle item selection
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Parsing json reponse and passing the data to feed view list adapter
     */
    private void parseQuestionsFeed(String questionFeedString) {
        try {
            // A body that is not a JSON array throws into the catch, which turns paging back on;
            // current_page stays advanced, so the next scroll to the end asks for the page after
            // the bad one.
            JSONArray questionFeedArray = new JSONArray(questionFeedString);

            // An empty page ends paging: loadingMore stays true and the footer goes. Any non-empty
            // page, even one short of 4 items, turns paging back on, so one more request follows
            // it.
            if (questionFeedArray.length() == 0){
                loadingMore = true;
                questionsListView.removeFooterView(footerview);
            }else {
                loadingMore = false;
            }

            for (int i = 0; i < questionFeedArray.length(); i++) {
                // A non-object element makes this cast throw into the catch.
                JSONObject questionFeedObject = (JSONObject) questionFeedArray.get(i);

                QuestionItem item = new QuestionItem();
                // Unlike the classified id, the question id stays a string end to end.
                item.setQuestionId(questionFeedObject.getString("id"));
                item.setTitle(questionFeedObject.getString("title"));
                item.setDetail(questionFeedObject.getString("detail"));
                item.setTimeStamp(questionFeedObject.getString("date"));
                item.setMemberName(questionFeedObject.getString("member_name"));
                String answers = questionFeedObject.getString("answers");
                // "answers" must hold a JSON array text; only its length is used here, so 3
                // answers give the count "3".
                JSONArray answersArray = new JSONArray(answers);
                item.setAnswersCount(Integer.toString(answersArray.length()));
                // The raw answers text is stored as well, and it is passed on whole to
                // ShowQuestion.
                item.setAnswers(questionFeedObject.getString("answers"));

                // Adding item to questions array
                questionItems.add(item);
            }

            // Notify Data Set Changed
            questionsListAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            // The questions added before a malformed one still show, and paging goes on.
            loadingMore = false;
            questionsListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads the first page of questions and sets up paging on scroll
     */
    private void LoadQuestions() {

        // Marking loading more as true
        loadingMore = true;

        // Built with current_page as it stands, 1 on first entry.
        QUESTION_URL = "https://api.example/api/v1/memberquestions/" + userInfo.getString("member_id","") + "?access_token=YOUR_ACCESS_TOKEN" + "&current_page=" + current_page + "&per_page=4" + "&member_token=" + userInfo.getString("member_authentication_token","");
        questionsListView = (ListView) findViewById(R.id.questions_list);
        questionItems = new ArrayList<QuestionItem>();
        questionsListAdapter = new MyQuestionsListAdapter(this, questionItems);

        // Footer view
        LayoutInflater inflater = (LayoutInflater)   getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Added as a non-selectable footer before setAdapter; it counts in the totalItemCount
        // onScroll sees.
        footerview = inflater.inflate(R.layout.list_footer, null, false);
        questionsListView.addFooterView(footerview, null, false);
        questionsListView.setAdapter(questionsListAdapter);

        // Volley request
        StringRequest questionStringRequest = new StringRequest(Request.Method.GET,
                QUESTION_URL, new Response.Listener<String>() {

            @Override
            public void onResponse(String questionFeedString) {
                // A null body is skipped and loadingMore stays true, so paging does not start.
                if (questionFeedString != null) {
                    parseQuestionsFeed(questionFeedString);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The next scroll to the end asks for the failed page again.
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // For the first page this takes current_page from 1 to 0, and the next request
                // adds 1 back, so page 1 is asked for again.
                current_page--;
                loadingMore = false;
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(questionStringRequest);

        // Handling scroll event. Loading more questions
        questionsListView.setOnScrollListener(new AbsListView.OnScrollListener(){

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Example: 2 plus 3 visible gives 5, which equals totalItemCount for 4 questions
                // plus the footer, so the end is on screen.
                int lastInScreen = firstVisibleItem + visibleItemCount;

                // Before page 1 arrives the footer alone gives 0 + 1 = 1 = total, but loadingMore
                // is still true.
                if((lastInScreen == totalItemCount) && (!loadingMore)){
                    // Set before queuing so repeated onScroll calls do not send the same page
                    // twice; current_page is advanced first so the URL names the new page.
                    loadingMore = true;
                    current_page = current_page + 1;
                    QUESTION_URL = "https://api.example/api/v1/memberquestions/" + userInfo.getString("member_id","") + "?access_token=YOUR_ACCESS_TOKEN" + "&current_page=" + current_page + "&per_page=4" + "&member_token=" + userInfo.getString("member_authentication_token","");

                    // Volley request
                    StringRequest questionStringRequest = new StringRequest(Request.Method.GET,
                            QUESTION_URL, new Response.Listener<String>() {

                        @Override
                        public void onResponse(String questionFeedString) {
                            if (questionFeedString != null) {
                                // Logs the field as it is when the response arrives.
                                VolleyLog.d(TAG, "Page: " + current_page);
                                parseQuestionsFeed(questionFeedString);
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            VolleyLog.d(TAG, "Error: " + error.getMessage());
                            // Here an error turns paging back on. current_page is rolled back,
                            // so if page 2 fails, the next scroll to the bottom asks for page 2.
                            current_page--;
                            loadingMore = false;
                        }
                    });

                    // Adding request to volley request queue
                    AppController.getInstance().addToRequestQueue(questionStringRequest);
                }
            }
        });

        /**
         * On item click lister. Open new activity for selected ListView item
         * */
        questionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                // Sending question data to Show Question Activity
                Intent questionShowIntent = new Intent(getApplicationContext(), ShowQuestion.class);
                // Detect the clicked item
                QuestionItem item = (QuestionItem) parent.getItemAtPosition(position);
                // Set intent
                questionShowIntent.putExtra("question_id", item.getQuestionId());
                questionShowIntent.putExtra("title", item.getTitle());
                questionShowIntent.putExtra("detail", item.getDetail());
                questionShowIntent.putExtra("timeStamp", item.getTimeStamp());
                questionShowIntent.putExtra("member_name", item.getMemberName());
                questionShowIntent.putExtra("answers_count", item.getAnswersCount());
                questionShowIntent.putExtra("answers", item.getAnswers());
                // Start new activity
                startActivity(questionShowIntent);
            }
        });
    }
}
