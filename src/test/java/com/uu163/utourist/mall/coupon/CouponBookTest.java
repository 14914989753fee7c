/*
 * Drives the coupon booking screen under Robolectric against the test backend, which each test
 * starts and leaves logged out. open builds the screen from a coupon passed in its intent. The
 * tests then pick an end date and a contact and submit, checking labels, toasts, started screens
 * and saved preferences. Login is switched on and off between steps so that submitting reaches
 * both its logged-out and its logged-in branch.
 */
package com.uu163.utourist.mall.coupon;

import static com.uu163.utourist.TestBackend.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.uu163.utourist.R;
import com.uu163.utourist.TestBackend;
import com.uu163.utourist.mall.scenic.ScenicTest;
import com.uu163.utourist.user.LoginActivity;
import com.valrivio.common.utils.Utility;

/** Buying a service card (coupon 901, 5 a day) for a range of days; no screen of the app starts this one. */
@RunWith(RobolectricTestRunner.class)
public class CouponBookTest {
	@Before public void startBackend() throws Exception {
		TestBackend.start();
		TestBackend.logout();
	}

	/**
	 * The coupon travels as a JSON string under the "coupon" extra, and the fee label and the
	 * total are taken from its price; a price of 0 is used below to reach the empty state.
	 */
	static CouponBookActivity open(double price) throws Exception {
		JSONObject coupon = new JSONObject().put("id", 901).put("detail", "<p>持卡在自贡的特约商家消费可享折扣和赠品，按天计费。</p>").put("price", price);
		return Robolectric.buildActivity(CouponBookActivity.class, new Intent().putExtra("coupon", coupon.toString())).setup().get();
	}

	@Test public void buyAServiceCardForSomeDays() throws Exception {
		CouponBookActivity book = open(5);
		assertEquals("￥5.00", text(book, R.id.price));
		Calendar end = Calendar.getInstance();
		end.add(Calendar.DAY_OF_MONTH, 3);
		book.doEndDate(null);
		ScenicTest.pickDate(end);
		assertEquals((end.get(Calendar.MONTH) + 1) + "月" + end.get(Calendar.DAY_OF_MONTH) + "日", text(book, R.id.endDate));
		// With an end date three days ahead and a price of 5, the total shown is 3 × 5 = ￥15.00.
		assertEquals("￥15.00", text(book, R.id.totalFee));

		// the contact comes from the frequent travellers
		TestBackend.login("traveller");
		book.doTravel(null);
		ScenicTest.pickTraveller(book);
		assertEquals("王小游", text(book, R.id.name));
		assertEquals("13800000001", text(book, R.id.mobile));
		// Being logged out when the pay button is pressed sends the user to the login screen
		// instead of paying.
		TestBackend.logout();
		book.findViewById(R.id.submitPay).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(book).getNextStartedActivity().getComponent().getClassName());
		// Logging in again lets the pending purchase finish, which the success toast and the
		// contact name kept in preferences show.
		TestBackend.login("traveller");
		toast("恭喜，购买特约服务卡成功！");
		assertEquals("王小游", Utility.readPreference(book, new String[] { "name" })[0]);
	}

	@Test public void noCardWithoutAPriceAndNoneForNoDays() throws Exception {
		CouponBookActivity free = open(0);
		assertEquals(View.VISIBLE, free.findViewById(R.id.nothing).getVisibility());
		assertEquals(View.GONE, free.findViewById(R.id.submit_panel).getVisibility());

		CouponBookActivity book = open(5);
		// With name and mobile still empty, submitting is refused with a toast.
		book.doSubmit(null);
		assertEquals("请输入联系人和手机号！", ShadowToast.getTextOfLatestToast());
		TestBackend.login("traveller");
		((TextView) book.findViewById(R.id.name)).setText("王小游");
		((TextView) book.findViewById(R.id.mobile)).setText("13800000001");
		book.doSubmit(null);
		// No end date was picked here, so the order is refused for an end date that is not after
		// the start date.
		toast("结束日期须晚于开始日期！");
	}
}
