/*
 * Shows the app version and a QR code image fetched from the server, and lets the user check for
 * an app update. Before the request is sent, the QR code view is sized to a square half the screen
 * width. The image URL is then taken from the Common.listQrCode result. doUpdate shows a wait
 * dialog, which the update listener dismisses.
 */
package com.uu163.utourist.self;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.imageview.NetImageView;
import com.valrivio.uiparts.views.ToastEx;
import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.UpdateManagerListener;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.Common;
import com.uu163.utourist.api.JsonInvoke;

import org.json.JSONArray;
import org.json.JSONObject;

public class AboutActivity extends BaseActivity {

	/**
	 * Wait dialog shown by doUpdate; both update callbacks dismiss it once they finish.
	 */
	Dialog mWaiting = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_self_about);
		setTitle("关于");
		loadData();
	}

	private void loadData() {
		Sketch.set_tv(this, R.id.version, "v" + Utility.getVerName(this));

		final NetImageView niv = (NetImageView)findViewById(R.id.qr_code);
		// Using half the screen width for both sides keeps the QR code square, and requestLayout
		// makes the new size take effect.
		niv.getLayoutParams().width = Utility.getScreenWidth(this) / 2;
		niv.getLayoutParams().height = niv.getLayoutParams().width;
		niv.requestLayout();
		LoadIndicator.showLoading(this);
		Common.listQrCode(new JsonInvoke.OnResultListener() {

			@Override
			public void onOK(JSONObject result) {
				LoadIndicator.hideLoading(AboutActivity.this);
				try {
					JSONArray ads = result.getJSONArray("ads");
					// Only the first entry of ads is used; an empty array leaves the image unset.
					if (ads.length() > 0) {
						String url = ads.getJSONObject(0).getString("adUrl");
						niv.setImage(url);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			public void onNG(boolean netError, String reason) {
				ToastEx.makeText(AboutActivity.this, "获取二维码错误！", Toast.LENGTH_SHORT).show();
				LoadIndicator.hideLoading(AboutActivity.this);
			}
		});
	}

	public void doUpdate(View v) {
		mWaiting = Utility.showWait(this, "正在检查新版本……");
		PgyUpdateManager.register(this, new UpdateManagerListener() {
			@Override
			public void onUpdateAvailable(String result) {
				// When an update is available, the second registration and the closing of the wait
				// dialog both wait 200 ms on a Handler.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						PgyUpdateManager.register(AboutActivity.this);
						if (mWaiting != null) mWaiting.dismiss();
					}
				}, 200);
			}

			@Override
			public void onNoUpdateAvailable() {
				ToastEx.makeText(AboutActivity.this, "当前版本已是最新版本！", Toast.LENGTH_SHORT).show();
				if (mWaiting != null) mWaiting.dismiss();
			}
		});
	}
}
