/*
 * Payment screen for one order, named by the ordType and ordNo extras: it loads the order to show
 * its title and total, then offers ICBC, UnionPay, Alipay and WeChat buttons. ICBC and UnionPay
 * report back through onActivityResult, Alipay through its listener, and WeChat through onResp
 * once the SDK's handleIntent is given each launching intent. Every success path ends in afterPay,
 * which returns RESULT_OK and, unless the screen was opened for detail, brings the order list to
 * the top. The order type and number read in onCreate feed every server call.
 */
package com.uu163.utourist.wxapi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivio.common.sketch.Dialogs;
import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.views.ToastEx;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.api.Order;
import com.uu163.utourist.order.Alipay;
import com.uu163.utourist.order.IcbcActivity;
import com.uu163.utourist.order.ListActivity;

import java.util.Locale;

import org.json.JSONObject;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {
	private static final String Weixin_AppId = "YOUR_WEIXIN_APP_ID";
	private String mOrderType = null;
	private String mOrderNo = null;
	private double mTotalFee = 0D;
	/**
	 * True when the caller opened this screen from an order's detail; afterPay then skips the
	 * order list and only returns RESULT_OK.
	 */
	private boolean mForDetail = false;
	private IWXAPI mWeixinAPI = null;
	/**
	 * UnionPay transaction number from the server; once set, later taps start the plugin without
	 * fetching again.
	 */
	private String mUPTn = null;
	/**
	 * Wait dialog shown while a WeChat payment is in progress.
	 */
	private Dialog mWeixinWaiting = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_pay);
        setTitle("订单支付");
        
		// The WeChat API is set up before the extras are read so handleIntent can route a WeChat
		// response intent to onResp.
		mWeixinAPI = WXAPIFactory.createWXAPI(this, Weixin_AppId);
        mWeixinAPI.handleIntent(getIntent(), this);
        
        // Missing extras make getExtras() return null and throw, which closes the screen.
        try {
	        mOrderType = getIntent().getExtras().getString("ordType");
	        mOrderNo = getIntent().getExtras().getString("ordNo");
	        mForDetail = getIntent().getBooleanExtra("forDetail", false);

	        loadData();
        } catch(Exception ex) {
        	ex.printStackTrace();
        	finish();
        }
    }
    private void afterPay() {
    	if (!mForDetail) {
    		Intent intent = new Intent(this, ListActivity.class);
    		// CLEAR_TOP removes activities above an existing order list, so back navigation does
    		// not return to this screen.
    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);
    	}
    	setResult(RESULT_OK);
    	finish();
    }
	/**
	 * Fills the name and price views. mTotalFee stays 0 until this succeeds, which the Alipay and
	 * WeChat buttons treat as unpayable. Any failure closes the screen.
	 */
	private void loadData() {
		LoadIndicator.showLoading(this);
		Order.getOrder(mOrderType, mOrderNo, new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject data) {
				try {
					JSONObject json = data.getJSONObject("order");
					mTotalFee = json.getDouble("totalFee");
					String name = "订单名称：" + json.getString("title");
					Sketch.set_tv(WXPayEntryActivity.this, R.id.name, name);
					// Price to two decimals in an orange font tag rendered through Html.fromHtml,
					// e.g. 12.5 shows ￥12.50.
					String html = String.format(Locale.CHINA, "订单总额：<font color=\"#ff9100\">￥%.2f</font>", mTotalFee);
					TextView tv = (TextView)findViewById(R.id.price);
					tv.setText(Html.fromHtml(html));
					
					LoadIndicator.hideLoading(WXPayEntryActivity.this);
				} catch(Exception ex) {
					ex.printStackTrace();
					finish();
				}
			}
			@Override
			public void onNG(boolean networkError, String reason) {
				ToastEx.makeText(WXPayEntryActivity.this, reason, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}
	/**
	 * The ICBC screen gets only the order number, and its result comes back through
	 * onActivityResult with request code 100.
	 */
	public void doPayIcbc(View view) {
		Intent intent = new Intent(this, IcbcActivity.class);
		Bundle b = new Bundle();
		b.putString("ordNo", mOrderNo);
		intent.putExtras(b);
		startActivityForResult(intent, 100);
	}
	/**
	 * Runs in two stages. While mUPTn is null, it fetches the tn in the background and then calls
	 * itself again. Once mUPTn is set, it goes straight to the UnionPay plugin. If the plugin is
	 * missing, it offers to install it; otherwise the plugin's pay result comes back through
	 * onActivityResult.
	 */
	public void doPayUP(View view) {
		if (mUPTn != null) {
			int ret = UPPayAssistEx.startPay(this, null, null, mUPTn, "00");
			if (ret == UPPayAssistEx.PLUGIN_NOT_FOUND) {
				Dialogs.showMessage(this, "银联支付",
						"您需要安装银联客户端才能进行支付，是否立即安装？", "是", "否",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								if (!UPPayAssistEx.installUPPayPlugin(WXPayEntryActivity.this)) {
									Log.e("payment", "install union pay failed.");
								}
							}
						},
						null
				);
			}
		} else {
			new AsyncTask<String, Void, JSONObject>() {
				private ProgressDialog mDialog = null;
				@Override
				protected void onPreExecute() {
					mDialog = ProgressDialog.show(WXPayEntryActivity.this, "正在加载", "系统正在处理您的请求...");
				}
				@Override
				protected JSONObject doInBackground(String... params) {
					String ordType = params[0];
					String ordNo = params[1];
					JSONObject result = Order.getTn(ordType, ordNo);
					return result;
				}
				@Override
				protected void onPostExecute(JSONObject json) {
					if (mDialog != null)
						mDialog.dismiss();
					String reason = null;
					
					try {
						// A null response or a result other than "ok" becomes a toast, using the
						// server's reason when present.
						if (json == null)
							reason = "未知错误！";
						else if (!json.getString("result").equalsIgnoreCase("ok")) {
							reason = json.optString("reason", null);
							if (reason == null)
								reason = "未知错误！";
						} else {
							mUPTn = json.getString("tn");
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						reason = ex.getMessage();
					}
					if (reason != null)
						ToastEx.makeText(WXPayEntryActivity.this, reason, Toast.LENGTH_SHORT).show();
					// Calls back into doPayUP, which now takes the mUPTn branch and starts the
					// plugin.
					if (mUPTn != null)
						doPayUP(null);
				}
			}.execute(new String[]{mOrderType, mOrderNo});
		}
	}
	/**
	 * requestCode is not checked, so ICBC and UnionPay results share this handler, keyed on the
	 * pay_result extra. Only "success" ends the flow; an unknown value shows an empty toast.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
            String msg = "";
            String str = data.getExtras().getString("pay_result");
            if (str.equalsIgnoreCase("success")) {
                msg = "支付成功！";
                afterPay();
            } else if (str.equalsIgnoreCase("fail")) {
                msg = "支付失败！";
            } else if (str.equalsIgnoreCase("cancel")) {
                msg = "用户取消了支付";
            }
            ToastEx.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
	}
	/**
	 * The server signs the order and returns a query string that Alipay.pay uses; its result
	 * chooses between afterPay and an error toast, with default texts when the message is empty.
	 */
	public void doPayAlipay(View view) {
		// A total below one cent, including the 0 left when loadData has not finished, closes the
		// screen.
		if (mTotalFee < 0.01D) {
			ToastEx.makeText(this, "此订单暂时无法支付", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		Order.signPayByRSA(mOrderNo, "", this, new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject data) {
				try {
					String queryString = data.getString("queryString");
					Alipay.pay(WXPayEntryActivity.this, queryString, new Alipay.AlipayListener() {
						@Override
						public void onResult(boolean success, String message) {
							if (success) {
								if (message == null || message.length() < 1)
									message = "支付成功";
								ToastEx.makeText(WXPayEntryActivity.this, message, Toast.LENGTH_SHORT).show();
								afterPay();
							} else {
								if (message == null || message.length() < 1)
									message = "支付失败";
								ToastEx.makeText(WXPayEntryActivity.this, message, Toast.LENGTH_LONG).show();
							}
						}
					});
				} catch(Exception ex) {
					ToastEx.makeText(WXPayEntryActivity.this, "支付错误", Toast.LENGTH_LONG).show();
				}
			}
			@Override
			public void onNG(boolean networkError, String reason) {
				ToastEx.makeText(WXPayEntryActivity.this, reason, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Builds a PayReq from the server's prepay fields and sends it to the WeChat app; the outcome
	 * arrives later in onResp.
	 */
	private void payWeixin(JSONObject json) {
        boolean bIsPaySupported = false;
        try {
        	// The installed WeChat must report at least this API level. Otherwise a toast is shown,
        	// the wait dialog is dismissed and no request is sent.
        	bIsPaySupported = mWeixinAPI.getWXAppSupportAPI() >= 0x22000001;
			
			if (!bIsPaySupported) {
	        	ToastEx.makeText(this, "当前微信版本不能支付！", Toast.LENGTH_SHORT).show();
		    	if (mWeixinWaiting != null)
		    		mWeixinWaiting.dismiss();
			} else {
				PayReq req = new PayReq();
				req.appId = json.getString("appid");
				req.partnerId = json.getString("partnerid");			// 商户号
				req.prepayId = json.getString("prepayid");				// 预支付交易会话ID
				req.nonceStr = json.getString("noncestr"); 	// 随机字符串
				req.timeStamp = json.getString("timestamp");				// 时间戳
				req.packageValue = json.getString("package");
				req.sign = json.getString("sign");						// 签名
				// Order type and number joined by ';' travel with the request.
				req.extData	= mOrderType + ";" + mOrderNo;
				
				mWeixinAPI.sendReq(req);
			}
        } catch (Exception ex) {
			// A missing JSON field lands here; the exception is logged and no request is sent.
			ex.printStackTrace();
        }
	}
	/**
	 * Requests WeChat prepay parameters for this order from the server and passes them to
	 * payWeixin.
	 */
	public void doPayWeixin(View view) {
		if (mTotalFee < 0.01D) {
			ToastEx.makeText(this, "此订单暂时无法支付", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
    	// This dialog is dismissed in onNG, in payWeixin when WeChat cannot pay, or when WeChat
    	// answers in onResp.
    	mWeixinWaiting = Utility.showWait(this);
		Order.weixinPay(mOrderType, mOrderNo, new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject data) {
				payWeixin(data);
			}
			@Override
			public void onNG(boolean networkError, String reason) {
				ToastEx.makeText(WXPayEntryActivity.this, reason, Toast.LENGTH_LONG).show();
		    	if (mWeixinWaiting != null)
		    		mWeixinWaiting.dismiss();
			}
		});
	}
	
	/**
	 * When WeChat returns to an existing instance, the new intent is stored and passed to
	 * handleIntent so onResp fires.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
        mWeixinAPI.handleIntent(intent, this);
	}
	
	/**
	 * Requests sent from WeChat are ignored.
	 */
	@Override
	public void onReq(BaseReq req) {
	}

	/**
	 * Used when WeChat's answer is neither success nor cancel. It asks the server for the order
	 * status: "PAYING" counts as failure, and any other status as success.
	 */
	private void checkResult() {
		final Dialog waitting = Utility.showWait(this, "正在确认支付结果……");
		Order.getOrder(mOrderType, mOrderNo, new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject data) {
				try {
					JSONObject order = data.getJSONObject("order");
					String result = order.getString("status");
					
					if (result.equalsIgnoreCase("PAYING")) {
						ToastEx.makeText(WXPayEntryActivity.this, "支付失败！", Toast.LENGTH_SHORT).show();
					} else {
						ToastEx.makeText(WXPayEntryActivity.this, "支付成功！", Toast.LENGTH_SHORT).show();
						afterPay();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Dismissed whether the status was read or the JSON failed to parse.
				waitting.dismiss();
			}
			@Override
			public void onNG(boolean networkError, String reason) {
				ToastEx.makeText(WXPayEntryActivity.this, reason, Toast.LENGTH_SHORT).show();
				waitting.dismiss();
			}
		});
	}
	@Override
	public void onResp(BaseResp resp) {
    	// Dismissed first so any WeChat response clears the wait started in doPayWeixin.
    	if (mWeixinWaiting != null)
    		mWeixinWaiting.dismiss();
    	
		// 5: pay-by-WeChat response
		if (resp.getType() == 5) {
			switch (resp.errCode) {
			case 0:
				ToastEx.makeText(this, "支付成功！", Toast.LENGTH_SHORT).show();
				afterPay();
				break;
			case -2:
				ToastEx.makeText(this, "支付取消！", Toast.LENGTH_SHORT).show();
				break;
			default:
				// Other codes are not taken as failure; the server's order status decides.
				checkResult();
				break;
			}
		}
	}
}
