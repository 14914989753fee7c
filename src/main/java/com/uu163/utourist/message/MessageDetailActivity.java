/*
 * Shows one message that arrives as a JSON string in the "message" intent extra. It fills the
 * title and time views from it and renders its "content" HTML in a WebView with JavaScript turned
 * off.
 */
package com.uu163.utourist.message;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.valrivio.common.sketch.Sketch;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.utils.Utils;

import org.json.JSONObject;

public class MessageDetailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_message_detail);

		setTitle("消息");

		try {
			JSONObject json = new JSONObject(getIntent().getExtras().getString("message"));
			Sketch.set_tv(this, R.id.title, json, "title");
			Sketch.set_tv(this, R.id.time, json, "time");

			String html = json.getString("content");
			WebView webView = (WebView) findViewById(R.id.content);
			final WebSettings wSet = webView.getSettings();
			wSet.setJavaScriptEnabled(false);
			wSet.setUseWideViewPort(false);
			wSet.setLoadWithOverviewMode(false);
			// The content passes through Utils.adjustHtml before loading. With no base URL,
			// relative links in the HTML have nothing to resolve against.
			webView.loadDataWithBaseURL(null, Utils.adjustHtml(this, 10, html), "text/html", "utf-8", null);
		} catch (Exception ex) {
			ex.printStackTrace();
			// A missing extra, malformed JSON or an absent "content" key all end here, so the
			// screen closes instead of staying half filled.
			finish();
		}
	}

}
