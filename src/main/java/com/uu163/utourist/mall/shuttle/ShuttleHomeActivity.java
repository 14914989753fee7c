/*
 * Shows a two-tab shuttle home screen whose tab titles double as tab and fragment tags. On tab
 * change it creates a ShuttleBusFragment in the bus container, and only for the first tab, when
 * none with that tag exists yet. The bus button selects the first tab and recolours the labels;
 * the school button shows a coming-soon toast.
 */
package com.uu163.utourist.mall.shuttle;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;

public class ShuttleHomeActivity extends BaseActivity implements
		TabHost.OnTabChangeListener {

	private static final String[] mTabTitle = { "汽车票", "校园直通车" };
	private static final int[] mTabIds = { R.id.shuttle_bus, R.id.shuttle_school };
	private TextView mBusLabel = null;
	private TextView mSchoolLabel = null;
	private TabHost mTabHost = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_shuttle_home);
		setTitle("汽车票");
		mBusLabel = (TextView) findViewById(R.id.bus_text);
		mSchoolLabel = (TextView) findViewById(R.id.school_text);
		initTabs();
	}

	private void initTabs() {
		mTabHost = (TabHost) findViewById(R.id.tabhost);
		mTabHost.setup();
		// Each tab gets a bare Button as its indicator and the matching view id as its content.
		for (int i = 0; i < mTabTitle.length; i++) {
			mTabHost.addTab(mTabHost.newTabSpec(mTabTitle[i])
					.setIndicator(new Button(this)).setContent(mTabIds[i]));
		}
		mTabHost.setOnTabChangedListener(this);
		mTabHost.setCurrentTab(0);
		// The explicit call makes sure the bus fragment is attached at startup.
		onTabChanged(mTabTitle[0]);
	}

	@Override
	public void onTabChanged(String tag) {
		FragmentManager fm = getSupportFragmentManager();
		// Finding a fragment with this tag means it was already added, so selecting the tab again
		// does not recreate it.
		Fragment frag = fm.findFragmentByTag(tag);
		if (frag == null) {
			int viewID = 0;
			switch (mTabHost.getCurrentTab()) {
			case 0:
				frag = new ShuttleBusFragment();
				viewID = R.id.shuttle_bus;
				break;
			// Any tab other than the first leaves frag null, so no transaction is committed.
			default:
				break;
			}
			if (frag != null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(viewID, frag, tag);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
			}
		}
	}

	public void doBus(View v) {
		mTabHost.setCurrentTab(0);
		mBusLabel.setTextColor(0xFF58C1F0);
		mSchoolLabel.setTextColor(0xFF777777);
	}

	/**
	 * Only shows the toast; the current tab and label colours stay as they are.
	 */
	public void doSchool(View v) {
		ToastEx.makeText(this, "即将开通，敬请期待！", Toast.LENGTH_SHORT).show();
	}
}
