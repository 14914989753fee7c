package com.lling.photopicker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Stand-in for the PhotoPicker library's picker screen, with its views built in code. It lists the
 * pictures in the device's pictures folder (and its subfolders), newest first, lets the user tick
 * up to "max_num" of them (one when "select_mode" is 0), and on 完成 returns their absolute paths
 * as the String list "picker_result" with RESULT_OK; back gives RESULT_CANCELED. There is no camera
 * cell, so "is_show_camera" is not read.
 */
public class PhotoPickerActivity extends Activity {
	private ArrayList<File> mPictures = new ArrayList<File>();
	private ArrayList<String> mSelected = new ArrayList<String>();
	private int mMaxNum;
	private Button mDone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only max_num is read (9 when absent) and select_mode is not, so every request gets this
		// multi-pick grid with 完成 and at most max_num ticks, whereas in the library single mode
		// returns the tapped picture at once.
		mMaxNum = getIntent().getIntExtra("max_num", 9);
		// Only this folder tree is walked, matched by file extension, whereas the library queries
		// the device's media store for images in every folder.
		listPictures(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
		Collections.sort(mPictures, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		LinearLayout bar = new LinearLayout(this);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(Color.DKGRAY);
		TextView title = new TextView(this);
		title.setText("选择图片");
		title.setTextColor(Color.WHITE);
		title.setTextSize(18);
		title.setPadding(24, 0, 0, 0);
		bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		mDone = new Button(this);
		mDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putStringArrayListExtra("picker_result", mSelected);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		bar.addView(mDone);
		root.addView(bar);

		if (mPictures.isEmpty()) {
			TextView empty = new TextView(this);
			empty.setText("没有图片");
			empty.setGravity(Gravity.CENTER);
			root.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		} else {
			GridView grid = new GridView(this);
			grid.setNumColumns(3);
			grid.setAdapter(new PictureAdapter());
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					String path = mPictures.get(position).getAbsolutePath();
					if (mSelected.contains(path)) {
						mSelected.remove(path);
					} else if (mSelected.size() >= mMaxNum) {
						Toast.makeText(PhotoPickerActivity.this, "最多只能选择" + mMaxNum + "张图片", Toast.LENGTH_SHORT).show();
						return;
					} else {
						mSelected.add(path);
					}
					((BaseAdapter)parent.getAdapter()).notifyDataSetChanged();
					updateDone();
				}
			});
			root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		}
		updateDone();
		setContentView(root);
	}

	private void listPictures(File dir) {
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			String name = f.getName().toLowerCase();
			if (f.isDirectory())
				listPictures(f);
			else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
					|| name.endsWith(".gif") || name.endsWith(".bmp") || name.endsWith(".webp"))
				mPictures.add(f);
		}
	}

	private void updateDone() {
		mDone.setText("完成(" + mSelected.size() + "/" + mMaxNum + ")");
	}

	private class PictureAdapter extends BaseAdapter {
		private int mSize = getResources().getDisplayMetrics().widthPixels / 3;

		@Override
		public int getCount() {
			return mPictures.size();
		}

		@Override
		public Object getItem(int position) {
			return mPictures.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView image = (ImageView)convertView;
			if (image == null) {
				image = new ImageView(PhotoPickerActivity.this);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				image.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mSize));
			}
			String path = mPictures.get(position).getAbsolutePath();
			image.setImageBitmap(thumbnail(path));
			// A ticked picture gets a thick blue frame.
			boolean selected = mSelected.contains(path);
			int pad = selected ? 12 : 2;
			image.setPadding(pad, pad, pad, pad);
			image.setBackgroundColor(selected ? Color.rgb(0x20, 0x80, 0xE0) : Color.WHITE);
			return image;
		}

		private Bitmap thumbnail(String path) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			opts.inSampleSize = 1;
			while (opts.outWidth / (opts.inSampleSize * 2) >= mSize && opts.outHeight / (opts.inSampleSize * 2) >= mSize)
				opts.inSampleSize *= 2;
			opts.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(path, opts);
		}
	}
}
