/*
 * Runs a chat screen with a rotating city broadcast line, an ad banner, a message list, and text,
 * emoji, picture and voice input. The abstract methods keep mMessages and mPendings, and one
 * adapter shows both lists: sent rows first, then pending rows. Each outgoing item goes onto the
 * pending list and is uploaded first if it holds a bitmap or audio bytes. It is then sent: on
 * success it is saved to the database and moved to the sent list, and on failure it is marked so
 * its row offers a resend button. onCreateView reads every control from mFragment, so mFragment
 * must already hold the inflated layout when it runs. dataChanged restarts or stops the broadcast
 * loop and audio as the host reports user, city, resume and pause changes.
 */
package com.uu163.utourist.friend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivio.common.sketch.Actions;
import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.AsyncImageLoader;
import com.valrivio.common.utils.AsyncLoader;
import com.valrivio.common.utils.DateUtil;
import com.valrivio.common.utils.StrUtil;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.imageview.VerticalNetImageBanner;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.Application;
import com.uu163.utourist.BaseFragment;
import com.uu163.utourist.MainActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.Cast;
import com.uu163.utourist.api.Friend;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.cast.CastListActivity;
import com.uu163.utourist.db.MessageDatabase;
import com.uu163.utourist.db.MessageDatabase.MessageItem;
import com.uu163.utourist.user.LoginActivity;
import com.uu163.utourist.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class FriendBaseFragment extends BaseFragment<MainActivity> {

// Local Definition:
	private enum InputMode { 
		/**
		 * Voice shows the hold-to-record button and hides the text row; Keyboard shows the text
		 * row. doSwitchMode flips between the two.
		 */
		Voice,
		Keyboard
	}

// Layout Controls:
	protected View mFragment = null;				// 主界面 View.
	/**
	 * Avatar drawn on outgoing and pending rows in place of the avatar stored on each item; it is
	 * reloaded from the login state on creation and on a user change.
	 */
	private String mAvatarUrl = "";					// Me's avatar
	private EditText mMessageEdit = null;			// 消息输入框.
	
// Data Members:
	private String[] mAdClickUrl = null;			// 广告栏 Click Urls.
	/**
	 * Image loader handed to the ad banner for every ad image.
	 */
	private AsyncImageLoader mLoader = new AsyncImageLoader();
	/**
	 * Broadcast texts for the current city. The list is cleared, refilled from the network reply
	 * and read by the flip thread, each while holding a lock on the list itself.
	 */
	private ArrayList<String> mCasts = new ArrayList<>();		// 最近的广播列表.
	/**
	 * Set to null after each interrupt, so the field refers to at most one thread; startCastFlip
	 * interrupts the old thread before it starts a new one.
	 */
	private Thread mCastThread = null;				// 循环显示广播的线程, 3s每条.
	/**
	 * A Handler made with no looper argument binds to the thread that creates it, so texts posted
	 * by the flip thread are set on the view from that thread.
	 */
	private Handler mCastHandler = null;			// 广播消息处理器.
	protected ListView mMessageListView = null;		// 聊天窗口.
	/**
	 * Rows already sent or received, in display order; the adapter shows all of these before
	 * mPendings.
	 */
	protected ArrayList<MessageItem> mMessages = null;	// 聊天记录.
	/**
	 * Outgoing items the server has not confirmed; an item stays here, with failure set after an
	 * error, until a send succeeds.
	 */
	protected ArrayList<MessageItem> mPendings = null;	// 等候发送.
	protected BaseAdapter mMessageAdapter = null;			// 聊天窗口的列表适配器.
	/**
	 * Starts at 0 and is reset to 0 when the user changes; each new outgoing item copies this
	 * value as its recipient when it is created.
	 */
	protected int mInviteId = 0; 					// 当前聊天对象的ID.
	/**
	 * Compared by reference in getView to pick the voice row that shows the running animation;
	 * null when nothing is playing.
	 */
	private MessageItem mPlayingItem = null;		// 正在播放的语音消息.
	private AudioHelper mAudioHelper = new AudioHelper();
	private ImageView mVolumnGrade = null;			// 音量指示器.
	/**
	 * Maps the recorder's volume grade to one of six images; a grade outside 0 to 5, such as 6 or
	 * -1, is ignored and the previous image stays.
	 */
	private AudioHelper.OnRecordListener mOnRecordCallback = new AudioHelper.OnRecordListener() {
		private final int[] DRAWABLE = {
				R.drawable.voice_grade_0, R.drawable.voice_grade_1,
				R.drawable.voice_grade_2, R.drawable.voice_grade_3,
				R.drawable.voice_grade_4, R.drawable.voice_grade_5,
		}; 
		@Override
		public void onVolumeChange(int grade) {
			if (grade < 0 || grade >= DRAWABLE.length)
				return;
			// beginRecord looks up mVolumnGrade before recording starts, so volume callbacks
			// during a recording find the view set.
			mVolumnGrade.setImageResource(DRAWABLE[grade]);
		}
	};
	/**
	 * Wall-clock milliseconds at touch down; finishRecord compares against it to reject presses of
	 * one second or less.
	 */
	private long mBeginRecordTime = 0; 				// 开始录音的时间,以计算录音长度
	protected static final int MessageCountPerPage = 30;	// Number of message loaded from SQLite
	/**
	 * loadMessageFromDb reloads history after a user change. loadMoreMessage and hasMoreMesage
	 * page in older history when the list is scrolled to its top. addMessage, addPending and
	 * delPending move an outgoing item between mPendings and mMessages as sendMessage proceeds.
	 */
	protected abstract void loadMessageFromDb();
	protected abstract void loadMoreMessage();
	protected abstract boolean hasMoreMesage();
	protected abstract void addMessage(MessageItem msg);
	protected abstract void addPending(MessageItem msg);
	protected abstract void delPending(MessageItem msg);
	/**
	 * Public, so code outside this class can push a batch of messages and set the new-message
	 * count.
	 */
	public abstract void addMessages(ArrayList<MessageItem> msgs);
	public abstract void setNewMessageCount(int count);	
	/**
	 * Lists each row of message.db once, keeping its first copy, so the list stays in time order.
	 * A row stored while the chat read its page comes in again through addMessages, and rows
	 * stored since shift the older pages onto rows already listed.
	 */
	protected void dropRepeats(){
		// Keeps the first row with each id and removes the later ones. For ids 5, 7, 5, 9, index 2
		// is removed, and i-- makes the loop check the row that slid into index 2 (id 9) instead
		// of skipping it.
		HashSet<Integer> ids = new HashSet<Integer>();
		for(int i = 0; i < mMessages.size(); i++)
			if(!ids.add(mMessages.get(i).id))mMessages.remove(i--);
	}

// Get the City ID for get Adv.
	protected abstract int getCityIdForCast();

	@Override
	public void dataChanged(ChangeType type) {
		// Smile redraws the smile button to match whether the emoji panel is open, then reloads
		// broadcasts and ads as City does.
		switch (type) {
		case User:
			// 切换用户, 重新加载聊天记录
			mInviteId = 0;
			// The partner id is cleared before loadMessageFromDb runs, and the avatar for outgoing
			// rows is read again for the new login.
			mAvatarUrl = LoginActivity.getAvatar();
			loadMessageFromDb();
			break;
		case City:
			// 切换城市, 重新加载广播和广告
			startCastLoop();
			initAds();
			break;
		case Resume:
			// 恢复广播的循环显示
			startCastLoop();
			break;
		case Pause:
			// 停止广播的循环显示和语音播放
			stopCastLoop();
			mAudioHelper.stopPlay();
			break;
		case Smile:
			if (mActivity.smileIsOpened())
				((ImageButton)mFragment.findViewById(R.id.smile)).setImageResource(R.drawable.smile_icon_opened);
			else
				((ImageButton)mFragment.findViewById(R.id.smile)).setImageResource(R.drawable.smile_icon_closed);
			startCastLoop();
			initAds();
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Init the Message:EdiText
		mMessageEdit = (EditText) mFragment.findViewById(R.id.message);
		// Init all Actions:
		initActions();
		// Load Faces for the Smile.
		Utils.singleton().loadFaces(mActivity);
		// Notify Casts
		startCastLoop();
		// Init Advertise:
		initAds();
		// Init List
		initListView();
		// Default avatar
		mAvatarUrl = LoginActivity.getAvatar();
		return mFragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Request codes that onActivityResult uses to tell a gallery pick from a camera photo.
	 */
	private static final int RESULT_PICK_IMAGE = 0x01; 
	private static final int RESULT_TAKE_PHOTO = 0x02;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { 
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		// Canceled picks and photos do nothing.
		if (resultCode == Activity.RESULT_OK) {

			// A picked image arrives as the intent's data URI. A photo arrives as the file
			// takePhoto asked the camera to write (image.jpg in the external storage root) and is
			// sent only if that file exists.
			Uri uri = null;
			if (requestCode == RESULT_PICK_IMAGE && imageReturnedIntent != null) { 
				uri = imageReturnedIntent.getData();
				zoomPhoto(uri);
			} else if (requestCode == RESULT_TAKE_PHOTO) {
				File file = new File(Environment.getExternalStorageDirectory(), "image.jpg");
				if (file.exists()) {
					uri = Uri.fromFile(file);
					zoomPhoto(uri);
				}
			}
		}
	}

	// 加载广告.
	private void initAds() {
		// Request Ad Url List
		Friend.listAd(Utility.getScreenWidth(mActivity), getCityIdForCast(), new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject result) {
				try {
					// cleanAll empties the banner first, so a city change replaces the ads instead
					// of adding to them. mAdClickUrl gets one slot per ad, and an ad whose
					// clickUrl is missing or null keeps a null slot.
					JSONArray ads = result.getJSONArray("ads");
					VerticalNetImageBanner banner = (VerticalNetImageBanner)mFragment.findViewById(R.id.ads);
					banner.cleanAll();
					banner.setImageScaleType(ImageView.ScaleType.FIT_CENTER);

					mAdClickUrl = new String[ads.length()];
					for (int i=0;i<ads.length();i++) {
						JSONObject ad = ads.getJSONObject(i);
						banner.addItem(ad.getString("adUrl"), true, mLoader, "");
						if (!ad.isNull("clickUrl"))
							mAdClickUrl[i] = ad.getString("clickUrl");
					}

					banner.setOnItemClickListener(new VerticalNetImageBanner.OnItemClickListener() {
						@Override
						public void onClick(VerticalNetImageBanner banner, int position, Object userdata) {
							// The bounds check limits clicks to positions backed by a slot; with 3
							// ads, only positions 0 to 2 open a link.
							if (mAdClickUrl != null && position < mAdClickUrl.length) {
								String url = mAdClickUrl[position];
								Utils.startActivityForApp(mActivity, url);
								mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
							}
						}
					});

					banner.updateLayout();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
			@Override
			public void onNG(boolean netError, String reason) {
			}
		});
	}

	private void stopCastLoop() {
		// The thread ends at its next interrupt check or when its sleep is interrupted; clearing
		// the field lets the next startCastFlip start fresh.
		if (mCastThread != null) {
			mCastThread.interrupt();
			mCastThread = null;
		}
	}

	// 启动广播的显示过程
	private void startCastLoop() {
		// The running flip thread reads this same list, so it shows nothing new until the reply
		// refills it. Both hold the list's lock while they touch it.
		synchronized (mCasts) {
			mCasts.clear();
		}
		// Only a reply refills the list and starts a new flip thread, so each answered call
		// restarts the rotation from the first text. onNG leaves the list empty, and a running
		// thread then posts nothing.
		Cast.homeCast(getCityIdForCast(), new JsonInvoke.OnResultListener() { 
			@Override
			public void onOK(JSONObject result) {
				try {
					JSONArray casts = result.getJSONArray("castList");
					synchronized (mCasts) {
						for (int i=0; i<casts.length();i++) {
							JSONObject cast = casts.getJSONObject(i);
							mCasts.add(cast.getString("content"));
						}
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				}

				startCastFlip();
			}
			@Override
			public void onNG(boolean netError, String reason) {
			}
		});

		// Until the first tick, the line shows a welcome text built from the current city name. A
		// new CastHandler is made on each call, and the flip thread reads mCastHandler afresh each
		// time it posts.
		TextView notify = (TextView)mFragment.findViewById(R.id.notify);
		mCastHandler = new CastHandler(notify);
		notify.setText(((Application)mActivity.getApplication()).getCity() + "U客中心欢迎你！");
	}

	/**
	 * Holds the text view weakly, so a queued message does not keep the view alive; once the view
	 * has been collected, incoming texts are dropped.
	 */
	private static class CastHandler extends Handler {
		WeakReference<TextView> mTextView = null;
		CastHandler(TextView tv) {
			mTextView = new WeakReference<TextView>(tv);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			TextView tv = mTextView.get();
			if (tv != null)
				tv.setText((String)msg.obj);
		}
	};

	// 定时循环显示.
	private void startCastFlip() {
		// Interrupting any running thread first leaves only the newest thread posting texts.
		if (mCastThread != null) {
			mCastThread.interrupt();
			mCastThread = null;	
		}

		mCastThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// index walks the list and wraps: with 3 texts it shows 0, 1, 2, 0 and so on, one
				// every 3000 ms. With an empty list, index becomes 1, exceeds size - 1 = -1,
				// resets to 0, and nothing is posted until the list fills.
				for (int index = 0; ; ) {
					// An interrupt arriving while the thread is awake only sets the flag, so it is
					// checked here on each pass; an interrupt during the sleep throws and ends the
					// loop through the catch.
					if (Thread.currentThread().isInterrupted())
						break;

					// Notify
					synchronized (mCasts) {
						// The size check covers a list that another thread cleared between passes.
						if (index < mCasts.size()) {
							Message msg = new Message();
							msg.obj = mCasts.get(index);
							mCastHandler.sendMessage(msg);
						}
					}

					index = index + 1;
					if (index > mCasts.size() - 1) index = 0;

					// Sleep
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		});
		mCastThread.start();
	}

	private void initListView() {
		mMessageListView = (ListView) mFragment.findViewById(R.id.messages);	
		mMessageAdapter = new BaseAdapter() {
			// Ten view types make the list recycle a row only into a row of the same type, so a
			// recycled convertView always has the layout for the type being bound. Types 7 to 9
			// are pending rows; they reuse the outgoing layouts, including their pending and
			// resend controls.
			private static final int ViewType_Count = 10;
			private static final int ViewType_From_System = 0;
			private static final int ViewType_From_Text = 1;
			private static final int ViewType_From_Media = 2;
			private static final int ViewType_From_Picture = 3;
			private static final int ViewType_To_Text = 4;
			private static final int ViewType_To_Media = 5;
			private static final int ViewType_To_Picture = 6;
			private static final int ViewType_Pending_Text = 7;
			private static final int ViewType_Pending_Media = 8;
			private static final int ViewType_Pending_Picture = 9;
			private LayoutInflater mInflater;

			{
				mInflater = LayoutInflater.from(mActivity);
			}

			@Override
			public int getCount() {
				// Sent rows come first, then pending rows: 30 messages and 2 pendings give 32
				// rows, with positions 30 and 31 mapping to mPendings 0 and 1.
				int count = 0;
				if (mMessages != null)
					count = count + mMessages.size();
				if (mPendings != null)
					count = count + mPendings.size();
				return count;
			}

			@Override
			public Object getItem(int position) {
				// Pending messages follow the sent ones
				if (position >= mMessages.size())
					return mPendings.get(position - mMessages.size());
				return mMessages.get(position);
			}

			@Override
			public long getItemId(int position) {
				// Every row reports id 0; the click handlers fetch the item by position instead.
				return 0;
			}

			@Override
			public int getViewTypeCount() {
				return ViewType_Count;
			}

			// View type of the message at the position
			@Override
			public int getItemViewType(int position) {
				// The system type is kept when the message type is none of text, media or picture.
				int type = ViewType_From_System;
				if (position >= mMessages.size()) {
					MessageItem msg = mPendings.get(position - mMessages.size());
					switch (msg.type) {
					case MessageDatabase.Type_Text:
						type = ViewType_Pending_Text;
						break;
					case MessageDatabase.Type_Media:
						type = ViewType_Pending_Media;
						break;
					case MessageDatabase.Type_Picture:
						type = ViewType_Pending_Picture;
						break;
					}
				} else {
					MessageItem msg = mMessages.get(position);
					// Direction_From picks the From layouts; any other value picks the To layouts,
					// which show the local avatar.
					if (msg.direction == MessageDatabase.Direction_From) {
						switch (msg.type) {
						case MessageDatabase.Type_Text:
							type = ViewType_From_Text;
							break;
						case MessageDatabase.Type_Media:
							type = ViewType_From_Media;
							break;
						case MessageDatabase.Type_Picture:
							type = ViewType_From_Picture;
							break;
						}
					} else {
						switch (msg.type) {
						case MessageDatabase.Type_Text:
							type = ViewType_To_Text;
							break;
						case MessageDatabase.Type_Media:
							type = ViewType_To_Media;
							break;
						case MessageDatabase.Type_Picture:
							type = ViewType_To_Picture;
							break;
						}
					}
				}
				return type;
			}

			// Make a View for the Message
			@SuppressLint("InflateParams")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				int type = this.getItemViewType(position);
				// A row is inflated only when there is nothing to recycle. The resend listener is
				// attached once, at inflation, and reads its item from the button's tag at click
				// time, so a reused row resends whichever failed item was bound to it last.
				if (convertView == null) {
					switch (type) {
					case ViewType_From_Text:
						convertView = mInflater.inflate(R.layout.listitem_message_from_text, null);
						break;
					case ViewType_From_Media:
						convertView = mInflater.inflate(R.layout.listitem_message_from_voice, null);
						break;
					case ViewType_From_Picture:
						convertView = mInflater.inflate(R.layout.listitem_message_from_image, null);
						break;
					case ViewType_To_Text:
					case ViewType_Pending_Text:
						convertView = mInflater.inflate(R.layout.listitem_message_to_text, null);
						break;
					case ViewType_To_Media:
					case ViewType_Pending_Media:
						convertView = mInflater.inflate(R.layout.listitem_message_to_voice, null);
						break;
					case ViewType_To_Picture:
					case ViewType_Pending_Picture:
						convertView = mInflater.inflate(R.layout.listitem_message_to_image, null);
						break;
					default:
						convertView = mInflater.inflate(R.layout.listitem_message_system, null);
					}					
					// The pending types are the three highest values, so one comparison selects
					// them.
					if (type >= ViewType_Pending_Text) {
						convertView.findViewById(R.id.resend).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								MessageItem item = (MessageItem)v.getTag();
								sendMessage(item, false);
							}
						});
					}
				}

				MessageItem msg;
				// Pending rows index mPendings by position minus the sent count.
				if (type >= ViewType_Pending_Text)
					msg = mPendings.get(position - mMessages.size());
				else
					msg = mMessages.get(position);
				switch (type) {
				case ViewType_From_Text:
					Utils.singleton().showRichText(mActivity, (TextView)convertView.findViewById(R.id.message), msg.content);
					Sketch.set_civ(convertView, R.id.avatar, msg.avatar);
					Sketch.set_tv(convertView, R.id.time, msg.time);
					Sketch.set_tv(convertView, R.id.user, msg.nickName);
					break;
				case ViewType_From_Media:
					ImageView iv = (ImageView)convertView.findViewById(R.id.image);
					// The playing item gets the animated drawable, started on every bind, and
					// other rows get the still icon; notifyDataSetChanged after a play-state
					// change therefore redraws every voice row to match.
					if (msg == mPlayingItem) {//当前的语音正是正在播放的语音
						iv.setImageResource(R.drawable.message_from_voice);
						AnimationDrawable ad = (AnimationDrawable)iv.getDrawable();
						ad.start();
					} else
						iv.setImageResource(R.drawable.voice_message_from);
					Sketch.set_tv(convertView, R.id.duration, msg.duration);
					Sketch.set_civ(convertView, R.id.avatar, msg.avatar);
					Sketch.set_tv(convertView, R.id.time, msg.time);
					Sketch.set_tv(convertView, R.id.user, msg.nickName);
					break;
				case ViewType_From_Picture:
					Sketch.set_niv(convertView, R.id.image, msg.content);
					Sketch.set_civ(convertView, R.id.avatar, msg.avatar);
					Sketch.set_tv(convertView, R.id.time, msg.time);
					Sketch.set_tv(convertView, R.id.user, msg.nickName);
					break;
				case ViewType_To_Text:
				case ViewType_Pending_Text:
					// A failed pending row hides the progress view, shows resend and tags it with
					// the item. A row still sending shows progress and keeps resend invisible but
					// still taking its space.
					if (type == ViewType_Pending_Text) {
						convertView.findViewById(R.id.pending).setVisibility(msg.failure ? View.GONE:View.VISIBLE);
						convertView.findViewById(R.id.resend).setVisibility(msg.failure ? View.VISIBLE:View.INVISIBLE);
						if (msg.failure)
							Sketch.set_tag(convertView, R.id.resend, msg);
					}
					Utils.singleton().showRichText(mActivity, (TextView)convertView.findViewById(R.id.message), msg.content);
					// Outgoing rows use mAvatarUrl, the current login avatar, not msg.avatar.
					Sketch.set_civ(convertView, R.id.avatar, mAvatarUrl);
					Sketch.set_tv(convertView, R.id.time, msg.time);
					Sketch.set_tv(convertView, R.id.user, msg.nickName);
					break;
				case ViewType_To_Media:
				case ViewType_Pending_Media:
					if (type == ViewType_Pending_Media) {
						convertView.findViewById(R.id.pending).setVisibility(msg.failure ? View.GONE:View.VISIBLE);
						convertView.findViewById(R.id.resend).setVisibility(msg.failure ? View.VISIBLE:View.INVISIBLE);
						if (msg.failure)
							Sketch.set_tag(convertView, R.id.resend, msg);
					}
					iv = (ImageView)convertView.findViewById(R.id.image);
					if (msg == mPlayingItem) {//当前的语音正是正在播放的语音
						iv.setImageResource(R.drawable.message_to_voice);
						AnimationDrawable ad = (AnimationDrawable)iv.getDrawable();
						ad.start();
					} else
						iv.setImageResource(R.drawable.voice_message_to);
					Sketch.set_tv(convertView, R.id.duration, msg.duration);
					Sketch.set_civ(convertView, R.id.avatar, mAvatarUrl);
					Sketch.set_tv(convertView, R.id.time, msg.time);
					Sketch.set_tv(convertView, R.id.user, msg.nickName);
					break;
				case ViewType_To_Picture:
				case ViewType_Pending_Picture:
					if (type == ViewType_Pending_Picture) {
						convertView.findViewById(R.id.pending).setVisibility(msg.failure ? View.GONE:View.VISIBLE);
						convertView.findViewById(R.id.resend).setVisibility(msg.failure ? View.VISIBLE:View.INVISIBLE);
						if (msg.failure)
							Sketch.set_tag(convertView, R.id.resend, msg);
					}
					// A picture not yet uploaded still holds its bitmap and is drawn from memory;
					// after upload, picture is null and content holds the URL to load.
					if (msg.picture == null)
						Sketch.set_niv(convertView, R.id.image, msg.content);
					else
						Sketch.set_iv(convertView, R.id.image, msg.picture);
					Sketch.set_civ(convertView, R.id.avatar, mAvatarUrl);
					Sketch.set_tv(convertView, R.id.time, msg.time);
					Sketch.set_tv(convertView, R.id.user, msg.nickName);
					break;
				default:
					// System rows show only their content and time.
					Sketch.set_tv(convertView, R.id.message, msg.content);
					Sketch.set_tv(convertView, R.id.time, msg.time);
				}
				return convertView;
			}

		};
		mMessageListView.setAdapter(mMessageAdapter);
		mMessageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override 
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItem maps the position across both lists, so pending rows respond to taps as
				// well. A picture opens full screen from its URL when content is set, and
				// otherwise from the in-memory bitmap of an item not yet uploaded.
				MessageItem message = (MessageItem) parent.getAdapter().getItem(position);
				switch (message.type) {
				case MessageDatabase.Type_Text:
					break;
				case MessageDatabase.Type_Media:
					playAudioMessage(message);
					break;
				case MessageDatabase.Type_Picture:
					Intent intent = new Intent(mActivity, FullScreenImageActivity.class);
					if (StrUtil.isNotBlank(message.content))
						intent.putExtra("url", message.content);
					else
						intent.putExtra("bitmap", message.picture);
					startActivity(intent);
					break;
				}
			}
		});
		mMessageListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override 
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				MessageItem message = (MessageItem) parent.getAdapter().getItem(position);
				// Only text rows react to a long press, by copying their content.
				switch (message.type) {
				case MessageDatabase.Type_Text:
					showTextContextMenu(message);
					break;
				case MessageDatabase.Type_Media:
					break;
				case MessageDatabase.Type_Picture:
					break;
				}
				// Do not consume the long click.
				return false;
			}
		});

		mMessageListView.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the list hides the keyboard and the emoji panel; returning false
				// lets the list still scroll and handle clicks.
				Utility.hideSoftKeyboard(mActivity);
				mActivity.hideSmiles();
				return false;
			}
		});

		mMessageListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override 
			public void onScrollStateChanged(AbsListView listView, int scrollState) {
				// Older history is requested only after scrolling stops with the first row
				// visible, and only while hasMoreMesage reports that more remains.
				if (scrollState == SCROLL_STATE_IDLE) {
					if (listView.getFirstVisiblePosition() == 0) {
						if (hasMoreMesage())
							loadMoreMessage();
					}
				}
			}
			@Override 
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	protected void stopAudioMessage() {
		// Clears the playing item without refreshing the adapter.
		mAudioHelper.stopPlay();
		mPlayingItem = null;	 
	}

	private void playAudioMessage(final MessageItem message) {
		// Any current playback stops first. Tapping the row that is playing just stops it, and a
		// row with no URL only clears the state. Otherwise the file is fetched and the item is
		// marked as playing at once, so its animation runs during the download and playback.
		mAudioHelper.stopPlay();
		if (mPlayingItem == message) {
			mPlayingItem = null;	 
			mMessageAdapter.notifyDataSetChanged();
		} else if (StrUtil.isBlank(message.content)){
			mPlayingItem = null;	 
			mMessageAdapter.notifyDataSetChanged();

		} else {
			AsyncLoader.theDefault().loadFile(mActivity, message.content, message, new AsyncLoader.Callback() {
				@Override
				public void onLoaded(String url, Object userdata, String cacheFile) {
					MessageItem message = (MessageItem) userdata;
					mAudioHelper.startPlay(message.content, new AudioHelper.OnPlayListener() {
						@Override public void onStarted() { }
						@Override
						public void onStopped() {
							// When playback ends, clearing the item and redrawing removes the
							// animation.
							mPlayingItem = null;	 
							mMessageAdapter.notifyDataSetChanged();
						}
						@Override
						public void onError() {
							ToastEx.makeText(mActivity, "播放语音错误!", Toast.LENGTH_SHORT).show();
						}
					});
				}

				@Override
				public void onError(String url, Object userdata, Exception ex) {
					ex.printStackTrace();
					ToastEx.makeText(mActivity, ex.getMessage(), Toast.LENGTH_SHORT).show();
					mPlayingItem = null;	 
					mMessageAdapter.notifyDataSetChanged();
				}
			});
			mPlayingItem = message;    
			mMessageAdapter.notifyDataSetChanged();
		}
	}

	private void showTextContextMenu(final MessageItem message) {
		// Copies the text under an empty clip label and confirms with a toast.
		ClipboardManager cmb = (ClipboardManager) mActivity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		ClipData data = ClipData.newPlainText("", message.content);
		cmb.setPrimaryClip(data);
		ToastEx.makeText(mActivity, "消息已复制！", Toast.LENGTH_SHORT).show();
	}

	private void choiceImage(View v) {
		// A bottom-style dialog that offers camera, gallery or cancel; each button dismisses it
		// after starting its action.
		final Dialog dialog = new Dialog(mActivity, R.style.BottomDialog);
		dialog.setContentView(R.layout.dialog_image_choice);
		dialog.setCancelable(true);

		// 拍照
		dialog.findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
				dialog.dismiss();
			}
		});

		// 照片
		dialog.findViewById(R.id.picker).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickImage();
				dialog.dismiss();
			}
		});

		// Cancel
		dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Window window = dialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();

		// The window spans the full width and wraps its content height, with x at 0 and y at the
		// screen height; these attributes are applied before show.
		wl.x = 0;
		wl.y = Utility.getScreenHeight(mActivity);
		wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		window.setWindowAnimations(R.style.DialogBottomAnimate);
		dialog.onWindowAttributesChanged(wl);
		dialog.show();
	}

	private void pickImage() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		// The picker is limited to images in external media; its reply reaches onActivityResult as
		// RESULT_PICK_IMAGE, carrying the chosen URI.
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, RESULT_PICK_IMAGE);
	}

	private void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 指定拍照式临时文件存放的URI
		Uri imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "image.jpg"));
		// With EXTRA_OUTPUT, the camera writes the full photo to this file; onActivityResult reads
		// the same path back.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, RESULT_TAKE_PHOTO);
	}

	// 缩放选中的图片并发送
	private void zoomPhoto(Uri uri) {
		// The full bitmap is decoded and shrunk only when both sides exceed 512, scaling both axes
		// by 512 / width so the width becomes 512. For 1024 by 768 the factor is 0.5, giving 512
		// by 384; 600 by 400 and 2000 by 400 are sent as they are.
		Bitmap photo = null;
		try {
			if (uri != null)
				photo = MediaStore.Images.Media.getBitmap(mActivity.getContentResolver(), uri);

			if (photo != null) {
				Dialog dlg = Utility.showWait(mActivity);
				int w = photo.getWidth();
				int h = photo.getHeight();
				if (w > 512 && h > 512) {

					float scaleWidth = 512.f / w;
					// 计算缩放比例
					Matrix matrix = new Matrix();
					matrix.postScale(scaleWidth, scaleWidth); // 等比缩放
					photo = Bitmap.createBitmap(photo, 0, 0, w, h, matrix, true);
				}
				// 作为图片消息发送
				saveImage(photo);
				dlg.dismiss();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	private void saveImage(Bitmap image) {
		// Builds a picture item with empty content, which sendMessage reads as not yet uploaded,
		// and attaches the bitmap; the time string records the moment of sending.
		String time = DateUtil.formatDateLong(new Date());
		MessageItem message = new MessageItem(0, 0, LoginActivity.getUserId_2(), mInviteId, 
				MessageDatabase.Direction_To, time, 0, LoginActivity.getNickName(), LoginActivity.getAvatar(), 
				MessageDatabase.Type_Picture, "", "");
		if (message != null) {
			message.picture = image;
			sendMessage(message, true);
		}
	}

	// 初始化用户操作
	protected void initActions() {
		// 文字输入的变化
		mMessageEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) { 
				// An empty box shows the attach button in place of send, and any text brings send
				// back.
				if (s.toString().length() < 1) {  
					mFragment.findViewById(R.id.other).setVisibility(View.VISIBLE);
					mFragment.findViewById(R.id.send).setVisibility(View.GONE); // no txt, display other
				} else {
					mFragment.findViewById(R.id.other).setVisibility(View.GONE); 
					mFragment.findViewById(R.id.send).setVisibility(View.VISIBLE); // has text,display send
				}
			}
		});
		mMessageEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Deletes a whole emoji tag with one backspace. Only key-down does the work, and
				// key-up is consumed. With a selection, or when the character before the cursor is
				// not ']', the key is left to normal deletion.
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					if (event.getAction() == KeyEvent.ACTION_UP)
						return true;

					int pos = mMessageEdit.getSelectionStart();
					if (mMessageEdit.getSelectionEnd() != pos) {// 选择了一部分
						return false;
					}
					String s = mMessageEdit.getText().toString();
					if (pos > 1 && s.charAt(pos - 1) != ']') {
						return false;
					}

					// Scans back to the nearest '['; if that bracketed text is not a known face,
					// normal deletion runs. For "ab[xy]c" with the cursor at 6 and [xy] a face, i
					// is 2, the text becomes "abc" and the cursor moves to 2.
					for (int i = pos - 1; i >= 0; --i) {
						if (s.charAt(i) == '[') {
							String smile = s.substring(i, pos);
							if (Utils.singleton().getFace(mActivity, smile) == null) {
								return false;
							}

							String displayStr = "";
							if (i > 0) {
								displayStr += s.substring(0, i);
							}
							if (pos < s.length()) {// 当光标选择文字中间部分时，不影响
								displayStr += s.substring(pos, s.length());
							}

							// 更新EditText中的内容
							Utils.singleton().showRichText(mActivity, mMessageEdit, displayStr);
							// showRichText turns any remaining tags back into images; the cursor
							// is clamped in case the rendered text is shorter.
							if (i > displayStr.length()) {
								i = displayStr.length();
							}
							mMessageEdit.setSelection(i);
							return true;
						}
					}
					return false;
				}
				return false;
			}
		});

		// Send
		mFragment.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { //Send Text 
				// The item starts as pending, and the list jumps to its last row, which is that
				// new pending row. Clearing the box then swaps send back to attach through the
				// text watcher.
				String time = DateUtil.formatDateLong(new Date());
				String text = mMessageEdit.getText().toString();
				MessageItem message = new MessageItem(0, 0, LoginActivity.getUserId_2(), mInviteId,
						MessageDatabase.Direction_To, time, 0, LoginActivity.getNickName(), LoginActivity.getAvatar(),
						MessageDatabase.Type_Text, text, "");
				if (message != null) {
					sendMessage(message, true); 
					mMessageListView.setSelection(mMessageAdapter.getCount() - 1);
				}
				mMessageEdit.setText("");
			}
		});   

		// Switch
		mFragment.findViewById(R.id.voice).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSwitchMode(v);
			}
		});

		// Smiles
		mFragment.findViewById(R.id.smile).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSmile();
			}
		});

		// Other
		mFragment.findViewById(R.id.other).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.hideSoftKeyboard(mActivity);
				choiceImage(v);
			}
		});

		// Cast
		mFragment.findViewById(R.id.notify).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.hideSoftKeyboard(mActivity);
				showCast(v);
			}
		});

		// Drives hold-to-record. Down starts recording. Dragging up to more than 50 pixels above
		// the button's top shows the cancel hint, and dragging back down restores the recording
		// hint. Release then cancels or finishes. Moves of 10 pixels or less from the last stored
		// y are ignored, and returning true keeps the whole gesture on this view.
		final View.OnTouchListener inputTouchListener = new View.OnTouchListener() {
			float mLatestY = 0;
			boolean mWillCancel = false;
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mLatestY = event.getY();
					mWillCancel = false;
					beginRecord(v);
					break;

				case MotionEvent.ACTION_MOVE:
					if (Math.abs(mLatestY - event.getY()) > 10) {
						if (event.getY() < -50 && event.getY() < mLatestY && !mWillCancel) {
							cancelRecordHint(v, true);
							mWillCancel = true;
						} else if (event.getY() > mLatestY && mWillCancel) {
							cancelRecordHint(v, false);
							mWillCancel = false;
						}
						mLatestY = event.getY();
					}
					break;

				case MotionEvent.ACTION_UP:
					if (mWillCancel)
						cancelRecord(v);
					else
						finishRecord(v);
					break;
				}
				return true;
			}
		};
		mFragment.findViewById(R.id.voiceInput).setOnTouchListener(inputTouchListener);
	}

	private void resetMessage(MessageItem message) {
		message.failure = false;
	}

	/**
	 * With isNew true the item is new and goes onto the pending list. With false it is already
	 * pending (a retry, or the step after an upload), and only its failure mark is cleared.
	 */
	private void sendMessage(final MessageItem message, boolean isNew) {
		if (isNew)
			addPending(message);		
		else
			resetMessage(message);
		// Redrawing before the network call shows the new pending row, or its cleared failure
		// mark, at once.
		mMessageAdapter.notifyDataSetChanged();

		// Text goes straight to the server. A picture or voice item with empty content is uploaded
		// first, and the upload callback stores the URL and calls back here with isNew false to
		// reach the send branch. On success the item is saved to the database, added to the sent
		// list and removed from pending; on failure it stays pending with failure set.
		if (message.type == MessageDatabase.Type_Text) {
			Friend.sendMsg(LoginActivity.getUserId_2(), mInviteId, Friend.ToType.ToFriend, Friend.MsgType.Text, 
					message.content, 0, "", new JsonInvoke.OnResultListener() {
				@Override
				public void onOK(JSONObject result) {
					mActivity.getDatabase().addMessage(message);
					addMessage(message);
					delPending(message);
					mMessageAdapter.notifyDataSetChanged();
				}
				@Override
				public void onNG(boolean netError, String reason) {
					ToastEx.makeText(mActivity, reason, Toast.LENGTH_SHORT).show();
					message.failure = true;	 
					mMessageAdapter.notifyDataSetChanged();
				}
			});
		} else if (message.type == MessageDatabase.Type_Picture) { // 发送图片
			if (StrUtil.isBlank(message.content)) {
				uploadImage(message);
			} else
				Friend.sendMsg(LoginActivity.getUserId_2(), mInviteId, Friend.ToType.ToFriend, Friend.MsgType.Picture, 
						message.content, 0, "", new JsonInvoke.OnResultListener() {
					@Override
					public void onOK(JSONObject result) {
						mActivity.getDatabase().addMessage(message);
						addMessage(message);
						delPending(message);
						mMessageAdapter.notifyDataSetChanged();
					}
					@Override
					public void onNG(boolean netError, String reason) {
						ToastEx.makeText(mActivity, reason, Toast.LENGTH_SHORT).show();
						message.failure = true;	 
						mMessageAdapter.notifyDataSetChanged();
					}
				});
		} else if (message.type == MessageDatabase.Type_Media) {// 发送语音
			if (StrUtil.isBlank(message.content))
				uploadAudio(message);
			else
				Friend.sendMsg(LoginActivity.getUserId_2(), mInviteId, Friend.ToType.ToFriend, Friend.MsgType.Media, 
						message.content, message.seconds, message.duration, new JsonInvoke.OnResultListener() {
					@Override
					public void onOK(JSONObject result) {
						mActivity.getDatabase().addMessage(message);
						addMessage(message);
						delPending(message);
						mMessageAdapter.notifyDataSetChanged();
					}
					@Override
					public void onNG(boolean netError, String reason) {
						ToastEx.makeText(mActivity, reason, Toast.LENGTH_SHORT).show();
						message.failure = true;	 
						mMessageAdapter.notifyDataSetChanged();
					}
				});
		}
	}

	private void uploadImage(final MessageItem message) {
		// The bitmap is compressed to PNG bytes on the calling thread and uploaded on a background
		// thread. Back on the UI thread, the item either gets the returned URL and resumes sending
		// or is marked failed.
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		message.picture.compress(Bitmap.CompressFormat.PNG, 60, bs);
		byte[] datas = bs.toByteArray();
		new AsyncTask<byte[], Void, Boolean>() {
			private String mUrl = null;
			@Override
			protected Boolean doInBackground(byte[]... params) {
				try {
					JSONObject json = JsonInvoke.uploadImage("avatar.png", "picture", params[0]);
					String result = json.getString("result");
					String url = json.getString("url");
					// Success needs a result of "OK" (in any letter case) and a non-blank url; any
					// other reply, or any exception, counts as failure.
					if (result.equalsIgnoreCase("OK") && StrUtil.isNotBlank(url)) {
						mUrl = url;
						return true;
					}
				} catch (Exception e) {}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					message.content = mUrl;
					// Clearing picture makes the rows and the full-screen viewer use the URL from
					// here on.
					message.picture = null;
					sendMessage(message, false);
				} else {
					ToastEx.makeText(mActivity, "上传图片失败！", Toast.LENGTH_SHORT).show();
					message.failure = true;	 
					mMessageAdapter.notifyDataSetChanged();
				}
			}
		}.execute(datas);
	}

	private void uploadAudio(final MessageItem message) {
		// Follows the same steps as uploadImage, with the recorded bytes sent as audio.mp4 in the
		// media field; on success the bytes are dropped and the URL is sent.
		byte[] datas = message.audioData;
		new AsyncTask<byte[], Void, Boolean>() {
			private String mUrl = null;
			@Override
			protected Boolean doInBackground(byte[]... params) {
				try {
					JSONObject json = JsonInvoke.uploadImage("audio.mp4", "media", params[0]);
					String result = json.getString("result");
					String url = json.getString("url");
					if (result.equalsIgnoreCase("OK") && StrUtil.isNotBlank(url)) {
						mUrl = url;
						return true;
					}
				} catch (Exception e) {}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					message.content = mUrl;
					message.audioData = null;
					sendMessage(message, false);
				} else {
					ToastEx.makeText(mActivity, "上传语音失败！", Toast.LENGTH_SHORT).show();
					message.failure = true;	 
					mMessageAdapter.notifyDataSetChanged();
				}
			}
		}.execute(datas);
	}

	private void beginRecord(View v) {
		// Shows the recording panel with its volume image and hides the too-short and cancel
		// panels, then starts recording with the volume callback.
		v.setBackgroundResource(R.drawable.bound_cccccc_cccccc);
		Sketch.set_visible(mFragment, R.id.voice_short_panel, false);
		Sketch.set_visible(mFragment, R.id.voice_cancel_panel, false);
		Sketch.set_visible(mFragment, R.id.voice_record_panel, true);
		Sketch.set_visible(mFragment, R.id.voice_info_panel, true);
		mVolumnGrade = (ImageView)mFragment.findViewById(R.id.voice_grade);

		// 开始录音
		mAudioHelper.recordAudio(mOnRecordCallback); 
		mBeginRecordTime = Calendar.getInstance().getTime().getTime();
	}

	private void finishRecord(final View v) {
		long finishRecordTime = Calendar.getInstance().getTime().getTime();
		// Presses of one second or less by wall clock are discarded. seconds is the recorder's
		// length in milliseconds divided by 1000, plus one: 2500 ms gives 3, and exactly 2000 ms
		// also gives 3.
		if (finishRecordTime - mBeginRecordTime > 1000 /* 1 Seconds */) {
			byte[] audioData = mAudioHelper.stopRecord(mActivity);
			v.setBackgroundResource(R.drawable.bound_f2f2f2_cccccc);
			Sketch.set_visible(mFragment, R.id.voice_info_panel, false); 

			String time = DateUtil.formatDateLong(new Date());
			MessageItem message = new MessageItem(0, 0, LoginActivity.getUserId_2(), mInviteId,
					MessageDatabase.Direction_To, time, 0, LoginActivity.getNickName(), LoginActivity.getAvatar(),
					MessageDatabase.Type_Media, "", "");
			if (message != null) {
				message.seconds = mAudioHelper.getDuration() / 1000 + 1;
				message.duration = AudioHelper.formatDuration(mAudioHelper.getDuration());
				message.audioData = audioData;

				sendMessage(message, true);
			}
		} else {
			// 录音太短, 短暂提示后取消录音
			Sketch.set_visible(mFragment, R.id.voice_record_panel, false);
			Sketch.set_visible(mFragment, R.id.voice_short_panel, true);
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						Thread.sleep(500);
					} catch (Exception ex) {
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					mAudioHelper.cancelRecord(); 

					v.setBackgroundResource(R.drawable.bound_f2f2f2_cccccc);
					Sketch.set_visible(mFragment, R.id.voice_info_panel, false);
				}
			};
			task.execute();
		}
	}

	private void cancelRecord(View v) {
		// Restores the idle button background and hides the info panel, then discards the
		// recording.
		v.setBackgroundResource(R.drawable.bound_f2f2f2_cccccc);
		Sketch.set_visible(mFragment, R.id.voice_info_panel, false); 
		mAudioHelper.cancelRecord(); 
	}

	private void cancelRecordHint(View v, boolean en) {
		// Swaps between the cancel hint and the recording hint, so only one of the two panels
		// shows at a time.
		if (en) {
			Sketch.set_visible(mFragment, R.id.voice_cancel_panel, true); 
			Sketch.set_visible(mFragment, R.id.voice_record_panel, false);
		} else {
			Sketch.set_visible(mFragment, R.id.voice_cancel_panel, false); 
			Sketch.set_visible(mFragment, R.id.voice_record_panel, true);
		}
	}

	// 声音或文字输入的切换
	private InputMode mInputMode = InputMode.Keyboard;

	// 切换语音/键盘输入模式
	private void doSwitchMode(View v) {
		// The button shows the icon of the mode it switches to. Entering voice mode hides the soft
		// keyboard, and returning to keyboard mode focuses the text box.
		if (mInputMode == InputMode.Keyboard) {
			mInputMode = InputMode.Voice;
			Sketch.set_ib(mFragment, R.id.voice, R.drawable.keyboard_icon);	// Switch to Voice
			Sketch.set_visible(mFragment, R.id.voiceInput, true);
			Sketch.set_visible(mFragment, R.id.keyboardInput, false);
			Utility.hideSoftKeyboard(mActivity);
		} else {
			mInputMode = InputMode.Keyboard;
			Sketch.set_ib(mFragment, R.id.voice, R.drawable.voice_icon);	// Switch to Keyboard
			Sketch.set_visible(mFragment, R.id.voiceInput, false);
			Sketch.set_visible(mFragment, R.id.keyboardInput, true);
			((TextView)mFragment.findViewById(R.id.message)).requestFocus();
		}
	}

	private void showCast(View v) {
		// Tapping the broadcast line opens the full broadcast list.
		Actions.startActivity(mActivity, CastListActivity.class);
	}

	// Show or Hide the SmileBox.
	private void showSmile() {
		mActivity.toggleSmiles(new MainActivity.OnSmileClickedListener() {
			@Override
			public void onSmileClicked(int index, String phrase, String icon) {
				// With the cursor at the end and nothing selected, the phrase is appended as a
				// span drawn with the face bitmap. Otherwise the selection is replaced by the
				// phrase and the whole text is re-rendered: for "abcd" with 1 to 3 selected and
				// phrase "[x]", the text becomes "a[x]d" and the cursor moves to 4, clamped to the
				// text length.
				int startPos = mMessageEdit.getSelectionStart();  
				int endPos = mMessageEdit.getSelectionEnd();
				String input = mMessageEdit.getText().toString();

				// No-part-selected, to add the full smile
				if (endPos == startPos && startPos == input.length()) {
					// EditText控件显示表情图片
					Bitmap bmp = Utils.singleton().readFaceIcon(mActivity, icon);
					ImageSpan imageSpan = new ImageSpan(mActivity, bmp); 
					SpannableString spannableString = new SpannableString(phrase); 
					spannableString.setSpan(imageSpan, 0, phrase.length(), 
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
					mMessageEdit.append(spannableString);
				} else {
					String new_input = "";
					if (startPos > 0)
						new_input += input.substring(0, startPos);
					new_input += phrase;
					if (endPos < input.length()) {
						new_input += input.substring(endPos, input.length());
					}
					// 更新EditText中的内容
					Utils.singleton().showRichText(mActivity, mMessageEdit, new_input);
					// Puts the cursor after the inserted phrase, inside the re-rendered text.
					startPos += phrase.length();
					if (startPos > new_input.length())
						startPos = new_input.length();
					mMessageEdit.setSelection(startPos);
				}
			}
		});
	}

}
