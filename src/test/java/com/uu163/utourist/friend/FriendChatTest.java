/*
 * Tests the chat between the traveller, uid 1001, and an invited friend, uid 1004, shown in
 * MainActivity. invite creates the invitation through the API and returns the current invite id.
 * send posts messages as the friend, and row builds an adapter row afresh to read its current
 * state. The first test sends text with faces, a picture and a voice message, and resends a
 * message after the friend accepts. The second test receives messages, pages older ones in, plays
 * a voice message, opens a picture and copies a text. The third checks that the long poll keeps
 * going after the server could not be reached.
 */
package com.uu163.utourist.friend;

import static com.uu163.utourist.TestBackend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.uu163.utourist.MainActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.TestBackend;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.db.MessageDatabase.MessageItem;
import com.uu163.utourist.user.LoginActivity;

/** The chat of the traveller with the invited friends (xiaolan, 1004, answers through the api). */
@RunWith(RobolectricTestRunner.class)
public class FriendChatTest {
	/**
	 * uids used directly in API calls, outside the app's own login.
	 */
	static final long Traveller = 1001, Xiaolan = 1004;

	@Before public void setUp() throws Exception {
		TestBackend.start();
		TestBackend.logout();
	}

	@After public void tearDown() {
		// Activities here are opened through FriendInviteTest.open, so its close is reused to end
		// them.
		FriendInviteTest.close();
	}

	/**
	 * A fixed screen size so the chat's panels have room to lay out.
	 */
	@Config(qualifiers = "w360dp-h800dp")
	@Test public void travellerSendsTextPictureAndVoice() throws Exception {
		int inviteId = invite(Traveller, Xiaolan);
		TestBackend.login("traveller");
		MainActivity main = FriendInviteTest.open();
		ListView messages = (ListView) main.findViewById(R.id.messages);
		// The input panel only shows once there is a current invitation to chat in.
		assertTrue(TestBackend.await(() -> main.findViewById(R.id.input_panel).getVisibility() == View.VISIBLE, 20000));

		// two faces put after 早 in 早安 stand in the order tapped, the cursor after the second
		EditText input = (EditText) main.findViewById(R.id.message);
		ImageButton smile = (ImageButton) main.findViewById(R.id.smile);
		assertEquals(R.drawable.smile_icon_closed, shadowOf(smile.getDrawable()).getCreatedFromResId());
		input.setText("早安");
		// The cursor goes after 早, at index 1.
		input.setSelection(1);
		smile.performClick();
		// Idles the main looper 200 ms so the faces grid can be shown before it is clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		FriendInviteTest.click((GridView) main.findViewById(R.id.smiles), 0);
		FriendInviteTest.click((GridView) main.findViewById(R.id.smiles), 1);
		assertEquals("早[微笑][大笑]安", input.getText().toString());
		// Each face is inserted at the cursor as its 4-character code: 1 + 4 + 4 puts the cursor
		// at 9.
		assertEquals(9, input.getSelectionStart());
		smile.performClick();

		// refused while xiaolan has not accepted, sent again once she has
		((EditText) main.findViewById(R.id.message)).setText("你好[微笑]");
		main.findViewById(R.id.send).performClick();
		toast("朋友还未接受邀请！");
		// the invitation is polled while her answer is pending: the failed message stays
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		TestBackend.await(() -> false, 3000);
		View row = row(messages, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.resend).getVisibility());
		// The friend accepts through the API; resending must then deliver the message.
		JsonInvoke.invoke("friend.answer", new JSONObject().put("uid", Xiaolan).put("inviteId", inviteId).put("result", 1));
		row.findViewById(R.id.resend).performClick();
		// Both the resend and the pending marks gone means the server accepted the message.
		assertTrue(TestBackend.await(() -> row(messages, 0).findViewById(R.id.resend).getVisibility() != View.VISIBLE
				&& row(messages, 0).findViewById(R.id.pending).getVisibility() != View.VISIBLE, 20000));

