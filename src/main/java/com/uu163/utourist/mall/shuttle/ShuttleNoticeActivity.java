/*
 * Loads the ticket-collection, refund and change notes from Shuttle.buyNotes and shows the
 * returned HTML in a WebView. The WebView has JavaScript off and no wide viewport. A failed
 * request shows the reason and closes the screen.
 */
package com.uu163.utourist.mall.shuttle;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.api.Shuttle;
import com.uu163.utourist.utils.Utils;

import org.json.JSONObject;

public class ShuttleNoticeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_shuttle_notice);
		setTitle("取票、退票、改签说明");
		loadData();
	}
	
	private void loadData() {
		LoadIndicator.showLoading(this);
		Shuttle.buyNotes(new JsonInvoke.OnResultListener() {
			
			@Override
			public void onOK(JSONObject result) {
				try {
					// A missing introContent throws and is caught, which leaves the page empty;
					// the loading indicator is still hidden below.
					String introContent = result.getString("introContent");
					WebView web = (WebView)findViewById(R.id.detail);
					WebSettings settings = web.getSettings();
					settings.setJavaScriptEnabled(false); // disable java script
					// 不支持缩放
					settings.setUseWideViewPort(false);
					settings.setLoadWithOverviewMode(false);
					
					// The HTML is passed through Utils.adjustHtml with argument 10 and loaded as
					// UTF-8 text with no base URL.
					web.loadDataWithBaseURL(null, 
							Utils.adjustHtml(ShuttleNoticeActivity.this, 10, introContent), 
							"text/html", "utf-8", null);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				LoadIndicator.hideLoading(ShuttleNoticeActivity.this);
			}
			
			@Override
			public void onNG(boolean netError, String reason) {
				// Both network and server failures end here, with a toast followed by finish.
				ToastEx.makeText(ShuttleNoticeActivity.this, reason, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}
}
