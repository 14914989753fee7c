package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's location fix; only the city is kept (see LocationClient).
 */
public class BDLocation {
	private String mCity;

	BDLocation(String city) {
		mCity = city;
	}

	public String getCity() {
		return mCity;
	}
}
