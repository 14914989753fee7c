/*
 * Base for screens that share a custom title bar. setContentView installs the bar layout, the
 * setTitle overloads fill in its title and optional home and right-hand buttons, and the doGo
 * methods act as click handlers for going back and going home.
 */
package com.uu163.utourist;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valrivio.common.utils.Utility;

public class BaseActivity extends FragmentActivity  {
	
	@Override
	public void setContentView(int layoutResID) {
		// The window feature must be requested before content is set or Android throws, and the
		// bar layout can only be applied after that.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.setContentView(layoutResID);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_titlebar);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	protected void setTitle(String title) {
		TextView txtv = (TextView) findViewById(R.id.titlebar);
		txtv.setText(title);
	}
	

	protected void setTitle(String title, boolean showHome) {
		TextView txtv = (TextView) findViewById(R.id.titlebar);
		txtv.setText(title);
		// INVISIBLE rather than GONE keeps the home button's space, so the title does not shift.
		if (!showHome)
			findViewById(R.id.goHome).setVisibility(View.INVISIBLE);
	}
	
	protected void setTitle(String title, String right) {
		TextView txtv = (TextView) findViewById(R.id.titlebar);
		txtv.setText(title);
		if (right != null) {
			findViewById(R.id.goRight).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.goRight)).setText(right);
		}
	}
	
	protected void setTitle(String title, String right, int resId) {
		TextView txtv = (TextView) findViewById(R.id.titlebar);
		txtv.setText(title);
		if (right != null) {
			findViewById(R.id.goRight).setVisibility(View.VISIBLE);
			if (resId != 0) {
				Drawable drawable = this.getResources().getDrawable(resId);
				// setCompoundDrawables draws nothing without bounds, so the icon is sized to an
				// 18dp square, converted to pixels for this screen.
				drawable.setBounds(0, 0, Utility.dip2px(this, 18), Utility.dip2px(this, 18));
				((TextView) findViewById(R.id.goRight)).setCompoundDrawables(drawable, null, null, null);
			}
			((TextView) findViewById(R.id.goRight)).setText(right);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	public void doGoBack(View view) {
		onBackPressed();
	}

	public void doGoHome(View view)	{
		Intent backIntent = new Intent(this, MainActivity.class);
		// CLEAR_TOP finishes every activity above an existing MainActivity in the task instead of
		// stacking a new one on top.
		backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(backIntent);
	}							

}
