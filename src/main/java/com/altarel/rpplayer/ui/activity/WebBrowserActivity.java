/*
 * Shows a web page in an embedded WebView. startActivity packs a title extra and puts the page URL
 * in the intent data. onCreate waits 200 ms, then installs a link handler and loads that data
 * string. Links inside the page are intercepted: ones matching the platformapi/startapp pattern go
 * to startAlipayActivity, which launches them as an external intent and closes this screen, while
 * all other links load in the same WebView.
 */
package com.altarel.rpplayer.ui.activity;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.util.LogUtil;

public class WebBrowserActivity extends AppCompatActivity {
    private static final String TAG = WebBrowserActivity.class.getSimpleName();

    private WebView mWebView;
    private String mTitle;
    private String mURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_browser);
        mWebView = findViewById(R.id.web_view);
        mWebView.getSettings().setDisplayZoomControls(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // With this mode, a page served over HTTPS may still load HTTP subresources.
        mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // mTitle and mURL stay null until this runnable runs 200 ms later, so any code that reads
        // them before then sees null.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (url.contains("platformapi/startapp")) {//支付宝协议，这里对于需要支持支付宝的情况需要用到
                            startAlipayActivity(url);
                            return true;
                        } else if (Build.VERSION.SDK_INT > 23 && url.contains("platformapi") && url.contains("startapp")) {//同上，这里是单独为6.0以上设置的逻辑
                            startAlipayActivity(url);
                            return true;
                        }
                        view.loadUrl(url);// 使用自己的WebView组件来响应Url加载事件，而不是使用默认浏览器器加载页面
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                });

                mTitle = getIntent().getStringExtra("title");
                mURL = getIntent().getDataString();
                mWebView.loadUrl(mURL);
                LogUtil.i(TAG, "URL: " + mURL);
            }
        }, 200);
    }

    public static void startActivity(Context context, String title, String url) {
        Intent intent = new Intent(context, WebBrowserActivity.class);
        intent.putExtra("title", title);
        intent.setData(Uri.parse(url));
        context.startActivity(
                intent,
                ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_right, android.R.anim.fade_out).toBundle()
        );
    }

    private void startAlipayActivity(String url) {
        Intent intent;
        try {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory("android.intent.category.BROWSABLE");
            // Clearing component and selector leaves the parsed URI to resolve by its action, data
            // and category alone, limited to browsable handlers by the category added above.
            intent.setComponent(null);
            intent.setSelector(null);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.install_alipay_app, Toast.LENGTH_LONG).show();
        }
    }
}
