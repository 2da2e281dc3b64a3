/*
 * Shows past logins from LoginHistoryAdapter in a list on a dialog-style background and returns
 * the chosen one to the caller. Tapping a row sends back its adapter row id as a long extra with
 * RESULT_OK, then closes the screen.
 */
package ca.caltedor.meescan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

public class LoginHistoryActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No title bar
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login_history);
        LoginHistoryAdapter adapter = new LoginHistoryAdapter(this);
        ListView historyList = findViewById(R.id.login_history_list);
        historyList.setAdapter(adapter);
        historyList.setOnItemClickListener(this);
        getWindow().setBackgroundDrawableResource(R.color.colorOpeningDialogBackground);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent result = new Intent();
        // The caller receives the row id from the adapter, not the list position.
        result.putExtra("ca.caltedor.meescan.login_history_result", id);

        setResult(RESULT_OK, result);
        finish();
    }
}
