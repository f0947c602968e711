/*
 * A plain holder of three Strings with getters and setters and no checks. Each field stays null
 * until set, and AnswerListAdapter reads all three for one row.
 */
package net.quanerio.app.questions;

/**
 * Holds one answer of a question for ShowQuestion's list.
 */
public class AnswerItem {

    private String answer;
    private String timeStamp;
    private String memberName;

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }
}
