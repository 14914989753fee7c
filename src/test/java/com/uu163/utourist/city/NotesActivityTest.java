/*
 * Checks NotesActivity against the test backend, opened with a notesId the way the city tab opens
 * it. open waits until the title is filled, which marks the note as loaded. Applause and rewards
 * are checked by opening the same note again, so they must have reached the backend and not only
 * the labels. Rewarding needs a login and checks the amount before sending. A user cannot reward
 * their own note. Each test starts logged out.
 */
package com.uu163.utourist.city;

import static com.uu163.utourist.TestBackend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.uu163.utourist.R;
import com.uu163.utourist.TestBackend;
import com.uu163.utourist.user.LoginActivity;

/** A travel note opened from the city tab: reading, applauding and rewarding its author. */
@RunWith(RobolectricTestRunner.class)
public class NotesActivityTest {
	/**
	 * Every test begins logged out, so reward actions must go through LoginActivity.
	 */
	@Before public void loggedOut() throws Exception {
		TestBackend.start();
		TestBackend.logout();
	}

	/** The note's screen as the city tab opens it, once its text has loaded. */
	static NotesActivity open(int notesId) throws Exception {
		Intent intent = new Intent().putExtra("notesId", notesId);
		NotesActivity notes = Robolectric.buildActivity(NotesActivity.class, intent).setup().get();
		// An empty title means the note has not arrived yet; the wait fails the test after 5 s.
		assertTrue(TestBackend.await(() -> text(notes, R.id.title).length() > 0, 5000));
		return notes;
	}

	@Test public void showsTheNoteAndApplaudsIt() throws Exception {
		NotesActivity notes = open(301);
		assertEquals("恐龙博物馆半日游", text(notes, R.id.title));
		assertEquals("小美", text(notes, R.id.user));
		assertEquals("2026-10-02 15:20", text(notes, R.id.date));
		// The note's body is loaded into a WebView as HTML.
		String html = shadowOf((WebView) notes.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("化石埋藏厅"));
		int applauds = Integer.parseInt(text(notes, R.id.applaud));
		notes.doApplaud(null);
		toast("点赞成功！");
		assertEquals(String.valueOf(applauds + 1), text(notes, R.id.applaud));
		// A freshly opened screen shows the raised count, so the applause was stored by the
		// backend.
		assertEquals(String.valueOf(applauds + 1), text(open(301), R.id.applaud));
	}

	@Test public void rewardsTheAuthorAfterLogin() throws Exception {
		NotesActivity notes = open(302);
		int rewarded = Integer.parseInt(text(notes, R.id.reward));
		notes.doReward(null);
		// Logged out, asking to reward starts LoginActivity instead of opening the panel.
		assertEquals(LoginActivity.class.getName(), shadowOf(notes).getNextStartedActivity().getComponent().getClassName());
		TestBackend.login("traveller");
		// After login the panel loads the user's balance into reward_total.
		assertTrue(TestBackend.await(() -> text(notes, R.id.reward_total).length() > 0, 5000));
		assertEquals("送米对象：老张", text(notes, R.id.reward_user));
		int balance = Integer.parseInt(text(notes, R.id.reward_total));

		notes.doSubmitReward(null);
		// An empty amount is refused before any request is made.
		toast("请输入送米数量！");
		((TextView) notes.findViewById(R.id.reward_count)).setText(String.valueOf(balance + 1));
		notes.doSubmitReward(null);
		toast("你的帮帮米数量不足，请充值！");
		((TextView) notes.findViewById(R.id.reward_count)).setText("5");
		notes.doSubmitReward(null);
		toast("打赏成功！");
		// Sending 5 raises the note's reward by 5, lowers the balance by 5 and clears the amount
		// field.
		assertEquals(String.valueOf(rewarded + 5), text(notes, R.id.reward));
		assertEquals(String.valueOf(balance - 5), text(notes, R.id.reward_total));
		assertEquals("", text(notes, R.id.reward_count));
		NotesActivity again = open(302);
		assertEquals(String.valueOf(rewarded + 5), text(again, R.id.reward));
		assertTrue(TestBackend.await(() -> text(again, R.id.reward_total).equals(String.valueOf(balance - 5)), 5000));
	}

	@Test public void refusesToRewardOnesOwnNote() throws Exception {
		// Logged in first, so note 304, which belongs to this user, is refused at once.
		TestBackend.login("traveller");
		NotesActivity notes = open(304);
		notes.doReward(null);
		toast("不能给自己打赏！");
		// another's note, opened logged in: the panel names its author
		NotesActivity other = open(303);
		assertTrue(TestBackend.await(() -> text(other, R.id.reward_total).length() > 0, 5000));
		assertEquals("送米对象：小美", text(other, R.id.reward_user));
	}
}
