/*
 * Shows one travel note, identified by the notesId extra, and lets the reader applaud it or reward
 * its author from a points balance. onCreate parks the reward panel just below the root view by
 * giving it a top margin equal to the root's height; doReward slides that margin to 0, and
 * doHideReward slides it back. mBalance stays -1 until a balance is fetched, and doReward uses it
 * together with the login state to decide whether to go through login first. After a successful
 * applaud or reward, the counts on screen are updated locally rather than reloaded.
 */
package com.uu163.utourist.city;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivio.common.sketch.Observers;
import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.views.MarginAnimation;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.Bang;
import com.uu163.utourist.api.City;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.user.LoginActivity;
import com.uu163.utourist.utils.Utils;

import org.json.JSONObject;

public class NotesActivity extends BaseActivity {

	private int mNotesId = 0;
	private String mNickName = "";
	/**
	 * -1 means the balance is unknown; doReward then routes through login and a balance fetch.
	 */
	private int mBalance = -1;
	private View mRewardPanel = null;
	private int mRootViewHeight = 0;
	/**
	 * The note poster's account, compared with the logged-in user so that nobody can reward their
	 * own note.
	 */
	private String mPostAccount = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_city_notes);
		setTitle("游记攻略");
		
		mRewardPanel = findViewById(R.id.reward_panel);
		Observers.observeLayout(findViewById(R.id.root_view), new Observers.OnLayoutChangedListener() {
			@Override
			public boolean onLayoutChanged(View v) {
				// Runs on each layout, so the panel's top margin tracks the root's height and
				// keeps the hidden panel just off the bottom edge.
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)mRewardPanel.getLayoutParams();
				mRootViewHeight = v.getHeight();
				lp.topMargin = mRootViewHeight;
				mRewardPanel.setLayoutParams(lp);
				return false;
			}
		});
		
		// Without a note id there is nothing to load, so the screen closes.
		if ( getIntent() == null || !getIntent().hasExtra("notesId") ) {
			finish();
			return;
		}
		
		mNotesId = getIntent().getExtras().getInt("notesId");
		loadData();
	}

	private void loadData() {
		LoadIndicator.showLoading(this);
		City.readNotes(mNotesId, new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject result) {
				showData(result);
				LoadIndicator.hideLoading(NotesActivity.this);
			}

			@Override
			public void onNG(boolean netError, String reason) {
				ToastEx.makeText(NotesActivity.this, reason, Toast.LENGTH_SHORT).show();
				// A failed load closes the screen instead of leaving it empty.
				finish();
			}
		});
		
		// The balance is fetched only for a logged-in user and runs in parallel with readNotes, so
		// mNickName may still be empty here; showData sets the label again.
		if ( LoginActivity.hasLogin() ) {
			Bang.getBalance(LoginActivity.getUserId_2(), new JsonInvoke.OnResultListener() {
				@Override
				public void onOK(JSONObject result) {
					try {
						mBalance = result.getInt("balance");
						((TextView)findViewById(R.id.reward_user)).setText("送米对象：" + mNickName);
						((TextView)findViewById(R.id.reward_total)).setText(String.valueOf(mBalance));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				@Override
				public void onNG(boolean netError, String reason) {
					// Nothing to do!
				}
			});
		}
	}

	private void showData(JSONObject result) {
		try {
			mNickName = result.getString("nick");
			((TextView)findViewById(R.id.reward_user)).setText("送米对象：" + mNickName);
			Sketch.set_tv(this, R.id.title, result.getString("title"));
			Sketch.set_tv(this, R.id.user, mNickName);
			Sketch.set_tv(this, R.id.date, result.getString("updateTime"));
			Sketch.set_civ(this, R.id.avatar, result.getString("avatar"));
			Sketch.set_tv(this, R.id.applaud, result.getString("pro"));
			Sketch.set_tv(this, R.id.reward, result.getString("bbm"));
			mPostAccount = result.getString("account");
			
			// The note's HTML is shown with JavaScript disabled and no base URL, so it cannot
			// resolve relative links.
			WebView web = (WebView)findViewById(R.id.content);
			WebSettings settings = web.getSettings();
			settings.setJavaScriptEnabled(false);
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(false);
			web.loadDataWithBaseURL(null, Utils.adjustHtml(this, 20, result.getString("content")), "text/html", "utf-8", null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void doApplaud(View v) {
		final Dialog wait = Utility.showWait(this);
		
		City.applaudNotes(mNotesId, new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject result) {
				ToastEx.makeText(NotesActivity.this, "点赞成功！", Toast.LENGTH_SHORT).show();
				// Reads the shown count as an integer, defaulting to 0, and adds one: "12" becomes
				// "13".
				int applaud = Sketch.get_tvi(NotesActivity.this, R.id.applaud, 0);
				Sketch.set_tv(NotesActivity.this, R.id.applaud, String.valueOf(applaud + 1));
				wait.dismiss();
			}

			@Override
			public void onNG(boolean netError, String reason) {
				ToastEx.makeText(NotesActivity.this, reason, Toast.LENGTH_SHORT).show();
				wait.dismiss();
			}
		});
	}
	
	public void doReward(View v) {
		// A user who is not logged in or has no known balance goes through login, which fetches
		// the balance. After it arrives, the recursive call reaches the branches below.
		if ( mBalance == -1 || !LoginActivity.hasLogin() ) {
			LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener() {
				@Override
				public void onLogin(long userId) {
					// The self-reward check runs before the balance fetch, so a poster who logs in
					// here is stopped at once.
					if ( mPostAccount != null && mPostAccount.equals(LoginActivity.getUser_2()) ) {
						ToastEx.makeText(NotesActivity.this, "不能给自己打赏！", Toast.LENGTH_SHORT).show();
					} else {
						final Dialog wait = Utility.showWait(NotesActivity.this);
						Bang.getBalance(userId, new JsonInvoke.OnResultListener() {
							@Override
							public void onOK(JSONObject result) {
								wait.dismiss();
								try {
									mBalance = result.getInt("balance");
									((TextView)findViewById(R.id.reward_user)).setText("送米对象：" + mNickName);
									((TextView)findViewById(R.id.reward_total)).setText(String.valueOf(mBalance));
									
									// 循环调用，此时doReward()应该能够查到已经登录了！
									doReward(null);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}

							@Override
							public void onNG(boolean netError, String reason) {
								ToastEx.makeText(NotesActivity.this, "获取信息失败！", Toast.LENGTH_SHORT).show();
								wait.dismiss();
							}
						});
					}
				}
			});
		} else if ( mPostAccount != null && mPostAccount.equals(LoginActivity.getUser_2()) ) {
			ToastEx.makeText(NotesActivity.this, "不能给自己打赏！", Toast.LENGTH_SHORT).show();
		} else {
			// Slides the panel's top margin from its parked value to 0 over 300 ms, bringing it
			// into view.
			MarginAnimation anim = new MarginAnimation(mRewardPanel, MarginAnimation.Margin.Top, 0, 300);
			mRewardPanel.startAnimation(anim);
		}
	}
	
	public void doHideReward(View v) {
		// Restores the parked margin captured on layout, sliding the panel back below the root
		// view.
		MarginAnimation anim = new MarginAnimation(mRewardPanel, MarginAnimation.Margin.Top, mRootViewHeight, 300);
		mRewardPanel.startAnimation(anim);
		Utility.hideSoftKeyboard(this);
	}
	
	public void doSubmitReward(View v) {
		// A blank or non-numeric entry reads as 0, and it is rejected together with any count
		// below 1.
		final int count = Sketch.get_tvi((TextView)findViewById(R.id.reward_count), 0);
		if ( count < 1 ) {
			ToastEx.makeText(this, "请输入送米数量！", Toast.LENGTH_SHORT).show();
		} else {
			Utility.hideSoftKeyboard(this);
			City.rewardNotes(LoginActivity.getUserId_2(), mNotesId, count, new JsonInvoke.OnResultListener() {
				@Override
				public void onOK(JSONObject result) {
					ToastEx.makeText(NotesActivity.this, "打赏成功！", Toast.LENGTH_SHORT).show();
					int bbm = Sketch.get_tvi(NotesActivity.this, R.id.reward, 0);
					// The shown reward total grows by the sent amount, and the balance drops by
					// it: a total of 5 with a count of 3 becomes 8, and a balance of 10 becomes 7.
					Sketch.set_tv(NotesActivity.this, R.id.reward, String.valueOf(count + bbm));
					mBalance -= count;
					Sketch.set_tv(NotesActivity.this, R.id.reward_total, String.valueOf(mBalance));
					Sketch.set_tv(NotesActivity.this, R.id.reward_count, "");
				}

				@Override
				public void onNG(boolean netError, String reason) {
					ToastEx.makeText(NotesActivity.this, reason, Toast.LENGTH_SHORT).show();
				}
			});
			// The panel closes as soon as the request is sent; on failure only the toast reports
			// it, and the typed count stays in the field.
			doHideReward(v);
		}
	}
	
}
