/*
 * Shows question items in rows of the question_item layout with the same fields and labels as the
 * member's own question list. The list is only read, and no requests are sent.
 */
package net.quanerio.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.quanerio.app.R;
import net.quanerio.app.questions.QuestionItem;

public class QuestionsListAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private List<QuestionItem> questionItems;

    /**
     * Keeps the caller's list by reference; changes to it show only after notifyDataSetChanged.
     */
    public QuestionsListAdapter(Activity activity, List<QuestionItem> questionItems) {
        this.activity = activity;
        this.questionItems = questionItems;
    }

    @Override
    public int getCount() {
        return questionItems.size();
    }

    @Override
    public Object getItem(int location) {
        return questionItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        // Position is returned as the id, so it follows the row, not the question.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Rows are inflated only when none is given for recycling; the text fields below are
        // always rewritten, so reused rows never show old data.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.question_item, null);

        TextView title = (TextView) convertView.findViewById(R.id.question_title);
        TextView detail = (TextView) convertView.findViewById(R.id.question_detail);
        TextView timestamp = (TextView) convertView.findViewById(R.id.question_timestamp);
        TextView asked_by = (TextView) convertView.findViewById(R.id.question_asked_by);
        TextView answers_count = (TextView) convertView.findViewById(R.id.question_amswers_count);

         //getting question data for the row
        QuestionItem questionItem = questionItems.get(position);

        // title
        title.setText(questionItem.getTitle());

        // detail
        detail.setText(questionItem.getDetail());

        // timestamp
        timestamp.setText("At: " + questionItem.getTimeStamp());

        //asked_by
        asked_by.setText("By: " + questionItem.getMemberName());

        //total answers
        answers_count.setText("Answers: " + questionItem.getAnswersCount());

        return convertView;
    }
}
