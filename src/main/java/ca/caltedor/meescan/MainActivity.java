/*
 * Shows a single text view with the main title as the whole screen.
 */
package ca.caltedor.meescan;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The main screen, reached once the patron is logged in.
 */
public class MainActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		TextView title = new TextView(this);
		title.setText(R.string.main_title);
		setContentView(title);
	}
}
