package com.uu163.utourist.mall.scenic;

import com.uu163.utourist.mall.VenderAddressActivity;

/**
 * Where a scenic spot is: the same stand-in for a map screen as VenderAddressActivity, started with
 * the same extras.
 */
public class ScenicAddressActivity extends VenderAddressActivity {
}
