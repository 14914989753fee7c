/*
 * Fills three text views once, in onCreate, from the launching Intent's extras; nothing is loaded
 * or refreshed after that.
 */
package com.uu163.utourist.mall;

import android.os.Bundle;

import com.valrivio.common.sketch.Sketch;
import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;

/**
 * Where a vendor is. Stand-in for a map screen: no map renderer is built in, so it shows the name,
 * address and coordinates it is started with (extras name, address, latitude, longitude).
 */
public class VenderAddressActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address);
		setTitle("位置信息");

		Bundle extras = getIntent().getExtras();
		Sketch.set_tv(this, R.id.name, extras.getString("name"));
		Sketch.set_tv(this, R.id.address, extras.getString("address"));
		// Longitude is shown before latitude, and a missing coordinate extra reads as 0.0.
		Sketch.set_tv(this, R.id.coordinate, "经度：" + extras.getDouble("longitude") + "    纬度：" + extras.getDouble("latitude"));
	}
}
