/*
 * Feeds a ListView from a list of AnswerItem objects. It builds each row from the answer_item
 * layout and fills in the answer, the timestamp and the member name. The list is held by
 * reference, not copied, so a caller that changes it must call notifyDataSetChanged for the rows
 * to follow.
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
import net.quanerio.app.questions.AnswerItem;

public class AnswerListAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private List<AnswerItem> answerItems;

    public AnswerListAdapter(Activity activity, List<AnswerItem> answerItems) {
        this.activity = activity;
        this.answerItems = answerItems;
    }

    @Override
    public int getCount() {
        return answerItems.size();
    }

    @Override
    public Object getItem(int location) {
        return answerItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when items before it are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The inflater is fetched from the activity for the first row and reused for every later
        // row.
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row passed in as convertView is refilled rather than inflated again. All
        // three texts are set on every call, so nothing from the row's previous position remains.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.answer_item, null);

        TextView answer = (TextView) convertView.findViewById(R.id.answer_text);
        TextView timestamp = (TextView) convertView.findViewById(R.id.answer_timestamp);
        TextView answered_by = (TextView) convertView.findViewById(R.id.answer_member_name);

        //getting answer data for the row
        AnswerItem answerItem = answerItems.get(position);

        // answer
        answer.setText(answerItem.getAnswer());

        // timestamp
        timestamp.setText("At: " + answerItem.getTimeStamp());

        //answered_by
        answered_by.setText("By: " + answerItem.getMemberName());

        return convertView;
    }
}
