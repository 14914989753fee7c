/*
 * Shows a two-tab screen with a hall page and a card page, each a child fragment inside a TabHost,
 * plus an underline view that slides between two header labels. onCreateView inflates the layout
 * and registers a one-shot layout listener that fits the underline to the first label. It then
 * wires the two header clicks and builds the tabs, in that order. A header click animates the
 * underline, switches the tab and recolours both labels. A tab change creates that tab's child
 * fragment on first visit, and data-change notices are forwarded to every child that already
 * exists.
 */
package com.uu163.utourist.mall;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.valrivio.common.utils.Utility;
import com.uu163.utourist.BaseFragment;
import com.uu163.utourist.MainActivity;
import com.uu163.utourist.R;

/**
 * 办理大厅/特约服务卡选择界面
 */
public class MallFragment extends BaseFragment<MainActivity> implements TabHost.OnTabChangeListener {

    //各顶部标签文本
    private static final String mTabTitle[] = {"办理大厅", "特约服务卡"};
    /**
     * Parallel to mTabTitle: index i pairs a tab title with the container view id its child
     * fragment goes into.
     */
    private static final int mTabIds[] = {R.id.mall_hall, R.id.mall_card};

    //界面视图
    private View mFragment = null;

    private TextView mHallLabel = null;
    private TextView mCardLabel = null;
    private View mFlagsLine = null;

    private TabHost mTabHost = null;

    @Override
    public void dataChanged(ChangeType type) {
        switch (type) {
            //更多在此补充...

            default:
                notifyDataChanged(type);
                break;
        }
    }

    /**
     * Loops over the number of tab indicators, so with two tabs it looks in the mall_hall and
     * mall_card containers. A tab never shown has no child yet and is skipped by the null check.
     * This needs mTabHost, so it must run only after onCreateView, and every child must be a
     * BaseFragment for the cast.
     */
    public void notifyDataChanged(ChangeType type) {
        FragmentManager fm = getChildFragmentManager();
        for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
            Fragment child = fm.findFragmentById(mTabIds[i]);
            if (child != null) {
                ((BaseFragment<?>) child).dataChanged(type);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragment = inflater.inflate(R.layout.fragment_mall, container, false);

        //寻址
        mHallLabel = (TextView) mFragment.findViewById(R.id.hall_text);
        mCardLabel = (TextView) mFragment.findViewById(R.id.card_text);
        mFlagsLine = mFragment.findViewById(R.id.flags);

        //最初的标志位置
        mHallLabel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressLint("NewApi")
            public void onGlobalLayout() {
                // Runs once layout has given the label a real width and position. The label's
                // screen x becomes the underline's left margin and its width becomes the
                // underline's width. The listener then removes itself, so later layouts don't
                // reset the underline while it is animating.
                int[] pos = new int[2];
                int width = mHallLabel.getWidth();
                mHallLabel.getLocationOnScreen(pos);
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mFlagsLine.getLayoutParams();
                lp.leftMargin = pos[0];
                lp.width = width;
                mFlagsLine.requestLayout();
                // removeOnGlobalLayoutListener exists only from Jelly Bean on; older devices need
                // the deprecated name.
                if (Utility.isJellyBeanOrLater()) {
                    mHallLabel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mHallLabel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        //注册操作
        initAction();

        //加载标签项
        initTabs();
        return mFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    //加载标签项目
    private void initTabs() {
        mTabHost = (TabHost) mFragment.findViewById(R.id.tabhost);
        // setup() is required before addTab on a TabHost obtained with findViewById.
        mTabHost.setup();
        for (int i = 0; i < mTabTitle.length; i++) {
            // The tab tag is the title, and onTabChanged later reuses that tag as the child
            // fragment's tag.
            mTabHost.addTab(mTabHost.newTabSpec(mTabTitle[i]).setIndicator(new Button(mActivity))
                    .setContent(mTabIds[i]));
        }
        mTabHost.setOnTabChangedListener(this);
        mTabHost.setCurrentTab(0);
        // The first addTab already makes tab 0 current, so selecting it again may fire no change.
        // The direct call makes sure the hall child is created.
        this.onTabChanged(mTabTitle[0]);
    }

    @Override
    public void onTabChanged(String tag) {
        FragmentManager fm = this.getChildFragmentManager();
        // The child is found by tag, so each tab's fragment is created once and kept. The class to
        // create is chosen by the current tab index, not by the tag: 0 gives HallFragment in
        // mall_hall and 1 gives CardFragment in mall_card. Any other index leaves frag null and
        // commits nothing.
        Fragment frag = fm.findFragmentByTag(tag);
        if (frag == null) {
            int viewID = 0;
            switch (mTabHost.getCurrentTab()) {
                case 0:
                    frag = new HallFragment();
                    viewID = R.id.mall_hall;
                    break;
                case 1:
                    frag = new CardFragment();
                    viewID = R.id.mall_card;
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

    //标志线切换
    private void updateFlags(TextView next, final int tabIndex) {
        //计算位置宽度
        int[] pos = new int[2];
        int width = next.getWidth();
        next.getLocationOnScreen(pos);
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mFlagsLine.getLayoutParams();
        // The animation starts from the underline's current margin and width. For example, going
        // from margin 0 and width 200 to x 360 and width 240, interpolatedTime 0.5 gives margin
        // 180 and width 220.
        final int fromX = lp.leftMargin, toX = pos[0], fromWidth = lp.width, toWidth = width;
        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                lp.width = (int) (fromWidth + (toWidth - fromWidth) * interpolatedTime);
                lp.leftMargin = (int) (fromX + (toX - fromX) * interpolatedTime);
                mFlagsLine.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                // Returning true tells the animation framework that layout bounds change on each
                // frame.
                return true;
            }
        };
        anim.setDuration(300);
        mFlagsLine.startAnimation(anim);
        // The tab listener fires here, so the first visit to a tab creates its child fragment.
        mTabHost.setCurrentTab(tabIndex);
    }

    //注册操作
    private void initAction() {
        // The clicked label turns blue and the other turns grey.
        mFragment.findViewById(R.id.hall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateFlags(mHallLabel, 0);
                mHallLabel.setTextColor(0xFF58C1F0);
                mCardLabel.setTextColor(0xFF777777);
            }
        });
        mFragment.findViewById(R.id.card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateFlags(mCardLabel, 1);
                mHallLabel.setTextColor(0xFF777777);
                mCardLabel.setTextColor(0xFF58C1F0);
            }
        });
    }
}
