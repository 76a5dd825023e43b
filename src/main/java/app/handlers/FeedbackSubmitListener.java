/*
 * Submits feedback when the dialog's confirm button is tapped: it trims both text fields, refuses
 * to send when the first one is empty, and otherwise starts a FeedbackSender in a new task scope
 * with the activity, both texts and the device report.
 */
package app.handlers;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import app.diagnostic.DiagnosticReport;

import com.kyeo.pureview.MainActivity;
import com.kyeo.pureview.R;

import concurrent.Tasks;

import kotlin.text.StringsKt;

public final class FeedbackSubmitListener implements DialogInterface.OnClickListener {
    public final EditText feedbackField;
    public final MainActivity activity;
    public final EditText contactField;
    public final DiagnosticReport report;

    public FeedbackSubmitListener(EditText feedbackField, MainActivity activity, EditText contactField, DiagnosticReport report) {
        this.feedbackField = feedbackField;
        this.activity = activity;
        this.contactField = contactField;
        this.report = report;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        String feedback = StringsKt.trim(feedbackField.getText().toString()).toString();
        // Only the first field is required; for example, input of three spaces trims to empty and
        // shows the empty-feedback toast without sending.
        if (feedback.length() == 0) {
            Toast.makeText(activity, R.string.feedback_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The second field may be empty and is then passed on as an empty string.
        String contact = StringsKt.trim(contactField.getText().toString()).toString();
        // The submitting toast appears before the send starts, and reporting the outcome is left
        // to FeedbackSender, which receives the activity.
        Toast.makeText(activity, R.string.feedback_submitting, Toast.LENGTH_SHORT).show();
        Tasks.launch(Tasks.newScope(), cont -> FeedbackSenderKt.FeedbackSender(activity, feedback, contact, report, cont));
    }
}
