/*
 * Reads the survey from the launching intent: the questions under "data", the fault under
 * "faultInfo" and the package under "packageName". Entries of the wrong type are ignored. Then
 * builds the whole page in code: a header with the fault description, a scrollable column of
 * question rows with its own scrollbar, and a submit button. QuestionAdapter is given the button,
 * and the button's click listener is given the adapter's optionContents along with the fault.
 */
package com.huawei.qrb.action;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.uikit.hwscrollbarview.widget.HwScrollbarView;
import com.huawei.uikit.hwscrollview.widget.HwScrollView;
import com.huawei.uikit.phone.hwbutton.widget.HwButton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.bubble.popup.BetaClubClickListener;
import app.bubble.popup.Question;
import app.bubble.popup.QuestionAdapter;
import app.bubble.popup.ScrollAdjuster;
import model.FaultInfo;
import util.LogUtils;

/**
 * The survey page of the quick feedback library: shows the questions handed in by
 * StateContext.launchSurvey, and once every question is answered hands the answers and the fault
 * to the feedback app.
 */
public final class QSurveyActivity extends Activity {
    private static final String TAG = "QSurveyActivity";

    /**
     * Package of the app the feedback is about, passed on to the feedback app.
     */
    public String packageName = "";

    public TextView headerView;

    public HwScrollView scrollView;

    public HwScrollbarView scrollbarView;

    public LinearLayout contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        List<Question> questions = new ArrayList<>();
        FaultInfo faultInfo = null;
        // With no intent the page shows no questions, a blank header and an empty packageName.
        if (intent != null) {
            Serializable data = intent.getSerializableExtra("data");
            // Items that are not Question are skipped, so a mixed list gives fewer questions
            // instead of failing on a cast.
            if (data instanceof List) {
                for (Object item : (List<?>) data) {
                    if (item instanceof Question) {
                        questions.add((Question) item);
                    }
                }
            }
            Serializable info = intent.getSerializableExtra("faultInfo");
            if (info instanceof FaultInfo) {
                faultInfo = (FaultInfo) info;
            }
            String name = intent.getStringExtra("packageName");
            packageName = name == null ? "" : name;
        }
        LogUtils.logInfo(TAG, "survey questions: " + questions.size());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        headerView = new TextView(this);
        if (faultInfo != null) {
            headerView.setText(faultInfo.getFaultDescription());
        }
        root.addView(headerView);

        FrameLayout scrollFrame = new FrameLayout(this);
        scrollView = new HwScrollView(this);
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout);
        scrollFrame.addView(scrollView);
        scrollbarView = new HwScrollbarView(this);
        scrollFrame.addView(scrollbarView);
        // A height of 0 with weight 1 gives the scroll area all the height left between the header
        // and the button.
        root.addView(scrollFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        HwButton submitButton = new HwButton(this);
        submitButton.setText(android.R.string.ok);
        // With no questions there is nothing to answer, so the button starts enabled; otherwise it
        // starts disabled, and the adapter, which holds the button, controls it from then on.
        submitButton.setEnabled(questions.isEmpty());
        QuestionAdapter adapter = new QuestionAdapter(this, questions, submitButton);
        // Each row is built once with no view to reuse and added straight into the column, so
        // every question has a live view for as long as the page exists.
        for (int i = 0; i < adapter.getCount(); i++) {
            contentLayout.addView(adapter.getView(i, null, contentLayout));
        }
        // faultInfo may be null here when the intent carried none.
        submitButton.setOnClickListener(new BetaClubClickListener(this, faultInfo, adapter.optionContents));
        root.addView(submitButton);
        setContentView(root);
        // Posting makes ScrollAdjuster run from the view's message queue after setContentView has
        // attached the layout, rather than during onCreate.
        scrollView.post(new ScrollAdjuster(this));
    }
}
