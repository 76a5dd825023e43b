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
    public final EditText nameField;
    public final MainActivity activity;
    public final EditText messageField;
    public final DiagnosticReport feedbackClient;

    public FeedbackSubmitListener(EditText editText, MainActivity mainActivity, EditText editText2, DiagnosticReport client) {
        this.nameField = editText;
        this.activity = mainActivity;
        this.messageField = editText2;
        this.feedbackClient = client;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        EditText input = this.nameField;
        MainActivity mainActivity = this.activity;
        EditText editText = this.messageField;
        DiagnosticReport client = this.feedbackClient;
        String name = StringsKt.trim((CharSequence) input.getText().toString()).toString();
        // Only the first field is required; for example, input of three spaces trims to empty and
        // shows the empty-feedback toast without sending.
        if (name.length() == 0) {
            Toast.makeText(mainActivity, R.string.feedback_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The second field may be empty and is then passed on as an empty string.
        String model = StringsKt.trim((CharSequence) editText.getText().toString()).toString();
        // The submitting toast appears before the send starts, and reporting the outcome is left
        // to FeedbackSender, which receives the activity.
        Toast.makeText(mainActivity, R.string.feedback_submitting, Toast.LENGTH_SHORT).show();
        Tasks.launch(Tasks.newScope(), cont -> FeedbackSenderKt.FeedbackSender(mainActivity, name, model, client, cont));
    }
}
