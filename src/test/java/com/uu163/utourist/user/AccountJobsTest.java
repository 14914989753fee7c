/*
 * Drives the account's jobs from the 我的 tab, or from an action that needs a login: log in,
 * register, reset a password, edit the profile, log out, and apply to become a local friend and
 * then quit. Every test starts logged out. tab() opens a fresh MainActivity into the main field,
 * and next() builds whatever screen the given activity started last. SMS and captcha codes are
 * read from the server's codes map instead of being received. Results of screens started for
 * result are handed back by hand with receiveResult, because nothing delivers them between
 * activities built separately.
 */
package com.uu163.utourist.user;

import static com.uu163.utourist.TestBackend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.valrivio.common.utils.Utility;
import com.uu163.utourist.MainActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.TestBackend;
import com.uu163.utourist.friend.CityChoiceActivity;
import com.uu163.utourist.friend.FriendTalentFragment;
import com.uu163.utourist.friend.FriendUserFragment;
import com.uu163.utourist.self.ContactListActivity;

/** The account's jobs (issue 13), from the 我的 tab or a gated action, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * Set by tab() or directly by a test; next() and the gated-action checks read it.
	 */
	private MainActivity main;

	@Before public void loggedOut() throws Exception {
		TestBackend.start();
		TestBackend.logout();
	}

	@Test public void logInOnTheSelfTabAfterABlankFieldAndAWrongPassword() throws Exception {
		View self = tab(4);
		assertEquals(View.VISIBLE, self.findViewById(R.id.nologin).getVisibility());
		self.findViewById(R.id.login).performClick();
		LoginActivity login = next(main, LoginActivity.class);
		// The blank fields are checked on the screen in order, the user name first and then the
		// password.
		login.doLogin(null);
		assertEquals("请输入用户名！", ShadowToast.getTextOfLatestToast());
		type(login, R.id.user, "traveller");
		login.doLogin(null);
		assertEquals("请输入密码！", ShadowToast.getTextOfLatestToast());
		type(login, R.id.pwd, "654321");
		login.doLogin(null);
		toast("用户名或密码错误！");
		// A wrong password neither logs in nor closes the login screen.
		assertFalse(LoginActivity.hasLogin() || login.isFinishing());

		type(login, R.id.pwd, "123456");
		login.doLogin(null);
		assertTrue(await(login::isFinishing));
		// The already-open tab swaps to the logged-in panel once the login finishes, without main
		// being rebuilt.
		assertEquals(View.VISIBLE, self.findViewById(R.id.logined).getVisibility());
		assertEquals(View.GONE, self.findViewById(R.id.nologin).getVisibility());
		assertEquals("小游", text(self, R.id.user));
		assertEquals("会员号：101001", text(self, R.id.memberId));
	}

	@Test public void gatedActionWithoutSavedCredentialsGoesOnAfterTheLogin() throws Exception {
		// The traveller button needs a login; with no saved credentials it opens the login screen
		// first.
		tab(4).findViewById(R.id.traveller).performClick();
		LoginActivity login = next(main, LoginActivity.class);
		type(login, R.id.user, "traveller");
		type(login, R.id.pwd, "123456");
		login.doLogin(null);
		assertTrue(await(login::isFinishing));
		// After the login, the gated action goes on from main and opens the contact list.
		assertEquals(ContactListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** The credentials an earlier login saved; a wrong saved password opens the login screen. */
	@Test public void gatedActionWithSavedCredentialsLogsInSilently() throws Exception {
		// These are the preference keys the app reads for a silent login.
		saveCredentials("traveller", "123456");
		View self = tab(4);
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(0);
		// The mode button on tab 0 needs a login; the saved credentials log in silently, so the
		// action goes straight to its join question.
		main.findViewById(R.id.tab_message).findViewById(R.id.mode).performClick();
		assertTrue(await(() -> "是否加入当地朋友？".equals(alert())));
		// No login screen was started along the way.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		assertEquals(View.VISIBLE, self.findViewById(R.id.logined).getVisibility());
		assertEquals("小游", text(self, R.id.user));

		TestBackend.logout();
		saveCredentials("traveller", "654321");
		self.findViewById(R.id.traveller).performClick();
		// The silent login with the wrong password fails asynchronously, and only then is the
		// login screen started.
		assertTrue(await(() -> shadowOf(main).peekNextStartedActivity() != null));
		next(main, LoginActivity.class);
		assertFalse(LoginActivity.hasLogin());
	}

	@Test public void registerWithTheSmsCodeAfterAWrongOne() throws Exception {
		tab(4).findViewById(R.id.login).performClick();
		LoginActivity login = next(main, LoginActivity.class);
		login.doLogon(null);
		LogonActivity logon = next(login, LogonActivity.class);
		// The agreement text loads into a dialog asynchronously.
		logon.doProtocol(null);
		assertTrue(await(() -> dialog(R.id.tips) != null && text(dialog(R.id.tips), R.id.tips).startsWith("U客用户注册协议")));

		type(logon, R.id.user, "j13walker");
		type(logon, R.id.mobile, "13900001301");
		type(logon, R.id.pwd, "walk13");
		logon.doGetCode(null);
		// The server stores the registration code under "reg:" plus the mobile.
		assertTrue(await(() -> code("reg:13900001301") != null));
		assertTrue(await(() -> !logon.findViewById(R.id.getCode).isEnabled()));
		assertEquals("验证码已发送，请注意查收短信！", ShadowToast.getTextOfLatestToast());
		logon.doLogon(null);
		assertEquals("请输入验证码！", ShadowToast.getTextOfLatestToast());
		// This code is certain to be wrong, so the server rejects it and the screen stays open.
		type(logon, R.id.code, "1234567");
		logon.doLogon(null);
		toast("短信验证码错误！");
		assertFalse(logon.isFinishing());
		type(logon, R.id.code, code("reg:13900001301"));
		logon.doLogon(null);
		assertTrue(await(logon::isFinishing));
		assertEquals("注册成功！", ShadowToast.getTextOfLatestToast());

		// The login screen is still open underneath, so the new account logs in on it.
		type(login, R.id.user, "j13walker");
		type(login, R.id.pwd, "walk13");
		login.doLogin(null);
		assertTrue(await(LoginActivity::hasLogin));
	}

	@Test public void resetAForgottenPasswordInThreeStepsThenLogInWithIt() throws Exception {
		// register() leaves an account with the password 123456.
		register("j13forgot", "13900001302");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.doForgot(null);
		Forgot1Activity step1 = next(login, Forgot1Activity.class);
		ImageView image = (ImageView) step1.findViewById(R.id.netcode);
		// The captcha image loads from the server before anything can be typed against it.
		assertTrue(await(() -> image.getDrawable() != null));
		Drawable shown = image.getDrawable();
		type(step1, R.id.user, "j13forgot");
		type(step1, R.id.code, "12345");
		step1.doNext(null);
		toast("验证码错误！");
		// A failed check fetches a new captcha; the drawables are compared by identity.
		assertTrue("a new captcha", await(() -> image.getDrawable() != shown));
		// captcha() finds the newest captcha key and code() returns the answer stored with it.
		type(step1, R.id.code, code(captcha()));
		step1.doNext(null);
		assertTrue(await(() -> shadowOf(step1).peekNextStartedActivity() != null));

		Forgot2Activity step2 = next(step1, Forgot2Activity.class);
		// The second step shows the account's mobile masked.
		assertEquals("139****1302", text(step2, R.id.mobile));
		step2.doGetCode(null);
		// The reset code is stored under "pwd:" plus the account name.
		assertTrue(await(() -> code("pwd:j13forgot") != null));
		toast("验证码已发送至139****1302，请注意查收短信！");
		type(step2, R.id.code, code("pwd:j13forgot"));
		step2.doNext(null);
		assertTrue(await(() -> shadowOf(step2).peekNextStartedActivity() != null));

		Forgot3Activity step3 = next(step2, Forgot3Activity.class);
		type(step3, R.id.pwd, "fresh13");
		type(step3, R.id.repwd, "fresh31");
		step3.doSubmit(null);
		assertEquals("两次输入的密码不一致！", ShadowToast.getTextOfLatestToast());
		type(step3, R.id.repwd, "fresh13");
		step3.doSubmit(null);
		assertTrue(await(step3::isFinishing));
		assertEquals("找回密码成功，请使用新密码登录！", ShadowToast.getTextOfLatestToast());
		// each step closes on the next one's result
		shadowOf(step2).receiveResult(shadowOf(step2).getNextStartedActivityForResult().intent, shadowOf(step3).getResultCode(), null);
		// step1 closes only on the result step2 set when step2 itself finished on step3's result,
		// so the results are handed back in this order.
		shadowOf(step1).receiveResult(shadowOf(step1).getNextStartedActivityForResult().intent, shadowOf(step2).getResultCode(), null);
		assertTrue(step2.isFinishing() && step1.isFinishing());

		// A fresh login screen proves the new password works.
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.user, "j13forgot");
		type(login, R.id.pwd, "fresh13");
		login.doLogin(null);
		assertTrue(await(LoginActivity::hasLogin));
	}

	/**
	 * Each change shows on return, before the profile reloads, and stays after it. The camera,
	 * gallery and crop screens can't answer in this host: their results are handed in as they
	 * would come (the picked picture's Uri, then the cropped bitmap in "data").
	 */
	@Test public void profileShowsEachChangeAndAFailedAvatarSaveIsReported() throws Exception {
		register("j13profile", "13900001303");
		TestBackend.login("j13profile");
		tab(4).findViewById(R.id.avatar).performClick();
		// Tapping the avatar opens the profile; the controller is kept so it can be paused and
		// resumed later.
		ActivityController<AccountDetailActivity> screen = Robolectric.buildActivity(AccountDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		AccountDetailActivity detail = screen.get();
		assertTrue(await(() -> text(detail, R.id.name).equals("j13profile")));

		detail.doSexuality(null);
		// The female option in the dialog sets the label to 女.
		ShadowDialog.getLatestDialog().findViewById(R.id.female).performClick();
		assertTrue(await(() -> text(detail, R.id.sexuality).equals("女")));

		detail.doAge(null);
		assertTrue(await(() -> dialog(R.id.listView) != null));
		ListView ages = (ListView) dialog(R.id.listView);
		// The fourth age row's name is read from the list itself, so the test doesn't depend on
		// the server's wording.
		String age = ((JSONObject) ages.getItemAtPosition(3)).getString("catName");
		shadowOf(ages).performItemClick(3);
		assertTrue(await(() -> text(detail, R.id.age).equals(age)));

		detail.doCity(null);
		Intent cityRequest = shadowOf(detail).getNextStartedActivityForResult().intent;
		CityChoiceActivity city = Robolectric.buildActivity(CityChoiceActivity.class, cityRequest).setup().get();
		ListView cities = (ListView) city.findViewById(R.id.city_list);
		assertTrue(await(() -> cities.getAdapter() != null));
		// Rows without a name view are skipped; the row named 乐山 is clicked.
		for (int i = 0; i < cities.getCount(); i++) {
			View row = cities.getAdapter().getView(i, null, cities);
			if (row.findViewById(R.id.name) != null && text(row, R.id.name).equals("乐山")) cities.performItemClick(row, i, 0);
		}
		// The city screen's result is handed back by hand, with its data intent.
		shadowOf(detail).receiveResult(cityRequest, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
		assertTrue(await(() -> text(detail, R.id.city).equals("乐山")));

		// The returned good-at string is comma-joined, and the profile shows the same string.
		assertEquals("美食,摄影,历史", chooseGoodAt(detail, 4));
		assertEquals("美食,摄影,历史", text(detail, R.id.goodat));

		detail.doDesc(null);
		Intent descRequest = shadowOf(detail).getNextStartedActivityForResult().intent;
		AccountDescActivity desc = Robolectric.buildActivity(AccountDescActivity.class, descRequest).setup().get();
		type(desc, R.id.desc, "爱吃盐帮菜。");
		// doGoHome saves the text as the result and closes the screen.
		desc.doGoHome(null);
		assertTrue(await(desc::isFinishing));
		shadowOf(detail).receiveResult(descRequest, shadowOf(desc).getResultCode(), shadowOf(desc).getResultIntent());
		// The description is shown as soon as the result is handed back.
		assertEquals("爱吃盐帮菜。", text(detail, R.id.desc));

		detail.doAvatar(null);
		// The picker option starts an ACTION_PICK request for a result.
		ShadowDialog.getLatestDialog().findViewById(R.id.picker).performClick();
		Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A picked content Uri makes the profile start a crop request next.
		shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(detail).getNextStartedActivityForResult().intent;
		Bitmap picture = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		// The cropped bitmap arrives in "data" and is uploaded.
		shadowOf(detail).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		toast("上传头像成功！");
		JSONObject user = backend.Server.state.find("users", "account", "j13profile");
		// The server stores the avatar as an uploaded picture path.
		assertTrue(user.getString("avatar").contains("/pictures/upload-"));

		String[] shown = { "女", age, "乐山", "美食,摄影,历史", "爱吃盐帮菜。" };
		int[] labels = { R.id.sexuality, R.id.age, R.id.city, R.id.goodat, R.id.desc };
		// Blanking every label means any value shown after the reload must have come back from the
		// server.
		for (int label : labels) type(detail, label, "");
		screen.pause().resume();
		// After the reload, the login info's avatar URL matches the server's record.
		assertTrue(await(() -> user.optString("avatar").equals(LoginActivity.getUserInfo().optString("avatarUrl"))));
		assertTrue(await(() -> !text(detail, R.id.desc).isEmpty()));
		for (int i = 0; i < labels.length; i++) assertEquals(shown[i], text(detail, labels[i]));

		TestBackend.logout();
		// Once logged out, the same upload is refused and the profile reports the server's reason.
		shadowOf(detail).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		toast("用户不存在！");
	}

	@Test public void logOutShowsTheGuestPanelAndGatedActionsAskForALogin() throws Exception {
		TestBackend.login("laozhang");
		// The window controller is kept so main can be paused while the profile covers it and
		// resumed after the logout.
		ActivityController<MainActivity> window = Robolectric.buildActivity(MainActivity.class).setup();
		main = window.get();
		main.findViewById(R.id.tab_message).findViewById(R.id.mode).performClick();
		// With a local-friend login, the mode button switches tab 0 to FriendTalentFragment.
		assertTrue(await(() -> main.getSupportFragmentManager().findFragmentById(R.id.tab_message) instanceof FriendTalentFragment));
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(4);
		View self = main.findViewById(R.id.tab_self);
		assertTrue(await(() -> self.findViewById(R.id.avatar) != null));
		self.findViewById(R.id.avatar).performClick();
		window.pause();
		AccountDetailActivity detail = next(main, AccountDetailActivity.class);
		detail.doLogout(null);
		// doLogout finishes the profile and opens the login screen.
		assertTrue(detail.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		window.resume();

		// After the resume, main shows the guest side again, with tab 0 back on
		// FriendUserFragment.
		assertTrue(await(() -> main.getSupportFragmentManager().findFragmentById(R.id.tab_message) instanceof FriendUserFragment));
		assertEquals(View.VISIBLE, self.findViewById(R.id.nologin).getVisibility());
		assertEquals(View.GONE, self.findViewById(R.id.logined).getVisibility());
		// The orders button needs a login once logged out, so it opens the login screen.
		self.findViewById(R.id.orders).performClick();
		next(main, LoginActivity.class);
	}

	/** The server leaves an application under review; the back office's approval is set in its state. */
	@Test public void applyToBecomeALocalFriendThenQuit() throws Exception {
		register("j13friend", "13900001304");
		TestBackend.login("j13friend");
		View self = tab(4);
		// A user who is not yet a friend sees the join label.
		assertEquals("加入当地朋友", text(self, R.id.circle));
		self.findViewById(R.id.circle).performClick();
		ActivityController<AccountTaletActivity> screen = Robolectric.buildActivity(AccountTaletActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		AccountTaletActivity talent = screen.get();
		talent.doTalent(null);
		// Applying with no gender set is refused with a toast.
		assertEquals("请选择性别！", ShadowToast.getTextOfLatestToast());

		JSONObject user = backend.Server.state.find("users", "account", "j13friend");
		// The profile fields are written straight into the server's record so that the application
		// can pass.
		for (String[] field : new String[][] { { "gender", "男" }, { "ageDes", "90后" }, { "cityGuid", "7c1e0a52-4b1d-4f6e-9a10-000000000001" }, { "intro", "自贡通。" } }) {
			user.put(field[0], field[1]);
		}
		// The apply screen reloads the profile on resume.
		screen.pause().resume();
		assertTrue(await(() -> text(talent, R.id.desc).equals("自贡通。")));
		assertEquals("美食", chooseGoodAt(talent, 1));
		assertEquals("美食", text(talent, R.id.goodat));
		talent.doTalent(null);
		assertTrue(await(talent::isFinishing));
		assertEquals("恭喜，申请达人成功，请等待审核！", ShadowToast.getTextOfLatestToast());
		// The server leaves the application in checking.
		assertEquals("checking", user.getString("friendStatus"));
		assertEquals("达人审核中", text(self, R.id.circle));
		// While the application is checked, the label changes and the button is disabled.
		assertFalse(self.findViewById(R.id.circle).isEnabled());

		// Approval is set in the server record; logging in again picks up the new status.
		user.put("isFriend", true);
		user.put("friendStatus", "passed");
		TestBackend.logout();
		TestBackend.login("j13friend");
		// tab 0 on the local friend's side, then the quit on 我的 turns it back
		TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
		tabs.setCurrentTab(0);
		main.findViewById(R.id.tab_message).findViewById(R.id.mode).performClick();
		assertTrue(await(() -> main.getSupportFragmentManager().findFragmentById(R.id.tab_message) instanceof FriendTalentFragment));
		tabs.setCurrentTab(4);
		assertEquals("退出当地朋友", text(self, R.id.circle));
		self.findViewById(R.id.circle).performClick();
		// The quit asks for confirmation in a dialog, confirmed through its call button.
		ShadowDialog.getLatestDialog().findViewById(R.id.call).performClick();
		assertTrue(await(() -> text(self, R.id.circle).equals("加入当地朋友")));
		assertEquals("退出当地朋友成功！", ShadowToast.getTextOfLatestToast());
		// The quit clears the friend flag both on the server and in LoginActivity.isTalent.
		assertFalse(user.getBoolean("isFriend") || LoginActivity.isTalent());
		assertTrue(await(() -> main.getSupportFragmentManager().findFragmentById(R.id.tab_message) instanceof FriendUserFragment));

		tabs.setCurrentTab(0);
		main.findViewById(R.id.tab_message).findViewById(R.id.mode).performClick();
		// After quitting, the mode button asks the join question again.
		assertTrue(await(() -> "是否加入当地朋友？".equals(alert())));
	}

	/** Picks the first count good-at items on AccountGoodatActivity, saves, and hands its result back. */
	private static String chooseGoodAt(Activity profile, int count) throws Exception {
		// Both profile screens have a doGoodat, but they are called separately; any other activity
		// here would throw a ClassCastException.
		if (profile instanceof AccountDetailActivity) ((AccountDetailActivity) profile).doGoodat(null);
		else ((AccountTaletActivity) profile).doGoodat(null);
		Intent request = shadowOf(profile).getNextStartedActivityForResult().intent;
		AccountGoodatActivity goodat = Robolectric.buildActivity(AccountGoodatActivity.class, request).setup().get();
		GridView all = (GridView) goodat.findViewById(R.id.all);
		assertTrue(await(() -> all.getAdapter() != null));
		// Clicks positions 0 to count − 1 of the full item grid.
		for (int i = 0; i < count; i++) all.performItemClick(null, i, 0);
		goodat.doGoHome(null);
		assertTrue(await(goodat::isFinishing));
		shadowOf(profile).receiveResult(request, shadowOf(goodat).getResultCode(), shadowOf(goodat).getResultIntent());
		// Returns the "goodat" extra from the result the screen set.
		return shadowOf(goodat).getResultIntent().getStringExtra("goodat");
	}

	/** Opens the main window on a tab and returns that tab's view. */
	private View tab(int index) throws Exception {
		// Each call builds a new MainActivity and stores it in main.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(index);
		// The view ids follow the tab order 0 to 4, so any other index throws.
		int[] ids = { R.id.tab_message, R.id.tab_city, R.id.tab_bang, R.id.tab_shop, R.id.tab_self };
		View tab = main.findViewById(ids[index]);
		// A tab counts as ready once its content has been added.
		assertTrue(await(() -> ((android.view.ViewGroup) tab).getChildCount() > 0));
		return tab;
	}

	/** Registers on the registration screen with the code the server sent (password 123456). */
	private static void register(String account, String mobile) throws Exception {
		LogonActivity logon = Robolectric.buildActivity(LogonActivity.class).setup().get();
		type(logon, R.id.user, account);
		type(logon, R.id.mobile, mobile);
		type(logon, R.id.pwd, "123456");
		logon.doGetCode(null);
		// The registration code exists on the server only once the request has been handled.
		assertTrue(await(() -> code("reg:" + mobile) != null));
		type(logon, R.id.code, code("reg:" + mobile));
		logon.doLogon(null);
		assertTrue(await(logon::isFinishing));
	}

	private static void saveCredentials(String account, String password) {
		Utility.savePreference(RuntimeEnvironment.getApplication(), new String[] { "loginType", "username", "password" },
				new String[] { "uu163", account, password });
	}

	/** The screen the activity started last, of the given class, built from the intent it sent. */
	private static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails if the last started screen is of another class; with nothing started, getComponent
		// throws instead.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** A code the server sent and still waits for (SMS: reg:MOBILE, pwd:ACCOUNT; captcha:TAG). */
	private static String code(String key) {
		synchronized (backend.Server.state) {
			// Returns null while the server holds no code under that key.
			return backend.Server.state.codes.get(key);
		}
	}

	/** The key of the captcha the server made last. */
	private static String captcha() {
		String last = null;
		synchronized (backend.Server.state) {
			for (String key : backend.Server.state.codes.keySet()) {
				// Keys look like "captcha:c" plus a number; substring(9) skips that nine-character
				// prefix and compares the numbers, so captcha:c12 beats captcha:c9, which string
				// order would not. With no captcha keys, null is returned.
				if (key.startsWith("captcha:c") && (last == null || Integer.parseInt(key.substring(9)) > Integer.parseInt(last.substring(9)))) last = key;
			}
		}
		return last;
	}

	private static boolean await(BooleanSupplier condition) throws Exception {
		// Every wait in this class allows 10 s.
		return TestBackend.await(condition, 10000);
	}
}
