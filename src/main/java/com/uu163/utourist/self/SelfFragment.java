/*
 * Renders the signed-in user's profile page and wires each menu entry to its screen. onCreateView
 * inflates the layout, installs every click handler through initAction and fills the profile
 * through initUser. initUser and checkNewMsg run again on every onResume and on every User data
 * change. Both the server replies and the avatar loader write into the same inflated view held in
 * mFragment. Most entries pass through LoginActivity.ensureLogin before opening their screen; the
 * avatar, login, service and about entries do not.
 */
package com.uu163.utourist.self;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.valrivio.common.sketch.Actions;
import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.AsyncImageLoader;
import com.valrivio.common.utils.AsyncImageLoader.ImageCallback;
import com.valrivio.common.utils.StrUtil;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.Application;
import com.uu163.utourist.BaseFragment;
import com.uu163.utourist.MainActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.JsonInvoke.OnResultListener;
import com.uu163.utourist.api.User;
import com.uu163.utourist.message.MessageListActivity;
import com.uu163.utourist.order.ListActivity;
import com.uu163.utourist.user.AccountDetailActivity;
import com.uu163.utourist.user.AccountTaletActivity;
import com.uu163.utourist.user.LoginActivity;

import org.json.JSONObject;

public class SelfFragment extends BaseFragment<MainActivity> {
	/**
	 * Root view inflated in onCreateView; every helper and async callback looks up its child views
	 * here, so it must be set before initAction, initUser or checkNewMsg run.
	 */
	private View mFragment = null;

