/*
 * Screen for the three security questions of the safe box, run in one of three modes chosen by the
 * "mCmdType" intent extra. Mode 0 sets the box up with the password from the "inputContent" extra,
 * mode 1 changes the questions, and mode 2 answers them to verify. Questions are fetched through
 * OneOSListQuestionAPI and loaded into three spinners. On confirm, checkInfo validates the choices
 * and answers, then calls setQuestion or checkQustion. Setup and change open the safe box folder
 * and close this screen; check mode returns a reqid to its caller as the activity result.
 */
package com.lenovo.smartpan.ui.main.safebox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.file.OneOSCheckQuestionAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListQuestionAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSSetBoxAPI;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.model.oneos.bean.QnaInfo;
import com.lenovo.smartpan.model.oneos.bean.QuestionInfo;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.main.cloud.CloudDirActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.ArrayList;

public class QuestionActivity extends BaseActivity {

    private static final String TAG = "QuestionActivity";
    private EditText mOneEdit, mTwoEdit, mThreeEdit;
    private MaterialSpinner spinnerOne, spinnerTwo, spinnerThree;
    /**
     * Questions from the server. Every spinner shows this same list, so a spinner's selected index
     * is also an index into it.
     */
    private ArrayList<QuestionInfo> questionList = new ArrayList<>();
    /**
     * Value of the "inputContent" extra, sent with the setup or change request.
     */
    private String mInputContent;
    /**
     * Mode: 0 is setup, 1 is change questions, 2 is check answers. It defaults to 0 when the extra
     * is missing.
     */
    private int mCmdType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_box_question);
        initViews();
    }

    /**
     * In check mode the questions are fetched on every resume, so they reload after returning from
     * ResetBoxActivity. Other modes fetch them only until they have loaded.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mCmdType == 2 || questionList.isEmpty()) {
            getQuestion();
        }
    }

    private void initViews() {
        Intent intent = getIntent();
        if (intent != null) {
            mInputContent = intent.getStringExtra("inputContent");
            mCmdType = intent.getIntExtra("mCmdType", 0);
        }
        TitleBackLayout titleLayout = (TitleBackLayout) $(R.id.layout_title);
        titleLayout.setOnClickBack(this);
        // Only check mode shows a reset link in the title bar, and it opens ResetBoxActivity.
        if (mCmdType == 2) {
            titleLayout.setTitle(R.string.box_check_safe_question);
            titleLayout.setRightTxtVisible(View.VISIBLE);
            titleLayout.setRightTxt(R.string.box_reset);
            titleLayout.setOnRightTxtClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(QuestionActivity.this, ResetBoxActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            titleLayout.setTitle(R.string.set_safe_question);
        }
        mOneEdit = (EditText) $(R.id.edit_question_one);
        mTwoEdit = (EditText) $(R.id.edit_question_two);
        mThreeEdit = (EditText) $(R.id.edit_question_three);

        spinnerOne = (MaterialSpinner) $(R.id.spinner_question_one);
        spinnerTwo = (MaterialSpinner) $(R.id.spinner_question_two);
        spinnerThree = (MaterialSpinner) $(R.id.spinner_question_three);

        Button btn_confirm = (Button) $(R.id.btn_confirm);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkInfo();
            }
        });
    }

    private void getQuestion() {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        OneOSListQuestionAPI mOneOSListQuestionAPI = new OneOSListQuestionAPI(loginSession);
        mOneOSListQuestionAPI.setOnListener(new OneOSListQuestionAPI.OnListListener(){
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String tag, ArrayList<QuestionInfo> qnainfolist) {
                questionList.clear();
                questionList.addAll(qnainfolist);
                initData();
            }

            @Override
            public void onFailure(String tag, int errorNo, String errString) {

            }
        });
        // The list command depends on the mode: "listquestions" for setup and change, "forgot" for
        // check. In check mode the spinners are disabled, so the selections stay at the indexes
        // that initData sets.
        if (mCmdType == 0
                || mCmdType == 1) {
            mOneOSListQuestionAPI.list("listquestions");
        } else {//忘记密码时看问题
            mOneOSListQuestionAPI.list("forgot");
            spinnerOne.setEnabled(false);
            spinnerTwo.setEnabled(false);
            spinnerThree.setEnabled(false);
        }
    }

    /**
     * Every spinner gets the full list and a different start index (0, 1 and 2), so the default
     * picks already differ. These indexes need at least three questions in the list.
     */
    private void initData() {
        spinnerOne.setItems(questionList);
        spinnerOne.setSelectedIndex(0);
        spinnerTwo.setItems(questionList);
        spinnerTwo.setSelectedIndex(1);
        spinnerThree.setItems(questionList);
        spinnerThree.setSelectedIndex(2);
    }

    /**
     * Does nothing until the question list has loaded. Question ids are compared case-insensitively, and
     * all three pairs must differ before the answers are checked for emptiness.
     */
    private void checkInfo() {
        if (questionList.isEmpty()) {
            return;
        }
        // The selected index maps straight into questionList because each spinner was filled from
        // that same list.
        String qid1 = questionList.get(spinnerOne.getSelectedIndex()).getQid();
        String qid2 = questionList.get(spinnerTwo.getSelectedIndex()).getQid();
        String qid3 = questionList.get(spinnerThree.getSelectedIndex()).getQid();
        if (qid1.equalsIgnoreCase(qid2) || qid1.equalsIgnoreCase(qid3) || qid2.equalsIgnoreCase(qid3)) {
            ToastHelper.showToast(R.string.box_question_not_same);
            return;
        }
        String question1 = String.valueOf(mOneEdit.getText());
        String question2 = String.valueOf(mTwoEdit.getText());
        String question3 = String.valueOf(mThreeEdit.getText());
        if (EmptyUtils.isEmpty(question1) || EmptyUtils.isEmpty(question2) || EmptyUtils.isEmpty(question3)) {
            ToastHelper.showToast(R.string.box_answer_not_empty);
            return;
        }
        // Pairs are sent in spinner order, one to three, each question id with its typed answer.
        ArrayList<QnaInfo> qnaList = new ArrayList<>();
        qnaList.add(new QnaInfo(qid1, question1));
        qnaList.add(new QnaInfo(qid2, question2));
        qnaList.add(new QnaInfo(qid3, question3));
        // The mode picks the request: "setup" for 0, "setquestions" for 1, and an answer check for
        // 2.
        if (mCmdType == 0) {
            setQuestion("setup", qnaList);
        } else if (mCmdType == 1) {
            setQuestion("setquestions", qnaList);
        } else if (mCmdType == 2) {
            checkQustion(qnaList);
        }
    }

    private void setQuestion(String cmd, ArrayList<QnaInfo> qnaList) {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        OneOSSetBoxAPI mOneOSSetBoxAPI = new OneOSSetBoxAPI(loginSession);
        mOneOSSetBoxAPI.setOnRequestListener(new OneOSSetBoxAPI.OnRequestListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading, false);
            }

            @Override
            public void onSuccess(String tag) {
                dismissLoading();
                // On success the safe box root "/.SafeBox/" opens as a SAFEBOX listing, and this
                // screen finishes, so Back does not return here.
                Intent intent = new Intent(QuestionActivity.this, CloudDirActivity.class);
                intent.putExtra("type", OneOSFileType.SAFEBOX);
                intent.putExtra("path", "/.SafeBox/");
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(String tag, int errorNo, String errString) {
                // On failure the screen stays open with its inputs, so the user can try again.
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, errString));
            }
        });
        mOneOSSetBoxAPI.set(cmd, mInputContent, qnaList);
    }

    private void checkQustion(ArrayList<QnaInfo> qnaList){
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        OneOSCheckQuestionAPI mOneOSCheckQuestionAPI = new OneOSCheckQuestionAPI(loginSession);
        mOneOSCheckQuestionAPI.setOnRequestListener(new OneOSCheckQuestionAPI.OnRequestListener(){
            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading, false);
            }

            @Override
            public void onSuccess(String tag, String reqid) {
                // Returns the server's reqid under the "reqid" extra with RESULT_OK, then closes.
                Intent intent = new Intent();
                intent.putExtra("reqid",reqid);
                setResult(Activity.RESULT_OK, intent);
                dismissLoading();
                finish();
            }

            @Override
            public void onFailure(String tag, int errorNo, String errString) {
                // Wrong answers or request errors show the device message, and the screen stays
                // open.
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, errString));
            }
        });
        mOneOSCheckQuestionAPI.check(qnaList);
    }

}
