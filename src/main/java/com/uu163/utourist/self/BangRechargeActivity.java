/*
 * Lets the user enter a recharge amount in yuan, shows what it buys at ten 颗 per yuan, and starts
 * payment for it. Every edit of the price field reruns calcTotal. doSubmit ensures login, calls
 * Bang.recharge, and passes the returned order type and number to WXPayEntryActivity before
 * closing this screen.
 */
package com.uu163.utourist.self;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivio.common.sketch.Actions;
import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.Bang;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.user.LoginActivity;
import com.uu163.utourist.wxapi.WXPayEntryActivity;

import org.json.JSONObject;

public class BangRechargeActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bang_recharge);
		setTitle("帮帮米充值");

		// Any exception while filling the screen, such as an intent with no extras, closes the
		// activity.
		try {
			Sketch.set_tv(this, R.id.user, LoginActivity.getUser_2());

			// The balance extra supplied by BangListActivity is shown in orange, followed by 颗.
			String balance = "<font color=\"#fe9509\">" + getIntent().getExtras().getString("balance") + "</font>颗";
			((TextView) findViewById(R.id.balance)).setText(Html.fromHtml(balance));

			findViewById(R.id.submitPay).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doSubmit(v);
				}
			});

			((TextView) findViewById(R.id.price)).addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					calcTotal();
				}
			});
		} catch (Exception ex) {
			finish();
		}
	}

	private void calcTotal() {
		// 0 is passed as the default, and negative input is clamped to 0; for example, 25 shows
		// 250 颗 and a total of ￥25.00.
		int price = Sketch.get_tvi(this, R.id.price, 0);
		if (price < 0) price = 0;
		String html = "元，<font color=\"#fe9509\">" + price * 10 + "</font>颗";
		((TextView) findViewById(R.id.count)).setText(Html.fromHtml(html));
		Sketch.set_tv(this, R.id.totalFee, String.format("￥%.2f", (float) (price)));
	}

	public void doSubmit(View v) {
		final int price = Sketch.get_tvi(this, R.id.price, 0);
		// Amounts below 1 yuan are refused with a prompt, and no request is sent.
		if (price < 1) {
			ToastEx.makeText(this, "请输入充值金额！", Toast.LENGTH_SHORT).show();
		} else {
			Utility.hideSoftKeyboard(this);
			// The request is sent only after ensureLogin supplies a user id, using the price read
			// before login.
			LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener() {
				@Override
				public void onLogin(long userId) {
					final Dialog wait = Utility.showWait(BangRechargeActivity.this);
					Bang.recharge(userId, price, new JsonInvoke.OnResultListener() {
						@Override
						public void onOK(JSONObject result) {
							wait.dismiss();
							try {
								String ordType;
								// The response may name its fields ordType and ordNo or orderType
								// and orderNo; the short names are used when present.
								if (result.has("ordType"))
									ordType = result.getString("ordType");
								else
									ordType = result.getString("orderType");
								String orderNo;
								if (result.has("ordNo"))
									orderNo = result.getString("ordNo");
								else
									orderNo = result.getString("orderNo");
								Actions.startActivity(BangRechargeActivity.this, WXPayEntryActivity.class,
										"ordType", ordType,
										"ordNo", orderNo);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							// The screen closes after a successful request even if opening the
							// payment screen threw.
							finish();
						}

						@Override
						public void onNG(boolean netError, String reason) {
							// On failure the screen stays open, so the user can submit again.
							wait.dismiss();
							ToastEx.makeText(BangRechargeActivity.this, reason, Toast.LENGTH_SHORT).show();
						}
					});
				}
			});
		}
	}

	public void hideKeyboard(View v) {
		Utility.hideSoftKeyboard(this);
	}
}
