/*
 * Keeps the current state and popup for a trigger and offers two display paths: launchSurvey turns
 * the first action's questions into a survey activity, while showAction creates a BubblePopup for
 * action types 0 to 2 and shows it at the anchor.
 */
package trigger.state;

import android.content.Context;
import android.content.Intent;

import com.huawei.qrb.action.QSurveyActivity;
import com.huawei.qrb.api.QRBAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.bubble.popup.BubblePopup;
import app.bubble.popup.Question;
import bubble.BubbleAnchor;
import bubble.QuestionItem;
import model.ActionOption;
import app.norviria.NorviRiaLogger;

/**
 * Context是做为上下文切入点，持有当前状态，负责状态转移
 */
public final class StateContext {
    /**
     * Replaced on each showAction call with a known type and kept otherwise.
     */
    public BubblePopup dialog;
    public BaseState state;

    public StateContext(BaseState state) {
        this.state = state;
    }

    /**
     * 弹出提问页
     * 抛出action(QRBAction)里的提问数组
     */
    public static void launchSurvey(BubbleAnchor params) {
        List<Question> data = new ArrayList<>();
        // Only the first action is used, and a null entry launches nothing.
        QRBAction action = params.actions.get(0);
        if (action == null) {
            return;
        }
        List<QuestionItem> questions = action.getQuestions();
        // An empty question list or a missing context launches nothing.
        if (!questions.isEmpty()) {
            if (params.context == null) {
                return;
            }
            for (QuestionItem item : questions) {
                // Each item's answer array becomes a fixed-size list, paired with the item's id.
                List<ActionOption> answers = Arrays.asList(item.answers);
                Question question = new Question(item.id, answers);
                data.add(question);
            }
            Context context = params.context;
            Intent intent = new Intent(context, QSurveyActivity.class);
            // A new task is needed when starting from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("data", (java.io.Serializable) data);
            intent.putExtra("faultInfo", params.faultInfo);
            intent.putExtra("packageName", context == null ? "" : context.getPackageName());
            context.startActivity(intent);
        }
    }

    /**
     * 展示行为，是dialog还是popup
     */
    public final void showAction(int actionType, String title, BubbleAnchor params) {
        // Types 0, 1 and 2 differ only in their log text.
        if (actionType == 0) {
            NorviRiaLogger.logInfo("f", "showAction BUBBLE_DIALOG");
            dialog = new BubblePopup();
        } else if (actionType == 1) {
            NorviRiaLogger.logInfo("f", "showAction POPUP_DIALOG");
            dialog = new BubblePopup();
        } else if (actionType == 2) {
            NorviRiaLogger.logInfo("f", "showAction BUBBLE_POPUP");
            dialog = new BubblePopup();
        } else {
            NorviRiaLogger.logInfo("f", "actionType error");
        }
        // With an unknown type, any earlier popup in the field is shown again.
        if (dialog != null) {
            dialog.show(params);
        }
    }
}
