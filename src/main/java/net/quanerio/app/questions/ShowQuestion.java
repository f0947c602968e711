/*
 * Shows one question with its answers and, for a signed-in member, a form to post a new answer.
 * onCreate fills a header view from the intent extras that Questions sends, rebuilds the answer
 * list from the "answers" JSON text, and adds the header to the list so the question and form
 * scroll with the answers. addAnswer attaches the button handler that posts the form with Volley.
 * A successful reply puts the new answer at the top of answerItems and raises answers_count, while
 * a rejected one is shown as an error on the text field through ShowValidationErrors. The header's
 * progress row is shown for each post and hidden on every outcome.
 */
package net.quanerio.app.questions;

import android.support.v7.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;

import net.quanerio.app.R;
import net.quanerio.app.adapter.AnswerListAdapter;
import net.quanerio.app.volley.AppController;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowQuestion extends ActionBarActivity {
    View answersHeaderView;
    Intent intent;
    TextView showQuestionAnswersCount;
    /**
     * Kept as an int so the header text can be raised after each posted answer. It starts from the
     * answers_count extra.
     */
    private int answers_count;
    Button newAnswerButton;
    ArrayList<AnswerItem> answerItems;
    AnswerListAdapter answersListAdapter;
    ProgressBar progressBar;
    /**
     * Both layouts live inside the header view, not in the activity layout.
     */
    LinearLayout progressLinearLayout, answerLinearLayout;
    TextView getAnswerTextView;
    /**
     * The "member" preferences. member_id and member_authentication_token are read from here to
     * show the form and to build each post.
     */
    SharedPreferences userInfo;
    SharedPreferences.Editor userInfoEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_question);

        intent = getIntent();
        LayoutInflater headerInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, because addHeaderView gives it list layout params later. Every
        // header widget below is looked up in this view, not in the activity layout.
        answersHeaderView = headerInflater.inflate(R.layout.answers_list_header, null, false);
        TextView showQuestionTitle = (TextView)answersHeaderView.findViewById(R.id.header_show_question_title);
        showQuestionTitle.setText(intent.getStringExtra("title"));
        TextView showQuestionDetail = (TextView)answersHeaderView.findViewById(R.id.header_show_question_detail);
        showQuestionDetail.setText(intent.getStringExtra("detail"));
        TextView showQuestionDate = (TextView)answersHeaderView.findViewById(R.id.header_show_question_timestamp);
        showQuestionDate.setText("At: " + intent.getStringExtra("timeStamp"));
        TextView showQuestionBy = (TextView)answersHeaderView.findViewById(R.id.header_show_question_asked_by);
        showQuestionBy.setText("By: " + intent.getStringExtra("member_name"));
        showQuestionAnswersCount = (TextView)answersHeaderView.findViewById(R.id.header_show_question_answers_count);
        showQuestionAnswersCount.setText("Answers: " + intent.getStringExtra("answers_count"));
        // Throws if the extra is missing or is not a decimal string. Questions always sends the
        // answers array length as text, such as "3".
        answers_count = Integer.parseInt(intent.getStringExtra("answers_count"));
        getAnswerTextView = (TextView)answersHeaderView.findViewById(R.id.new_answer_text);
        newAnswerButton = (Button)answersHeaderView.findViewById(R.id.new_answer_button);
        progressBar = (ProgressBar)answersHeaderView.findViewById(R.id.answer_progress_bar);
        progressLinearLayout = (LinearLayout)answersHeaderView.findViewById(R.id.answer_progress_bar_linear_layout);
        answerLinearLayout = (LinearLayout)answersHeaderView.findViewById(R.id.answer_linear_layout);
        // The progress row starts hidden and is shown only while a post is in flight.
        progressLinearLayout.setVisibility(View.GONE);

        userInfo = getSharedPreferences("member", Context.MODE_PRIVATE);
        userInfoEditor = userInfo.edit();

        answerItems = new ArrayList<AnswerItem>();

        // A malformed answers extra is only logged, and the list then holds the answers parsed
        // before the failure.
        try {
            JSONArray answersArray = new JSONArray(intent.getStringExtra("answers"));
            for(int i = 0; i < answersArray.length(); i++) {
                JSONObject answerObject = (JSONObject)answersArray.get(i);
                AnswerItem answerItem = new AnswerItem();
                answerItem.setAnswer(answerObject.getString("answer"));
                answerItem.setTimeStamp(answerObject.getString("date"));
                answerItem.setMemberName(answerObject.getString("member_name"));
                answerItems.add(answerItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ListView answerListView = (ListView)findViewById(R.id.answers_list);
        answersListAdapter = new AnswerListAdapter(this, answerItems);
        // The header is added before setAdapter, which older platform versions require.
        answerListView.addHeaderView(answersHeaderView);

        // Without a stored member_id the answer form is hidden, so only members can reach the post
        // button.
        if (!userInfo.contains("member_id")) {
            answerLinearLayout.setVisibility(View.GONE);
        }

        answerListView.setAdapter(answersListAdapter);
        addAnswer();
    }

    /**
     * Only installs the click handler; nothing is sent until the button is pressed.
     */
    private void addAnswer() {
        newAnswerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressLinearLayout.setVisibility(View.VISIBLE);
                // Every field travels in the query string of a POST. Only the answer text is
                // passed through Uri.encode, so spaces or ampersands in it cannot split the
                // parameters. A missing member token or member id is sent as an empty value.
                String AddQuestionUrl = "https://forum.example/api/v1/questions/"
                        + intent.getStringExtra("question_id")
                        + "/answer?access_token=YOUR_ACCESS_TOKEN"
                        + "&member_token="
                        + userInfo.getString("member_authentication_token", "")
                        + "&answer[question_id]="
                        + intent.getStringExtra("question_id")
                        + "&answer[member_id]="
                        + userInfo.getString("member_id", "")
                        + "&answer[answer]="
                        + Uri.encode(getAnswerTextView.getText().toString());
                StringRequest addAnswerStringRequest = new StringRequest(
                        Request.Method.POST,
                        AddQuestionUrl,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The reply must be a JSON array whose first object has success
                                // equal to the string "true". The second element is then the saved
                                // answer; otherwise it is an object of validation errors.
                                try {
                                    JSONArray responseArray = new JSONArray(response);
                                    if ("true".equals(((JSONObject) responseArray.get(0)).getString("success"))) {
                                        JSONObject answerObject = (JSONObject)responseArray.get(1);
                                        AnswerItem answerItem = new AnswerItem();
                                        answerItem.setAnswer(answerObject.getString("answer"));
                                        answerItem.setTimeStamp(answerObject.getString("date"));
                                        answerItem.setMemberName(answerObject.getString("member_name"));
                                        // Inserted at index 0, so the new answer appears first,
                                        // directly below the header.
                                        answerItems.add(0, answerItem);
                                        answersListAdapter.notifyDataSetChanged();
                                        answers_count++;
                                        showQuestionAnswersCount.setText("Answers: " + Integer.toString(answers_count));
                                        getAnswerTextView.setText("");
                                        progressLinearLayout.setVisibility(View.GONE);
                                    } else {
                                        ShowValidationErrors((JSONObject) responseArray.get(1));
                                        progressLinearLayout.setVisibility(View.GONE);
                                    }
                                } catch (Exception e) {
                                    // Any parse failure only hides the progress row and leaves the
                                    // typed text in place.
                                    progressLinearLayout.setVisibility(View.GONE);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                progressLinearLayout.setVisibility(View.GONE);
                            }
                        }
                );
                AppController.getInstance().addToRequestQueue(addAnswerStringRequest);
            }
        });
    }

    /**
     * Turns the value under the answer key into one line shown as the text field's error.
     * getString returns a JSON array as its JSON text, so ["is too short","can't be blank"]
     * becomes "is too short" and "can't be blank", with the quotes kept. Commas inside a message
     * are also turned into " and ". A missing key shows nothing, and any exception is ignored.
     */
    private void ShowValidationErrors(JSONObject errorsObject) {
        try {
            if (errorsObject.has("answer")) {
                String errors = errorsObject.getString("answer");
                String editedErrors = errors.replace("[", "");
                editedErrors = editedErrors.replace("]", "");
                editedErrors = editedErrors.replace(",", " and ");
                getAnswerTextView.setError(editedErrors);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.show_question, menu);
        ActionBar actionBar = getSupportActionBar();
        // Shows the up arrow; pressing it arrives as android.R.id.home in onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Home/Up button closes this screen.
        boolean handled;
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                // Any other item goes to the default handling, and its result is returned.
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
