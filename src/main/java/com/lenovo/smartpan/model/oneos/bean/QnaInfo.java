package com.lenovo.smartpan.model.oneos.bean;

/**
 * One safe-box security question with its answer, sent by Gson as {"qid": ..., "answer": ...}
 * (safebox setup/setquestions and forgot/checkanswer).
 */
public class QnaInfo {
    private String qid;
    private String answer;

    public QnaInfo(String qid, String answer) {
        this.qid = qid;
        this.answer = answer;
    }

    public String getQid() {
        return qid;
    }

    public String getAnswer() {
        return answer;
    }
}
