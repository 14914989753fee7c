package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's request options (see LocationClient). The device's position
 * is not read, so GPS and the mode change nothing; without the address a fix has no city.
 */
public class LocationClientOption {
	public enum LocationMode {
		Battery_Saving
	}

	boolean mIsNeedAddress = false;

	public void setOpenGps(boolean openGps) {
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		mIsNeedAddress = isNeedAddress;
	}

	public void setLocationMode(LocationMode mode) {
	}
}
