/*
 * Builds a plain list of branch labels from the session's branch list; a tap stores that branch's
 * name through setBranchStatus and closes the screen.
 */
package ca.caltedor.meescan;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the library's branches; the one tapped becomes the session's branch.
 */
public class BranchSelectActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		List<String> labels = new ArrayList<>();
		// Labels are added in list order, so a tapped position indexes session.branches directly;
		// that list must stay unchanged while the screen is open.
		for (Branch branch : SessionManager.getInstance().branches) {

			labels.add(branch.getLabel());
		}
		ListView branchList = new ListView(this);
		branchList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
		branchList.setOnItemClickListener(this);
		setContentView(branchList);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		SessionManager session = SessionManager.getInstance();
		session.setBranchStatus(session.branches.get(position).name);
		finish();
	}
}
