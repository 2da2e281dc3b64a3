/*
 * Shows only a text view with the title; SessionManager.needsOperationSelect tells when this
 * screen applies.
 */
package ca.caltedor.meescan;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The operation select screen, reached when the library offers more than one operation.
 */
public class OperationSelectActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		TextView title = new TextView(this);
		title.setText(R.string.operation_select_title);
		setContentView(title);
	}
}
