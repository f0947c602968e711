/*
 * A plain bean with getters and setters and no logic. Every field, the id included, is a String
 * and stays null until set.
 */
package net.quanerio.app.questions;

/**
 * Holds one question for the lists and ShowQuestion; answers is the raw JSON array text and
 * answersCount its length, both as Strings.
 */
public class QuestionItem {

    private String questionId;
    private String title;
    private String detail;
    private String timeStamp;
    private String memberName;
    /**
     * Nothing here keeps answersCount in step with answers, so a caller that sets one must set the
     * other. For example, answers "[{},{}]" goes with answersCount "2".
     */
    private String answersCount;
    /**
     * answers is stored exactly as given; turning it into AnswerItem rows is left to whoever reads
     * it.
     */
    private String answers;

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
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

    public void setAnswersCount(String answersCount) {
        this.answersCount = answersCount;
    }

    public String getAnswersCount() {
        return answersCount;
    }

    public String getAnswers() {
        return answers;
    }

    public void setAnswers(String answers) {
        this.answers = answers;
    }
}
