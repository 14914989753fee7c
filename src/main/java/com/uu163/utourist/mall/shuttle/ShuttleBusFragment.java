/*
 * Collects the origin, destination and travel date for a shuttle search, then opens the ticket
 * list with them. Tapping the origin or destination field opens a chooser activity, and
 * onActivityResult stores the city it returns. The destination chooser opens only after an origin
 * is set, and picking a new origin clears the destination. The date comes from a wheel picker in a
 * dialog anchored at the bottom, and dates in the past are replaced with the current time. The
 * query button checks that both cities are set before sending them and the date to
 * ShuttleTicketActivity.
 */
package com.uu163.utourist.mall.shuttle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.StrUtil;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.views.ToastEx;
import com.valrivio.uiparts.wheelview.DatePicker;
import com.uu163.utourist.BaseFragment;
import com.uu163.utourist.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ShuttleBusFragment extends BaseFragment<ShuttleHomeActivity> {
	// ---------------------------------------------------
	// 常量定义
	private static final int    Request_From = 1;
	private static final int    Request_To   = 2;
	private static final String [] WeekDayName = {"周日","周一","周二","周三","周四","周五","周六" };
	
	// ---------------------------------------------------
	// 变量定义
    private View                mFragment = null;
    /**
     * Starts at the current time; selectDate replaces it and the query sends it.
     */
    private Calendar            mDate     = Calendar.getInstance();
    /**
     * Both stay null until chosen, and the query refuses to run while either is blank.
     */
    private String              mFrom     = null;
    private String              mTo       = null;
    
	// ---------------------------------------------------
	// 重载函数
    @Override
    public void dataChanged(ChangeType type) {
    }
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mFragment = inflater.inflate(R.layout.fragment_shuttle_bus, container, false);
		initAction();
		
		// The initial label shows today's date with its week day.
		Sketch.set_tv(mFragment, R.id.date, formatDateWeek(mDate));

		return mFragment;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled chooser or a missing result intent leaves the current selection as it is.
		if(data == null || resultCode != Activity.RESULT_OK) return;

		if(requestCode == Request_From){
			mFrom = data.getExtras().getString("cityName");
			Sketch.set_tv(mFragment, R.id.from, mFrom);
			// The destination was picked from the last origin's list, so it is picked again.
			mTo = null;
			Sketch.set_tv(mFragment, R.id.to, "");
		}
		else if(requestCode == Request_To){
		    mTo = data.getExtras().getString ("cityName");
		    Sketch.set_tv(mFragment, R.id.to, mTo);
		}
	}
	
	// ---------------------------------------------------
	// 事件处理
	
	// 日期选择
	@SuppressLint("InflateParams")
	private void selectDate() {
	    // The picker is seeded with mDate, so reopening it shows the last chosen day.
	    final DatePicker picker = new DatePicker(mActivity, mDate);
	    
	    // Inflated without a parent, so the picker view gets explicit full-width, wrap-height
	    // params before it is added.
	    View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_date_picker, null);
        LinearLayout ll = (LinearLayout)view.findViewById(R.id.picker);
        
        LinearLayout.LayoutParams lp = 
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        picker.getView().setLayoutParams(lp);
        ll.addView(picker.getView());
        
        final Dialog dialog = new Dialog(mActivity, 
                R.style.BottomDialog);
        
        dialog.setContentView(view);
        dialog.setCancelable(true);

        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The parsed date is at midnight. Choosing today therefore counts as before now
                // and becomes the current time, while the label still shows the same day. An
                // earlier day is also replaced with now.
                mDate = parseDate("yyyy-MM-dd", picker.getTime());
                if(mDate.before(Calendar.getInstance())) {
                    mDate = Calendar.getInstance();
                }
                Sketch.set_tv(mFragment, R.id.date, formatDateWeek(mDate));
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The window spans the full width, wraps its height and has a vertical offset of the
        // screen height. These attributes are applied through onWindowAttributesChanged before
        // show.
        Window window = dialog.getWindow();

        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        wl.y = Utility.getScreenHeight(mActivity);
        wl.width  = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;

        window.setWindowAnimations(R.style.DialogBottomAnimate);
        dialog.onWindowAttributesChanged(wl);
        dialog.show();
	}
	
	// 事件初始化
	private void initAction(){
		mFragment.findViewById(R.id.from).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			    // The chooser opens with a slide-in animation, and its result returns to
			    // onActivityResult under Request_From.
			    Intent intent = new Intent(mActivity, ShuttleFromActivity.class);
                startActivityForResult(intent, Request_From);
                mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			}
		});
		mFragment.findViewById(R.id.to).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The destination chooser is given the origin city, so it cannot open until one is
                // chosen.
                if(StrUtil.isBlank(mFrom)){
                    ToastEx.makeText(mActivity, "请选择始发站！", Toast.LENGTH_SHORT).show();
                }
                else {
                    Intent intent = new Intent(mActivity, ShuttleToActivity.class);
                    intent.putExtra("fromCity", mFrom);
                    startActivityForResult(intent, Request_To);
                    mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                }
            }
        });
        mFragment.findViewById(R.id.date).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                selectDate();
            }
        });        
        mFragment.findViewById(R.id.query).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(StrUtil.isBlank(mFrom)){
                    ToastEx.makeText(mActivity, "请选择始发站！", Toast.LENGTH_SHORT).show();
                }
                else if(StrUtil.isBlank(mTo)){
                   ToastEx.makeText(mActivity, "请选择目的站！", Toast.LENGTH_SHORT).show();
                }
                else {
                    // The date travels as epoch milliseconds under "date", next to the two city
                    // names.
                    Intent intent = new Intent(mActivity, ShuttleTicketActivity.class);
                    intent.putExtra("fromCity", mFrom);
                    intent.putExtra("toCity", mTo);
                    intent.putExtra("date", mDate.getTime().getTime());
                    startActivity(intent);
                }
            }
        });        
	}
    
	// ---------------------------------------------------
	// 工具函数
	
	// 格式化为带星期格式日期
	public static String formatDateWeek(Calendar cal){
	    // Same format as the one in ShuttleBookActivity: week day indexed from Sunday, month +1,
	    // no zero padding.
	    String weekStr = WeekDayName[cal.get(Calendar.DAY_OF_WEEK) - 1];
        String date = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DATE);
        date += "    " + weekStr;
        return date;	    
	}
	
    @SuppressLint("SimpleDateFormat")
    public static Calendar parseDate(String format, String date){
        // The pattern is parsed with the device's default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        Calendar          calendar  = Calendar.getInstance();

        // If parsing fails, the stack trace is printed and the current time is returned in place
        // of the date.
        try { 
            calendar.setTime(dateFormat.parse(date));
        } 
        catch (Exception e) { 
            // 解析错误
            e.printStackTrace(); 
        } 
        return calendar;
    }

}
