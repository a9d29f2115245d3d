/*
 * Shows either the service agreement or the privacy policy in a WebView, chosen by the "key"
 * extra: "service" gives the service title, any other value the privacy title. The same key is
 * placed into the page path, and a ver query parameter set to the current time in milliseconds
 * makes each request URL different, so the page is not reused from a cache. Links inside the
 * loaded page do not navigate, because the WebViewClient consumes every URL load.
 */
package com.garneno.gpsfind.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garneno.gpsfind.R;

public class ProtocolActivity extends AppCompatActivity {
    private WebView webView;
    /**
     * The initializer is overwritten in onCreate by the "key" extra.
     */
    private String key = "service";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol);
        findViewById(R.id.txtRight).setVisibility(View.GONE);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBack();
            }
        });
        Intent intent = getIntent();
        key = intent.getStringExtra("key");
        TextView txtTitle = (TextView) findViewById(R.id.title);
        txtTitle.setVisibility(View.VISIBLE);
        if (key.equals("service")) {
            txtTitle.setText("服务协议");
        } else {
            txtTitle.setText("隐私协议");
        }
        webView = (WebView) findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSaveFormData(false); //密码不保存
        webSettings.setAppCacheEnabled(true); //缓存h5加载的数据
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(true);//宽度扩大

        // Each opening produces a new ver value, so two visits never request the same URL.
        String ver = String.valueOf(System.currentTimeMillis());
        String website = "https://app.example/protocol/" + key + "/service.html?ver=" + ver;
        webView.loadUrl(website);
        webView.setWebViewClient(new MyWebView());
        webView.setWebChromeClient(new WebChromeClient());
    }

    private final class MyWebView extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true reports the URL as handled by the app, so the WebView stays on the
            // current page and tapped links have no effect.
            return true;//拦截页面内的所有跳转
        }
    }

    private void onBack() {
        finish();
    }
}
