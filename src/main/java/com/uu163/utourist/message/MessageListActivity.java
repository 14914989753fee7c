/*
 * Lists the user's messages page by page in a pull-to-refresh list, opens one in
 * MessageDetailActivity, and lets the user check messages to mark them read or delete them. The
 * JSON objects in mMessages are the shared state: the adapter draws them, edit-mode taps write a
 * "checked" flag into them, and server callbacks set "read" on them or remove them before
 * notifying the adapter. loadData resets paging and then calls loadMore. loadMore raises
 * mPageIndex before each request and lowers it again if the request fails. doGoHome toggles edit
 * mode and relabels the goRight view.
 */
package com.uu163.utourist.message;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivio.common.sketch.Actions;
import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.listview.JsonPresentAdapter;
import com.valrivio.uiparts.pullable.PullToRefreshLayout;
import com.valrivio.uiparts.pullable.PullableListView;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.api.Message;
import com.uu163.utourist.api.User;
import com.uu163.utourist.user.LoginActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListActivity extends BaseActivity {

	/**
	 * When true, rows show checkboxes and a tap toggles "checked" instead of opening the detail
	 * screen.
	 */
	private boolean mEditing = false;
	private BaseAdapter mAdapter = null;
	/**
	 * Holds the message objects exactly as the server sent them, later changed in place with
	 * "checked" and "read" keys.
	 */
	private ArrayList<JSONObject> mMessages = new ArrayList<JSONObject>();
	private PullToRefreshLayout mPullable = null;
	/**
	 * Last page requested: 0 means nothing is loaded yet, so the first loadMore asks for page 1.
	 */
	private int mPageIndex = 0;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_message_list);

		setTitle("消息", "编辑");

		initListView();

		// Either callback in loadMore hides this indicator again.
		LoadIndicator.showLoading(this);
		loadData();

		Sketch.set_visible(this, R.id.edit_panel, false);

		if (LoginActivity.hasLogin()) {
			// The null listener means the result of clearing the new-message count is ignored.
			User.clearNewMsgCount(LoginActivity.getUserId_2(), null);
		}
	}

	public void doRefresh(View view) {
		mPullable.autoRefresh();
	}

	private void initListView() {
		mPullable = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		PullableListView listView = (PullableListView) findViewById(R.id.listView);
		// "title" and "time" map to R.id.title and R.id.date, each with an empty-string default.
		// The remaining fields are filled in afterFillConvertView.
		mAdapter = new JsonPresentAdapter(this, mMessages, R.layout.listitem_self_message_item, new int[] {
				R.id.title, R.id.date }, new String[] { "title", "time" }, new Object[] { "", "" }) {

			@Override
			protected void afterFillConvertView(View convertView, JSONObject item) {
				// Checkbox visibility is set on every bind, so a single notifyDataSetChanged after
				// toggling mEditing updates all rows.
				Sketch.set_visible(convertView, R.id.checked, mEditing);

				try {
					boolean read = item.getBoolean("read");
					String content = item.getString("content");
					((TextView) convertView.findViewById(R.id.content)).setText(Html.fromHtml(content));
					Sketch.set_iv(convertView, R.id.status, read ? R.drawable.message_read : R.drawable.message_unread);
					// Recycled rows keep their old checkbox state, so messages without a "checked"
					// key must be reset to unchecked explicitly.
					if (item.has("checked")) {
						Sketch.set_cb(convertView, R.id.checked, item.getBoolean("checked"));
					} else {
						Sketch.set_cb(convertView, R.id.checked, false);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			};
		};
		listView.setAdapter(mAdapter);
		listView.setupAutoLoad(mPullable);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				try {
					final JSONObject message = (JSONObject) parent.getAdapter().getItem(position);
					// In edit mode the flag is stored on the message object and the checkbox is
					// updated directly, without redrawing the list.
					if (mEditing) {
						if (message.has("checked") && message.getBoolean("checked")) {
							message.put("checked", false);
							Sketch.set_cb(view, R.id.checked, false);
						} else {
							message.put("checked", true);
							Sketch.set_cb(view, R.id.checked, true);
						}
					} else {
						// The detail screen gets the whole message serialized. Marking it read on
						// the server runs separately, and a failure is ignored, so the row stays
						// unread locally.
						Actions.startActivity(MessageListActivity.this, MessageDetailActivity.class, "message",
								message.toString());

						ArrayList<Integer> idList = new ArrayList<Integer>();
						idList.add(message.getInt("id"));

						Message.read(LoginActivity.getUserId_2(), idList, new JsonInvoke.OnResultListener() {
							@Override
							public void onOK(JSONObject json) {
								try {
									message.put("read", true);
									mAdapter.notifyDataSetChanged();
								} catch (final JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onNG(boolean netError, String reason) {
							}
						});
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		// Pulling down reloads from page 1; pulling up appends the next page.
		mPullable.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
				loadData();
			}

			@Override
			public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
				loadMore();
			}
		});
	}

	private void loadData() {
		mPageIndex = 0;
		mMessages.clear();
		// The list is cleared and redrawn before the request, so old rows disappear at once.
		mAdapter.notifyDataSetChanged();
		loadMore();
	}

	private void loadMore() {
		// Pre-increment: after page 2 has loaded mPageIndex is 2 and this asks for page 3. If that
		// fails, onNG lowers it back to 2, so a retry asks for page 3 again.
		Message.list(LoginActivity.getUserId_2(), ++mPageIndex, new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(final JSONObject json) {
				try {
					int maxPage = json.getInt("maxPage");
					// With maxPage 3, a value of 3 disables loading more, while 2 still allows it.
					if (maxPage <= mPageIndex) {
						mPullable.setAllowLoadmore(false);
					} else {
						mPullable.setAllowLoadmore(true);
					}

					// New rows are appended after the existing ones in server order.
					JSONArray arr = json.getJSONArray("msgList");
					for (int i = 0; i < arr.length(); i++) {
						mMessages.add(arr.getJSONObject(i));
					}
					mAdapter.notifyDataSetChanged();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// 0: success
				mPullable.refreshFinish(0);
				mPullable.loadmoreFinish(0);
				LoadIndicator.hideLoading(MessageListActivity.this);
			}

			@Override
			public void onNG(final boolean netError, final String reason) {
				ToastEx.makeText(MessageListActivity.this, reason, Toast.LENGTH_SHORT).show();
				mPageIndex--;
				// 1: failure
				mPullable.refreshFinish(1);
				mPullable.loadmoreFinish(1);
				LoadIndicator.hideLoading(MessageListActivity.this);
			}
		});
	}

	@Override
	public void doGoHome(final View v) {
		// Leaving edit mode does not clear the "checked" flags, so earlier choices show again on
		// the next entry.
		mEditing = !mEditing;
		Sketch.set_tv(this, R.id.goRight, mEditing ? "取消" : "编辑");
		Sketch.set_visible(this, R.id.edit_panel, mEditing);

		mAdapter.notifyDataSetChanged();
	}

	public void doAsRead(final View v) {
		ArrayList<Integer> idList = new ArrayList<Integer>();
		// An entry whose "checked" or "id" cannot be read is skipped by the per-item catch.
		for (int i = 0; i < mMessages.size(); i++) {
			try {
				JSONObject json = mMessages.get(i);
				if (json.has("checked") && json.getBoolean("checked")) {
					idList.add(json.getInt("id"));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// An empty selection is reported before the login check.
		if (idList.size() < 1) {
			ToastEx.makeText(MessageListActivity.this, "请选择需要标记为已读的消息！", Toast.LENGTH_SHORT).show();
		} else if (!LoginActivity.hasLogin()) {
			ToastEx.makeText(MessageListActivity.this, "请先登录！", Toast.LENGTH_SHORT).show();
		} else {
			final Dialog waiting = Utility.showWait(this);
			Message.read(LoginActivity.getUserId_2(), idList, new JsonInvoke.OnResultListener() {
				@Override
				public void onOK(final JSONObject json) {
					// Uses the "checked" flags as they are when the response arrives, not the
					// idList that was sent. The flags stay set afterwards.
					for (int i = mMessages.size() - 1; i >= 0; i--) {
						try {
							JSONObject message = mMessages.get(i);
							if (message.has("checked") && message.getBoolean("checked")) {
								message.put("read", true);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					mAdapter.notifyDataSetChanged();

					waiting.dismiss();
					ToastEx.makeText(MessageListActivity.this, "标记为已读成功！", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onNG(final boolean netError, final String reason) {
					ToastEx.makeText(MessageListActivity.this, reason, Toast.LENGTH_SHORT).show();
					waiting.dismiss();
				}
			});
		}
	}

	@SuppressLint("InflateParams")
	public void doDelete(final View v) {
		boolean hasChecked = false;
		for (int i = 0; i < mMessages.size(); i++) {
			try {
				JSONObject json = mMessages.get(i);
				if (json.has("checked") && json.getBoolean("checked")) {
					hasChecked = true;
					break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (!hasChecked) {
			ToastEx.makeText(this, "请选择需要删除的消息！", Toast.LENGTH_SHORT).show();
		} else if (!LoginActivity.hasLogin()) {
			ToastEx.makeText(MessageListActivity.this, "请先登录！", Toast.LENGTH_SHORT).show();
		} else {
			// Inflated without a parent because the dialog supplies the window, which is what the
			// lint suppression covers.
			View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_delete_message, null);
			final Dialog dialog = new Dialog(this, R.style.MyCustomDialog);
			dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					dialog.dismiss();
				}
			});
			dialogView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					dialog.dismiss();
					doDelete();
				}
			});
			dialog.setTitle(null);
			dialog.setCancelable(true);
			dialog.setContentView(dialogView);
			dialog.show();
		}
	}

	/**
	 * Collects the ids again at confirmation time and repeats the selection and login checks.
	 */
	private void doDelete() {
		ArrayList<Integer> idList = new ArrayList<Integer>();
		for (int i = 0; i < mMessages.size(); i++) {
			try {
				JSONObject json = mMessages.get(i);
				if (json.has("checked") && json.getBoolean("checked")) {
					idList.add(json.getInt("id"));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (idList.size() < 1) {
			ToastEx.makeText(MessageListActivity.this, "请选择需要删除的消息！", Toast.LENGTH_SHORT).show();
		} else if (!LoginActivity.hasLogin()) {
			ToastEx.makeText(MessageListActivity.this, "请先登录！", Toast.LENGTH_SHORT).show();
		} else {
			final Dialog waiting = Utility.showWait(this);
			Message.delete(LoginActivity.getUserId_2(), idList, new JsonInvoke.OnResultListener() {
				@Override
				public void onOK(final JSONObject json) {
					// Walks backwards so a removal does not shift unvisited entries. Going forward
					// with checked items at 1 and 2, removing 1 would move the second into index 1
					// and it would be skipped.
					for (int i = mMessages.size() - 1; i >= 0; i--) {
						try {
							JSONObject message = mMessages.get(i);
							if (message.has("checked") && message.getBoolean("checked")) {
								mMessages.remove(i);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					mAdapter.notifyDataSetChanged();

					waiting.dismiss();
					ToastEx.makeText(MessageListActivity.this, "删除消息成功！", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onNG(final boolean netError, final String reason) {
					ToastEx.makeText(MessageListActivity.this, reason, Toast.LENGTH_SHORT).show();
					waiting.dismiss();
				}
			});
		}
	}

}
