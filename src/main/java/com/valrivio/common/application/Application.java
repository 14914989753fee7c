/*
 * The settings live in static fields: the instance setters write them and the static getters read
 * them from anywhere, so every reader shares one value until the process ends.
 */
package com.valrivio.common.application;

import com.valrivio.common.utils.LoadIndicator;

/**
 * 应用基类：保存等待图标、等待动画和Toast位置，供LoadIndicator和ToastEx读取。
 * The settings are static, so they are read without reaching the Application instance.
 */
public class Application extends android.app.Application {

	private static int sLoadingIcon = 0;

	private static LoadIndicator.AnimationMode sLoadAnimation = null;

	private static int sToastGravity = 0;

	private static int sToastOffsetY = 0;

	/**
	 * @param drawableResId 等待图标，0为不显示
	 */
	public void setLoadingIcon(int drawableResId) {
		sLoadingIcon = drawableResId;
	}

	/**
	 * @param mode 等待图标的动画，null为不动
	 */
	public void setLoadAnimation(LoadIndicator.AnimationMode mode) {
		sLoadAnimation = mode;
	}

	/**
	 * @param gravity Toast的位置，0为系统缺省
	 */
	public void setToastGravity(int gravity) {
		sToastGravity = gravity;
	}

	/**
	 * Stored as given; it is 0 until set.
	 */
	public void setToastOffsetY(int y) {
		sToastOffsetY = y;
	}

	public static int getLoadingIcon() {
		return sLoadingIcon;
	}

	public static LoadIndicator.AnimationMode getLoadAnimation() {
		return sLoadAnimation;
	}

	public static int getToastGravity() {
		return sToastGravity;
	}

	public static int getToastOffsetY() {
		return sToastOffsetY;
	}
}
