/*
 * Posts a question through FormPost when the button is tapped. The title and detail come from the
 * two fields, the member id goes in the form body, the member token goes in the query, and the
 * country comes from the "id" extra. Server errors for title and detail show on their fields; a
 * success closes the screen.
 */
package net.quanerio.app.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.quanerio.app.R;
import net.quanerio.app.shared.FormPost;

/**
 * Posts the signed-in member's new question in the country of the "id" extra.
 */
public class AddQuestion extends ActionBarActivity {

    private EditText questionTitle, questionDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_question);

        questionTitle = (EditText) findViewById(R.id.new_question_title);
        questionDetail = (EditText) findViewById(R.id.new_question_detail);

        // Missing keys read as empty strings, so the request is still sent with no member stored.
        final SharedPreferences userInfo = getSharedPreferences("member", Context.MODE_PRIVATE);

        Button addQuestionButton = (Button) findViewById(R.id.btnAddQuestion);
        addQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike AddAdvertisement, the member id is not in the path; only the token goes
                // in the query.
                String url = "https://forum.example/api/v1/questions?access_token=YOUR_ACCESS_TOKEN" + "&member_token=" + userInfo.getString("member_authentication_token", "");

                Map<String, String> params = new HashMap<String, String>();
                params.put("question[title]", questionTitle.getText().toString());
                params.put("question[detail]", questionDetail.getText().toString());
                // The member id travels in the body as question[member_id]. No view shows errors
                // for it, since the fields map holds only title and detail.
                params.put("question[member_id]", userInfo.getString("member_id", ""));
                params.put("question[country_id]", getIntent().getStringExtra("id"));

                Map<String, TextView> fields = new LinkedHashMap<String, TextView>();
                fields.put("title", questionTitle);
                fields.put("detail", questionDetail);

                FormPost.post(AddQuestion.this, url, params, fields);
            }
        });
    }
}
