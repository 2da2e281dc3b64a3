/*
 * Feeds a list view from the store's live entry list, followed by two fixed action rows, using one
 * text row layout for every row.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the login history: one for each stored login (item id: its index), then one to log in
 * (item id -1) and one to log out the current patron (item id -2).
 */
class LoginHistoryAdapter extends BaseAdapter {

	private final Context context;
	private final List<LoginHistoryEntry> entries = LoginHistoryStore.getInstance().getEntries();

	LoginHistoryAdapter(Context context) {

		this.context = context;
	}

	@Override
	public int getCount() {

		// With three entries the count is 5.
		return entries.size() + 2;
	}

	@Override
	public Object getItem(int position) {

		return position < entries.size() ? entries.get(position) : null;
	}

	@Override
	public long getItemId(int position) {

		// With three entries, position 3 gives -1 (log in) and position 4 gives -2 (log out).
		return position < entries.size() ? position : entries.size() - position - 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Every row uses the same layout, so a recycled view is relabelled in place.
		TextView row = (TextView) (convertView != null ? convertView
			: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
		if (position < entries.size()) {

			row.setText(entries.get(position).getLabel());
		} else {

			row.setText(position == entries.size() ? R.string.login_history_login : R.string.login_history_logout);
		}
		return row;
	}
}
