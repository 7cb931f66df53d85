/*
 * Shows a web page named by the url intent extra, such as the privacy policy or service contract
 * opened from LoginActivity, in a WebView set up by setWebSettings. Any request whose address
 * contains the welcome path gets an empty page, and one second later the screen clears its history
 * and returns to LoginActivity. The lifecycle methods pause, resume and destroy the WebView. The
 * back key steps through web history, with special handling for order-status and message-detail
 * pages.
 */
package com.jalnoza.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.KeyEvent;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnoza.YFCater.R;
import com.jalnoza.common.base.BaseActivity;
import com.jalnoza.util.ToastUtils;

import java.io.ByteArrayInputStream;

public class PrivacyPolicyActiviy extends BaseActivity {

    private WebView webView;

    private String url = "privacyPolicy";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToastUtils.init(this);

        setContentView(R.layout.privacy_policy_webview);

        // The extra overwrites the field default; LoginActivity passes privacyPolicy or
        // serviceContract, which becomes the hash route of the loaded address.
        url = this.getIntent().getStringExtra("url");

//      初始化webView
        webView = findViewById(R.id.wv_webview);
        setWebSettings();


//      显示
        webView.loadUrl("https://catering.example/m/#/"+url+"?client_type=app");

    }

    /**
     * @method  setWebSettings
     */
    private void setWebSettings() {
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // LOAD_NO_CACHE fetches the page from the network each time instead of using cached
        // copies.
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Lets an https page load http subresources on Lollipop and later.
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        //拦截welcome.do请求，返回登录页
        webView.setWebViewClient(new WebViewClient() {
            // Used on devices before Lollipop; it matches against the full URL string.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (url != null && url.contains("/ufan/welcome.do")) {
                    // shouldInterceptRequest runs off the UI thread, so the navigation is posted
                    // to the WebView: after 1000 ms it clears history, starts LoginActivity and
                    // finishes this screen.
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (webView != null) webView.clearHistory();
                            Intent intent = new Intent(PrivacyPolicyActiviy.this,LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }, 1000);
                    // An empty text/html body stands in for the intercepted welcome page so it
                    // does not load.
                    return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream("".getBytes()));
                }
                return super.shouldInterceptRequest(view, url);
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String path = request.getUrl().getEncodedPath();
                if (path != null && path.contains("/ufan/welcome.do")) {
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (webView != null) webView.clearHistory();
                            Intent intent = new Intent(PrivacyPolicyActiviy.this,LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }, 1000);
                    return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream("".getBytes()));
                }
                return super.shouldInterceptRequest(view, request);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            // resumeTimers and pauseTimers act on all WebViews in the process, so this pairs with
            // the calls in onPause.
            webView.resumeTimers();
            webView.onResume();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView!=null){
            webView.destroy();
            // Nulling the field makes any delayed runnable skip clearHistory after destruction.
            webView = null;
        }
        super.onDestroy();
    }

    //返回键盘监听...
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only back presses with web history are handled here; otherwise the activity default
        // applies.
        if ((webView.canGoBack()) && (keyCode == KeyEvent.KEYCODE_BACK)){
            WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
            if (mWebBackForwardList.getCurrentIndex() > 0) {
                String historyUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl();
                // If the previous entry is an order-status or message-detail page, going back is
                // replaced by loading the index route, and history is cleared 1000 ms later so the
                // earlier entries, including that page, are dropped.
                if (historyUrl.contains("/placeOrderStatus?client_type=app") || historyUrl.contains("/messageDetail")) {
                    webView.loadUrl("https://catering.example/m/#/index?client_type=app");
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (webView != null) webView.clearHistory();
                        }
                    }, 1000);
                } else {
                    webView.goBack();
                }
            } else {
                webView.goBack();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
