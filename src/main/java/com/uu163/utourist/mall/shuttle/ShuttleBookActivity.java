/*
 * Shows the order form for one shuttle run and books it. The ticket JSON and departure date come
 * in through the intent extras. loadData asks the server for the seat count, price and notice URL,
 * then fills the form through showData and calcPrice. The seat-count buttons, the contact picker
 * and onActivityResult edit the form. doSubmit checks the inputs and makes sure the user is logged
 * in. It then books the same route and date that loadData queried, and hands the returned order to
 * the WeChat pay screen.
 */
package com.uu163.utourist.mall.shuttle;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivio.common.sketch.Actions;
import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.DateUtil;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.StrUtil;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.api.Shuttle;
import com.uu163.utourist.self.ContactListActivity;
import com.uu163.utourist.user.LoginActivity;
import com.uu163.utourist.wxapi.WXPayEntryActivity;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class ShuttleBookActivity extends BaseActivity {

    // ---------------------------------------------------
    // 变量
    private static final String [] WeekDayName = {"周日","周一","周二","周三","周四","周五","周六" };
    /**
     * Ticket JSON parsed from the "ticket" extra. It supplies the codes, departure time, stations,
     * price and service fee for both the seat query and the booking.
     */
    private JSONObject              mTicket      = null;
    /**
     * Departure date, set from the "date" extra in epoch milliseconds. It is sent to the server in
     * short form and shown with its week day.
     */
    private Calendar                mDate        = Calendar.getInstance();
    /**
     * Seats left, read from the query reply. It stays 0 until a reply parses, and it caps both
     * doAdd and the check in doSubmit.
     */
    private int                     mRemainCount = 0;
    /**
     * Stays empty until the query reply arrives, so doNotes opens the notice screen with an empty
     * URL before then.
     */
    private String                  mNoticeUrl   = "";
    private float                   mPrice       = 0;
    private float                   mFee         = 0;

    // ---------------------------------------------------
    // 重载函数
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shuttle_book);
		setTitle("订单填写");
		
		try{
            // If the extras are missing or the ticket is not valid JSON, the exception lands below
            // and the screen closes.
            mTicket = new JSONObject(getIntent().getExtras().getString("ticket"));
            mDate.setTime(new Date(getIntent().getExtras().getLong("date")));

            loadData();		    
		}
		catch(Exception ex){
		    ex.printStackTrace();
		    finish();
		}
		
		// The listener is attached after the try, so it is set even on the path that has already
		// called finish.
		findViewById(R.id.submitPay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSubmit(v);
            }
        });
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 常旅客选择
        if(requestCode == 100 && resultCode == RESULT_OK && data != null){
            try{
                Sketch.set_tv(this, R.id.people, data.getExtras().getString("name"));
                Sketch.set_tv(this, R.id.pid, data.getExtras().getString("pid"));
                Sketch.set_tv(this, R.id.mobile, data.getExtras().getString("mobile"));
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }
	
    // ---------------------------------------------------
    // 事件处理
    
    // 数据加载
    private void loadData() throws Exception{
        // The indicator is hidden in both callbacks below.
        LoadIndicator.showLoading(this);

        final String fromCode   = mTicket.getString("fromCode");
        final String toCode     = mTicket.getString("toCode");
        final String lineNumber = mTicket.getString("lineNumber");
        String date             = DateUtil.formatDateShort(mDate.getTime());
        
        Shuttle.getTicketVoy(fromCode, toCode, date, lineNumber, new JsonInvoke.OnResultListener(){
            @Override
            public void onOK(JSONObject result) {
                try{
                    // If any of these keys is missing, the exception skips the rest and
                    // mRemainCount stays 0. The check further down then closes the screen as sold
                    // out.
                    mRemainCount = result.getInt("remain");
                    mPrice = (float)result.getDouble("price");
                    mNoticeUrl = result.getString("noticeUrl");

                    showData();
                    
                    calcPrice();
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }
                
                // Runs whether or not parsing succeeded, so the indicator never stays up after a
                // reply.
                LoadIndicator.hideLoading(ShuttleBookActivity.this);
                
                // Example: remain 0, or a reply that failed to parse, shows the sold-out toast and
                // closes the form before the user can book.
                if(mRemainCount < 1){
                   ToastEx.makeText(ShuttleBookActivity.this, "该班次已无余票！", Toast.LENGTH_SHORT).show();
                   finish();
                }
            }

            @Override
            public void onNG(boolean netError, String reason) {
                LoadIndicator.hideLoading(ShuttleBookActivity.this);
                ToastEx.makeText(ShuttleBookActivity.this, reason, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
    
    // 数据显示
    private void showData() throws Exception{
        // 时间显示
        String date       = formatDateWeek(mDate);
        String timeMarker = mTicket.getString("time");
        Sketch.set_tv(this, R.id.time, date + "    发车时间：" + timeMarker);
        
        // 出发到达站显示
        Sketch.set_tv(this, R.id.from, mTicket, "fromSite");
        Sketch.set_tv(this, R.id.to, mTicket, "toSite");
        
        // mPrice is set again from the passed ticket, so the calcPrice call that follows totals
        // the ticket's price, not the price from the query reply.
        mPrice = (float)mTicket.getDouble("price");
        mFee   = (float)mTicket.getDouble("serviceFee");
        
        // 票价显示
        String price = "票价:<font color=\"#ff9100\">￥" + mTicket.getString("price") + "</font>";
        price += ("&nbsp;&nbsp;&nbsp;&nbsp;服务费:<font color=\"#ff9100\">￥" + 
                mTicket.getString("serviceFee") + "</font>/张");
        price += ("&nbsp;&nbsp;&nbsp;&nbsp;剩余票数:<font color=\"#ff9100\">" + 
                mRemainCount + "</font>张");
        ((TextView)findViewById(R.id.price)).setText(Html.fromHtml(price));
    }

    // 选择常旅客
    public void doTravel(View v) {
        Intent intent = new Intent(this, ContactListActivity.class);
        // Request code 100 ties this launch to onActivityResult, which copies the chosen name, ID
        // number and phone into the form.
        intent.putExtra("forChoice", true);
        startActivityForResult(intent, 100);
    }
    
    // 计算价格
    private void calcPrice() {
        // Recomputes both breakdown lines and the total from the count field, using the current
        // mPrice and mFee.
        int    count      = Sketch.get_tvi(this, R.id.count, 1);
        
        // 票价显示
        Sketch.set_tv(this, R.id.total_Price, String.format("票  价：￥%.2f * %d", mPrice, count));
        Sketch.set_tv(this, R.id.total_Fee, String.format("服务费：￥%.2f * %d", mFee, count));
        
        // Example: price 12.5, fee 2 and count 3 give (12.5 + 2) * 3 = 43.5, shown as "￥43.50".
        double total   = (mPrice + mFee) * count;
        Sketch.set_tv(this, R.id.totalFee, String.format("￥%.2f", total));
    }

    // 提交支付
    public void doSubmit(View v) {
        // Name, ID and phone are captured here as finals, so the booking uses the values present
        // at the tap even though login may come first.
        final int    count      = Sketch.get_tvi(this, R.id.count, 0);
        final String name       = Sketch.get_tv(this, R.id.people);
        final String pid        = Sketch.get_tv(this, R.id.pid);
        final String mobile     = Sketch.get_tv(this, R.id.mobile);

        // 数据检查
        if(count < 1){
            ToastEx.makeText(this, "请填写购票数量！", Toast.LENGTH_SHORT).show();
            return;
        }
        else if(count > this.mRemainCount){
            ToastEx.makeText(this, "余票不足！", Toast.LENGTH_SHORT).show();
            return;
        }
        else if(StrUtil.isBlank(name)){
            ToastEx.makeText(this, "请输入购票人信息！", Toast.LENGTH_SHORT).show();
            return;
        }
        else if(StrUtil.isBlank(pid)){
            ToastEx.makeText(this, "请输入购票人身份证号！", Toast.LENGTH_SHORT).show();
            return;
        }
        else if(StrUtil.isBlank(mobile)){
            ToastEx.makeText(this, "请输入联系电话！", Toast.LENGTH_SHORT).show();
            return;
        }
        
        Utility.hideSoftKeyboard(this);
        
        // 用户登录检查
        LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener(){
            @Override
            public void onLogin(long userId) {
                try{                    
                    // Same codes and short date format as loadData, so the booking targets exactly
                    // the run that was queried.
                    final String fromCode   = mTicket.getString("fromCode");
                    final String toCode     = mTicket.getString("toCode");
                    final String lineNumber = mTicket.getString("lineNumber");
                    String date     = DateUtil.formatDateShort(mDate.getTime());
                    
                    final Dialog wait = Utility.showWait(ShuttleBookActivity.this);

                    // The wait dialog is dismissed in both callbacks.
                    Shuttle.bookTicket(userId, fromCode, toCode, date, lineNumber, count, name, mobile, pid, new JsonInvoke.OnResultListener(){
                        @Override
                        public void onOK(JSONObject result) {
                            wait.dismiss();
                            try{
                                String ordType = result.getString("ordType"); 
                                String ordNo = result.getString("ordNo"); 
                                // The order type and number returned by the booking are the only
                                // data passed to the payment screen.
                                Actions.startActivity(ShuttleBookActivity.this, WXPayEntryActivity.class, "ordType", ordType, "ordNo", ordNo);
                            }
                            catch(Exception ex){
                            }
                        }

                        @Override
                        public void onNG(boolean netError, String reason) {
                            ToastEx.makeText(ShuttleBookActivity.this, reason, Toast.LENGTH_SHORT).show();
                            wait.dismiss();
                        }
                    });    
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }
    
    // 购票须知
    public void doNotes(View v) {
        Actions.startActivity(this, ShuttleNoticeActivity.class, "url", this.mNoticeUrl);
    }
    
    // 人数减号
    public void doSub(View v) {
        int count = Sketch.get_tvi(this, R.id.count, 1);
        // Keeps the count at 1 or more, and each change re-runs calcPrice.
        if(count > 1){
            count--;
            Sketch.set_tv(this, R.id.count, String.valueOf(count));
            calcPrice();
        }
    }
    
    // 人数加号
    public void doAdd(View v) {
        int count = Sketch.get_tvi(this, R.id.count, 1);
        // Keeps the count at or below the seats left. Example: with 3 left, a count of 3 stays at
        // 3.
        if(count < this.mRemainCount){
            count++;
            Sketch.set_tv(this, R.id.count, String.valueOf(count));
            calcPrice();
        }
    }

    // ---------------------------------------------------
    // 工具函数
    
    // 格式化为带星期格式日期
    public static String formatDateWeek(Calendar cal){
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes the names starting from
        // Sunday. The month is zero-based, hence the +1, and neither month nor day is zero-padded.
        String weekStr = WeekDayName[cal.get(Calendar.DAY_OF_WEEK) - 1];
        String date = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DATE);
        date += "    " + weekStr;
        return date;
    }

}