		// a picture from the gallery
		main.findViewById(R.id.other).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.picker).performClick();
		// The gallery is asked with ACTION_PICK for a result, answered below with a file Uri as
		// data.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picture = new File(main.getCacheDir(), "view.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertTrue(TestBackend.await(() -> messages.getAdapter().getCount() == 2 && row(messages, 1).findViewById(R.id.pending).getVisibility() != View.VISIBLE, 20000));

		// a voice message: Robolectric's recorder writes no file, so the test puts one where it records
		main.findViewById(R.id.voice).performClick();
		View voice = main.findViewById(R.id.voiceInput);
		assertEquals(View.VISIBLE, voice.getVisibility());
		// Pressing the voice button starts recording; releasing it below ends the recording and
		// sends it.
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// A short file is written where the recorder is expected to have recorded.
		File audio = new File(Environment.getExternalStorageDirectory(), "utourist/audio.mp4");
		try (FileOutputStream out = new FileOutputStream(audio)) {
			out.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		}
		// Declares a 3200 ms duration for that path so the shadowed player reports a length.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(3200, 0));
		// The button is held for just over a second before release.
		Thread.sleep(1100);
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertTrue(TestBackend.await(() -> messages.getAdapter().getCount() == 3 && row(messages, 2).findViewById(R.id.pending).getVisibility() != View.VISIBLE, 20000));

		// Reads every message from id 0 as the friend and keeps only those of this invitation, in
		// the order sent.
		JSONArray received = JsonInvoke.invoke("friend.receiveMsg", new JSONObject().put("uid", Xiaolan).put("maxMsgId", 0)).getJSONArray("msgList");
		StringBuilder got = new StringBuilder();
		for (int i = 0; i < received.length(); i++) {
			JSONObject m = received.getJSONObject(i);
			if (m.getInt("inviteId") == inviteId) got.append(m.getString("msgType")).append(':').append(m.getString("msgLength")).append(';');
		}
		// Text and picture have an empty length; the 3200 ms voice message shows as 4".
		assertEquals("Text:;Picture:;Media:4\";", got.toString());

		// logged out, there is no invitation to chat in
		LoginActivity.logout(main);
		// After logout the input panel is hidden once there is no invitation to chat in.
		assertTrue(TestBackend.await(() -> main.findViewById(R.id.input_panel).getVisibility() == View.GONE, 20000));
	}

	@Config(qualifiers = "w360dp-h800dp")
	@Test public void travellerReadsPlaysViewsAndCopiesMessages() throws Exception {
		int inviteId = invite(Traveller, Xiaolan);
		// The friend accepts before the traveller logs in, so chatting is open from the start.
		JsonInvoke.invoke("friend.answer", new JSONObject().put("uid", Xiaolan).put("inviteId", inviteId).put("result", 1));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		String picture = JsonInvoke.uploadImage("avatar.png", "picture", png.toByteArray()).getString("url");
		// The audio is uploaded with the same PNG bytes; only its URL matters, as playback goes
		// through the shadowed player.
		String audio = JsonInvoke.uploadImage("audio.mp4", "media", png.toByteArray()).getString("url");
		send(inviteId, "Picture", picture, "");
		send(inviteId, "Media", audio, "2\"");
		// With the picture and voice messages this makes 32 messages from the friend.
		for (int i = 1; i <= 30; i++) send(inviteId, "Text", "第" + i + "条", "");

		// the long poll stores the messages while the invitation is read: the chat lists each once
		TestBackend.login("traveller");
		MainActivity main = FriendInviteTest.open();
		ListView messages = (ListView) main.findViewById(R.id.messages);
		ArrayList<MessageItem> stored = new ArrayList<>();
		// Polls the database up to 200 × 50 ms until all 32 messages are stored.
		for (int i = 0; i < 200 && stored.size() < 32; i++) {
			Thread.sleep(50);
			stored.clear();
			main.getDatabase().readMessageDesc(Traveller, inviteId, 0, 40, stored);
		}
		Thread.sleep(500);
		TestBackend.await(() -> false, 500);
		int listed = messages.getAdapter().getCount();
		// Between 30 and 32 rows: however the poll and the first read overlap, no message may
		// appear twice.
		assertTrue(listed + " rows", listed >= 30 && listed <= 32);

		// scrolling up to the first row loads the older ones
		messages.setSelection(0);
		TestBackend.await(() -> false, 300);
		// A downward drag at the top loads older rows until all 32 are there; a second drag must
		// add none.
		drag(messages, 100, 400, 10);
		assertTrue(TestBackend.await(() -> messages.getAdapter().getCount() == 32, 20000));
		drag(messages, 100, 400, 10);
		TestBackend.await(() -> false, 500);
		assertEquals(32, messages.getAdapter().getCount());
		// Position 0 is the oldest message, the picture sent first.
		assertEquals(picture, ((MessageItem) messages.getAdapter().getItem(0)).content);

		// the voice message plays, animated until it ends
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(2000, 0));
		messages.performItemClick(row(messages, 1), 1, 0);
		assertTrue(TestBackend.await(() -> ((ImageView) row(messages, 1).findViewById(R.id.image)).getDrawable() instanceof AnimationDrawable, 20000));
		assertTrue(TestBackend.await(() -> {
			// Each poll advances the main looper 500 ms so the player's completion can fire and
			// stop the animation.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return !(((ImageView) row(messages, 1).findViewById(R.id.image)).getDrawable() instanceof AnimationDrawable);
		}, 20000));

		// the picture opens full screen
		messages.performItemClick(row(messages, 0), 0, 0);
		Intent full = shadowOf(main).getNextStartedActivity();
		assertEquals(picture, full.getStringExtra("url"));
		FullScreenImageActivity image = Robolectric.buildActivity(FullScreenImageActivity.class, full).setup().get();
		assertTrue(TestBackend.await(() -> ((ImageView) image.findViewById(R.id.image)).getDrawable() != null, 20000));

		// a long press copies a text
		messages.getOnItemLongClickListener().onItemLongClick(messages, row(messages, 2), 2, 0);
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("第1条", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("消息已复制！", ShadowToast.getTextOfLatestToast());
	}

	/** The app opened while the server could not be reached: the long poll tries again and receives. */
	@Test public void longPollGoesOnAfterTheServerWasUnreachable() throws Exception {
		int inviteId = invite(Traveller, Xiaolan);
		JsonInvoke.invoke("friend.answer", new JSONObject().put("uid", Xiaolan).put("inviteId", inviteId).put("result", 1));
		TestBackend.login("traveller");
		// Binding port 0 picks a free port, and closing it leaves nothing listening there.
		ServerSocket gone = new ServerSocket(0);
		gone.close();
		// The app is pointed at that dead port, then the backend is started again after a second;
		// the message sent next must still arrive through the poll.
		System.setProperty("utourist.server", "http://127.0.0.1:" + gone.getLocalPort());
		MainActivity main = FriendInviteTest.open();
		Thread.sleep(1000);
		TestBackend.start();
		send(inviteId, "Text", "到了吗", "");
		ArrayList<MessageItem> stored = new ArrayList<>();
		// Passes once the read succeeds and finds at least one stored message.
		assertTrue(TestBackend.await(() -> main.getDatabase().readMessageDesc(Traveller, inviteId, 0, 1, stored) && !stored.isEmpty(), 20000));
	}

	static void send(int inviteId, String type, String content, String length) throws Exception {
		JsonInvoke.invoke("friend.sendMsg", new JSONObject().put("uid", Xiaolan).put("inviteId", inviteId).put("toType", "0")
				.put("msgType", type).put("msgContent", content).put("lengthUnit", length));
	}

	static int invite(long traveller, long friend) throws Exception {
		JsonInvoke.invoke("friend.invite", new JSONObject().put("uid", traveller).put("cityId", 1).put("uidList", new JSONArray().put(friend)).put("days", 1));
		// The new invitation's id is read back as the traveller's current invitation.
		return JsonInvoke.invoke("friend.getCurInvite", new JSONObject().put("uid", traveller)).getInt("inviteId");
	}

	static View row(ListView list, int position) {
		// Building the view with no convert view shows the adapter's current data for any
		// position, on screen or not.
		return list.getAdapter().getView(position, null, list);
	}
}
