/*
 * Lets the user pick up to three specialty categories from a list fetched from the server and save
 * the choice. Categories named in the comma-separated "goodat" extra start out selected. onCreate
 * starts the fetch, reads that extra, sizes the selected grid and builds its adapter. The fetch
 * callback fills mAlls and mChecked from "catList", then shows the full grid and refreshes the
 * selected one. Tapping a full-grid item adds it to mChecked, and a row's delete button removes
 * it; saving joins the chosen names, ensures login, updates the user and returns the string as the
 * "goodat" result extra.
 */
package com.uu163.utourist.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.listview.JsonPresentAdapter;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.api.Common;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.api.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @function 编辑擅长
 */
public class AccountGoodatActivity extends BaseActivity {
	
	/**
	 * Comma-separated previously chosen names; stays "" if the extra is missing, because the
	 * exception is swallowed.
	 */
	private String         mOldGoodAt = "";
	
	private ArrayList<JSONObject> mAlls = new ArrayList<JSONObject>();
	/**
	 * Holds the same object instances as mAlls, since the full-grid click tests membership with
	 * ==.
	 */
	private ArrayList<JSONObject> mChecked = new ArrayList<JSONObject>();
	private BaseAdapter           mCheckedAdapter = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_goodat);
		setTitle("编辑擅长", "保存");
		
		loadData();
		
		try {
			mOldGoodAt = getIntent().getExtras().getString("goodat");
		} catch (Exception ignore) {}
		
		// "已设置"模块的高为宽的2/5
		findViewById(R.id.selected).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			@SuppressLint("NewApi")
			public void onGlobalLayout() {
				// Removing the listener on the first callback makes the resize happen once;
				// removeGlobalOnLayoutListener is the older name of the same call. Example: a
				// width of 500 gives a height of 200.
				if (Utility.isJellyBeanOrLater()) {
					findViewById(R.id.selected).getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					findViewById(R.id.selected).getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				ViewGroup.LayoutParams lp = findViewById(R.id.selected).getLayoutParams();
				lp.height = findViewById(R.id.selected).getWidth() * 2 / 5;
				findViewById(R.id.selected).setLayoutParams(lp);
			}
		});
		
		initChecked();
	}
	
	private void initChecked() {
		mCheckedAdapter = new JsonPresentAdapter(
				this, 
				mChecked, 
				R.layout.griditem_goodat_selected, 
				new int[]{ R.id.name }, 
				new String[]{ "catName" },
				new String[]{ "" }) {

			@Override
			protected void initConvertView(View convertView) {
				convertView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The item comes from the tag set in afterFillConvertView.
						JSONObject json = (JSONObject)v.getTag();
						// JSONObject does not override equals, so this removes this exact
						// instance.
						mChecked.remove(json);
						mCheckedAdapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			protected void afterFillConvertView(View convertView, JSONObject json) {
				convertView.findViewById(R.id.delete).setTag(json);
			}
		};
		GridView selected = (GridView)findViewById(R.id.selected);
		selected.setAdapter(mCheckedAdapter);
	}

	private void loadData() {
		Common.listGoodats(new JsonInvoke.OnResultListener() {
			@Override
			public void onOK(JSONObject result) {
				try {
					JSONArray all = result.getJSONArray("catList");
					// An item is pre-selected when its catName exactly equals one old name; e.g.
					// old "A,B" with catList A, C selects only A.
					String[] checked = mOldGoodAt.split(",");
					for (int i = 0; i < all.length(); i++) {
						JSONObject item = all.getJSONObject(i);
						String name = item.getString("catName");
						for (String c : checked) {
							if (c.equals(name)) {
								mChecked.add(item);
							}
						}
						mAlls.add(item);
					}
					
					showAll();
					mCheckedAdapter.notifyDataSetChanged();
				} catch (Exception ex) {
					ex.printStackTrace();
					
					// Any parse failure closes the screen.
					finish();
				}
			}

			@Override
			public void onNG(boolean netError, String reason) {
				ToastEx.makeText(AccountGoodatActivity.this, reason, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}

	private void showAll() {
		GridView all = (GridView)findViewById(R.id.all);
		all.setAdapter(new JsonPresentAdapter(
				this, 
				mAlls, 
				R.layout.griditem_goodat_normal, 
				new int[]{ R.id.name }, 
				new String[]{ "catName" },
				new String[]{ "" }));
		all.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject json = (JSONObject) parent.getAdapter().getItem(position);
				boolean found = false;
				for (JSONObject item : mChecked) {
					// Identity comparison, so a tap on an already selected item does nothing.
					if (item == json) {
						found = true;
						break;
					}
				}
				
				if (!found) {
					// At most three selections; the fourth tap only shows a toast.
					if (mChecked.size() >= 3) {
						ToastEx.makeText(AccountGoodatActivity.this, "最多只能设置三个擅长项目！", Toast.LENGTH_SHORT).show();	
					} else {
						mChecked.add(json);
						mCheckedAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

	@Override
	public void doGoHome(View v) {
		// Saving requires at least one selection.
		if (mChecked.size() < 1) {
			ToastEx.makeText(this, "请选择您所擅长的选项！", Toast.LENGTH_SHORT).show();
			return;
		}
		
		String goodat = ""; // 要保存的goodAt属性值
		try {
			for (JSONObject item: mChecked) {
				goodat += item.getString("catName") + ",";
			}
		} catch (Exception ignore) {}

		// Drops the trailing separator, e.g. "A,B," becomes "A,B".
		if (goodat.charAt(goodat.length() - 1) == ',') {
			goodat = goodat.substring(0, goodat.length() - 1);
		}
		final String finalGoodat = goodat;
		
		// 1、保证登录
		LoginActivity.ensureLogin(this, new LoginActivity.OnLoginListener() {
			@Override
			public void onLogin(long userId) {
				// 2、修改
				User.updateInfo(userId, null, null, null, null, finalGoodat, null, new JsonInvoke.OnResultListener() {
					@Override
					public void onOK(JSONObject result) {
						ToastEx.makeText(AccountGoodatActivity.this, "修改信息成功！", Toast.LENGTH_SHORT).show();
						
						Intent data = new Intent();
						data.putExtra("goodat", finalGoodat);
						// The caller receives the saved string under the same "goodat" key it
						// passed in.
						setResult(RESULT_OK, data);
						
						finish();
					}

					@Override
					public void onNG(boolean netError, String reason) {
						// On failure the screen stays open so the user can retry.
						ToastEx.makeText(AccountGoodatActivity.this, reason, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
		
		
	}
	
}
