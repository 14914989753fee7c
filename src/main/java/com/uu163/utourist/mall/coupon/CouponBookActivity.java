/*
 * Books the coupon passed in the Intent for a date range. onCreate reads the coupon JSON, shows
 * its HTML detail and price, and prefills the contact fields from saved preferences. The start and
 * end date dialogs clamp each chosen date to no earlier than now and keep the start no later than
 * the end, then recompute the total as day count times price. doTravel fills the contact fields
 * from ContactListActivity through request code 100. doSubmit requires login through
 * LoginActivity.ensureLogin before calling Mall.bookCoupon, and contact details are saved back to
 * preferences only when the booking succeeds.
 */
package com.uu163.utourist.mall.coupon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.DateUtil;
import com.valrivio.common.utils.StrUtil;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.views.ToastEx;
import com.valrivio.uiparts.wheelview.DatePicker;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.api.Mall;
import com.uu163.utourist.self.ContactListActivity;
import com.uu163.utourist.user.LoginActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class CouponBookActivity extends BaseActivity {
	
	/**
	 * Multiplied by the day count in calcTotal; values under 0.1 switch the screen to the
	 * "nothing" panel instead of the order form.
	 */
	private float mPrice = 0;
	private int mCouponId = 0;
	/**
	 * Both dates start at the current moment. The dialogs replace these references rather than
	 * mutating them, so when one field is set to the other's Calendar, later picks stay
	 * independent.
	 */
	private Calendar mStartDate = Calendar.getInstance(Locale.CHINA);
	private Calendar mEndDate = Calendar.getInstance(Locale.CHINA);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_book);
		setTitle("特约服务卡购买");
		try{
			// A missing extra, malformed JSON or a missing key all land in the catch below.
			JSONObject coupon = new JSONObject(getIntent().getExtras().getString("coupon"));
			mCouponId = coupon.getInt("id");
			WebView web = (WebView)findViewById(R.id.coupon);
			WebSettings settings = web.getSettings();
			settings.setJavaScriptEnabled(false);
			settings.setUseWideViewPort(false);
			settings.setLoadWithOverviewMode(false);
			Sketch.set_html(web, coupon.getString("detail"));
			mPrice = (float)coupon.getDouble("price");
			// A price such as 0 or 0.05 hides the order, name, mobile and submit panels and shows
			// only the "nothing" view; the price and date labels are then left unset.
			if(mPrice < 0.1f){
				Sketch.set_visible(this, R.id.orderInfo, false);
				Sketch.set_visible(this, R.id.name_panel, false);
				Sketch.set_visible(this, R.id.mobile_panel, false);
				Sketch.set_visible(this, R.id.submit_panel, false);
				Sketch.set_visible(this, R.id.nothing, true);
			} else {
				// For example, a price of 12.5 shows as ￥12.50. Both date labels show today, and
				// no total appears until a date is picked.
				Sketch.set_tv(this, R.id.price, String.format("￥%.2f", mPrice));
				Sketch.set_tv(this, R.id.startDate, formatDate(mStartDate));
				Sketch.set_tv(this, R.id.endDate, formatDate(mEndDate));
			}
		} catch (Exception ex){
			ex.printStackTrace();
			// finish() only schedules the close, so the preference prefill and click wiring below
			// still run.
			finish();
		}
		String[] values = Utility.readPreference(this, new String[]{"name", "mobile"});
		Sketch.set_tv(this, R.id.name, values[0]);
		Sketch.set_tv(this, R.id.mobile, values[1]);
		findViewById(R.id.submitPay).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doSubmit(v);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 100 is the contact picker started by doTravel. The chosen name, pid and mobile
		// overwrite the form fields, and a missing extras bundle is caught and logged.
		if(requestCode == 100 && resultCode == Activity.RESULT_OK && data != null){
			try{
				Sketch.set_tv(this, R.id.name, data.getExtras().getString("name"));
				Sketch.set_tv(this, R.id.pid, data.getExtras().getString("pid"));
				Sketch.set_tv(this, R.id.mobile, data.getExtras().getString("mobile"));
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}

	public void doTravel(View v){
		Intent intent = new Intent(this, ContactListActivity.class);
		intent.putExtra("forChoice", true);
		startActivityForResult(intent, 100);
	}

	/**
	 * For example, 3 days from DateUtil.daysBetween at a price of 20.0 shows ￥60.00. Only the date
	 * dialogs' OK handlers call this.
	 */
	private void calcTotal(){
		int days = DateUtil.daysBetween(mStartDate, mEndDate);
		float total = days * mPrice;
		Sketch.set_tv(this, R.id.totalFee, String.format("￥%.2f", total));
	}
	
	public void doSubmit(View v){
		final String name = Sketch.get_tv(this, R.id.name);
		final String mobile = Sketch.get_tv(this, R.id.mobile);
		// Only name and mobile are checked; the dates always hold a value because the fields start
		// at the current moment.
		if(StrUtil.isBlank(name) || StrUtil.isBlank(mobile)){
			ToastEx.makeText(this, "请输入联系人和手机号！", Toast.LENGTH_SHORT).show();
		} else {
			// The request is built inside the login callback, using the user id it supplies and
			// the dates as they stand when it fires.
			LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener() {
				@Override
				public void onLogin(long userId) {
					String startDate = DateUtil.formatDateShort(mStartDate.getTime());
					String endDate = DateUtil.formatDateShort(mEndDate.getTime());
					Mall.bookCoupon(userId, mCouponId, startDate, endDate, name, mobile, new JsonInvoke.OnResultListener() {
						@Override
						public void onOK(JSONObject result) {
							// Contact details are persisted only on success, and the screen stays
							// open afterwards.
							Utility.savePreference(CouponBookActivity.this, new String[]{"name", "mobile"}, new String[]{name, mobile});
							ToastEx.makeText(CouponBookActivity.this, "恭喜，购买特约服务卡成功！", Toast.LENGTH_SHORT).show();
						}
						@Override
						public void onNG(boolean netError, String reason) {
							// Network and server failures both just show the reason, leaving the
							// form as it is for a retry.
							ToastEx.makeText(CouponBookActivity.this, reason, Toast.LENGTH_SHORT).show();
						}
					});
				}
			});
		}
	}

	@SuppressLint("InflateParams")
	public void doStartDate(View v){
		// The picker opens on the current start date; the OK handler parses its getTime() text as
		// yyyy-MM-dd.
		final DatePicker picker = new DatePicker(this, mStartDate);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_date_picker, null);
		LinearLayout ll = (LinearLayout)view.findViewById(R.id.picker);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		picker.getView().setLayoutParams(lp);
		ll.addView(picker.getView());
		final Dialog dialog = new Dialog(this, R.style.BottomDialog);
		dialog.setContentView(view);
		dialog.setCancelable(true);
		
		view.findViewById(R.id.ok).setOnClickListener(
			new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A parsed date is local midnight, so picking today falls before
					// Calendar.getInstance() and becomes the current moment. Past days are clamped
					// the same way, and unparsable text also yields now through parseDate.
					mStartDate = parseDate("yyyy-MM-dd", picker.getTime());
					if(mStartDate.before(Calendar.getInstance())){
						mStartDate = Calendar.getInstance();
					}
					String date = formatDate(mStartDate);
					Sketch.set_tv(CouponBookActivity.this, R.id.startDate, date);
					// Keeps start no later than end: a start past the end moves the end to the
					// same Calendar and refreshes its label.
					if(mStartDate.after(mEndDate)){
						mEndDate = mStartDate;
						date = formatDate(mEndDate);
						Sketch.set_tv(CouponBookActivity.this, R.id.endDate, date);
					}
					// Runs after both labels are final, so the day count matches what is shown.
					calcTotal();
					dialog.dismiss();
				}
			}
		);
		
		view.findViewById(R.id.cancel).setOnClickListener(
			new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			}
		);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		// A y offset of the full screen height with MATCH_PARENT width places the window along the
		// bottom edge. onWindowAttributesChanged below passes these edited attributes to the
		// dialog before show().
		wl.y = Utility.getScreenHeight(this);
		wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		window.setWindowAnimations(R.style.DialogBottomAnimate);
		dialog.onWindowAttributesChanged(wl);
		dialog.show();
	}
	
	@SuppressLint("InflateParams")
	public void doEndDate(View v){
		final DatePicker picker = new DatePicker(this, mEndDate);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_date_picker, null);
		LinearLayout ll = (LinearLayout)view.findViewById(R.id.picker);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		picker.getView().setLayoutParams(lp);
		ll.addView(picker.getView());
		final Dialog dialog = new Dialog(this, R.style.BottomDialog);
		dialog.setContentView(view);
		dialog.setCancelable(true);
		
		view.findViewById(R.id.ok).setOnClickListener(
			new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same clamp as the start date: today and past days resolve to the current
					// moment.
					mEndDate = parseDate("yyyy-MM-dd", picker.getTime());
					if(mEndDate.before(Calendar.getInstance())){
						mEndDate = Calendar.getInstance();
					}
					String date = formatDate(mEndDate);
					Sketch.set_tv(CouponBookActivity.this, R.id.endDate, date);
					// An end that falls before the start pulls the start back to it, so the range
					// never inverts.
					if(mStartDate.after(mEndDate)){
						mStartDate = mEndDate;
						date = formatDate(mStartDate);
						Sketch.set_tv(CouponBookActivity.this, R.id.startDate, date);
					}
					calcTotal();
					dialog.dismiss();
				}
			}
		);
		
		view.findViewById(R.id.cancel).setOnClickListener(
			new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			}
		);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		wl.y = Utility.getScreenHeight(this);
		wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		window.setWindowAnimations(R.style.DialogBottomAnimate);
		dialog.onWindowAttributesChanged(wl);
		dialog.show();
	}
	
	public static String formatDate(Calendar cal){
		// Unpadded month-day label. MONTH is zero-based, so MONTH 2 with day 5 prints 3月5日.
		return "" + (cal.get(Calendar.MONTH) + 1) + "月" + cal.get(Calendar.DAY_OF_MONTH) + "日";
	}
	
	@SuppressLint("SimpleDateFormat")
	public static Calendar parseDate(String format, String date){
		SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.CHINA);
		Calendar calendar = Calendar.getInstance();
		try{
			// On a parse failure the exception is only logged and the returned Calendar keeps the
			// current time, so callers never get null.
			calendar.setTime(dateFormat.parse(date));
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return calendar;
	}
}
