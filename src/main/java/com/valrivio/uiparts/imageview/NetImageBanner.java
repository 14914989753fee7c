/*
 * Horizontally swiping pager of NetImageViews. addItem only records the URL, loader and userdata.
 * updateLayout copies that list into a new adapter, which creates each page's view when the pager
 * asks for it and removes it when the pager lets it go. Selected pages are reported to the show
 * listener. Taps go to the click listener with that page's position and userdata.
 */
package com.valrivio.uiparts.imageview;

import java.util.ArrayList;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valrivio.common.utils.AsyncImageLoader;

/**
 * 左右滑动翻页的网络图片横幅. 先 addItem, 再 updateLayout.
 */
public class NetImageBanner extends ViewPager {

	public interface OnItemClickListener {
		void onClick(NetImageBanner banner, int position, Object userdata);
	}

	public interface OnShowItemListener {
		void onShow(NetImageBanner banner, int position);
	}

	/**
	 * One recorded image; its page loads the URL with the loader stored here.
	 */
	private static class Item {
		String url;
		AsyncImageLoader loader;
		Object userdata;
	}

	private final ArrayList<Item> mItems = new ArrayList<Item>();
	private ImageView.ScaleType mScaleType = ImageView.ScaleType.CENTER_CROP;
	private OnItemClickListener mClickListener = null;
	private OnShowItemListener mShowListener = null;

	public NetImageBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Runs for each page that becomes selected, so the show listener receives its position.
		addOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (mShowListener != null)
					mShowListener.onShow(NetImageBanner.this, position);
			}
		});
	}

	/** 移除所有图片, 再 addItem, updateLayout. */
	public void cleanAll() {
		// Pages already shown keep their images until the next updateLayout, because the adapter
		// works on its own copy.
		mItems.clear();
	}

	/**
	 * 添加一张图片
	 * @param imageUrl 图片URL
	 * @param isNetImage 是网络图片(都是)
	 * @param userdata 点击时交回
	 */
	public void addItem(String imageUrl, boolean isNetImage, AsyncImageLoader loader, Object userdata) {
		Item item = new Item();
		item.url = imageUrl;
		item.loader = loader;
		item.userdata = userdata;
		mItems.add(item);
	}

	public void setImageScaleType(ImageView.ScaleType scaleType) {
		mScaleType = scaleType;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mClickListener = listener;
	}

	public void setOnShowItemListener(OnShowItemListener listener) {
		mShowListener = listener;
	}

	/** 按已添加的图片重建各页, 回到第一页. */
	public void updateLayout() {
		// The copy keeps the adapter's count stable. Later addItem or cleanAll calls change mItems
		// but not what this adapter reports, and the pager relies on a count that only changes
		// with notification.
		final ArrayList<Item> items = new ArrayList<Item>(mItems);
		setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as the key object, so identity is
				// the test.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, final int position) {
				final Item item = items.get(position);
				NetImageView image = new NetImageView(getContext());
				// Read when a page is created, so a scale type set after updateLayout reaches only
				// pages created afterwards.
				image.setScaleType(mScaleType);
				image.setImage(item.url, item.loader);
				image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mClickListener != null)
							mClickListener.onClick(NetImageBanner.this, position, item.userdata);
					}
				});
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}

	// 翻页超出两端时停在两端
	public void showNext() {
		setCurrentItem(getCurrentItem() + 1);
	}

	public void showPrevious() {
		setCurrentItem(getCurrentItem() - 1);
	}

	public void showImageAt(int position) {
		setCurrentItem(position, false);
	}
}
