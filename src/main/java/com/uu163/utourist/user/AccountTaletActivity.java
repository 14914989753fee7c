/*
 * Shows and edits the signed-in user's profile, then sends it as an application. onResume fetches
 * the profile and fills the screen's text views and avatar. Each row's handler either opens a
 * choice dialog that saves through User.updateInfo and then writes the chosen text to its view, or
 * starts another activity whose reply comes back through onActivityResult, matched by the request
 * constants. The avatar takes three activity results in a row (pick or take a photo, crop it, then
 * upload the returned bitmap), and doTalent reads the filled views back to check that every field
 * is set before applying.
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

public class AccountTaletActivity extends BaseActivity {
	
	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult; they must
	 * stay distinct so each reply reaches its own branch.
	 */
	private final static int RESULT_PICK_IMAGE = 1;
	private final static int RESULT_TAKE_PHOTO = 2;
	private final static int RESULT_SAVE_IMAGE = 3;
	private final static int RESULT_MODIFY_DESC = 4;
	private final static int RESULT_MODIFY_GOODAT = 5;
	private final static int RESULT_CHOICE_CITY = 6;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_talent);
		setTitle("个人资料");
	}

	/**
	 * Runs on every return to the screen, including after a child activity finishes, so the
	 * profile is fetched from the server again each time.
	 */
	@Override public void onResume() {
		super.onResume();
		// 自动设置
		LoadIndicator.showLoading(this);
		if (! LoginActivity.hasLogin()) {
			ToastEx.makeText(this, "请登录！", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// The read is asynchronous; the fields below are filled when onOK runs, and the
			// loading indicator stays up until then.
			User.readInfo(LoginActivity.getUserId_2(), new JsonInvoke.OnResultListener() {
				@Override public void onOK(JSONObject result) {
					// 获取头像
					try {
						// The avatar loads on its own callback; a load error is ignored and leaves
						// the current image in place.
						AsyncImageLoader.theDefault().loadDrawable(AccountTaletActivity.this, result.getString("avatarUrl"), new AsyncImageLoader.ImageCallback() {
							@Override public void onLoaded(Bitmap image, String imageUrl, Object userdata) {
								((ImageView)findViewById(R.id.avatar)).setImageBitmap(image);
							}
							@Override public void onError(Exception ex, String imageUrl, Object userdata) {}
						});
						// 用户名
						Sketch.set_tv(AccountTaletActivity.this, R.id.name, LoginActivity.getUser_2());
						// 性别
						if (! result.isNull("gender") && result.getString("gender").length() > 0) {
							// Gender is written only when it is non-null and non-empty; the later
							// fields skip only JSON null, so an empty string from the server is
							// written as is.
							Sketch.set_tv(AccountTaletActivity.this, R.id.sexuality, result.getString("gender"));
						}
						// 年龄
						if (! result.isNull("ageDes")) {
							Sketch.set_tv(AccountTaletActivity.this, R.id.age, result.getString("ageDes"));
						}
						// 城市
						if (! result.isNull("cityName")) {
							Sketch.set_tv(AccountTaletActivity.this, R.id.city, result.getString("cityName"));
						}
						// 擅长
						if (! result.isNull("goodAt")) {
							Sketch.set_tv(AccountTaletActivity.this, R.id.goodat, result.getString("goodAt"));
						}
						// 简介
						if (! result.isNull("intro")) {
							Sketch.set_tv(AccountTaletActivity.this, R.id.desc, result.getString("intro"));
						}
					} catch (Exception ex) {
						// A missing key or failed getString stops the remaining fields from being
						// filled, but the indicator below is still hidden.
						ex.printStackTrace();
					}
					LoadIndicator.hideLoading(AccountTaletActivity.this);
				}
				// Without a profile the screen closes and shows the server's reason.
				@Override public void onNG(boolean netError, String reason) {
					ToastEx.makeText(AccountTaletActivity.this, reason, Toast.LENGTH_SHORT).show();
					finish();
				}
			});
		}
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed replies are ignored, so the views keep their current text.
		if (resultCode == RESULT_OK) {
			// The gallery returns the chosen image's URI in the intent, which goes straight on to
			// cropping.
			if (requestCode == RESULT_PICK_IMAGE && null != data) {
				Uri selectedImage = data.getData();
				zoomPhoto(selectedImage);
			} else if (requestCode == RESULT_TAKE_PHOTO) {
				// The camera writes to the file named in takePhoto's EXTRA_OUTPUT, so the reply
				// intent is not read here; both places must use the same path.
				File tempFile = new File(Environment.getExternalStorageDirectory(), "avatar.jpg");
				if (tempFile.exists()) {
					zoomPhoto(Uri.fromFile(tempFile));
				}
			} else if (requestCode == RESULT_SAVE_IMAGE && null != data) {
				// The crop reply carries the bitmap in its extras because zoomPhoto asks for
				// return-data.
				saveImage(data);
			} else if (requestCode == RESULT_MODIFY_DESC && null != data && data.hasExtra("intro")) {
				// The edited text is only shown here; the editor activity's reply is the only
				// source, and no server call is made in this branch.
				String desc = data.getExtras().getString("intro");
				Sketch.set_tv(this, R.id.desc, desc);
			} else if (requestCode == RESULT_MODIFY_GOODAT && null != data && data.hasExtra("goodat")) {
				String goodat = data.getExtras().getString("goodat");
				Sketch.set_tv(this, R.id.goodat, goodat);
			} else if (requestCode == RESULT_CHOICE_CITY && null != data && data.hasExtra("cityGuid")) {
				String cityGuid = data.getExtras().getString("cityGuid");
				String cityName = data.getExtras().getString("cityName");
				// Unlike the two branches above, the city is saved to the server first; cityName
				// is used only for display.
				this.modifyCity(cityGuid, cityName);
			}
		}
	}
	
	/* 头像 */
	public void doAvatar(View v) {
		// 上传头像
		final Dialog dialog = new Dialog(this, R.style.BottomDialog);
		// Bottom sheet with camera, gallery and cancel choices; each choice closes the dialog
		// after starting its action.
		dialog.setContentView(R.layout.dialog_image_choice);
		dialog.setCancelable(true);
		dialog.findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				takePhoto();
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.picker).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pickImage();
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
	    // Setting y to the screen height pushes the window to the bottom edge, and the width spans
	    // the whole screen.
	    wl.x = 0;
	    wl.y = Utility.getScreenHeight(this);
	    wl.width = ViewGroup.LayoutParams.MATCH_PARENT;  
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setWindowAnimations(R.style.DialogBottomAnimate);
        // Applies the changed attributes to the window before it is shown.
        dialog.onWindowAttributesChanged( wl );
	    dialog.show();
	}

	private void pickImage() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		// Limits the picker to images in external media storage; the reply is handled under
		// RESULT_PICK_IMAGE.
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, RESULT_PICK_IMAGE);
	}

	private void takePhoto() {
		// 跳转到系统照相机
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 指定调用相机拍照后照片的储存路径, 照片直接以文件格式保存
		Uri imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "avatar.jpg"));
		// With EXTRA_OUTPUT set, the camera saves the full photo to this file instead of returning
		// a thumbnail in the intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, RESULT_TAKE_PHOTO);
	}

	/**
	 * Starts the system crop activity on the given image, asking for a square 1:1 crop scaled to
	 * 256 by 256 pixels.
	 */
	private void zoomPhoto(Uri uri) {
		// 调用系统裁剪图片
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX,outputY 是裁剪图片宽高   
		intent.putExtra("outputX", 256); 
		intent.putExtra("outputY", 256); 
		
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("scale", true);
		// return-data makes the crop activity put the cropped bitmap in the "data" extra, which
		// saveImage reads.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_SAVE_IMAGE);
	}

	private void saveImage(Intent picdata) {
		Bundle extras = picdata.getExtras();
		// A reply without extras or without "data" is dropped and no upload takes place.
		if (extras != null && extras.containsKey("data")) {
			Bitmap photo = extras.getParcelable("data");
			uploadImage(photo);
		}
	}

	private void uploadImage(final Bitmap photo) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so Bitmap.compress ignores the quality value of 60 and the full 256 by
		// 256 image is encoded.
		photo.compress(Bitmap.CompressFormat.PNG, 60, baos);
		byte[] datas = baos.toByteArray();
		// 执行Post
		new AsyncTask<byte[], Void, String>() {
			Dialog mWaiting = null;
			@Override protected void onPreExecute() {
				mWaiting = Utility.showWait(AccountTaletActivity.this);
			}
 			// Two server steps: upload the bytes, then store the returned URL in the profile
 			// through updateInfo's fourth argument. The result is "OK" or a message to show; for
 			// example an upload answer of OK with a blank url skips the update and returns the
 			// upload's reason, and any exception returns the fixed failure text.
 			@Override protected String doInBackground(byte[]... params) {
 				String result;
 				try {
 					JSONObject obj = JsonInvoke.uploadImage("avatar.png", "avatar", params[0]);
 					result = obj.getString("result");
 					String url = obj.getString("url");
 					if (result.equalsIgnoreCase("OK") && StrUtil.isNotBlank(url)) {
 						obj = User.updateInfo(LoginActivity.getUserId_2(), null, null, url, null, null, null);
 						result = obj.getString("result");
 						if (! result.equalsIgnoreCase("OK")) {
 							result = obj.getString("reason");
 						}
 					} else {
 						result = obj.getString("reason");
 					}
				} catch (Exception ex) {
					result = "上传头像失败！";
				}
 				return result;
 			}
 			// On success the avatar view is set from the local bitmap, without fetching the
 			// profile again.
 			@Override protected void onPostExecute(String result) {
				if (result == null || ! result.equalsIgnoreCase("OK")) {
					ToastEx.makeText(AccountTaletActivity.this, result, Toast.LENGTH_SHORT).show();
				} else {
					ToastEx.makeText(AccountTaletActivity.this, "上传头像成功！", Toast.LENGTH_SHORT).show();
					((ImageView)findViewById(R.id.avatar)).setImageBitmap(photo);
				}
				// The wait dialog from onPreExecute is closed on both the success and failure
				// paths.
				mWaiting.dismiss();
 			}
		}.execute(datas);
	}

	/* 城市 */
	private void modifyCity(final String cityGuid, final String cityName) {
		// Pattern shared by the modify methods: show a wait dialog, make sure of login, send one
		// field through updateInfo, and change the view only once the server answers OK.
		final Dialog wait = Utility.showWait(this);
		LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener() {
			@Override public void onLogin(long userId) {
				User.updateInfo(userId, null, null, null, cityGuid, null, null
					, new JsonInvoke.OnResultListener() {
						public void onOK(JSONObject result) {
							Sketch.set_tv(AccountTaletActivity.this, R.id.city, cityName);
							wait.dismiss();
						}
						public void onNG(boolean netError, String reason) { 
							ToastEx.makeText(AccountTaletActivity.this, reason, Toast.LENGTH_SHORT).show();
							wait.dismiss();
						}
					}
				);
			}
		});
	}
	
	/* 性别 */
	private void modifyGender(final String gender, final Dialog dialog) {
		// The choice dialog is closed only on success, so after an error it stays open for another
		// try.
		final Dialog wait = Utility.showWait(this);
		LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener() {
			@Override public void onLogin(long userId) {
				User.updateInfo(userId, null, gender, null, null, null, null
					, new JsonInvoke.OnResultListener() {
						public void onOK(JSONObject result) {
							Sketch.set_tv(AccountTaletActivity.this, R.id.sexuality, gender);
							wait.dismiss();
							dialog.dismiss();
						}
						public void onNG(boolean netError, String reason) { 
							ToastEx.makeText(AccountTaletActivity.this, reason, Toast.LENGTH_SHORT).show();
							wait.dismiss();
						}
					}
				);
			}
		});
	}
	
	/**
	 * The two buttons send fixed strings, which are stored and shown unchanged.
	 */
	public void doSexuality(View v) {
		final Dialog dialog = new Dialog(this, R.style.CenterDialog);
		dialog.setContentView(R.layout.dialog_gender_choice);
		dialog.setCancelable(true);
		// 事件
		dialog.findViewById(R.id.male).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				modifyGender("男", dialog);
			}
		});
		dialog.findViewById(R.id.female).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				modifyGender("女", dialog);
			}
		});
		// 位置
		dialog.setCanceledOnTouchOutside(true);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// 设置位置
		dialogWindow.setGravity(Gravity.CENTER);
		// 获取屏幕尺寸
		lp.width = Utility.getScreenWidth(this) * 4 / 5;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		dialog.onWindowAttributesChanged(lp);
		// Writes the width and height back to the window so they take effect before show.
		dialogWindow.setAttributes(lp);
		dialog.show();
	}
	
	/* 年龄 - 获取 */
	private void modifyAge(final String guid, final String name, final Dialog dialog) {
		// The value in guid is sent as updateInfo's first argument and name is the text shown in
		// the age view.
		final Dialog wait = Utility.showWait(this);
		LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener() {
			@Override public void onLogin(long userId) {
				User.updateInfo(userId, guid, null, null, null, null, null
					, new JsonInvoke.OnResultListener() {
						public void onOK(JSONObject result) {
							Sketch.set_tv(AccountTaletActivity.this, R.id.age, name);
							wait.dismiss();
							dialog.dismiss();
						}
						public void onNG(boolean netError, String reason) { 
							ToastEx.makeText(AccountTaletActivity.this, reason, Toast.LENGTH_SHORT).show();
							wait.dismiss();
						}
					}
				);
			}
		});
	}
	
	/**
	 * Loads the age categories and lists them in a dialog; an empty list shows no dialog, and the
	 * wait dialog is closed either way.
	 */
	public void doAge(View v) {
		final Dialog wait = Utility.showWait(AccountTaletActivity.this);
		Common.listAges(new JsonInvoke.OnResultListener() {
			@Override public void onOK(JSONObject result) {
				try {
					final JSONArray ages = result.getJSONArray("catList");
					if (ages.length() > 0) {
						final Dialog dialog = new Dialog(AccountTaletActivity.this, R.style.CenterDialog);
						dialog.setContentView(R.layout.dialog_age_choice);
						dialog.setCancelable(true);
						// 事件
						ListView lv = (ListView) dialog.findViewById(R.id.listView);
						// The adapter reads directly from the fetched JSONArray; getItem returns
						// null if a position cannot be read.
						final BaseAdapter adapter = new BaseAdapter() {
							LayoutInflater mInflater = LayoutInflater.from(AccountTaletActivity.this);
							public int getCount() {
								int count = 0;
								try {
									count = ages.length();
								} catch (Exception ex) {}
								return count;
							}
							public Object getItem(int position) {
								JSONObject object = null;
								try {
									object = ages.getJSONObject(position);
								} catch (Exception ex) {}
								return object;
							}
							public long getItemId(int position) {
								// Item ids are not used; clicks look items up by position.
								return 0;
							}
							@SuppressLint("InflateParams")
							public View getView(int position, View convertView, ViewGroup parent) {
								if (convertView == null) {
									convertView = mInflater.inflate(R.layout.listitem_age_item, null);
								}
								try {
									JSONObject item = ages.getJSONObject(position);
									Sketch.set_tv(convertView, R.id.agename, item, "catName");
									// 末尾行
									if (position == ages.length() - 1) {
										Sketch.set_visible(convertView, R.id.line, false);
									} else {
										Sketch.set_visible(convertView, R.id.line, true);
									}
								} catch (Exception ex) {}
								return convertView;
							}
						};
						lv.setAdapter(adapter);
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// The clicked item's catName is passed both as the value sent and
								// as the label shown.
								JSONObject age = (JSONObject)adapter.getItem(position);
								try {
									modifyAge(age.getString("catName"), age.getString("catName"), dialog);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						});
						// 位置
						dialog.setCanceledOnTouchOutside(true);
						Window dialogWindow = dialog.getWindow();
						WindowManager.LayoutParams lp = dialogWindow.getAttributes();
						// 设置位置
						dialogWindow.setGravity(Gravity.CENTER);
						// 获取屏幕尺寸
						lp.width = Utility.getScreenWidth(AccountTaletActivity.this) * 4 / 5;
						lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						dialog.onWindowAttributesChanged(lp);
						dialogWindow.setAttributes(lp);
						// 显示
						dialog.show();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Reached even if building the dialog threw, so the wait dialog never stays up
				// after a reply.
				wait.dismiss();
			}
			@Override public void onNG(boolean netError, String reason) { 
				ToastEx.makeText(AccountTaletActivity.this, reason, Toast.LENGTH_SHORT).show();
				wait.dismiss();
			}
		});
	}
	
	/* 城市 */
	public void doCity(View v) {
		// The chosen city comes back under RESULT_CHOICE_CITY and is saved by modifyCity.
		Intent intent = new Intent(this, CityChoiceActivity.class);
		this.startActivityForResult(intent, RESULT_CHOICE_CITY);
	}
	
	/* 擅长 */
	public void doGoodat(View v) {
		Intent intent = new Intent(this, AccountGoodatActivity.class);
		// The current text is passed so the editor starts from it; the edited value comes back
		// under the same "goodat" key.
		String goodat = Sketch.get_tv(this, R.id.goodat);
		intent.putExtra("goodat", goodat);
		this.startActivityForResult(intent, RESULT_MODIFY_GOODAT);
	}
	
	/* 简介 */
	public void doDesc(View v) {
		Intent intent = new Intent(this, AccountDescActivity.class);
		String desc = Sketch.get_tv(this, R.id.desc);
		intent.putExtra("intro", desc);
		this.startActivityForResult(intent, RESULT_MODIFY_DESC);
	}
	
	/* 申请达人 */
	public void doTalent(View v) {
		// Fields are checked in screen order and only the first blank one is reported; values are
		// read from the views, so anything not yet loaded or chosen counts as blank.
		if (StrUtil.isBlank(Sketch.get_tv(this, R.id.sexuality))) {
			ToastEx.makeText(this, "请选择性别！", Toast.LENGTH_SHORT).show();
		} else if (StrUtil.isBlank(Sketch.get_tv(this, R.id.age))) {
			ToastEx.makeText(this, "请选择年龄！", Toast.LENGTH_SHORT).show();
		} else if (StrUtil.isBlank(Sketch.get_tv(this, R.id.city))) {
			ToastEx.makeText(this, "请选择城市！", Toast.LENGTH_SHORT).show();
		} else if (StrUtil.isBlank(Sketch.get_tv(this, R.id.goodat))) {
			ToastEx.makeText(this, "请选择擅长！", Toast.LENGTH_SHORT).show();
		} else if (StrUtil.isBlank(Sketch.get_tv(this, R.id.desc))) {
			ToastEx.makeText(this, "请填写简介！", Toast.LENGTH_SHORT).show();
		} else {
			final Dialog waiting = Utility.showWait(this);
			// The city id sent comes from the Application, not from the city shown on this screen.
			int cityId = ((Application)getApplication()).getCityId();
			// After the application succeeds, the profile is read again so the cached login info
			// and listeners see the new state.
			User.beFriend(LoginActivity.getUserId_2(), cityId, new JsonInvoke.OnResultListener() {
				@Override public void onOK(JSONObject result) {
					User.readInfo(LoginActivity.getUserId_2(), new JsonInvoke.OnResultListener() {
						@Override public void onOK(JSONObject result) {
							waiting.dismiss();
							ToastEx.makeText(AccountTaletActivity.this, "恭喜，申请达人成功，请等待审核！", Toast.LENGTH_SHORT).show();
							LoginActivity.setUserInfo(result);
							((Application)getApplication()).dataChanged(BaseFragment.ChangeType.User);
							finish();
						}
						// The application itself has already succeeded, so the screen still
						// reports success and closes, leaving the cached user info as it was.
						@Override public void onNG(boolean netError, String reason) {
							waiting.dismiss();
							ToastEx.makeText(AccountTaletActivity.this, "恭喜，申请达人成功，请等待审核！", Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				}
				// A rejected application keeps the screen open with its fields intact.
				@Override public void onNG(boolean netError, String reason) { 
					waiting.dismiss();
					ToastEx.makeText(AccountTaletActivity.this, reason, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
