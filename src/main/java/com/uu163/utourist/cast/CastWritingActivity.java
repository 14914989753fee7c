/*
 * Lets the user write a broadcast text, attach up to six images from a photo picker or the camera,
 * and then post it. The grid adapter shows one cell per bitmap in mImages, plus an "add" cell
 * while there are fewer than six. Tapping the add cell opens a bottom dialog that starts the
 * picker or the camera, and onActivityResult decodes, shrinks and appends the bitmaps. doGoHome
 * checks the text, uploads each image on a background thread, then calls Cast.addCast with the
 * returned URLs. mImages is shared by the adapter, the result handler and the upload task.
 */
package com.uu163.utourist.cast;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.StrUtil;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.views.ToastEx;
import com.lling.photopicker.PhotoPickerActivity;
import com.uu163.utourist.Application;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.Cast;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.user.LoginActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class CastWritingActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cast_write);
		setTitle("发布广播", "发布");
		initGridView();
	}


	// images
	private ArrayList<Bitmap> mImages = new ArrayList<Bitmap>();
	/**
	 * Set in initGridView; onActivityResult and the delete button call notifyDataSetChanged on it,
	 * so initGridView must run first.
	 */
	private BaseAdapter mAdapter = null;

	/***********************************************************************************************
	 *
	 * 构建 gridview (Images)
	 *
	 ***********************************************************************************************/
	private void initGridView()
	{
		GridView gv = (GridView) findViewById(R.id.gridView);

		// set adapter
		mAdapter = new BaseAdapter()
		{
			// Positions below mImages.size() are image cells and the next one is the add cell; two
			// view types keep recycled views on the matching layout.
			private static final int ViewType_Image = 0;
			private static final int ViewType_New = 1;
			private static final int ViewType_Count = 2;
			private LayoutInflater mInflater = LayoutInflater.from(CastWritingActivity.this);

			@SuppressLint("InflateParams")
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// The delete listener is attached only when the view is inflated, and recycled
				// image views keep it. It reads the index from the tag refreshed on each bind, so
				// it removes whichever image the cell currently shows, and the size check ignores
				// a stale tag.
				if (convertView == null)
				{
					// for new
					if (getItemViewType(position) == ViewType_New)
					{
						convertView = mInflater.inflate(R.layout.griditem_cast_writing_new, null);
					}
					// for image
					else
					{
						convertView = mInflater.inflate(R.layout.griditem_cast_writing_now, null);
						convertView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								int position = (Integer) v.getTag();
								if (position < mImages.size())
								{
									mImages.remove(position);
									mAdapter.notifyDataSetChanged();
								}
							}
						});
					}
				}

				// for image
				if (getItemViewType(position) == ViewType_Image)
				{
					Sketch.set_iv(convertView, R.id.image, mImages.get(position));
					// The tag is rewritten on every bind because a recycled view can show a
					// different position.
					convertView.findViewById(R.id.delete).setTag(position);
				}

				return convertView;
			}

			@Override
			public long getItemId(int position)
			{
				// Every item reports id 0; the click listener relies on getItem instead.
				return 0;
			}

			@Override
			public Object getItem(int position)
			{
				// A null item marks the add cell, which onItemClick uses to tell it apart.
				return (position >= mImages.size() ? null : mImages.get(position));
			}

			@Override
			public int getCount()
			{
				// For example, 3 images give 4 cells (3 images plus add), while 6 images give
				// exactly 6 cells and no add cell.
				return (mImages.size() < 6 ? mImages.size() + 1 : mImages.size());
			}

			@Override
			public int getViewTypeCount()
			{
				return ViewType_Count;
			}

			@Override
			public int getItemViewType(int position)
			{
				return (position >= mImages.size() ? ViewType_New : ViewType_Image);
			}
		};
		gv.setAdapter(mAdapter);

		// set listener
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Only the add cell opens the chooser; tapping an image cell does nothing.
				if (parent.getAdapter().getItem(position) == null)
				{
					addImage(view);
				}
			}
		});
	}

	/***********************************************************************************************
	 *
	 * 主窗体 返回值
	 *
	 ***********************************************************************************************/
	private static final int RESULT_PICK_IMAGE = 1;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int RESULT_TAKE_PHOTO = 2;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed result leaves the image list unchanged.
		if (resultCode != RESULT_OK)
		{
			return;
		}
		else if (requestCode == RESULT_PICK_IMAGE)
		{
			// The picker returns the chosen file paths under "picker_result".
			ArrayList<String> result = data.getStringArrayListExtra("picker_result");
			if (result.isEmpty() == false)
			{
				Dialog wait = Utility.showWait(this);
				for (String url : result)
				{
					Bitmap image = BitmapFactory.decodeFile(url);
					// A file that does not decode as a picture is skipped.
					if (image == null)
					{
						continue;
					}
					int width = image.getWidth();
					int height = image.getHeight();
					// Shrinks only when both sides exceed 1000, scaling by width so the width
					// becomes 1000: 3000x2000 gives sc 0.333 and 1000x667, while 800x3000 is kept
					// as is.
					if (width > 1000 && height > 1000)
					{
						float sc = 1000.0f / width;
						Matrix matrix = new Matrix();
						matrix.postScale(sc, sc);
						image = Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);
					}
					// No cap here; the max_num passed in pickImage limits how many paths come
					// back.
					mImages.add(image);
				}
				mAdapter.notifyDataSetChanged();
				wait.dismiss();

			}
		}
		else if (data != null || requestCode == RESULT_TAKE_PHOTO)
		{
			Bitmap image = null;
			try
			{
				// A camera that wrote EXTRA_OUTPUT may hand back no intent.
				Uri imageCaptureUri = data == null ? null : data.getData();
				// The camera result is tried from three sources in turn: the EXTRA_OUTPUT file,
				// then the returned content URI, then the small bitmap in the "data" extra.
				if (requestCode == RESULT_TAKE_PHOTO)
				{
					File imgFile = new File(Environment.getExternalStorageDirectory(), "avatar.jpg");
					image = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				}
				if (image == null && imageCaptureUri != null)
				{
					image = MediaStore.Images.Media.getBitmap(getContentResolver(), imageCaptureUri);
				}
				if (image == null && data.hasExtra("data"))
				{
					Bundle extras = data.getExtras();
					image = (Bitmap) extras.getParcelable("data");
				}

				if (image != null)
				{
					Dialog wait = Utility.showWait(this);

					int width = image.getWidth();
					int height = image.getHeight();
					// Same shrink rule as for picked files.
					if (width > 1000 && height > 1000)
					{
						float sc = 1000.0f / width;
						Matrix matrix = new Matrix();
						matrix.postScale(sc, sc);
						image = Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);
					}

					mImages.add(image);
					mAdapter.notifyDataSetChanged();

					wait.dismiss();
				}
			}
			catch (Exception e)
			{
				// Any decoding or loading error is logged and no image is added.
				e.printStackTrace();
			}
		}
	}

	/***********************************************************************************************
	 *
	 * 添加图像
	 *
	 ***********************************************************************************************/
	private void addImage(View v)
	{
		// Six is the same limit getCount uses to drop the add cell.
		if (mImages.size() >= 6)
		{
			ToastEx.makeText(this, "最多只允许添加六张图片！", Toast.LENGTH_SHORT).show();
		}
		else
		{
			final Dialog dialog = new Dialog(this, R.style.MyCustomDialog);
			dialog.setContentView(R.layout.dialog_image_choice);
			dialog.setCancelable(true);

			dialog.findViewById(R.id.camera).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					takePhoto();
					dialog.dismiss();
				}
			});

			dialog.findViewById(R.id.picker).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					pickImage();
					dialog.dismiss();
				}
			});

			dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});

			// Places the dialog at the bottom of the screen: y is the screen height, full width,
			// wrapped height, with a bottom animation.
			Window window = dialog.getWindow();
			WindowManager.LayoutParams wl = window.getAttributes();
			wl.x = 0;
			wl.y = Utility.getScreenHeight(this);
			wl.width = WindowManager.LayoutParams.MATCH_PARENT;
			wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setWindowAnimations(R.style.DialogBottomAnimate);
			dialog.onWindowAttributesChanged(wl);
			dialog.show();
		}
	}

	private void pickImage()
	{
		Intent intent = new Intent(this, PhotoPickerActivity.class);
		intent.putExtra("is_show_camera", false);
		intent.putExtra("select_mode", 1);
		// Only the remaining slots can be picked; with 2 images already, the picker allows 4.
		intent.putExtra("max_num", 6 - mImages.size());
		startActivityForResult(intent, RESULT_PICK_IMAGE);
	}

	private void takePhoto()
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Repeats the action already set by the constructor.
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		// The file that onActivityResult decodes first.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "avatar.jpg")));
		startActivityForResult(intent, RESULT_TAKE_PHOTO);
	}

	/***********************************************************************************************
	 *
	 * 发送
	 *
	 ***********************************************************************************************/
	@Override
	public void doGoHome(View v)
	{
		final String content = Sketch.get_tv(this, R.id.content);
		// The text must be at least 5 characters before anything is uploaded.
		if (content.length() < 5)
		{
			ToastEx.makeText(this, "请至少输入5个字符！", Toast.LENGTH_SHORT).show();
		}
		else
		{
			final Dialog waiting = Utility.showWait(this);

			// The task yields a String[] of image URLs on success, or a String message to show on
			// failure.
			new AsyncTask<Void, Void, Object>()
			{
				@Override
				protected Object doInBackground(Void... params)
				{
					try
					{
						// urlArray[i] holds the URL for mImages[i], so the posted order matches
						// the grid order.
						String[] urlArray = new String[mImages.size()];
						for (int i = 0; i < mImages.size(); i++)
						{
							// upload image
							Bitmap image = mImages.get(i);
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							// PNG is lossless, so Android ignores the quality value of 60 for this
							// format.
							image.compress(Bitmap.CompressFormat.PNG, 60, stream);
							JSONObject uploaded = JsonInvoke.uploadImage("picture.png", "picture", stream.toByteArray());
							String result = uploaded.getString("result");
							urlArray[i] = uploaded.getString("url");
							// The first upload that is not OK or has a blank url stops the loop,
							// and its message is shown instead of posting.
							if (result.equalsIgnoreCase("OK") && !StrUtil.isBlank(urlArray[i]))
							{
								continue;
							}
							else
							{
								return "上传图片失败！";
							}
						}
						return urlArray;
					}
					catch (Exception e)
					{
						e.printStackTrace();
						return e.getMessage();
					}
				}

				@Override
				protected void onPostExecute(Object result)
				{
					// With no images, urls is an empty array and the broadcast is posted as text
					// only.
					if (result instanceof String[])
					{
						String[] urls = (String[]) result;
						// The broadcast is tagged with the city id held by the Application object.
						int cityId = ((Application) getApplication()).getCityId();
						Cast.addCast(LoginActivity.getUserId_2(), cityId, content, urls, new JsonInvoke.OnResultListener()
						{
							@Override
							public void onOK(JSONObject result)
							{
								waiting.dismiss();
								ToastEx.makeText(CastWritingActivity.this, "发表广播成功！", Toast.LENGTH_SHORT).show();
								// RESULT_OK tells the starting activity that the broadcast was
								// posted.
								setResult(RESULT_OK);
								finish();
							}

							@Override
							public void onNG(boolean netError, String reason)
							{
								// The wait dialog stays open until addCast answers and is
								// dismissed on both outcomes.
								waiting.dismiss();
								ToastEx.makeText(CastWritingActivity.this, reason, Toast.LENGTH_SHORT).show();
							}
						});
					}
					else
					{
						String msg = (String) result;
						waiting.dismiss();
						ToastEx.makeText(CastWritingActivity.this, msg, Toast.LENGTH_SHORT).show();
					}
				}
			}.execute();
		}
	}
}
