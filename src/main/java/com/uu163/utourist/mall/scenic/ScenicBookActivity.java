/*
 * Fills in and submits a scenic-ticket order. onCreate reads the ticket JSON and tips text from
 * the Intent, shows name, price and the booking-deadline notice, picks a default visit date and
 * prefills the visitor from preferences. The ticket count is held between 1 and the ticket's
 * identityLimit by the +/- buttons and a TextWatcher, which recompute count times price. doSubmit
 * validates the visitor, requires login, calls Scenic.bookScenicTicket, and on success opens
 * WXPayEntryActivity with request code 101, whose OK result closes this screen. Request code 100
 * returns a contact chosen through doTravel.
 */
package com.uu163.utourist.mall.scenic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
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
import com.uu163.utourist.api.Scenic;
import com.uu163.utourist.self.ContactListActivity;
import com.uu163.utourist.user.LoginActivity;
import com.uu163.utourist.utils.Utils;
import com.uu163.utourist.wxapi.WXPayEntryActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class ScenicBookActivity extends BaseActivity {
	
	/**
	 * HTML shown by doTips; stays empty until onCreate reads the tips extra.
	 */
	private String mTips = "";
	private int mTicketId = 0;
	private float mPrice = 0;
	/**
	 * Per-order ticket cap, replaced by the ticket's identityLimit; the large default applies only
	 * if onCreate fails before reading it.
	 */
	private int mCountLimit = 99999;
	private Calendar mStartDate = Calendar.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scenic_book);
		setTitle("订单填写");
		try{
			mTips = getIntent().getExtras().getString("tips");
			JSONObject ticket = new JSONObject(getIntent().getExtras().getString("ticket"));
			String name = ticket.getString("name");
			// The category is appended in red: a ticket "Adult" in category "Park" renders as
			// Adult（Park）, with the bracketed part red.
			name += "<font color=\"#ff0000\">（"+ticket.getString("catName")+"）</font>";
			((TextView)findViewById(R.id.name)).setText(Html.fromHtml(name));
			Sketch.set_tv(this, R.id.notes, ticket, "ticketDetail");
			Sketch.set_tv(this, R.id.price, "￥"+ticket.getString("adultPrice"));
			mCountLimit = ticket.getInt("identityLimit");
			mPrice = (float)ticket.getDouble("adultPrice");
			mTicketId = ticket.getInt("id");			
			int advanceDay = ticket.getInt("advanceDay");
			// advanceDay 2 with advanceTime 18:00 gives 游玩前2天18:00前预订; 0 or less uses the same-day
			// wording.
			if(advanceDay > 0){
				Sketch.set_tv(this, R.id.notes, "游玩前"+advanceDay+"天"+ticket.getString("advanceTime")+"前预订");
			} else {
				Sketch.set_tv(this, R.id.notes, "游玩当天"+ticket.getString("advanceTime")+"前预订");
			}
			calcTotal();
		} catch (Exception ex){
			ex.printStackTrace();
			// finish() only schedules the close, so the date default, prefill and listeners below
			// still run.
			finish();
		}
		// 如果当前时间超过17:00，默认明天日期，否则默认今天
		if(mStartDate.get(Calendar.HOUR_OF_DAY) >= 17){
			mStartDate.add(Calendar.DAY_OF_MONTH, 1);
		}
		Sketch.set_tv(this, R.id.date, formatDate(mStartDate));	
		// Visitor name, mobile and pid saved by the last successful order.
		String[] values = Utility.readPreference(this, new String[]{"name", "mobile", "pid"});
		Sketch.set_tv(this, R.id.people, values[0]);
		Sketch.set_tv(this, R.id.mobile, values[1]);
		Sketch.set_tv(this, R.id.pid, values[2]);
		findViewById(R.id.submitPay).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doSubmit(v);
			}
		});
		((EditText)findViewById(R.id.count)).addTextChangedListener(new TextWatcher(){
			// Guards against re-entry: rewriting the count below fires afterTextChanged again, and
			// this flag makes that nested call return at once.
			private boolean mModifing = false;
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// An empty field is allowed while typing and leaves the total unchanged.
				if(mModifing || s.toString().length() < 1){
					return;
				}
				try{
					// With a limit of 4, typing 9 is rewritten to 4 with a toast, and typing 0
					// silently becomes 1. Non-numeric text throws and is ignored, but the total is
					// still recomputed.
					int count = Integer.valueOf(s.toString());
					boolean modified = false;
					if(count > mCountLimit){
						count = mCountLimit;
						modified = true;
						ToastEx.makeText(ScenicBookActivity.this, "最多只能购买" + mCountLimit + "张！", Toast.LENGTH_SHORT).show();
					} else if(count < 1){
						count = 1;
						modified = true;
					}
					if(modified){
						mModifing = true;
						Sketch.set_tv(ScenicBookActivity.this, R.id.count, String.valueOf(count));
						mModifing = false;
					}
				} catch (Exception ex){
					
				}
				calcTotal();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 101 is the payment screen started from doSubmit; an OK result ends the order flow
		// by closing this screen.
		if(requestCode == 101 && resultCode == Activity.RESULT_OK){
			finish();
		}
		
		if(requestCode == 100 && resultCode == Activity.RESULT_OK && data != null){
			try{
				Sketch.set_tv(this, R.id.people, data.getExtras().getString("name"));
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

	private void calcTotal(){
		// Uses 1 when get_tvi falls back to its default. For example, 3 tickets at 45.5 show
		// ￥136.50.
		int count = Sketch.get_tvi(this, R.id.count, 1);
		float total = count * mPrice;
		Sketch.set_tv(this, R.id.totalFee, String.format("￥%.2f", total));
	}
	
	@SuppressLint("InflateParams")
	public void doTips(View v){
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_scenic_notes, null);
		// The tips HTML passes through Utils.adjustHtml before it is shown; the dialog closes
		// through its close button or, being cancelable, the back key.
		Sketch.set_html(view, R.id.tips, Utils.adjustHtml(this, 10, mTips));
		final Dialog dialog = new Dialog(this, R.style.MyCustomDialog);
		dialog.setContentView(view);
		dialog.setCancelable(true);
		dialog.show();
		view.findViewById(R.id.close).setOnClickListener(
			new OnClickListener(){
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			}
		);
	}
	
	public void doSub(View v){
		int count = Sketch.get_tvi(this, R.id.count, 1);
		// Never goes below 1. Setting the text also fires the count watcher, which recalculates
		// the total as well.
		if(count > 1){
			count--;
		}
		Sketch.set_tv(this, R.id.count, String.valueOf(count));
		calcTotal();
	}

	public void doAdd(View v){
		int count = Sketch.get_tvi(this, R.id.count, 1);
		count++;
		// With a limit of 5, pressing + at 5 computes 6, clamps back to 5 and shows the limit
		// toast.
		if(count > mCountLimit){
			count = mCountLimit;
			ToastEx.makeText(this, "最多只能购买" + mCountLimit + "张！", Toast.LENGTH_SHORT).show();
		}
		Sketch.set_tv(this, R.id.count, String.valueOf(count));
		calcTotal();
	}
	
	public void doSubmit(View v){
		final int count = Sketch.get_tvi(this, R.id.count, 1);
		final String people = Sketch.get_tv(this, R.id.people);
		final String mobile = Sketch.get_tv(this, R.id.mobile);
		final String pid = Sketch.get_tv(this, R.id.pid);
		// All three visitor fields must be non-blank before the count and date are checked.
		if(StrUtil.isBlank(people) || StrUtil.isBlank(mobile) || StrUtil.isBlank(pid)){
			ToastEx.makeText(this, "请输入游玩人信息！", Toast.LENGTH_SHORT).show();
			return;
		}
		if(count < 1){
			ToastEx.makeText(this, "请填写购票数量！", Toast.LENGTH_SHORT).show();
			return;
		}
		if(mStartDate == null){
			ToastEx.makeText(this, "请选择游玩日期！", Toast.LENGTH_SHORT).show();
			return;
		}
		LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener() {
			@Override
			public void onLogin(long userId) {
				String date = DateUtil.formatDateShort(mStartDate.getTime());
				// A wait dialog covers the request, and both result callbacks dismiss it.
				final Dialog wait = Utility.showWait(ScenicBookActivity.this);
				Scenic.bookScenicTicket(userId, mTicketId, count, date, people, mobile, pid, new JsonInvoke.OnResultListener() {
					@Override
					public void onOK(JSONObject result) {
						wait.dismiss();
						// Visitor details are saved as soon as the order is created, before
						// payment.
						Utility.savePreference(ScenicBookActivity.this, new String[]{"name", "mobile", "pid"}, new String[]{people, mobile, pid});
						try{
							// ordType and ordNo from the reply are handed to the payment screen.
							// If either key is missing, the exception is swallowed and no payment
							// screen opens.
							String ordType = result.getString("ordType");
							String ordNo = result.getString("ordNo");
							Intent intent = new Intent(ScenicBookActivity.this, WXPayEntryActivity.class);
							intent.putExtra("ordType", ordType);
							intent.putExtra("ordNo", ordNo);
							startActivityForResult(intent, 101);
						} catch (Exception ex){}
					}
					@Override
					public void onNG(boolean netError, String reason) {
						ToastEx.makeText(ScenicBookActivity.this, reason, Toast.LENGTH_SHORT).show();
						wait.dismiss();
					}
				});
			}
		});
	}

	@SuppressLint("InflateParams")
	public void doDate(View v){
		// Same picker flow as a single booking date, with no total update because the price here
		// depends on count alone.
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
					mStartDate = parseDate("yyyy-MM-dd", picker.getTime());
					// Picking today parses to local midnight, which is before now, so it becomes
					// the current moment; past days are clamped the same way.
					if(mStartDate.before(Calendar.getInstance())){
						mStartDate = Calendar.getInstance();
					}
					Sketch.set_tv(ScenicBookActivity.this, R.id.date, formatDate(mStartDate));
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
		// A full-height y offset with MATCH_PARENT width anchors the dialog along the bottom of
		// the screen.
		wl.y = Utility.getScreenHeight(this);
		wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		window.setWindowAnimations(R.style.DialogBottomAnimate);
		dialog.onWindowAttributesChanged(wl);
		dialog.show();
	}
	
	public static String formatDate(Calendar cal){
		// Unpadded year-month-day label; MONTH 0 with day 7 prints the year followed by -1-7. The
		// request itself uses DateUtil.formatDateShort.
		return cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
	}
	
	@SuppressLint("SimpleDateFormat")
	public static Calendar parseDate(String format, String date){
		SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.CHINA);
		Calendar calendar = Calendar.getInstance();
		try{
			// A failure only logs, and the Calendar keeps the current time, which doDate's clamp
			// then leaves as now.
			calendar.setTime(dateFormat.parse(date));
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return calendar;
	}
}
