/*
 * Lets the user pick one companion from their trips and send them a chosen count from their
 * balance. loadData fetches two arrays, ongoing and finished. It builds a grid only for an array
 * that has entries, and hides the panel of an empty one. Both grids share mCheckedItem: tapping an
 * item toggles the selection and redraws both grids, so at most one item is selected across them.
 * onResume reloads the balance that doSubmit checks against. doSubmit sends the selected item's
 * answerId.
 */
package com.uu163.utourist.friend;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivio.common.sketch.Actions;
import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.Bang;
import com.uu163.utourist.api.Friend;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.self.BangRechargeActivity;
import com.uu163.utourist.user.LoginActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardActivity extends BaseActivity {
	/** 余额 */
	private int mBalance = 0;
	
	/** 正在进行中 */
	private JSONArray mNow = null;
	/**
	 * Stays null when the ongoing array is empty, which is why the click handlers check it before
	 * notifying.
	 */
	private BaseAdapter mNowAdapter = null;
	/** 已经结束 */
	private JSONArray mOver = null;
	private BaseAdapter mOverAdapter = null;
	/** 当前选中的项 */
	private JSONObject mCheckedItem = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_reward);
		setTitle("打赏");
		
		if (!LoginActivity.hasLogin()) {
			finish();
		} else {
			LoadIndicator.showLoading(this);
			loadData();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The balance loads on each return too, so a recharge made meanwhile counts.
		if (!isFinishing()) loadBalance();
	}
	
	/**
	 * 加载余额
	 */
	private void loadBalance() {
		// This placeholder text stays until the balance arrives. If the request fails it remains
		// and mBalance keeps its last value (0 at first, so doSubmit turns down every count as
		// insufficient).
		Sketch.set_tv(RewardActivity.this, R.id.balance, "    颗");
		// The balance request needs the user id that ensureLogin hands to its listener.
		LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener() {
			@Override
			public void onLogin(long userId) {
				Bang.getBalance(userId, new JsonInvoke.OnResultListener() {
					@Override
					public void onOK(JSONObject json) {
						try {
							// mBalance is the limit doSubmit enforces and the value passed to the
							// recharge screen.
							mBalance = json.getInt("balance");
							String html = "<font color=\"#fe9509\">"+mBalance+"</font>颗";
							((TextView)findViewById(R.id.balance)).setText(Html.fromHtml(html));
						} catch (Exception err) {
							err.printStackTrace();
						}
					}
					
					@Override
					public void onNG(boolean network,String reason) {
						// 获取余额失败时保持默认显示
					}
				});				
			}
		});
	}
	
	/**
	 * 正在消费的视图
	 */
	private void initNowListView() {
		// Called only from loadData, once mNow is known to be non-empty.
		GridView gv = (GridView)findViewById(R.id.now);
		mNowAdapter = new BaseAdapter() {
			LayoutInflater mInflater = LayoutInflater.from(RewardActivity.this);
			@SuppressLint("InflateParams")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.griditem_friend_feedback, null);
				}
				
				try {
					JSONObject item = mNow.getJSONObject(position);
					Sketch.set_tv(convertView, R.id.user, item, "nick");
					Sketch.set_niv(convertView, R.id.avatar, item, "avatar");
					if(mCheckedItem == item) {
						Sketch.set_iv(convertView, R.id.checked, R.drawable.complaint_checked);
					} else {
						Sketch.set_iv(convertView, R.id.checked, R.drawable.complaint_unchecked);
					}
					// When something is selected, every other avatar gets a color filter; a filter
					// of 0 clears it for the selected item or when nothing is selected.
					if(mCheckedItem != null && mCheckedItem != item) {
						((ImageView)convertView.findViewById(R.id.avatar)).setColorFilter(0xaa000000);
					} else {
						((ImageView)convertView.findViewById(R.id.avatar)).setColorFilter(0);
					}
				} catch (Exception err) {
					err.printStackTrace();
				}
				
				return convertView;
			}
			
			@Override
			public long getItemId(int position) {
				return 0;
			}
			
			@Override
			public Object getItem(int position) {
				Object item = null;
				try {
					// Out-of-range positions return null instead of throwing.
					if(mNow != null && mNow.length() > position) {
						item = mNow.get(position);
					}
				} catch (JSONException err) {
					err.printStackTrace();
				}
				return item;
			}
			
			@Override
			public int getCount() {
				return mNow == null ? 0 : mNow.length();
			}
		};
		gv.setAdapter(mNowAdapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping the selected item clears the selection. Both adapters redraw because the
				// selection may move from one grid to the other.
				JSONObject item = (JSONObject)parent.getAdapter().getItem(position);
				if(item == mCheckedItem) {
					mCheckedItem = null;
				} else {
					mCheckedItem = item;
				}
				if(mOverAdapter != null) {
					mOverAdapter.notifyDataSetChanged();
				}
				if(mNowAdapter != null) {
					mNowAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * 打赏结束的视图
	 */
	private void initOverListView() {
		GridView gv = (GridView)findViewById(R.id.over);
		mOverAdapter = new BaseAdapter() {
			LayoutInflater mInflater = LayoutInflater.from(RewardActivity.this);
			@SuppressLint("InflateParams")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.griditem_friend_feedback, null);
				}
				
				try {
					JSONObject item = mOver.getJSONObject(position);
					Sketch.set_tv(convertView, R.id.user, item, "nick");
					Sketch.set_niv(convertView, R.id.avatar, item, "avatar");
					if(mCheckedItem == item) {
						Sketch.set_iv(convertView, R.id.checked, R.drawable.complaint_checked);
					} else {
						Sketch.set_iv(convertView, R.id.checked, R.drawable.complaint_unchecked);
					}
					if(mCheckedItem != null && mCheckedItem != item) {
						((ImageView)convertView.findViewById(R.id.avatar)).setColorFilter(0xaa000000);
					} else {
						((ImageView)convertView.findViewById(R.id.avatar)).setColorFilter(0);
					}
				} catch (Exception err) {
					err.printStackTrace();
				}
				
				return convertView;
			}
			
			@Override
			public long getItemId(int position) {
				return 0;
			}
			
			@Override
			public Object getItem(int position) {
				Object item = null;
				try {
					if(mOver != null && mOver.length() > position) {
						item = mOver.get(position);
					}
				} catch (JSONException err) {
					err.printStackTrace();
				}
				return item;
			}
			
			@Override
			public int getCount() {
				return mOver == null ? 0 : mOver.length();
			}
		};
		gv.setAdapter(mOverAdapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject item = (JSONObject)parent.getAdapter().getItem(position);
				if(item == mCheckedItem) {
					mCheckedItem = null;
				} else {
					mCheckedItem = item;
				}
				if(mOverAdapter != null) {
					mOverAdapter.notifyDataSetChanged();
				}
				if(mNowAdapter != null) {
					mNowAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * 获得本人记录
	 */
	private void loadData() {
		Friend.listInvite(LoginActivity.getUserId_2(), true, new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject json) {
				try {
					// A missing array throws here; no grid is built, but the loading indicator is
					// still hidden after the catch.
					mNow = json.getJSONArray("consumingInvite");
					mOver = json.getJSONArray("finishedInvite");
					// With no records at all the activity closes, and the return skips the later
					// hideLoading call.
					if(mNow.length() < 1 && mOver.length() < 1) {
						ToastEx.makeText(RewardActivity.this, "您还没有伴游记录！", Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
					if(mNow.length() > 0) {
						initNowListView();
					} else {
						Sketch.set_visible(RewardActivity.this, R.id.now_panel, false);
					}
					if(mOver.length() > 0) {
						initOverListView();
					} else {
						Sketch.set_visible(RewardActivity.this, R.id.over_panel, false);
					}
				} catch (Exception err) {
					err.printStackTrace();
				}				
				LoadIndicator.hideLoading(RewardActivity.this);
			}
			
			@Override
			public void onNG(boolean network,String reason) {
				ToastEx.makeText(RewardActivity.this, reason, Toast.LENGTH_SHORT).show();
				LoadIndicator.hideLoading(RewardActivity.this);
			}
		});		
	}
	
	/**
	 * 进入【充值】
	 * @param v
	 */
	public void doRecharge(View v) {
		// The balance goes to the recharge screen as a string extra under "balance".
		Actions.startActivity(this, BangRechargeActivity.class, "balance", String.valueOf(mBalance));
	}
	
	/**
	 * 提交【打赏】
	 * @param v
	 */
	public void doSubmit(View v) {
		LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener() {
			@Override
			public void onLogin(long userId) {
				if (mCheckedItem == null) {
					ToastEx.makeText(RewardActivity.this, "请选择打赏对象！", Toast.LENGTH_SHORT).show();
				} else {
					// The count is read from the input field with 0 as the fallback. Example: with
					// mBalance 5, a count of 8 is refused as insufficient and a count of 3 is
					// sent.
					int count = Sketch.get_tvi(RewardActivity.this, R.id.count, 0);
					if (count < 1) {
						ToastEx.makeText(RewardActivity.this, "请输入打赏帮帮米数量！", Toast.LENGTH_SHORT).show();
					} else if (count > mBalance) {
						ToastEx.makeText(RewardActivity.this, "你的帮帮米数量不足，请充值！", Toast.LENGTH_SHORT).show();
					} else {
						try {
							// A selected item without "answerId" throws here, and no request is
							// sent.
							int answerId = mCheckedItem.getInt("answerId");
							Friend.reward(LoginActivity.getUserId_2(),answerId, count, new JsonInvoke.OnResultListener() {
								@Override
								public void onOK(JSONObject json) {
									try {
										// A non-null "reason" in a successful response is shown as
										// the message; in either branch the activity then finishes
										// through the call after the try.
										if(json.has("reason") && !json.isNull("reason")) {
											ToastEx.makeText(RewardActivity.this, json.getString("reason"), Toast.LENGTH_SHORT).show();
										} else {
											ToastEx.makeText(RewardActivity.this, "打赏成功！", Toast.LENGTH_SHORT).show();
											finish();
										}
									} catch (Exception err) {
										err.printStackTrace();
									}
									finish();
								}
								
								@Override
								public void onNG(boolean network,String reason) {
									// On failure the activity stays open with the selection and
									// count intact.
									ToastEx.makeText(RewardActivity.this, reason, Toast.LENGTH_SHORT).show();
								}
							});
						} catch (Exception err) {
							err.printStackTrace();
						}
					}
				}				
			}
		});
	}
}
