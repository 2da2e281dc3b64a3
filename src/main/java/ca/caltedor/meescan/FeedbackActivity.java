/*
 * Collects free-text comments, a contact entry and the position of the chosen user-type radio
 * button, and hands them to the SessionManager singleton to send. The result comes back through a
 * FeedbackCallback, which shows a thank-you dialog on success or an error dialog with the returned
 * message on failure. Only the success dialog closes the screen, and only once it is dismissed;
 * leaving by Back uses the same pop-down exit animation.
 */
package ca.caltedor.meescan;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class FeedbackActivity extends AppCompatActivity {

    private EditText commentsInput;
    private EditText contactInput;
    private RadioGroup userTypeSelector;

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.stay, R.anim.pop_down);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);

        commentsInput = findViewById(R.id.comments);
        contactInput = findViewById(R.id.contact);
        userTypeSelector = findViewById(R.id.user_type_selector);
    }

    public void onSubmit(View view) {
        String comments = commentsInput.getText().toString();
        String contact = contactInput.getText().toString();
        // This is the checked button's position among the group's children, not its view id. With
        // no button checked the id is -1, the lookup yields null and the index is -1.
        int userType = userTypeSelector.indexOfChild(
                userTypeSelector.findViewById(userTypeSelector.getCheckedRadioButtonId()));

        // Kept so the dialog builders inside the callback get the activity, since this there
        // refers to the callback object.
        final FeedbackActivity activity = this;
        SessionManager.getInstance().sendFeedback(comments, contact, userType, new FeedbackCallback() {
            @Override
            public void onResult(boolean success, String errorMessage) {
                AlertDialog.Builder builder;
                if (success) {
                    builder = new AlertDialog.Builder(activity);
                    builder.setTitle(getString(R.string.feedback_thank_you));
                    builder.setPositiveButton(R.string.error_ok, null);
                    // Finishing on dismiss rather than on the button means any way of closing the
                    // dialog, including Back or tapping outside, leaves the screen.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                            overridePendingTransition(R.anim.stay, R.anim.pop_down);
                        }
                    });
                } else {
                    builder = new AlertDialog.Builder(activity);
                    builder.setTitle(getString(R.string.feedback_error));
                    builder.setMessage(errorMessage);
                    builder.setPositiveButton(R.string.error_ok, null);
                }

                builder.show();
            }
        });
    }
}
