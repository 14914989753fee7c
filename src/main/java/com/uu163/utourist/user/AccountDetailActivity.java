/*
 * Profile screen that reloads the user's details from the server on every resume and lets each
 * field be changed. Gender and age are picked in dialogs on this screen. City, expertise and intro
 * are edited in child screens started for a result. The avatar comes from the camera or the
 * gallery, goes through the system crop screen and is then uploaded. Changes saved from here
 * (avatar, city, gender, age) set mUpdated. onPause then re-reads the profile, stores it with
 * LoginActivity.setUserInfo and tells the application that user data changed. The request codes
 * tie each started screen to its branch in onActivityResult.
 */
package com.uu163.utourist.user;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.valrivio.common.sketch.Sketch;
import com.valrivio.common.utils.AsyncImageLoader;
import com.valrivio.common.utils.LoadIndicator;
import com.valrivio.common.utils.StrUtil;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.Application;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.BaseFragment;
import com.uu163.utourist.R;
import com.uu163.utourist.api.Common;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.api.User;
import com.uu163.utourist.friend.CityChoiceActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountDetailActivity extends BaseActivity {
	
	/**
	 * Request codes for startActivityForResult; each value must stay distinct so onActivityResult
	 * can route the reply.
	 */
	private static final int RESULT_PICK_IMAGE = 1;
	private static final int RESULT_TAKE_PHOTO = 2;
	private static final int RESULT_SAVE_IMAGE = 3;
	private static final int RESULT_MODIFY_DESC = 4;
	private static final int RESULT_MODIFY_GOODAT = 5;
	private static final int RESULT_CHOICE_CITY = 6;
	
	/**
	 * Set only after the server accepts a change made on this screen; it is never cleared, so once
	 * true every later pause repeats the refresh.
	 */
	private boolean mUpdated = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_detail);
		setTitle("个人资料");
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		LoadIndicator.showLoading(this);
		// Because this runs on every resume, coming back from a child screen redraws the fields
		// from the server; if the read fails the screen shows the reason and closes.
		User.readInfo(LoginActivity.getUserId_2(), new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject result) {
				try
				{
					// Avatar load errors are ignored, so the image view keeps its previous
					// picture.
					AsyncImageLoader.theDefault().loadDrawable(AccountDetailActivity.this, result.getString("avatarUrl"), new AsyncImageLoader.ImageCallback() {
						@Override
						public void onLoaded(Bitmap bitmap, String url, Object userdata) {
							((ImageView)findViewById(R.id.avatar)).setImageBitmap(bitmap);
						}
						@Override
						public void onError(Exception e, String url, Object userdata) {
						}
					});
					// The name comes from the locally stored login data, not from this response.
					Sketch.set_tv(AccountDetailActivity.this, R.id.name, LoginActivity.getUser_2());
					// Each optional field is written only when present and not JSON null, so
					// missing values leave the existing text alone.
					if(!result.isNull("gender"))
						Sketch.set_tv(AccountDetailActivity.this, R.id.sexuality, result.getString("gender"));
					if(!result.isNull("ageDes"))
						Sketch.set_tv(AccountDetailActivity.this, R.id.age, result.getString("ageDes"));
					if(!result.isNull("cityName"))
						Sketch.set_tv(AccountDetailActivity.this, R.id.city, result.getString("cityName"));
					if(!result.isNull("goodAt"))
						Sketch.set_tv(AccountDetailActivity.this, R.id.goodat, result.getString("goodAt"));
					if(!result.isNull("intro"))
						Sketch.set_tv(AccountDetailActivity.this, R.id.desc, result.getString("intro"));
				}
				catch(Exception ex)
				{
					// If avatarUrl is missing, getString throws before any field is set, yet the
					// loading indicator below is still hidden because it sits after the catch.
					ex.printStackTrace();
				}
				LoadIndicator.hideLoading(AccountDetailActivity.this);
			}
			
			@Override
			public void onNG(boolean netError, String reason) {
				ToastEx.makeText(AccountDetailActivity.this, reason, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Pushes the refreshed profile to the rest of the app when something changed here; a
		// failed re-read is ignored.
		updateUserInfo();
	}


	private void updateUserInfo()
	{
		if(!mUpdated)
			return;
		
		User.readInfo(LoginActivity.getUserId_2(), new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject result) {
				LoginActivity.setUserInfo(result);
				((Application)getApplication()).dataChanged(BaseFragment.ChangeType.User);
			}
			
			@Override
			public void onNG(boolean netError, String reason) {
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_OK)
		{
			// Gallery picks and camera shots both lead into the crop screen, whose reply comes
			// back as RESULT_SAVE_IMAGE.
			if (requestCode == RESULT_PICK_IMAGE && data != null)
			{
				// 得到选中图片的Uri
				Uri selectedImage = data.getData();
				zoomPhoto(selectedImage);
			}
			else if (requestCode == RESULT_TAKE_PHOTO)
			{
				// The camera writes to the fixed file named in takePhoto's EXTRA_OUTPUT, so the
				// reply may carry no data; the file's existence decides whether cropping starts.
				File file = new File(Environment.getExternalStorageDirectory(), "avatar.jpg");
				if (file.exists())
				{
					zoomPhoto(Uri.fromFile(file));
				}
			}
			// A second if chain begins here; codes 1 and 2 fall through it, and codes 3 to 6 are
			// handled below.
			if (requestCode == RESULT_SAVE_IMAGE && data != null)
			{
				saveImage(data);
			}
			else if (requestCode == RESULT_MODIFY_DESC && data != null && data.hasExtra("intro"))
			{
				// 修改个人描述
				String desc = data.getExtras().getString("intro");
				Sketch.set_tv(this, R.id.desc, desc);
			}
			else if (requestCode == RESULT_MODIFY_GOODAT && data != null && data.hasExtra("goodat"))
			{
				// 修改擅长描述
				String goodat = data.getExtras().getString("goodat");
				Sketch.set_tv(this, R.id.goodat, goodat);
			}
			else if (requestCode == RESULT_CHOICE_CITY && data != null && data.hasExtra("cityGuid"))
			{
				// 修改所在城市
				String cityGuid = data.getExtras().getString("cityGuid");
				String cityName = data.getExtras().getString("cityName");
				modifyCity(cityGuid, cityName);
			}
		}
	}
	
	public void doAvatar(View v)
	{
		final Dialog dialog = new Dialog(this, R.style.BottomDialog);
		dialog.setContentView(R.layout.dialog_image_choice);
		dialog.setCancelable(true);
		dialog.findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.picker).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickImage();
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		// Setting y to the full screen height pushes the dialog to the bottom edge, and with full
		// width and wrap height it becomes a bottom sheet with its slide animation.
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;   
		wl.y = Utility.getScreenHeight(this);
		wl.width = ViewGroup.LayoutParams.FILL_PARENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		window.setWindowAnimations(R.style.DialogBottomAnimate);
		dialog.onWindowAttributesChanged(wl);
		
		dialog.show();
	}
	
	private void pickImage()
	{
		// 调用系统相册
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, RESULT_PICK_IMAGE);
	}
	
	private void takePhoto()
	{
		// 调用系统相机
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Points the camera at a fixed file that the RESULT_TAKE_PHOTO branch later reopens, so
		// both places must use the same path.
		Uri imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "avatar.jpg"));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, RESULT_TAKE_PHOTO);
	}
	
	private void zoomPhoto(Uri uri)
	{
		// 系统裁图代码
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// Requests a 1:1 crop scaled to 256 by 256, and return-data asks for the bitmap in the
		// reply's "data" extra, which saveImage reads.
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 256);
		intent.putExtra("outputY", 256);
		intent.putExtra("noFaceDetection", true); // no face detection
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_SAVE_IMAGE);
	}
	
	private void saveImage(Intent picdata)
	{
		Bundle extras = picdata.getExtras();
		// If the crop reply has no "data" bitmap, nothing is uploaded and no message is shown.
		if (extras != null && extras.containsKey("data"))
		{
			Bitmap photo = extras.getParcelable("data");
			uploadImage(photo);
		}
	}
	
	private void uploadImage(final Bitmap photo)
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 60 has no effect on the bytes.
		photo.compress(Bitmap.CompressFormat.PNG, 60, stream);
		final byte[] datas = stream.toByteArray();
		
		// Runs off the UI thread: it uploads the bytes, then stores the returned URL as the avatar
		// in updateInfo's fourth argument, and yields "OK", the server's reason, or a fixed
		// failure message.
		new AsyncTask<byte[], Void, String>() {
			Dialog mWaiting = null;
			@Override
			protected void onPreExecute() {
				mWaiting = Utility.showWait(AccountDetailActivity.this);
			}
			@Override
			protected String doInBackground(byte[]... params) {
				String ret = null;
				try
				{
					JSONObject result = JsonInvoke.uploadImage("avatar.png", "avatar", params[0]);
					ret = result.getString("result");
					String url = result.getString("url");
					if(ret.equalsIgnoreCase("OK") && StrUtil.isNotBlank(url))
					{
						// This updateInfo form takes no listener and returns the result JSON
						// directly, which suits the background thread.
						result = User.updateInfo(LoginActivity.getUserId_2(), null, null, url, null, null, null);
						ret = result.getString("result");
						if(!ret.equalsIgnoreCase("OK"))
							ret = result.getString("reason");
					}
					else
					{
						ret = result.getString("reason");
					}
				}
				catch(Exception ex)
				{
					// Any exception, including a missing "result" or "url" key, becomes the
					// generic failure message shown in the toast.
					ret = "上传头像失败！";
				}
				return ret;
			}
			@Override
			protected void onPostExecute(String result) {
				if(result != null && result.equalsIgnoreCase("OK"))
				{
					// On success the cropped bitmap is shown right away rather than waiting for
					// the next reload from the server.
					mUpdated = true;
					ToastEx.makeText(AccountDetailActivity.this, "上传头像成功！", Toast.LENGTH_SHORT).show();
					((ImageView)findViewById(R.id.avatar)).setImageBitmap(photo);
				}
				else
				{
					ToastEx.makeText(AccountDetailActivity.this, result, Toast.LENGTH_SHORT).show();
				}
				mWaiting.dismiss();
			}
		}.execute(datas);
	}
	
	private void modifyCity(final String cityGuid, final String cityName)
	{
		// The wait dialog covers the login check and the update call; the city label changes only
		// after the server accepts, so an unsaved choice is never shown.
		final Dialog wait = Utility.showWait(this);
		LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener() {
			@Override
			public void onLogin(long userId) {
				User.updateInfo(userId, null, null, null, cityGuid, null, null, new JsonInvoke.OnResultListener() {
					@Override
					public void onOK(JSONObject result) {
						mUpdated = true;
						Sketch.set_tv(AccountDetailActivity.this, R.id.city, cityName);
						wait.dismiss();
					}
					
					@Override
					public void onNG(boolean netError, String reason) {
						ToastEx.makeText(AccountDetailActivity.this, reason, Toast.LENGTH_SHORT).show();
						wait.dismiss();
					}
				});
			}
		});
	}
	
	private void modifyGender(final String gender, final Dialog dialog)
	{
		final Dialog wait = Utility.showWait(this);
		LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener() {
			@Override
			public void onLogin(long userId) {
				// Gender goes in the third argument; the stored value is the same literal label
				// shown on screen. On failure the choice dialog stays open for another pick.
				User.updateInfo(userId, null, gender, null, null, null, null, new JsonInvoke.OnResultListener() {
					@Override
					public void onOK(JSONObject result) {
						mUpdated = true;
						Sketch.set_tv(AccountDetailActivity.this, R.id.sexuality, gender);
						wait.dismiss();
						dialog.dismiss();
					}
					
					@Override
					public void onNG(boolean netError, String reason) {
						ToastEx.makeText(AccountDetailActivity.this, reason, Toast.LENGTH_SHORT).show();
						wait.dismiss();
					}
				});
			}
		});
	}
	
	public void doSexuality(View v)
	{
		final Dialog dialog = new Dialog(this, R.style.CenterDialog);
		dialog.setContentView(R.layout.dialog_gender_choice);
		dialog.setCancelable(true);
		dialog.findViewById(R.id.male).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				modifyGender("男", dialog);
			}
		});
		dialog.findViewById(R.id.female).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				modifyGender("女", dialog);
			}
		});
		
		dialog.setCanceledOnTouchOutside(true);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		// The dialog is four fifths of the screen width; for example, a 1080-pixel screen gives
		// 864 pixels.
		lp.width = Utility.getScreenWidth(this) * 4 / 5;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.onWindowAttributesChanged(lp);
		dialogWindow.setAttributes(lp);
		dialog.show();
	}
	
	private void modifyAge(final String guid, final String name, final Dialog dialog)
	{
		final Dialog wait = Utility.showWait(this);
		LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener() {
			@Override
			public void onLogin(long userId) {
				// The guid goes in updateInfo's second argument; only the name is shown, and only
				// after the server accepts.
				User.updateInfo(userId, guid, null, null, null, null, null, new JsonInvoke.OnResultListener() {
					@Override
					public void onOK(JSONObject result) {
						mUpdated = true;
						Sketch.set_tv(AccountDetailActivity.this, R.id.age, name);
						wait.dismiss();
						dialog.dismiss();
					}
					
					@Override
					public void onNG(boolean netError, String reason) {
						ToastEx.makeText(AccountDetailActivity.this, reason, Toast.LENGTH_SHORT).show();
						wait.dismiss();
					}
				});
			}
		});
	}
	
	public void doAge(View v)
	{
		final Dialog wait = Utility.showWait(this);
		// Age categories are fetched on every tap; an empty "catList" shows no dialog, though the
		// wait dialog still closes.
		Common.listAges(new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject result) {
				try
				{
					final JSONArray ages = result.getJSONArray("catList");
					if(ages.length() > 0)
					{
						final Dialog dialog = new Dialog(AccountDetailActivity.this, R.style.CenterDialog);
						dialog.setContentView(R.layout.dialog_age_choice);
						dialog.setCancelable(true);
						ListView lv = (ListView)dialog.findViewById(R.id.listView);
						lv.setAdapter(new BaseAdapter() {
							
							LayoutInflater mInflater = LayoutInflater.from(AccountDetailActivity.this);
							@SuppressLint("InflateParams")
							@Override
							public View getView(int position, View convertView, ViewGroup parent) {
								if(convertView == null)
								{
									convertView = mInflater.inflate(R.layout.listitem_age_item, null);
								}
								try
								{
									JSONObject item = ages.getJSONObject(position);
									Sketch.set_tv(convertView, R.id.agename, item, "catName");
									// The separator line is hidden on the last row; because rows
									// are recycled, it must be shown again explicitly on the other
									// rows.
									if(position == ages.length()-1)
										Sketch.set_visible(convertView, R.id.line, false);
									else
										Sketch.set_visible(convertView, R.id.line, true);
								}
								catch(Exception ex)
								{
								}
								return convertView;
							}
							
							@Override
							public long getItemId(int position) {
								// Every row reports id 0, so the click handler looks up the item
								// by position.
								return 0;
							}
							
							@Override
							public Object getItem(int position) {
								JSONObject result = null;
								try
								{
									result = ages.getJSONObject(position);
								}
								catch(Exception ex)
								{
								}
								return result;
							}
							
							@Override
							public int getCount() {
								int count = 0;
								try
								{
									count = ages.length();
								}
								catch(Exception ex)
								{
								}
								return count;
							}
						});
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								JSONObject age = (JSONObject)parent.getAdapter().getItem(position);
								try
								{
									// catName is passed as both the guid and the name, so the
									// server receives the display name.
									modifyAge(age.getString("catName"), age.getString("catName"), dialog);
								}
								catch(Exception ex)
								{
									ex.printStackTrace();
								}
							}
						});
						
						dialog.setCanceledOnTouchOutside(true);
						Window dialogWindow = dialog.getWindow();
						WindowManager.LayoutParams lp = dialogWindow.getAttributes();
						dialogWindow.setGravity(Gravity.CENTER);
						lp.width = Utility.getScreenWidth(AccountDetailActivity.this) * 4 / 5;
						lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
						dialog.onWindowAttributesChanged(lp);
						dialogWindow.setAttributes(lp);
						dialog.show();
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				// Runs whether the dialog opened or parsing failed, so the wait dialog never stays
				// up after a reply.
				wait.dismiss();
			}
			
			@Override
			public void onNG(boolean netError, String reason) {
				ToastEx.makeText(AccountDetailActivity.this, reason, Toast.LENGTH_SHORT).show();
				wait.dismiss();
			}
		});
	}
	
	public void doCity(View v)
	{
		Intent intent = new Intent(this, CityChoiceActivity.class);
		startActivityForResult(intent, RESULT_CHOICE_CITY);
	}
	
	public void doGoodat(View v)
	{
		Intent intent = new Intent(this, AccountGoodatActivity.class);
		// The current on-screen text is passed as the editor's starting value; the reply is routed
		// by RESULT_MODIFY_GOODAT.
		String goodat = Sketch.get_tv(this, R.id.goodat);
		intent.putExtra("goodat", goodat);
		startActivityForResult(intent, RESULT_MODIFY_GOODAT);
	}
	
	public void doDesc(View v)
	{
		Intent intent = new Intent(this, AccountDescActivity.class);
		// AccountDescActivity saves the intro itself and returns it, so this screen only updates
		// its label on the reply.
		String intro = Sketch.get_tv(this, R.id.desc);
		intent.putExtra("intro", intro);
		startActivityForResult(intent, RESULT_MODIFY_DESC);
	}
	
	public void doLogout(View v)
	{
		// Logs out through LoginActivity, then closes this screen.
		LoginActivity.logout(this);
        finish();
	}
}
