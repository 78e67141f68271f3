package com.lenovo.smartpan.model.oneos.bean;

/**
 * One safe-box security question (Gson, device "safebox" listquestions / forgot answers, data[]):
 * {"qid", "question"}. toString() gives the question text, which the spinners show.
 */
public class QuestionInfo {
    private String qid;
    private String question;

    public String getQid() {
        return qid;
    }

    public String getQuestion() {
        return question;
    }

    @Override
    public String toString() {
        return question == null ? "" : question;
    }
}
