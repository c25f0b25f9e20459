/*
 * Shows a page in a WebView, using the launching Intent's optional "title" and "url" extras to set
 * the activity title and the loaded address. A missing extra or view leaves that part unchanged.
 */
package com.zenvitec.mazec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

public class HtmlViewerActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(RHelper.getResource("layout.html_viewer"));

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		String title = null;
		String urlAsString = null;
		if (extras != null) {
			title = extras.getString("title");
			urlAsString = extras.getString("url");
		}
		if (title != null)	setTitle(title);
		if (urlAsString != null) {
			WebView webView = (WebView)findViewById(RHelper.getResource("id.webView"));
			if (webView != null) {
				webView.loadUrl(urlAsString);
			}
		}
	}
}