	@Override
	public void dataChanged(ChangeType ct) {
		// Only the User change type refreshes this page; every other type is ignored.
		switch (ct) {
		case User:
			initUser();
			checkNewMsg();
			break;

		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated with attachToRoot false because the fragment framework attaches the returned
		// view itself.
		mFragment = inflater.inflate(R.layout.fragment_self, container, false);

		// Handlers are installed once per created view, while initUser runs here and again in
		// onResume and dataChanged.
		initAction();
		initUser();

		return mFragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The message check is asynchronous, so its icon update may arrive after initUser has
		// already redrawn the rest of the page.
		checkNewMsg();
		initUser();
	}

	/**
	 * Does nothing when signed out, so the message icon keeps whatever image it last showed.
	 */
	private void checkNewMsg() {
		if (LoginActivity.hasLogin()) {
			User.getNewMsgCount(LoginActivity.getUserId_2(),
					new OnResultListener() {

						@Override
						public void onOK(JSONObject joRslt) {
							try {
								int newMsgCount = joRslt.getInt("newMsgCount");
								// Picks the icon from the count: for example 3 shows
								// self_message_new and 0 shows self_message. A reply without
								// newMsgCount throws, is caught, and leaves the icon unchanged.
								if (newMsgCount > 0) {
									Sketch.set_ib(mFragment, R.id.message,
											R.drawable.self_message_new);
								} else {
									Sketch.set_ib(mFragment, R.id.message,
											R.drawable.self_message);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}

						// A failed request is ignored and the current icon stays.
						@Override
						public void onNG(boolean bNetError, String strReason) {
						}
					});
		}
	}

	/**
	 * Switches between the logged-in and logged-out view groups, then fills name, member number,
	 * avatar and the local-friend button from LoginActivity's cached user JSON.
	 */
	private void initUser() {
		if (LoginActivity.hasLogin()) {
			Sketch.set_visible(mFragment, R.id.logined, true);
			Sketch.set_visible(mFragment, R.id.nologin, false);

			JSONObject user = LoginActivity.getUserInfo();

			if (user != null) {
				// The default avatar is set before the async load so that a stale picture is not
				// shown while loading. If avatarUrl is missing, getString throws before the loader
				// is called and the default stays.
				try {
					((ImageView) mFragment.findViewById(R.id.avatar))
							.setImageResource(R.drawable.avatar_default);
					// The callback sets the bitmap on the avatar found in mFragment when the load
					// completes.
					AsyncImageLoader.theDefault().loadDrawable(mActivity,
							user.getString("avatarUrl"),
							new ImageCallback() {

								@Override
								public void onLoaded(Bitmap bm, String url,
										Object userdata) {

									((ImageView) mFragment
											.findViewById(R.id.avatar))
											.setImageBitmap(bm);
								}

								// A load error leaves the default avatar in place.
								@Override
								public void onError(Exception ex, String url,
										Object userdata) {
								}
							});
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Kept in its own try block so that a failure in the avatar section does not stop
				// the name and member number from being filled.
				try {
					String nickName = user.getString("nick");
					// A blank nick falls back to the account name. For example, nick "" with
					// account "abc" shows "abc".
					if (StrUtil.isBlank(nickName)) {
						nickName = user.getString("account");
					}
					// A missing uno throws and skips the name as well, since both are set after
					// this lookup.
					Sketch.set_tv(mFragment, R.id.memberId,
							"会员号：" + user.getString("uno"));
					Sketch.set_tv(mFragment, R.id.user, nickName);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// Three states for the circle button: talent means enabled with the exit label,
			// friendStatus "checking" in any letter case means disabled with the review label, and
			// anything else means enabled with the join label.
			if (LoginActivity.isTalent()) {
				Sketch.set_enable(mFragment, R.id.circle, true);
				Sketch.set_tv(mFragment, R.id.circle, "退出当地朋友");
			} else {
				// Any exception here, including a missing friendStatus key, is swallowed and
				// leaves the button as it was.
				try {
					if (user.getString("friendStatus").equalsIgnoreCase(
							"checking")) {
						Sketch.set_enable(mFragment, R.id.circle, false);
						Sketch.set_tv(mFragment, R.id.circle, "达人审核中");
					} else {
						Sketch.set_enable(mFragment, R.id.circle, true);
						Sketch.set_tv(mFragment, R.id.circle, "加入当地朋友");
					}
				} catch (Exception e) {}
			}
		} else {
			Sketch.set_visible(mFragment, R.id.logined, false);
			Sketch.set_visible(mFragment, R.id.nologin, true);
		}
	}

	/**
	 * The dialog layouts below are inflated with a null parent, because Dialog.setContentView
	 * attaches them.
	 */
	@SuppressLint("InflateParams")
	private void initAction() {
		// The avatar and login entries open their screens directly, without a login check.
		mFragment.findViewById(R.id.avatar).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mActivity,
								AccountDetailActivity.class);
						startActivity(intent);

						mActivity.overridePendingTransition(
								R.anim.push_right_in, R.anim.push_left_out);
					}
				});

		mFragment.findViewById(R.id.login).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mActivity,
								LoginActivity.class);
						startActivity(intent);

						mActivity.overridePendingTransition(
								R.anim.push_right_in, R.anim.push_left_out);
					}
				});
		// The circle button either asks to leave the local-friend role or opens the application
		// screen, based on LoginActivity.isTalent at the moment login is confirmed.
		mFragment.findViewById(R.id.circle).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// ensureLogin calls onLogin, possibly after a login flow, so the talent
						// check below sees the state after login.
						LoginActivity.ensureLogin(
								mActivity,
								new LoginActivity.OnLoginListener() {

									@Override
									public void onLogin(long lUserId) {
										// A talent must confirm in a dialog before the exit
										// request is sent.
										if (LoginActivity.isTalent()) {
											final View dialogView = LayoutInflater
													.from(mActivity)
													.inflate(
															R.layout.dialog_exit_talent,
															null);
											// A new Dialog is built on each click; the call
											// button's handler closes it before exitTalent starts
											// the request.
											final Dialog dialog = new Dialog(
													mActivity,
													R.style.MyCustomDialog);

											dialogView
													.findViewById(R.id.cancel)
													.setOnClickListener(
															new View.OnClickListener() {
																@Override
																public void onClick(
																		View v) {
																	dialog.dismiss();
																}
															});
											dialogView
													.findViewById(R.id.call)
													.setOnClickListener(
															new View.OnClickListener() {
																@Override
																public void onClick(
																		View v) {
																	dialog.dismiss();
																	// The dialog is dismissed before the request starts,
																	// so the wait dialog from exitTalent is the only one
																	// shown.
																	exitTalent(v);
																}
															});

											dialog.setTitle(null);
											dialog.setCancelable(true);
											dialog.setContentView(dialogView);
											dialog.show();
										} else {
											// A non-talent opens the application screen with the
											// same slide animation as the other entries.
											Actions.startActivity(mActivity,
													AccountTaletActivity.class);
											mActivity
													.overridePendingTransition(
															R.anim.push_right_in,
															R.anim.push_left_out);
										}
									}

									// Sends the exit request for the current user in the city the
									// Application holds, behind a wait dialog that both callbacks
									// close.
									private void exitTalent(View v) {

										final Dialog wait = Utility
												.showWait(mActivity);
										// The city comes from the Application object at the moment
										// of the request, not from the view.
										int cityId = ((Application) mActivity
												.getApplication()).getCityId();
										User.exitFriend(
												LoginActivity.getUserId_2(),
												cityId,
												new OnResultListener() {

													@Override
													public void onOK(
															JSONObject joRslt) {
														// The local talent flag, the button text and tab 0
														// (back to the traveller's side) are changed only
														// after the server accepts the exit. The button's
														// enabled state is not touched.
														LoginActivity
																.setIsTalent(false);
														mActivity
																.switchMode(false);
														Sketch.set_tv(
																mFragment,
																R.id.circle,
																"加入当地朋友");
														ToastEx.makeText(
																mActivity,
																"退出当地朋友成功！",
																Toast.LENGTH_SHORT)
																.show();
														wait.dismiss();
													}

													@Override
													public void onNG(
															boolean bNetError,
															String strReason) {
														// On failure the server's reason is shown and the
														// local talent state is left unchanged.
														ToastEx.makeText(
																mActivity,
																strReason,
																Toast.LENGTH_SHORT)
																.show();
														wait.dismiss();
													}
												});
									}
								});
					}
				});
		// Each remaining entry up to the service button follows one pattern: ensure login, then
		// start the target activity with the push-right-in and push-left-out animation.
		mFragment.findViewById(R.id.message).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						LoginActivity.ensureLogin(mActivity,
								new LoginActivity.OnLoginListener() {

									@Override
									public void onLogin(long lUserId) {
										Actions.startActivity(mActivity,
												MessageListActivity.class);
										mActivity
												.overridePendingTransition(
														R.anim.push_right_in,
														R.anim.push_left_out);
									}
								});
					}
				});
		mFragment.findViewById(R.id.orders).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						LoginActivity.ensureLogin(mActivity,
								new LoginActivity.OnLoginListener() {

									@Override
									public void onLogin(long lUserId) {
										Actions.startActivity(mActivity,
												ListActivity.class);
										mActivity
												.overridePendingTransition(
														R.anim.push_right_in,
														R.anim.push_left_out);
									}
								});
					}
				});
		mFragment.findViewById(R.id.bang).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						LoginActivity.ensureLogin(mActivity,
								new LoginActivity.OnLoginListener() {

									@Override
									public void onLogin(long lUserId) {
										Actions.startActivity(mActivity,
												BangListActivity.class);
										mActivity
												.overridePendingTransition(
														R.anim.push_right_in,
														R.anim.push_left_out);
									}
								});
					}
				});
		mFragment.findViewById(R.id.notes).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						LoginActivity.ensureLogin(mActivity,
								new LoginActivity.OnLoginListener() {

									@Override
									public void onLogin(long lUserId) {
										Actions.startActivity(mActivity,
												NotesListActivity.class);
										mActivity
												.overridePendingTransition(
														R.anim.push_right_in,
														R.anim.push_left_out);
									}
								});
					}
				});
		mFragment.findViewById(R.id.messages).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						LoginActivity.ensureLogin(mActivity,
								new LoginActivity.OnLoginListener() {

									@Override
									public void onLogin(long lUserId) {
										Actions.startActivity(mActivity,
												CastListActivity.class);
										mActivity
												.overridePendingTransition(
														R.anim.push_right_in,
														R.anim.push_left_out);
									}
								});
					}
				});
		mFragment.findViewById(R.id.account).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						LoginActivity.ensureLogin(mActivity,
								new LoginActivity.OnLoginListener() {

									@Override
									public void onLogin(long lUserId) {
										Actions.startActivity(mActivity,
												SecurityActivity.class);
										mActivity
												.overridePendingTransition(
														R.anim.push_right_in,
														R.anim.push_left_out);
									}
								});
					}
				});
		mFragment.findViewById(R.id.traveller).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LoginActivity.ensureLogin(mActivity,
								new LoginActivity.OnLoginListener() {

									@Override
									public void onLogin(long lUserId) {
										Actions.startActivity(mActivity,
												ContactListActivity.class);
										mActivity
												.overridePendingTransition(
														R.anim.push_right_in,
														R.anim.push_left_out);
									}
								});
					}
				});
		// The service entry needs no login; it shows a confirm dialog whose call button closes the
		// dialog and hands a fixed number to Actions.call.
		mFragment.findViewById(R.id.service).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						final View dialogView = LayoutInflater.from(mActivity)
								.inflate(R.layout.dialog_service, null);
						final Dialog dialog = new Dialog(mActivity,
								R.style.MyCustomDialog);

						dialogView.findViewById(R.id.cancel).setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
						dialogView.findViewById(R.id.call).setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
										// The dialog is dismissed before the call starts, so it
										// does not linger behind the dialer.
										Actions.call(mActivity, "0000-0000000");
									}
								});
						dialog.setTitle(null);
						dialog.setCancelable(true);
						dialog.setContentView(dialogView);
						dialog.show();
					}
				});
		// The about entry opens directly, with no login check.
		mFragment.findViewById(R.id.about).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mActivity,
								AboutActivity.class);
						startActivity(intent);

						mActivity.overridePendingTransition(
								R.anim.push_right_in, R.anim.push_left_out);
					}
				});
	}
}
