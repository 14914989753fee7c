/*
 * Product detail screen: it reads the productId extra, fetches the product with images sized to
 * the screen width, and shows the image, name, bbm and HTML detail. The whole JSON answer is kept
 * in mProduct, so doBook can hand it and the id to BookActivity once the user is logged in. A bad
 * id or a failed request finishes the activity.
 */
package com.uu163.utourist.bang;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivio.common.sketch.Actions;
import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.Bang;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.user.LoginActivity;
import com.uu163.utourist.utils.Utils;

import org.json.JSONObject;

/** 帮帮米产品详情
 */
public class DetailActivity extends BaseActivity {
	private int				mProductId		= 0;
	private JSONObject		mProduct		= null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bang_product);
		setTitle("产品详情");

		try {
			// A missing or non-numeric productId throws and closes the screen before any request
			// is sent.
			mProductId = Integer.valueOf(getIntent().getExtras().getString("productId"));
			loadData();
		} catch (Exception ex) {
			ex.printStackTrace();
			finish();
		}
	}

	private void loadData() {
		LoadIndicator.showLoading(this);

		Bang.getProduct(mProductId, Utility.getScreenWidth(this), new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject result) {
				try {
					Sketch.set_niv(DetailActivity.this, R.id.image, result.getString("figureUrl"));
					Sketch.set_tv(DetailActivity.this, R.id.name, result.getString("name"));
					String bbm = "帮帮米：<font color=\"#ff9100\">" + result.getString("bbm") + "</font>颗";
					((TextView)findViewById(R.id.bbm)).setText(Html.fromHtml(bbm));
					WebView webView = (WebView)findViewById(R.id.detail);
					WebSettings settings = webView.getSettings();
					// JavaScript stays off for the detail HTML, which goes through
					// Utils.adjustHtml before it is loaded.
					settings.setJavaScriptEnabled(false);
					settings.setUseWideViewPort(false);
					settings.setLoadWithOverviewMode(false);
			        webView.loadDataWithBaseURL(null, Utils.adjustHtml(DetailActivity.this, 0, result.getString("detail")), "text/html", "utf-8", null);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Stored even when a field failed to display, so booking still gets the full
				// answer.
				mProduct = result;
				LoadIndicator.hideLoading(DetailActivity.this);
			}
			@Override
			public void onNG(boolean netError, String reason) {
				ToastEx.makeText(DetailActivity.this, reason, Toast.LENGTH_SHORT).show();
				LoadIndicator.hideLoading(DetailActivity.this);
				finish();
			}
		});
	}

	/**
	 * Call only after loadData's answer has arrived: mProduct is null until then, and its JSON
	 * text is what BookActivity parses.
	 */
	public void doBook(View v) {
		LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener() {
			@Override
			public void onLogin(long userId) {
				Actions.startActivity(DetailActivity.this, BookActivity.class, "product", mProduct.toString(), "productId", String.valueOf(mProductId));
			}
		});
	}
}
