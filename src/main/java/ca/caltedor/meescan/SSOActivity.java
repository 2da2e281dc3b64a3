/*
 * Loads the session's SSO address with the return address added as redirect, and lets the web view
 * follow every other page itself. On reaching the return address it stores the SSO user and token
 * and closes.
 */
package ca.caltedor.meescan;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The library's SSO sign-in page. When it sends the browser back to the app's return address with
 * the SSO user and token, the session keeps both and the screen closes.
 */
public class SSOActivity extends AppCompatActivity {

	static final String RETURN_URL = "meescan-sso://signed-in";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				if (!url.startsWith(RETURN_URL)) {

					return false;
				}
				Uri result = Uri.parse(url);
				SessionManager.getInstance().setSsoUser(result.getQueryParameter("sso_user"));
				SessionManager.getInstance().setSsoToken(result.getQueryParameter("sso_token"));
				finish();
				overridePendingTransition(R.anim.stay, R.anim.pop_down);
				return true;
			}
		});
		setContentView(webView);
		// appendQueryParameter encodes the value, so the return address travels as a single
		// parameter.
		webView.loadUrl(Uri.parse(SessionManager.getInstance().getSsoUrl()).buildUpon()
			.appendQueryParameter("redirect", RETURN_URL).build().toString());
	}
}
