/*
 * Displays a vendor introduction given as HTML in the "detail" extra, using a WebView with
 * JavaScript off. The HTML goes through the same Utils.adjustHtml step that VenderActivity uses,
 * with no base URL. The screen closes at once if the extra is absent.
 */
package com.uu163.utourist.mall;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.uu163.utourist.BaseActivity;
import com.uu163.utourist.R;
import com.uu163.utourist.utils.Utils;

@SuppressWarnings("deprecation") public class VenderDetailActivity extends BaseActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_vender_detail);
        setTitle("商家简介");

        if (!getIntent().hasExtra("detail")) {
            finish();
            return;
        }
        String detail = getIntent().getExtras().getString("detail");

        WebView web = (WebView) findViewById(R.id.detail);
        //设置WebView属性
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(false);
        web.loadDataWithBaseURL(null, Utils.adjustHtml(this, 10, detail), "text/html", "utf-8", null);
    }
}
