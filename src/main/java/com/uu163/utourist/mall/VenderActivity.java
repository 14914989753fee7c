/*
 * Shows one vendor's details. onCreate takes the vendor id and the like and dislike counts from
 * the intent, then requests the vendor record and fills the screen from the returned JSON.
 * showData keeps the record and some of its fields, and the address, call and detail handlers read
 * them later, so these handlers act only on data from a successful load. The like and dislike
 * handlers first ensure a logged-in user, send the remark with that user's id and then show the
 * count the server returns.
 */
package com.uu163.utourist.mall;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.valrivio.common.sketch.Actions;
import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.StrUtil;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.api.Mall;
import com.uu163.utourist.user.LoginActivity;
import com.uu163.utourist.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation") public class VenderActivity extends BaseActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_vender);
        setTitle("商家详情");
        //参数处理
        if (!getIntent().hasExtra("vendorId")) {
            finish();
            return;
        }

        mVendorId = getIntent().getExtras().getInt("vendorId");
        mGoodCount = getIntent().getExtras().getInt("goodCount");
        mBadCount = getIntent().getExtras().getInt("badCount");

        //获取数据
        loadData();
    }

    //获取数据
    private void loadData() {
        LoadIndicator.showLoading(this);
        // The loading indicator is hidden on both outcomes. On failure the reason is toasted and
        // every record field stays null.
        Mall.getVendor(mVendorId, new JsonInvoke.OnResultListener() {
            @Override public void onOK(JSONObject result) {
                showData(result);
                LoadIndicator.hideLoading(VenderActivity.this);
            }

            @Override public void onNG(boolean netError, String reason) {
                LoadIndicator.hideLoading(VenderActivity.this);
                ToastEx.makeText(VenderActivity.this, reason, Toast.LENGTH_SHORT).show();
            }
        });
    }

    //显示数据部分
    private void showData(JSONObject result) {
        try {
            // The record is stored before any key is read, so doAddress can still use it if a
            // later key is missing. A missing key or wrong type throws and is caught, leaving
            // later fields unset: for example, without "tel", mTelephone stays null and doCall
            // does nothing.
            mVender = result;
            //整条信息
            Sketch.set_tv(this, R.id.name, result, "name");
            // Formats the price to two decimals with a currency sign, so 35.5 shows as "￥35.50".
            Sketch.set_tv(this, R.id.avgPrice,
                    String.format("￥%.2f", result.getDouble("avgPrice")));
            // The like and dislike counts shown here come from the intent, not from the record.
            Sketch.set_tv(this, R.id.ding, String.valueOf(mGoodCount));
            Sketch.set_tv(this, R.id.cai, String.valueOf(mBadCount));

            //图像
            Sketch.set_niv(this, R.id.image, result.getString("figureUrl"));

            //文字信息
            Sketch.set_tv(this, R.id.address, "地址：" + result.getString("addr"));

            //给周边系列辅助信息赋值
            showHtml(R.id.special, result, "specialDetail");
            showHtml(R.id.ensue, result, "ensureDetail");
            showHtml(R.id.coupon, result, "couponDetail");

            //商家简介
            mDetail = result.getString("detail");
            mTelephone = result.getString("tel");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the HTML string stored under key into the given WebView, after passing it through
     * Utils.adjustHtml. JavaScript is off, and there is no base URL for resolving relative links.
     * A missing key throws to showData.
     */
    private void showHtml(int resId, JSONObject result, String key) throws JSONException {
        WebView web = (WebView) findViewById(resId);
        //设置WebView属性
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(false);
        web.loadDataWithBaseURL(null, Utils.adjustHtml(this, 10, result.getString(key)), "text/html", "utf-8", null);
    }

    //点赞
    public void doDing(View v) {
        // The remark is sent only from the login callback. On success the server's goodCount
        // replaces both the local count and the displayed one.
        LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener() {
            @Override public void onLogin(long userId) {
                final Dialog waiting = Utility.showWait(VenderActivity.this);
                Mall.remarkVendor(userId, mVendorId, "Good", new JsonInvoke.OnResultListener() {

                    @Override public void onOK(JSONObject result) {
                        try {
                            mGoodCount = result.getInt("goodCount");
                            ToastEx.makeText(VenderActivity.this, "操作成功！", Toast.LENGTH_SHORT).show();
                            Sketch.set_tv(VenderActivity.this, R.id.ding, String.valueOf(mGoodCount));
                            waiting.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override public void onNG(boolean netError, String reason) {
                        ToastEx.makeText(VenderActivity.this, reason, Toast.LENGTH_SHORT).show();
                        waiting.dismiss();
                    }

                });
            }
        });
    }

    //吐槽
    public void doCai(View v) {
        LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener() {
            @Override public void onLogin(long userId) {
                final Dialog waiting = Utility.showWait(VenderActivity.this);
                // Same flow as doDing, but it sends "Bad" and updates badCount and the cai view.
                Mall.remarkVendor(userId, mVendorId, "Bad", new JsonInvoke.OnResultListener() {

                    @Override public void onOK(JSONObject result) {
                        try {
                            mBadCount = result.getInt("badCount");
                            ToastEx.makeText(VenderActivity.this, "操作成功！", Toast.LENGTH_SHORT).show();
                            Sketch.set_tv(VenderActivity.this, R.id.cai, String.valueOf(mBadCount));
                            waiting.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override public void onNG(boolean netError, String reason) {
                        ToastEx.makeText(VenderActivity.this, reason, Toast.LENGTH_SHORT).show();
                        waiting.dismiss();
                    }

                });
            }
        });
    }

    //地址UI交互
    public void doAddress(View v) {
        try {
            if (mVender.has("coordination")) {
                // "coordination" holds longitude then latitude, comma-separated: "121.47,31.23"
                // gives longitude 121.47 and latitude 31.23. Any other part count shows the
                // no-location toast. A non-numeric part, or a null record after a failed load,
                // throws and is caught, so the tap does nothing.
                String[] coord = mVender.getString("coordination").split(",");
                if (coord.length == 2) {
                    Intent intent = new Intent(VenderActivity.this, VenderAddressActivity.class);
                    intent.putExtra("name", mVender.getString("name"));
                    intent.putExtra("address", mVender.getString("addr"));

                    double latitude = Double.valueOf(coord[1]);
                    double longitude = Double.valueOf(coord[0]);

                    intent.putExtra("latitude", latitude);
                    intent.putExtra("longitude", longitude);

                    startActivity(intent);
                } else {
                    ToastEx.makeText(VenderActivity.this, "暂无位置信息", Toast.LENGTH_SHORT).show();
                }
            } else {
                ToastEx.makeText(VenderActivity.this, "暂无位置信息", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //拨打电话
    public void doCall(View v) {
        // Dials only when the record gave a non-blank number.
        if (!StrUtil.isBlank(mTelephone)) {
            Actions.dial(this, mTelephone);
        }
    }

    //商家简介
    public void doDetail(View v) {
        Intent intent = new Intent(VenderActivity.this, VenderDetailActivity.class);
        intent.putExtra("detail", mDetail);
        startActivity(intent);
    }

    /**
     * The whole vendor record, set by showData. mDetail and mTelephone are copied from it, while
     * the id and counts come from the intent; the counts are then updated by remark responses.
     */
    private JSONObject mVender = null;

    private String mDetail = null;
    private String mTelephone = null;

    private int mVendorId = 0;
    private int mGoodCount = 0;
    private int mBadCount = 0;
}
