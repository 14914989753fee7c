/*
 * Shows one order fetched from the server and offers paying for it or calling about a refund.
 * onCreate reads the order type and number from the intent extras and calls loadData. Its callback
 * splits the response into order, price list and contact, and a second loadData fills the views.
 * That second loadData also stores the status and date fields that the product rows read. Type "O"
 * orders are priced as whole 颗 counts and paid through Bang.pay. Other types go through
 * Order.updateOrder and then WXPayEntryActivity, and an OK result from that screen reloads this
 * page.
 */
package com.uu163.utourist.order;

import static com.valrivio.common.sketch.Sketch.set_tv;
import static com.valrivio.common.sketch.Sketch.set_visible;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivio.common.sketch.Actions;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.StrUtil;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.Bang;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.api.Order;
import com.uu163.utourist.user.LoginActivity;
import com.uu163.utourist.wxapi.WXPayEntryActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailActivity extends BaseActivity {
    private String mOrdType = "";
    private String mOrdNo = "";
    private String mStatus = "";
    /**
     * Order-level status name, shown on product rows that carry no statusName of their own.
     */
    private String mStatusName = "";
    /**
     * Usage date taken from date1; it stays null when absent, and then the date line is hidden on
     * every product row.
     */
    private String mOrdDate = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        setTitle("订单详情");
        // When the intent has no extras, getExtras() returns null, so the resulting exception is
        // caught and the activity closes instead of showing an empty page.
        try{
            mOrdType = getIntent().getExtras().getString("orderType");
            mOrdNo = getIntent().getExtras().getString("orderNo");
            loadData(mOrdType, mOrdNo);
        }catch(Exception ex){
            ex.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 is the payment screen opened by doPay. On success the order is reloaded
        // to show its new status, and RESULT_OK is passed on to this activity's caller.
        if(requestCode==100 && resultCode==RESULT_OK){
            loadData(mOrdType, mOrdNo);
            setResult(RESULT_OK);
        }
    }

    private void loadData(String ordType, String ordNo){
        LoadIndicator.showLoading(this);
        // onOK hides the loading indicator even when parsing fails; onNG shows the server message
        // and closes the activity.
        Order.getOrder(ordType, ordNo, new JsonInvoke.OnResultListener() {
            @Override
            public void onOK(JSONObject jso) {
                try{
                    JSONObject order = jso.getJSONObject("order");
                    // prices is optional, and a null array hides the products panel; contact is
                    // used only when present and not JSON null.
                    JSONArray prices = jso.has("prices")? jso.getJSONArray("prices") : null;
                    JSONObject contact = jso.has("contact") && !jso.isNull("contact")? jso.getJSONObject("contact") : null;
                    loadData(order, prices, contact);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                LoadIndicator.hideLoading(DetailActivity.this);
            }

            @Override
            public void onNG(boolean netError, String msg) {
                ToastEx.makeText(DetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * All steps share one try block, so a missing statusName, status or totalFee throws and skips
     * every later step, including the contact panel and button visibility.
     */
    private void loadData(JSONObject order, final JSONArray products, JSONObject contact){
        try {
            set_tv(this, R.id.number, order, "ordNo");
            set_tv(this, R.id.time, order, "ordTime");
            set_tv(this, R.id.status, order, "statusName");
            set_tv(this, R.id.code, order, "payCode");
            if(order.has("date1") && !order.isNull("date1")) mOrdDate = order.getString("date1");
            mStatusName = order.getString("statusName");
            mStatus = order.getString("status");
            // Type O totals are whole counts with 颗 appended; other types are money with two
            // decimals, so totalFee 12.5 shows as ￥12.50.
            if(mOrdType.equalsIgnoreCase("O")){
                set_tv(this, R.id.totalPrice, order.getInt("totalFee")+"颗");
            }else {
                set_tv(this, R.id.totalPrice, String.format("￥%.2f", order.getDouble("totalFee")));
            }
            if(products!=null){
                showList(products);
            }else{
                set_visible(this, R.id.products_panel, false);
            }
            // Each field is taken from the order first and from contact only when blank; for
            // example, order name "" with contact name "A" shows A. The panel is hidden only when
            // all three are blank.
            String people, mobile, pid;
            people = order.has("name")  && !order.isNull("name")? order.getString("name") : "";
            mobile = order.has("mobile") && !order.isNull("mobile")? order.getString("mobile") : "";
            pid = order.has("idNo")  && !order.isNull("idNo")? order.getString("idNo") : "";
            if(StrUtil.isBlank(people) && contact!=null && contact.has("name") && !contact.isNull("name")) people = contact.getString("name");
            if(StrUtil.isBlank(mobile) && contact!=null && contact.has("mobile") && !contact.isNull("mobile")) mobile = contact.getString("mobile");
            if(StrUtil.isBlank(pid) && contact!=null && contact.has("idNo") && !contact.isNull("idNo")) pid = contact.getString("idNo");
            if(StrUtil.isBlank(people) && StrUtil.isBlank(mobile) && StrUtil.isBlank(pid)){
                set_visible(this, R.id.contact_panel, false);
            }else{
                set_tv(this, R.id.people, people);
                set_tv(this, R.id.mobile, mobile);
                set_tv(this, R.id.pid, pid);
            }
            //"O" orders are redeemed rather than paid, and cannot be refunded.
            if(mStatus.equalsIgnoreCase("PAYING")){
                if(mOrdType.equalsIgnoreCase("O")) ((TextView)findViewById(R.id.pay)).setText("兑换");
                findViewById(R.id.pay).setVisibility(View.VISIBLE);
                findViewById(R.id.refund).setVisibility(View.GONE);
            }else if(mStatus.contains("CONSUMING") && !mOrdType.equalsIgnoreCase("O")){
                findViewById(R.id.pay).setVisibility(View.GONE);
                findViewById(R.id.refund).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.pay).setVisibility(View.GONE);
                findViewById(R.id.refund).setVisibility(View.GONE);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Rows are built straight from the array by position; getItem returns null and getItemId
     * returns 0 for every row.
     */
    private void showList(final JSONArray products){
        final ListView list = (ListView)findViewById(R.id.products);
        list.setAdapter(new BaseAdapter() {
            LayoutInflater mInflater = LayoutInflater.from(DetailActivity.this);

            @SuppressLint("InflateParams")
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row still holds the previous row's text, so each view below is either
                // set or explicitly hidden. That is why the date line is toggled in both branches.
                if(convertView==null) convertView = mInflater.inflate(R.layout.listitem_order_detail_item, null);
                try {
                    JSONObject obj = products.getJSONObject(position);
                    set_tv(convertView, R.id.name, obj, "name");
                    if(mOrdType.equalsIgnoreCase("O")){
                        set_tv(convertView, R.id.price, obj.getInt("price")+"颗");
                    }else{
                        set_tv(convertView, R.id.price, String.format("￥%.2f", obj.getDouble("price")));
                    }
                    // count1 must be an integer; if it is missing, the exception leaves this row's
                    // status and date as they were.
                    set_tv(convertView, R.id.count, "x"+obj.getInt("count1"));
                    if(obj.has("statusName") && !obj.isNull("statusName")){
                        set_tv(convertView, R.id.status, obj, "statusName");
                    }else{
                        set_tv(convertView, R.id.status, mStatusName);
                    }
                    if(mOrdDate!=null && mOrdDate.length()>0) {
                        set_tv(convertView, R.id.date, "使用时间：" + mOrdDate);
                        set_visible(convertView, R.id.date, true);
                    }else{
                        set_visible(convertView, R.id.date, false);
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                return convertView;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                return products.length();
            }
        });
    }

    @SuppressLint("InflateParams")
    public void doRefund(View v){
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_service, null);
        final Dialog dialog = new Dialog(this, R.style.MyCustomDialog);
        content.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        content.findViewById(R.id.call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Actions.call(DetailActivity.this, "000-0000000");
            }
        });
        dialog.setTitle(null);
        dialog.setCancelable(true);
        dialog.setContentView(content);
        dialog.show();
    }

    public void doPay(View v){
        // Type O orders are redeemed directly. On success a fresh detail page is started for the
        // same order, so the new status and pay code show. This one returns RESULT_OK and
        // finishes. The waiting dialog is dismissed in both callbacks.
        if(mOrdType.equalsIgnoreCase("O")){
            final Dialog waiting = Utility.showWait(this);
            Bang.pay(LoginActivity.getUserId_2(), mOrdNo, mOrdType, new JsonInvoke.OnResultListener() {
                @Override
                public void onOK(JSONObject jso) {
                    ToastEx.makeText(DetailActivity.this, "支付成功，请查看兑换码！", Toast.LENGTH_SHORT).show();
                    Actions.startActivity(DetailActivity.this, DetailActivity.class, "orderType", mOrdType, "orderNo", mOrdNo);
                    setResult(RESULT_OK);
                    DetailActivity.this.finish();
                    waiting.dismiss();
                }

                @Override
                public void onNG(boolean netError, String msg) {
                    ToastEx.makeText(DetailActivity.this, "支付失败，请到订单列表重新支付！", Toast.LENGTH_SHORT).show();
                    waiting.dismiss();
                }
            });
        }else{
            final Dialog waiting = Utility.showWait(this);
            // The order is updated on the server before the payment screen opens, and that
            // screen's result comes back to onActivityResult under request code 100.
            Order.updateOrder(mOrdNo, new JsonInvoke.OnResultListener() {
                @Override
                public void onOK(JSONObject jso) {
                    Intent intent = new Intent(DetailActivity.this, WXPayEntryActivity.class);
                    intent.putExtra("ordType", mOrdType);
                    intent.putExtra("ordNo", mOrdNo);
                    intent.putExtra("forDetail", true);
                    startActivityForResult(intent, 100);
                    waiting.dismiss();
                }

                @Override
                public void onNG(boolean netError, String msg) {
                    ToastEx.makeText(DetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                    waiting.dismiss();
                }
            });
        }
    }
}
