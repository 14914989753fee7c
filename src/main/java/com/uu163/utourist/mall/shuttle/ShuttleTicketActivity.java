/*
 * Shows the shuttle runs between two cities for one chosen day in a pull-to-refresh list, pages
 * them in from the server and opens booking for a picked run. loadData resets the rows and page
 * counter, then calls loadMore. loadMore asks for the next page, and its callback appends the
 * rows, turns paging on or off from maxPage and then calls loadRemain. loadRemain runs a
 * background thread that fetches the seats left for each row lacking "remain", stores the count in
 * that row and posts message 1 so MyHandle refreshes the adapter on the main thread. The previous,
 * date and next controls change mDate and call autoRefresh on the pull layout; that layout's
 * refresh callback here calls loadData.
 */
package com.uu163.utourist.mall.shuttle;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.DateUtil;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.listview.JsonPresentAdapter;
import com.valrivio.uiparts.pullable.PullToRefreshLayout;
import com.valrivio.uiparts.pullable.PullableListView;
import com.valrivio.uiparts.views.ToastEx;
import com.valrivio.uiparts.wheelview.DatePicker;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.api.Shuttle;
import com.uu163.utourist.user.LoginActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShuttleTicketActivity extends BaseActivity {
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to entry 0 and Saturday (7) to
	 * entry 6.
	 */
	private static final String[] WeekDayName = {"周日","周一","周二","周三","周四","周五","周六"};
	
	private String mFromCity = null;
	private String mToCity = null;
	/**
	 * Day shown and queried; set from the "date" extra in epoch milliseconds, then changed by
	 * doPrev, doDate and doNext.
	 */
	private Calendar mDate = Calendar.getInstance();
	/**
	 * Last page requested; loadMore raises it before sending, and onNG lowers it again so a failed
	 * page is asked for once more.
	 */
	private int mPageIndex = 0;
	// Counts the loadData resets; an answer to a request sent before the latest one is dropped.
	private int mLoadCount = 0;
	/**
	 * Rows bound to the adapter and shared with the remain thread, which reads them by index and
	 * adds "remain" to each row object in place.
	 */
	private ArrayList<JSONObject> mTickets = new ArrayList<JSONObject>();
	private Thread mRemainThread = null;
	/**
	 * Built with no Looper argument in onCreate, so it runs handleMessage on the main thread for
	 * the remain thread's posts.
	 */
	private Handler mHandler = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shuttle_ticket);
		
		// If the intent carries no extras, these calls throw and the catch closes the screen.
		try {
			mFromCity = getIntent().getExtras().getString("fromCity");
			mToCity = getIntent().getExtras().getString("toCity");
			mDate.setTime(new Date(getIntent().getExtras().getLong("date")));
			setTitle(mFromCity + "-" + mToCity);
			Sketch.set_tv(this, R.id.date, formatDateWeek(mDate));
			
			// Must run before loadData, which notifies mAdapter; the adapter is null until
			// initListView sets it.
			initListView();
			
			LoadIndicator.showLoading(this);
			
			loadData();
		} catch(Exception ex) {
			ex.printStackTrace();
			finish();
		}
		
		mHandler = new MyHandle();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Stop load remain thread. It ends after the request it may be waiting for; the screen
		// does not wait for that.
		if (mRemainThread != null)
			mRemainThread.interrupt();
	}
	
	private void loadData()
	{
		// Stop load remain thread. The screen does not wait for the request it may be waiting
		// for: once that ends, the thread sees the interrupt and stops, and loadRemain starts a
		// new one for the new rows.
		if (mRemainThread != null)
			mRemainThread.interrupt();
				
		// Set to 0 because loadMore pre-increments, so the first request after a reset asks for
		// page 1.
		mPageIndex = 0;
		mLoadCount++;
		mTickets.clear();
		mAdapter.notifyDataSetChanged();
		loadMore();
	}
	
	private void loadMore()
	{
		String date = DateUtil.formatDateShort(mDate.getTime());
		// Example: a pull-to-refresh while page 2 is pending raises mLoadCount, so the late page 2
		// answer fails this check and is not appended to the new list.
		final int loadCount = mLoadCount;
		Shuttle.listTicket(mFromCity, mToCity, date, ++mPageIndex, new JsonInvoke.OnResultListener() {

			@Override
			public void onOK(JSONObject result) {
				if (loadCount != mLoadCount)
					return;
				try {
					// Example: with maxPage 3, load-more stays on after page 2 and turns off once
					// mPageIndex reaches 3.
					int maxPage = result.getInt("maxPage");
					if (maxPage <= mPageIndex)
						mPullable.setAllowLoadmore(false);
					else
						mPullable.setAllowLoadmore(true);
					
					JSONArray lines = result.getJSONArray("line");
					for(int i=0;i<lines.length();i++)
					{
						mTickets.add(lines.getJSONObject(i));
					}
					
					mAdapter.notifyDataSetChanged();
				} catch(Exception ex) {ex.printStackTrace();}
				
				// Kept in its own try so a malformed result still ends both pull animations and
				// hides the loading indicator.
				try {
					mPullable.loadmoreFinish(0);
					mPullable.refreshFinish(0);
					LoadIndicator.hideLoading(ShuttleTicketActivity.this);
					
					// Load remain
					loadRemain();
				} catch(Exception ex) {ex.printStackTrace();}
				
			}

			@Override
			public void onNG(boolean netError, String reason) {
				if (loadCount != mLoadCount)
					return;
				ToastEx.makeText(ShuttleTicketActivity.this, reason, Toast.LENGTH_SHORT).show();
				
				// Undoes the pre-increment so the next load-more asks for the same page again.
				mPageIndex--;
				mPullable.loadmoreFinish(1);
				mPullable.refreshFinish(1);
				LoadIndicator.hideLoading(ShuttleTicketActivity.this);
			}
		});
	}
	
	private void loadRemain()
	{
		// Load remain thread
		if (mRemainThread == null || !mRemainThread.isAlive() || mRemainThread.isInterrupted())
		{
			mRemainThread = new Thread() {
				public void run() {
					int index = 0;
					// The size is read on every pass, so rows added by a later page while the
					// thread runs are still visited.
					while (!isInterrupted() && index < mTickets.size())
					{
						try {
							JSONObject ticket = mTickets.get(index);
							// Rows that already hold a count are skipped, so each row is queried
							// at most once per successful fetch.
							if (ticket.has("remain")) {
								index++;
								continue;
							}
							
							String fromCode = ticket.getString("fromCode");
							String toCode = ticket.getString("toCode");
							String lineNumber = ticket.getString("lineNumber");
							String date = DateUtil.formatDateShort(mDate.getTime());
							// Blocking network call on this thread; if it throws or lacks
							// "remain", the catch skips the row and the list keeps showing the "-"
							// default.
							JSONObject voy = Shuttle.getTicketVoy(fromCode, toCode, date, lineNumber);
							int remain = voy.getInt("remain");
							ticket.put("remain", remain);
							// The adapter is notified through the handler because list views may
							// only be updated on the main thread.
							mHandler.sendEmptyMessage(1);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// Also reached after a failure, so a failing row is not retried in the
						// same pass.
						index++;
					}
				};
			};
			
			mRemainThread.start();
		}
	}
	
	@SuppressLint("HandlerLeak")
	private class MyHandle extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case 1:
				mAdapter.notifyDataSetChanged();
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	private PullableListView mListView = null;
	private BaseAdapter mAdapter = null;
	private PullToRefreshLayout mPullable = null;
	
	private void initListView()
	{
		mPullable = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		mListView = (PullableListView)findViewById(R.id.listView);
		// The seven arrays line up by position, so R.id.price pairs with key "price", default "0"
		// and "￥", and R.id.remain shows "-" until a count is stored.
		mAdapter = new JsonPresentAdapter(this, mTickets,
				R.layout.listitem_shuttle_line,
				new int[]{R.id.time, R.id.from, R.id.to, R.id.type, R.id.mode, R.id.price, R.id.remain},
				new String[]{"time", "fromSite", "toSite", "lineType", "vehicle", "price", "remain"},
				new Object[]{"", "", "", "", "", "0", "-"},
				new String[]{null, null, null, null, null, "￥", null},
				new String[]{null, null, null, null, null, null, "张"});
		mListView.setAdapter(mAdapter);
		mListView.setupAutoLoad(mPullable);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					JSONObject ticket = (JSONObject)parent.getAdapter().getItem(position);
					if (ticket != null)
					{
						// Rows with no count yet pass; only a known count below 1 stops the
						// booking.
						if (ticket.has("remain") && ticket.getInt("remain") < 1)
						{
							ToastEx.makeText(ShuttleTicketActivity.this, "该班次车票已售完", Toast.LENGTH_SHORT).show();
							return;
						}
						
						// 检查是否过期
						String[] time = ticket.getString("time").split(":");
						// Expects "HH:mm"; for "08:30" the hour becomes 8 and the minute 30 on the
						// chosen day, and the run is refused if that moment is already past. Other
						// shapes skip this check.
						if (time.length == 2) {
							Calendar date = mDate;
							date.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time[0]));
							date.set(Calendar.MINUTE, Integer.valueOf(time[1]));
							
							if (date.before(Calendar.getInstance())) {
								ToastEx.makeText(ShuttleTicketActivity.this, "该班次已发车，无法购票", Toast.LENGTH_SHORT).show();
								return;
							}
						}
						
						// Booking opens only after login and receives the row as JSON text plus
						// the chosen day in milliseconds.
						LoginActivity.ensureLogin(ShuttleTicketActivity.this, new LoginActivity.OnLoginListener() {
							@Override
							public void onLogin(long userId) {
								Intent intent = new Intent(ShuttleTicketActivity.this, ShuttleBookActivity.class);
								intent.putExtra("ticket", ticket.toString());
								intent.putExtra("date", mDate.getTime().getTime());
								startActivity(intent);
							}
						});
					}
				} catch(Exception ex) {ex.printStackTrace();}
			}
		});
		
		// Pulling down reloads from page 1; pulling up asks for the next page.
		mPullable.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				loadData();
			}
			
			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				loadMore();
			}
		});
		
		mPullable.setAllowRefresh(true);
	}
	
	public void doPrev(View v)
	{
		// Works on a copy so mDate stays unchanged when the earlier day is refused.
		Calendar cal = (Calendar)mDate.clone();
		cal.add(Calendar.DATE, -1);
		// Moving to 23:59:59 lets today pass: from tomorrow the result is today 23:59:59, which is
		// not before now; from today it is yesterday 23:59:59, so nothing changes.
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 0);
		
		if (!cal.before(Calendar.getInstance())) {
			mDate = cal;
			Sketch.set_tv(this, R.id.date, formatDateWeek(mDate));
			mPullable.autoRefresh();
		}
	}
	
	@SuppressLint("InflateParams")
	public void doDate(View v)
	{
		final DatePicker picker = new DatePicker(this, mDate);

		View view = LayoutInflater.from(this).inflate(R.layout.dialog_date_picker, null);
		LinearLayout ll = (LinearLayout)view.findViewById(R.id.picker);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		picker.getView().setLayoutParams(lp);
		ll.addView(picker.getView());
		
		// 创建自定义样式dialog
		final Dialog dialog = new Dialog(this, R.style.BottomDialog);
		dialog.setContentView(view);
		dialog.setCancelable(true); // 可以用“返回键”取消
		
		view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A picked day earlier than now is replaced by the current moment, so the query
				// never goes back before today.
				mDate = parseDate("yyyy-MM-dd", picker.getTime());
				if (mDate.before(Calendar.getInstance()))
					mDate = Calendar.getInstance();
				
				dialog.dismiss();
				
				Sketch.set_tv(ShuttleTicketActivity.this, R.id.date, formatDateWeek(mDate));
				mPullable.autoRefresh();
			}
		});
		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		// Width fills the screen and y is set to the screen height; the changed attributes are
		// applied through onWindowAttributesChanged before show.
		wl.y = Utility.getScreenHeight(this);
		// 以下这两句是为了保证按钮可以水平满屏 
		wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		// 设置显示动画 
		window.setWindowAnimations(R.style.DialogBottomAnimate);
		dialog.onWindowAttributesChanged(wl);
		dialog.show();
	}
	
	public void doNext(View v)
	{
		// Moves mDate forward one day in place, keeping its time of day, with no bound on how far
		// ahead it goes.
		mDate.add(Calendar.DATE, 1);
		Sketch.set_tv(this, R.id.date, formatDateWeek(mDate));
		mPullable.autoRefresh();
	}
	
    public static String formatDateWeek(Calendar cal)
    {
    	// DAY_OF_WEEK runs from 1 (Sunday) to 7 and MONTH starts at 0, hence the minus and plus
    	// one; month index 2 prints as 3, with no zero padding.
    	int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
    	String week = WeekDayName[dayOfWeek-1];
    	return cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-"
    			+ cal.get(Calendar.DAY_OF_MONTH) + "    " + week;
    }
    
    @SuppressLint("SimpleDateFormat")
	public static Calendar parseDate(String format, String date)
    {
    	// On a parse failure the error is printed and the current moment is returned instead.
    	SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        Calendar calendar = Calendar.getInstance();
        try {
        	calendar.setTime(dateFormat.parse(date));
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        
        return calendar; 
    }
}
