/*
 * Lets the patron submit a library code to SessionManager.activate, whose answer arrives on the
 * main thread; the screen then either closes or shows the server's message. onCreate binds both
 * views before the button handler can use them.
 */
package ca.caltedor.meescan;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Manual activation: the library code entered is checked with the server, and a valid one
 * activates this device for that library and closes the screen.
 */
public class ActivateActivity extends AppCompatActivity {

	private EditText codeInput;
	private TextView errorView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activate);
		codeInput = findViewById(R.id.activation_code);
		errorView = findViewById(R.id.activation_error);
	}

	public void onActivateButton(View view) {

		errorView.setVisibility(View.GONE);
		// The code is trimmed before it is sent. On success activate has already stored it and
		// loaded the account, so finish returns a ready session to the previous screen;
		// customAppUrl is not used here.
		SessionManager.getInstance().activate(codeInput.getText().toString().trim(), (validSession, message, customAppUrl) -> {

			if (validSession) {

				finish();
			} else {

				errorView.setText(message);
				errorView.setVisibility(View.VISIBLE);
			}
		});
	}
}
