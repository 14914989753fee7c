/*
 * Order form where a logged-in user spends the product's bbm on a chosen count. It reads the
 * product JSON and id from the intent extras, shows the name, the stock and the per-item cost,
 * then fetches the user's balance. The count is clamped by a text watcher and by doSub and doAdd,
 * which take a View as click handlers do. Each change runs calcTotal, which redraws the totals and
 * calls updateBalance, and updateBalance enables submit only when the balance covers the total.
 * doSubmit books the order, then pays for it in a second request, and opens the order list on
 * success.
 */
package com.uu163.utourist.bang;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivio.common.sketch.Actions;
import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.StrUtil;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.Bang;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.order.ListActivity;
import com.uu163.utourist.user.LoginActivity;

import org.json.JSONObject;

/** 订单填写界面
 */
public class BookActivity extends BaseActivity {
	private int				mProductId		= 0;
	private JSONObject		mProduct		= null;
	/**
	 * Cost of one item, read from the product's bbm field.
	 */
	private	int				mNeed			= 0;
	/**
	 * Stock left; at 0, submit stays disabled and the count is clamped down to 0.
	 */
	private int				mLeftCount		= 0;
	private int				mCountLimit		= 0;  // 0表示不限制
	private String			mUnitName		= "";
	/**
	 * The user's balance, 0 until getBalance answers; doSubmit lowers it locally once an order is
	 * booked.
	 */
	private int				mBalance		= 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bang_product_book);
		setTitle("订单填写");
		try {
			// A missing or malformed extra, or a missing product field, throws and finishes the
			// activity, so loadData runs only when every field was read.
			mProductId = Integer.valueOf(getIntent().getExtras().getString("productId"));
			mProduct = new JSONObject(getIntent().getExtras().getString("product"));
			Sketch.set_tv(this, R.id.name, mProduct, "name");
			mLeftCount = mProduct.getInt("leftCount");
			mCountLimit = mProduct.getInt("accountLimit");
			mUnitName = mProduct.getString("priceUnit");
			Sketch.set_tv(this, R.id.remain, "剩余" + mLeftCount + mUnitName);
			mNeed = mProduct.getInt("bbm");
			// The per-item view and the total view both start with the cost of one item.
			String html = "<font color=\"#ff9100\">" + mProduct.getString("bbm") + "</font><font color=\"#777777\">帮帮米</font>";
			((TextView)findViewById(R.id.bbm)).setText(Html.fromHtml(html));
			((TextView)findViewById(R.id.totalFee)).setText(Html.fromHtml(html));
			Sketch.set_enable(this, R.id.submitPay, mLeftCount > 0);
			loadData();
		} catch (Exception ex) {
			ex.printStackTrace();
			finish();
		}

		// The mobile field is prefilled from the stored preference.
		Sketch.set_tv(this, R.id.mobile, Utility.readPreference(this, new String[]{"mobile"})[0]);

		findViewById(R.id.submitPay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSubmit(v);
			}
		});

		((TextView)findViewById(R.id.count)).addTextChangedListener(new TextWatcher() {
			private boolean mModifing = false;
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// mModifing is set while the watcher writes a clamped value back, so that write's
				// own callback is skipped; empty text is skipped too, leaving the totals
				// unchanged.
				if (!mModifing && s.toString().length() >= 1) {
					try {
						// Read as a double, so a number too large for an int is clamped too.
						int count = (int)Math.min(Double.valueOf(s.toString()), Integer.MAX_VALUE);
						boolean modified = false;
						// Example with 5 left and a limit of 2: typing 0 becomes 1, and typing 9
						// becomes 5 and then 2, with both toasts. With no stock the lower bound is
						// skipped and the count is clamped to 0.
						if (count < 1 && mLeftCount > 0) {
							count = 1;
							modified = true;
						}
						if (count > mLeftCount) {
							count = mLeftCount;
							modified = true;
							ToastEx.makeText(BookActivity.this, "超过库存！", Toast.LENGTH_SHORT).show();
						}
						if (mCountLimit != 0 && count > mCountLimit) {
							count = mCountLimit;
							modified = true;
							ToastEx.makeText(BookActivity.this, "每个帐号只能兑换" + mCountLimit + mUnitName + "！", Toast.LENGTH_SHORT).show();
						}
						if (modified) {
							mModifing = true;
							Sketch.set_tv(BookActivity.this, R.id.count, String.valueOf(count));
							mModifing = false;
						}
					} catch (Exception ex) {
					}
					// Runs even when the text failed to parse, recomputing the totals from the
					// field as get_tvi reads it.
					calcTotal();
				}
			}
		});
	}

	private void loadData() {
		LoadIndicator.showLoading(this);

		// Without a login the activity closes before any balance request is sent.
		if (!LoginActivity.hasLogin()) {
			ToastEx.makeText(this, "请先登录！", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		Bang.getBalance(LoginActivity.getUserId_2(), new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject result) {
				try {
					mBalance = result.getInt("balance");
					updateBalance();
					LoadIndicator.hideLoading(BookActivity.this);
				} catch (Exception ex) {
					ex.printStackTrace();
					ToastEx.makeText(BookActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
					finish();
				}
			}
			@Override
			public void onNG(boolean netError, String reason) {
				ToastEx.makeText(BookActivity.this, reason, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}

	private void updateBalance() {
		// The count comes from the field, with 1 passed as the default. Example: balance 100, 30
		// per item, count 3 leaves 10; count 4 needs 20 more and disables submit. Without stock
		// submit stays disabled.
		int count = Sketch.get_tvi(this, R.id.count, 1);
		if (mBalance >= mNeed * count) {
			Sketch.set_tv(BookActivity.this, R.id.bbm_remain, "兑换后剩余" + (mBalance - mNeed * count) + "帮帮米");
			findViewById(R.id.submitPay).setEnabled(mLeftCount > 0);
			((TextView)findViewById(R.id.bbm_remain)).setTextColor(0xff777777);
		} else {
			Sketch.set_tv(BookActivity.this, R.id.bbm_remain, "帮帮米不足，还需要" + (mNeed * count - mBalance) + "帮帮米！");
			findViewById(R.id.submitPay).setEnabled(false);
			((TextView)findViewById(R.id.bbm_remain)).setTextColor(0xffff0000);
		}
	}

	/**
	 * Example: a cost of 30 and a count of 4 show 120 in both the totalFee and bbm views, and the
	 * balance is then checked against 120.
	 */
	private void calcTotal() {
		int count = Sketch.get_tvi(this, R.id.count, 1);
		Sketch.set_tv(this, R.id.totalFee, String.valueOf(mNeed * count) + "帮帮米");
		String html = "<font color=\"#ff9100\">" + mNeed * count + "</font><font color=\"#777777\">帮帮米</font>";
		((TextView)findViewById(R.id.bbm)).setText(Html.fromHtml(html));
		updateBalance();
	}

	public void doSubmit(View v) {
		int count = Sketch.get_tvi(this, R.id.count, 1);
		// A count below 1, such as the 0 left when there is no stock, is refused here.
		if (count < 1) {
			ToastEx.makeText(this, "请填写购买数量！", Toast.LENGTH_SHORT).show();
			return;
		}
		// Repeats updateBalance's check before any request is sent.
		if (mBalance < mNeed * count) {
			ToastEx.makeText(this, "你的帮帮米不足！", Toast.LENGTH_SHORT).show();
			return;
		}
		final String mobile = Sketch.get_tv(this, R.id.mobile);
		if (StrUtil.isBlank(mobile)) {
			ToastEx.makeText(this, "请输入手机号！", Toast.LENGTH_SHORT).show();
			return;
		}

		// bookProduct creates the order; its ordNo and ordType are then passed to pay, so payment
		// always follows a successful booking.
		Bang.bookProduct(LoginActivity.getUserId_2(), mProductId, count, mobile, new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject result) {
				// The local balance drops as soon as the order is booked, before the payment
				// result is known.
				mBalance -= mNeed * count;
				updateBalance();
				try {
					String ordType = result.getString("ordType");
					String ordNo = result.getString("ordNo");
					Bang.pay(LoginActivity.getUserId_2(), ordNo, ordType, new JsonInvoke.OnResultListener() {
						@Override
						public void onOK(JSONObject result) {
							Actions.startActivity(BookActivity.this, ListActivity.class);
							finish();
						}
						@Override
						public void onNG(boolean netError, String reason) {
							// A failed payment still closes the form, with a toast that points the
							// user to the order list.
							ToastEx.makeText(BookActivity.this, "支付失败，请到订单列表重新支付！",
									Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				} catch (Exception ex) {
					ex.printStackTrace();
					ToastEx.makeText(BookActivity.this, "提交订单失败！", Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			public void onNG(boolean netError, String reason) {
				ToastEx.makeText(BookActivity.this, reason, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The count goes down only while it is above 1, e.g. 3 becomes 2 and 1 stays 1; when no stock
	 * is left it is decremented anyway.
	 */
	public void doSub(View v) {
		int count = Sketch.get_tvi(this, R.id.count, 1);
		if (count > 1 || mLeftCount == 0)
			--count;

		Sketch.set_tv(this, R.id.count, String.valueOf(count));
		calcTotal();
	}

	/**
	 * Example with 5 left and a limit of 3: 3 goes up to 4, then is clamped back to 3 with the
	 * limit toast; a limit of 0 means no limit, as in the watcher.
	 */
	public void doAdd(View v) {
		int count = Sketch.get_tvi(this, R.id.count, 1);
		++count;
		if (count > mLeftCount) {
			count = mLeftCount;
			ToastEx.makeText(this, "超过库存！", Toast.LENGTH_SHORT).show();
		}
		if (mCountLimit != 0 && count > mCountLimit) {
			count = mCountLimit;
			ToastEx.makeText(this, "每个帐号只能兑换" + mCountLimit + mUnitName + "！", Toast.LENGTH_SHORT).show();
		}

		Sketch.set_tv(this, R.id.count, String.valueOf(count));
		calcTotal();
	}
}
