/*
 * Keeps the invitation grid and the open chat in step. loadAnswers fetches friend.listCurAnswer,
 * refills mAnswers and passes the invite id that is still valid to setInviteId. setInviteId shows
 * or hides the input panel, reloads the chat from the database when the id changes, and repaints
 * the grid. Grid clicks open accept, decline or end dialogs whose answers call Friend.dealInvite
 * and then loadAnswers again. Chat rows come from the database in pages and from addMessages;
 * mInviteId, mMessages and mPendings are inherited from FriendBaseFragment.
 */
package com.uu163.utourist.friend;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.valrivio.common.sketch.Actions;
import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.DialogEx;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.Application;
import com.uu163.utourist.BaseFragment;
import com.uu163.utourist.R;
import com.uu163.utourist.api.Friend;
import com.uu163.utourist.api.JsonInvoke.OnResultListener;
import com.uu163.utourist.db.MessageDatabase.MessageItem;
import com.uu163.utourist.user.LoginActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The local friend's side of the friend tab: the travellers served now and their invitations
 * (friend.listCurAnswer), and the chat with the traveller selected in the grid.
 */
public class FriendTalentFragment extends FriendBaseFragment{
	/**
	 * Grid rows in server order; each successful loadAnswers replaces them all.
	 */
	ArrayList<JSONObject> mAnswers = new ArrayList<JSONObject>();
	BaseAdapter mAnswersAdapter = null;
	/**
	 * Holds what readMessageDesc last returned; hasMoreMesage reports it.
	 */
	private boolean mHasMoreMessage = true;
	/**
	 * The next database page to read: loadMessageFromDb resets it to 0, and each loadMoreMessage
	 * advances it.
	 */
	private int mMessagePageInDb = 0;
	@Override
	public void dataChanged(BaseFragment.ChangeType type){
		super.dataChanged(type);
		// MainActivity sends Update when it shows this view again.
		if(type == ChangeType.Update || type == ChangeType.User || type == ChangeType.Resume)
			loadAnswers();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// The view is kept while MainActivity swaps the two friend views; it has no parent once
		// the swap has finished.
		if(mFragment == null){
			mFragment = inflater.inflate(R.layout.fragment_friend_talent, container, false);
			// The message lists are created before the base class's view setup runs.
			mMessages = new ArrayList<MessageItem>();
			mPendings = new ArrayList<MessageItem>();
			super.onCreateView(inflater, container, savedInstanceState);
			// initGridView creates mAnswersAdapter, which the loadAnswers reply uses through
			// setInviteId.
			initGridView();
			loadAnswers();
		}else if(mFragment.getParent() != null){
			((ViewGroup)mFragment.getParent()).removeView(mFragment);
		}
		return mFragment;
	}
	@Override
	protected int getCityIdForCast(){
		// Casts to com.uu163.utourist.Application to read the current city id.
		return ((Application)(mActivity).getApplication()).getCityId();
	}
	private static boolean isAnswering(JSONObject answer){
		// Matches the status case-insensitively; a missing status gives "", which counts as not
		// pending.
		return answer.optString("status").equalsIgnoreCase("A-Answering");
	}
	/**
	 * Id 0 means no traveller is selected, which hides the input panel.
	 */
	private void setInviteId(int inviteId){
		// Visibility is set on every call, even when the id has not changed.
		Sketch.set_visible(mFragment, R.id.input_panel, inviteId != 0);
		// Only a change of invitation clears and reloads the chat, so a refresh that keeps the
		// same selection keeps the pages already loaded.
		if(mInviteId != inviteId){
			mInviteId = inviteId;
			loadMessageFromDb();
		}
		// The grid is always repainted, because the highlighted cell depends on mInviteId.
		mAnswersAdapter.notifyDataSetChanged();
	}
	private void loadAnswers(){
		// 0 means nobody is logged in; nothing is requested then, and the grid keeps its rows.
		long userId = LoginActivity.getUserId_2();
		if(userId == 0)return ;
		Friend.listCurAnswer(userId, new OnResultListener(){
			@Override
			public void onOK(JSONObject result) {
				// Cleared before parsing, so a bad reply leaves the grid empty or partial and
				// drops the selection to 0.
				mAnswers.clear();
				// The chat stays open only while its invitation is still listed and accepted.
				int selected = 0;
				try {
					JSONArray answerList = result.getJSONArray("answerList");
					for(int i = 0; i < answerList.length(); i++){
						JSONObject answer = answerList.getJSONObject(i);
						mAnswers.add(answer);
						// Example: with mInviteId 12, an accepted row 12 keeps 12 selected; if row
						// 12 is pending or missing, selected stays 0 and the chat closes.
						if(answer.getInt("inviteId") == mInviteId && !isAnswering(answer))selected = mInviteId;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				setInviteId(selected);
			}
			// Failures are ignored; the grid and the selection stay as they were.
			@Override
			public void onNG(boolean netError, String reason) {
			}
		});
	}
	/**
	 * Answers the invitation: reject true declines it, or ends the one being served.
	 */
	private DialogInterface.OnClickListener dealInvite(final int inviteId, final boolean reject){
		return new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Friend.dealInvite(LoginActivity.getUserId_2(), inviteId, reject, new OnResultListener(){
					@Override
					public void onOK(JSONObject result) {
						// Reloading also closes the chat when the ended invitation is no longer
						// listed.
						loadAnswers();
					}
					@Override
					public void onNG(boolean netError, String reason) {
						// Shows either the server's reason or the fixed network failure text.
						ToastEx.makeText(mActivity, reason, Toast.LENGTH_SHORT).show();
					}
				});
			}
		};
	}
	private void initGridView(){
		GridView gv = (GridView)mFragment.findViewById(R.id.invited);
		mAnswersAdapter = new BaseAdapter(){
			LayoutInflater mInflater = LayoutInflater.from(mActivity);
			@SuppressLint("InflateParams")
			@Override
			public View getView(int position, View convertView, ViewGroup parent){
				if(convertView == null){
					// Cells are recycled, so every field below is set again to clear the state of
					// an earlier row.
					convertView = mInflater.inflate(R.layout.griditem_friend_invited, null);
				}
				JSONObject answer = mAnswers.get(position);
				Sketch.set_niv(convertView, R.id.avatar, answer, "avatar");
				// A pending invitation is dimmed, and the traveller in the chat has a grey cell.
				Sketch.set_tv(convertView, R.id.user, isAnswering(answer) ? "请求中..." : answer.optString("nick"));
				((ImageView)convertView.findViewById(R.id.avatar)).setColorFilter(isAnswering(answer) ? 0xaa000000 : 0);
				// The background is set for every row, so a recycled cell loses an old highlight.
				convertView.setBackgroundColor(answer.optInt("inviteId") == mInviteId ? 0xffdddddd : 0xffffffff);
				return convertView;
			}
			@Override
			public int getCount() {return mAnswers.size();}
			@Override
			public Object getItem(int position) {return mAnswers.get(position);}
			// Every row reports id 0; the click handler reads the row by position.
			@Override
			public long getItemId(int position) {return 0;}
		};
		gv.setAdapter(mAnswersAdapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A pending invitation is accepted or declined, another traveller is selected, and
				// the selected one can be ended.
				JSONObject answer = mAnswers.get(position);
				int inviteId = answer.optInt("inviteId");
				String nick = answer.optString("nick");
				// In the first dialog the negative button declines; the end dialog's "否" button
				// has no listener and only closes the dialog.
				if(isAnswering(answer))
					DialogEx.showMessage(mActivity, null, "是否接受" + nick + "的伴游邀请？", "接受", "拒绝", dealInvite(inviteId, false), dealInvite(inviteId, true));
				else if(inviteId != mInviteId)
					setInviteId(inviteId);
				else
					DialogEx.showMessage(mActivity, null, "是否结束与" + nick + "的伴游？", "是", "否", dealInvite(inviteId, true), null);
			}});
	}
	@Override
	protected void initActions(){
		super.initActions();
		mFragment.findViewById(R.id.mode).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mActivity.switchMode(false);
				stopAudioMessage();
			}});
		View.OnClickListener open = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// One listener serves both buttons and picks the screen from the clicked id; any
				// id other than scores opens InviteListActivity.
				Actions.startActivity(mActivity, v.getId() == R.id.scores ? ScoreListActivity.class : InviteListActivity.class);
				mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			}};
		mFragment.findViewById(R.id.invites).setOnClickListener(open);
		mFragment.findViewById(R.id.scores).setOnClickListener(open);
	}
	@Override
	protected boolean hasMoreMesage() {
		return mHasMoreMessage;
	}
	/**
	 * Puts the next page of stored messages above the list, keeping the earlier first row in view.
	 */
	@Override
	protected void loadMoreMessage(){
		// With no selection nothing is read, and mHasMoreMessage keeps its last value.
		if(mInviteId == 0)return ;
		int count = mMessages.size();
		// The page index is used and then incremented, so page 0 is the first one read after
		// loadMessageFromDb.
		mHasMoreMessage = mActivity.getDatabase().readMessageDesc(LoginActivity.getUserId_2(), mInviteId, mMessagePageInDb++, MessageCountPerPage, mMessages);
		dropRepeats();
		mMessageAdapter.notifyDataSetChanged();
		// Example: 20 rows shown and 15 older rows added make 35, so selecting row 15 keeps the
		// row that was first at the top.
		mMessageListView.setSelection(mMessages.size() - count);
	}
	@Override
	protected void loadMessageFromDb(){
		// Pending items are cleared too, and the adapter hears of the empty list before the first
		// page is read again.
		mMessages.clear();
		mPendings.clear();
		mMessagePageInDb = 0;
		mMessageAdapter.notifyDataSetChanged();
		loadMoreMessage();
	}
	@Override
	public void addMessages(ArrayList<MessageItem> messages) {
		// mMessages is null until onCreateView has run, so there is nothing to add to yet.
		if(mMessages == null)return ;
		// Only messages for the selected invitation are kept; with no selection, all of them are
		// dropped.
		for(MessageItem item : messages)
			if(mInviteId != 0 && item.inviteId == mInviteId)mMessages.add(item);
		dropRepeats();
		mMessageAdapter.notifyDataSetChanged();
	}
	@Override
	protected void addMessage(MessageItem item) {
		mMessages.add(item);
	}
	@Override
	protected void addPending(MessageItem item) {
		mPendings.add(item);
	}
	@Override
	protected void delPending(MessageItem item) {
		mPendings.remove(item);
	}
	// Only the user view shows a new message count.
	@Override
	public void setNewMessageCount(int count){}
}
