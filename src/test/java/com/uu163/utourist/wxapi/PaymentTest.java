/*
 * Drives the payment screen through each gateway against TestBackend, with a fresh recharge order
 * made before every test. The billing SDK classes expose static paid flags that a test sets before
 * paying, and unpaid() resets them after each test so a flag never carries into the next one. Each
 * test builds WXPayEntryActivity through payScreen(), which waits until the order has loaded. It
 * then calls the doPay handlers directly with a null view and waits through TestBackend.await for
 * the asynchronous outcome: a toast, a dialog, the screen finishing, or a started activity.
 */
package com.uu163.utourist.wxapi;

import static com.uu163.utourist.TestBackend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.alipay.android.app.sdk.AliPay;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;
import com.uu163.utourist.R;
import com.uu163.utourist.TestBackend;
import com.uu163.utourist.api.Bang;
import com.uu163.utourist.order.DetailActivity;
import com.uu163.utourist.order.IcbcActivity;
import com.uu163.utourist.order.ListActivity;
import com.uu163.utourist.order.OrderTest;

/**
 * The payment screen with its gateways, billing stand-ins that answer unpaid unless the test sets
 * them to pay, and ICBC e-pay, which the stand-in server refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	/**
	 * Set anew by rechargeOrder before each test; payScreen and OrderTest.detail read its ordNo,
	 * so neither may run before it is set.
	 */
	private JSONObject order;

	/**
	 * Logs out before logging in as traveller so no session from an earlier test remains, then
	 * creates the order every test pays.
	 */
	@Before public void rechargeOrder() throws Exception {
		TestBackend.start();
		TestBackend.logout();
		TestBackend.login("traveller");
		// The amount 5 is what the first test reads back as 订单总额：￥5.00.
		order = OrderTest.order(l -> Bang.recharge(1001, 5, l));
	}

	@After public void unpaid() {
		AliPay.paid = false;
		WXAPIFactory.paid = false;
		UPPayAssistEx.paid = false;
	}

	/**
	 * Each gateway is tried in turn on one screen, and each leaves its own toast or dialog before
	 * the next is tried.
	 */
	@Test public void gatewaysThatAnswerUnpaidLeaveTheOrderUnpaidAndSaySo() throws Exception {
		WXPayEntryActivity pay = payScreen();
		assertEquals("订单名称：充值帮帮米50颗", text(pay, R.id.name));
		assertEquals("订单总额：￥5.00", text(pay, R.id.price));
		pay.doPayAlipay(null);
		toast("支付宝不可用，订单未支付");
		pay.doPayWeixin(null);
		toast("支付失败！");
		pay.doPayUP(null);
		// the newest dialog is the loading one until the tn arrives
		assertTrue(TestBackend.await(() -> "您需要安装银联客户端才能进行支付，是否立即安装？".equals(alert()), 10000));
		// No gateway succeeded, so the screen must stay open and start nothing, and the server
		// must still report the order as 待支付.
		assertFalse(pay.isFinishing());
		assertNull(shadowOf(pay).getNextStartedActivity());
		DetailActivity detail = OrderTest.detail("R", order.getString("ordNo"));
		assertEquals("待支付", text(detail, R.id.status));
	}

	@Test public void aPaidGatewayOpensTheOrderListOrReturnsToTheDetail() throws Exception {
		AliPay.paid = true;
		WXPayEntryActivity alipay = payScreen();
		alipay.doPayAlipay(null);
		// Alipay's success ends the screen and opens the order list. getFlags is compared for
		// equality, so the list intent must carry FLAG_ACTIVITY_CLEAR_TOP and no other flag.
		assertTrue(TestBackend.await(alipay::isFinishing, 10000));
		Intent list = shadowOf(alipay).getNextStartedActivity();
		assertEquals(ListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, list.getFlags());

		// from the detail screen, as its pay button opens it: WeChat pays and the detail gets the result
		WXAPIFactory.paid = true;
		DetailActivity detail = OrderTest.detail("R", order.getString("ordNo"));
		// the host records every start in its for-result list too: clear what came before
		while (shadowOf(detail).getNextStartedActivityForResult() != null);
		detail.findViewById(R.id.pay).performClick();
		// The detail starts the payment screen some time after the click, hence the wait.
		assertTrue(TestBackend.await(() -> shadowOf(detail).peekNextStartedActivityForResult() != null, 10000));
		ShadowActivity.IntentForResult opened = shadowOf(detail).getNextStartedActivityForResult();
		// Removes the same start from the plain started-activity list so it cannot be mistaken for
		// a later one.
		shadowOf(detail).getNextStartedActivity();
		// Built from the intent the detail sent, so the screen gets the detail's extras rather
		// than payScreen's.
		WXPayEntryActivity weixin = Robolectric.buildActivity(WXPayEntryActivity.class, opened.intent).setup().get();
		assertTrue(TestBackend.await(() -> text(weixin, R.id.price).length() > 0, 10000));
		weixin.doPayWeixin(null);
		assertTrue(TestBackend.await(weixin::isFinishing, 10000));
		// When the screen is opened for a result, success returns RESULT_OK to the caller and
		// opens no order list, unlike the Alipay path above.
		assertNull(shadowOf(weixin).getNextStartedActivity());
		assertEquals(Activity.RESULT_OK, shadowOf(weixin).getResultCode());
		// The two activities were built separately, so the test hands the result to the detail
		// itself; the detail must then set RESULT_OK on its own result.
		shadowOf(detail).callOnActivityResult(opened.requestCode, Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
	}

	@Test public void unionPayWaitsForThePluginsResult() throws Exception {
		UPPayAssistEx.paid = true;
		WXPayEntryActivity pay = payScreen();
		pay.doPayUP(null);
		// the plugin starts once the tn arrives; the screen stays until the plugin hands back its result
		assertTrue(TestBackend.await(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
		assertFalse(pay.isFinishing());
		// The result is fed in synchronously, so finishing and starting the list must happen
		// inside onActivityResult, and they are checked without waiting.
		shadowOf(pay).callOnActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
		assertTrue(pay.isFinishing());
		assertEquals(ListActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
	}

	@Test public void icbcAsksForAMobileAndACardThenTheCodeAndShowsTheServersRefusal() throws Exception {
		WXPayEntryActivity pay = payScreen();
		pay.doPayIcbc(null);
		// doPayIcbc only starts IcbcActivity, so the test builds that activity from the started
		// intent to keep the order's extras.
		IcbcActivity icbc = Robolectric.buildActivity(IcbcActivity.class, shadowOf(pay).getNextStartedActivity()).setup().get();
		// With the phone field empty, the phone check fails before the card number is looked at.
		icbc.doNext(null);
		assertEquals("请输入合法的手机号码！", ShadowToast.getTextOfLatestToast());
		((EditText) icbc.findViewById(R.id.phone)).setText("13800000001");
		icbc.doNext(null);
		assertEquals("请输入合法卡号后6位或者工行昵称！", ShadowToast.getTextOfLatestToast());
		// A failed local check never reveals the code step.
		assertFalse(icbc.findViewById(R.id.submit_panel).isShown());
		((EditText) icbc.findViewById(R.id.cardNo)).setText("123456");
		icbc.doNext(null);
		// the code step opens only on the server's yes
		assertTrue(TestBackend.await(() -> icbc.findViewById(R.id.submit_panel).isShown(), 10000));
		icbc.doSubmit(null);
		assertEquals("请输入动态密码！", ShadowToast.getTextOfLatestToast());
		((EditText) icbc.findViewById(R.id.code)).setText("246810");
		icbc.doSubmit(null);
		// The refusal comes from the server, after both local checks pass, and the ICBC screen
		// stays open.
		toast("工行e支付暂不可用，订单未支付！");
		assertFalse(icbc.isFinishing());
	}

	/** The payment screen as the recharge, bus and scenic screens open it (not the detail), once loaded. */
	private WXPayEntryActivity payScreen() throws Exception {
		// Only ordType R and ordNo are passed.
		Intent intent = new Intent().putExtra("ordType", "R").putExtra("ordNo", order.getString("ordNo"));
		WXPayEntryActivity pay = Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
		// Returns only once the price text is filled, that is, once the order has loaded. After 10
		// s the assertion fails instead.
		assertTrue(TestBackend.await(() -> text(pay, R.id.price).length() > 0, 10000));
		return pay;
	}
}
