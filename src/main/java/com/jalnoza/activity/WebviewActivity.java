/*
 * Hosts the app's mobile site in a WebView and bridges it to native features: login cookies, file
 * choosing through the camera or gallery, payment and dialer links, logout detection and WeChat
 * sharing. onCreate seeds a "code" cookie from SharedPreferences, configures the WebView clients
 * and loads either a pending deep-link path or the home page. A page's file input stores a
 * ValueCallback in one of two fields; the permission check, the bottom sheet, the camera or
 * gallery, and onActivityResult then answer and clear that callback. The "code" cookie is copied
 * back into preferences after each page load, and a request to the welcome path clears the stored
 * login and returns to LoginActivity.
 */
package com.jalnoza.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import anet.channel.util.StringUtils;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.jalnoza.YFCater.R;
import com.jalnoza.YFCaterApp;
import com.jalnoza.common.base.BaseActivity;
import com.jalnoza.common.interfaces.CommonJavascriptInterface;
import com.jalnoza.common.interfaces.PermissionListener;
import com.jalnoza.util.ToastUtils;
import com.jalnoza.util.wechat.WeChatUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Single-screen container; every WebView callback below reads and writes the fields of this
 * instance on the same activity.
 */
public class WebviewActivity extends BaseActivity {

    private WebView webView;
    /**
     * Resolved once when the class loads, from the external storage directory.
     */
    private final static String SDCARD_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Callback for older WebViews that accept one Uri; only one of this and fileDataCallbackAboveL
     * is normally set, and each is cleared after it is answered.
     */
    private ValueCallback<Uri> fileDataCallback;
    private ValueCallback<Uri[]> fileDataCallbackAboveL;
    private final static String PROVIDER_AUTHORITY = "com.jalnoza.fileprovider";
    /**
     * Set when a bottom-sheet item is tapped so the dismiss listener does not also cancel the
     * pending file callback; reset to false on every dismiss.
     */
    private boolean chooseFlag;
    private static final int TAKE_PHOTO_REQUEST_CODE = 100;
    private static final int PICK_IMAGE_REQUEST_CODE = 110;
    private static final int VIDEO_REQUEST_CODE = 120;
    private static final int THUMB_SIZE = 150;
    /**
     * Output location given to the camera in takePhoto; onActivityResult hands it back to the page
     * because the camera writes the photo there instead of returning it in the result Intent.
     */
    private Uri imageUri;
    /**
     * Explicit reference to the activity for use as a Context inside anonymous inner classes.
     */
    private final WebviewActivity webviewActivity = this;
    private CookieSyncManager cookieSyncManager;
    private CookieManager cookieManager;
    /**
     * Login token mirrored between SharedPreferences and the "code" cookie; starts as "" when
     * nothing is stored.
     */
    private String code;
    private IWXAPI iwxapi;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Launch extras, kept so shareRespFromWX can rebuild the incoming request from them.
     */
    private Bundle bundle;
    /**
     * Share target scene; the session scene sends to a single chat, not to a timeline.
     */
    private int mTargetScene = SendMessageToWX.Req.WXSceneSession;
    private SharedPreferences sharedPreferences;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToastUtils.init(webviewActivity);
        setContentView(R.layout.activity_webview);
        sharedPreferences = getSharedPreferences(YFCaterApp.spLogin, MODE_PRIVATE);
        // Defaults to an empty string, so code is never null and the equals check in
        // onPageFinished cannot throw on it.
        this.code = sharedPreferences.getString(YFCaterApp.spToken, "");
        // createInstance has to run before getInstance, which the pre-Lollipop sync path in
        // addLoginCookie and onPageFinished relies on.
        CookieSyncManager.createInstance(webviewActivity);
        cookieSyncManager = CookieSyncManager.getInstance();
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Cookies are written before the first loadUrl so that the very first page request already
        // carries the stored token and appType.
        addLoginCookie("app.example", "code", code);
        webView = findViewById(R.id.wv_webview);
        setWebSettings();
        // One-shot deep link: the flag and path are consumed and reset here, so a later recreation
        // of this screen falls back to the home page.
        if (YFCaterApp.toUrlFlag&&StringUtils.isNotBlank(YFCaterApp.mobileUrl)) {
            webView.loadUrl("http://app.example"+YFCaterApp.mobileUrl);
            YFCaterApp.toUrlFlag = false;
            YFCaterApp.mobileUrl = null;
        } else {
            webView.loadUrl("http://app.example/m/#/index?client_type=app");
        }
        // Registration must happen before any share, since shareWebpageToWX and shareRespFromWX
        // use iwxapi without a null check.
        registerToWX();
        bundle = getIntent().getExtras();
    }

    /**
     * Configures JavaScript, storage and caching, then installs the chrome client for file
     * choosing, the view client for URL routing, cookie capture and logout, and the JavaScript
     * bridge.
     */
    private void setWebSettings() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);              //JS支持
        settings.setDomStorageEnabled(true);              //开启sessionStorage
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE); //不加载缓存内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 mixed content is blocked by default, so it is opened up explicitly here;
            // older WebViews allow it without this setting.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                // Stored before any dialog is shown, because the permission, sheet and
                // activity-result steps all answer through this field later.
                fileDataCallback = valueCallback;

                // Only image inputs get the camera or gallery sheet; any other accept type is
                // answered at once with null so the page's input is not left waiting.
                if (acceptType != null && acceptType.contains("image")) {//选择图片生产方式
                    checkPermission();
                } else {//非图片类型直接取消回调
                    cancelCallback();
                }
            }

            //For Android  >= 5.0 (API 21)
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
                // Returning true below tells WebView this activity owns the callback and will
                // invoke it, which is why every branch must eventually answer it.
                fileDataCallbackAboveL = valueCallback;

                String[] acceptTypeArray = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? fileChooserParams.getAcceptTypes() : null;
                boolean isImage = false;
                if (acceptTypeArray != null) {
                    for (String type : acceptTypeArray) {
                        if (type.contains("image")) {
                            isImage = true;
                            break;
                        }
                    }

                }

                if (isImage) {//选择图片生产方式
                    checkPermission();
                } else {//非图片类型直接取消回调
                    cancelCallback();
                }

                // True is returned even after cancelCallback, because the callback has already
                // been answered with null.
                return true;
            }
        });

        //指定某些url直接跳过webView直接访问浏览器
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Phone links are handed to the system's dial handler instead of being loaded as
                // pages.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (url.contains("wx.tenpay.com/cgi-bin")) {
                    Map<String,String> extraHeaders = new HashMap<>();
                    extraHeaders.put("Referer","https://app.example");
                    view.loadUrl(url, extraHeaders);
                    return true;
                } else if (url.startsWith("weixin://wap/pay?")) {//支付宝和微信支付 分开处理
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        ToastUtils.showToast("未检测到微信客户端，请安装后重试。");
                        e.printStackTrace();
                        return false;
                    }
                } else if (url.startsWith("alipays:") || url.startsWith("alipay")) {//支付宝支付
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        ToastUtils.showToast("未检测到支付宝客户端，请安装后重试。");
                        e.printStackTrace();
                        return false;
                    }
                } else {
                    // Every other URL, including ordinary http pages, stays inside this WebView.
                    return false;
                }


            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // API 21+ entry point; it only converts the request to a string so both overloads
                // share a single routing table.
                return shouldOverrideUrlLoading(view,request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Persists cookies first so that cookies the server set during this page load
                // survive a process restart.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cookieManager.flush();
                } else {
                    cookieSyncManager.sync();
                }

                    // Reads back the cookie header for this URL to detect a token the server
                    // issued or changed.
                    String cookie = cookieManager.getCookie(url);
                    if (cookie != null) {
                        try {
                            // For example "code=abc; appType=Android" splits into "code=abc" and "
                            // appType=Android", each then split on "=" and trimmed.
                            String[] cookies = cookie.split(";");
                            for (String inCookie : cookies) {
                                String[] kv = inCookie.split("=");
                                // Pairs that do not split into exactly two parts, such as a value
                                // that itself contains "=", are skipped.
                                if (kv.length == 2) {
                                    String k = kv[0].trim();
                                    String v = kv[1].trim();
                                    // Only a changed token is written, so reloading the same page
                                    // does not rewrite preferences on every load.
                                    if ("code".equals(k) && !code.equals(v)) {
                                        code = v;
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putString(YFCaterApp.spToken, code);
                                        editor.apply();
                                        // Stops at the first changed "code" pair; any later pairs
                                        // in the header are not examined.
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                super.onPageFinished(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Reaching the welcome path means the site has logged out, so the stored login and
                // token are both blanked before the login screen is shown.
                if (url != null && url.contains("/ufan/welcome.do")) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(YFCaterApp.spLogin,"");
                    editor.putString(YFCaterApp.spToken,"");
                    editor.apply();
                    // Unbinds this device's push alias so pushes for the old account stop; both
                    // result callbacks ignore the outcome.
                    PushServiceFactory.getCloudPushService().removeAlias(null, new CommonCallback() {
                        @Override
                        public void onSuccess(String response) {

                        }

                        @Override
                        public void onFailed(String errorCode, String errorMessage) {

                        }
                    });
                    // shouldInterceptRequest runs off the UI thread, so clearing history, dropping
                    // cookies and starting LoginActivity are posted to the WebView and delayed by
                    // 1000 ms.
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (webView != null) webView.clearHistory();
                            cookieManager.removeAllCookie();
                            Intent intent = new Intent(webviewActivity,LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    },1000);
                    // An empty HTML body is returned for the welcome request, so its real content
                    // is never shown before the screen closes.
                    return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream("".getBytes()));
                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // This overload matches against the encoded path only, so query parameters cannot
                // affect the welcome-path match as they can in the string overload.
                String url = request.getUrl().getEncodedPath();
                if (url != null && url.contains("/ufan/welcome.do")) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(YFCaterApp.spLogin,"");
                    editor.putString(YFCaterApp.spToken,"");
                    editor.apply();
                    PushServiceFactory.getCloudPushService().removeAlias(null, new CommonCallback() {
                        @Override
                        public void onSuccess(String response) {

                        }

                        @Override
                        public void onFailed(String errorCode, String errorMessage) {

                        }
                    });
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (webView != null) webView.clearHistory();
                            cookieManager.removeAllCookie();
                            Intent intent = new Intent(webviewActivity,LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    },1000);
                    return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream("".getBytes()));
                }
                return super.shouldInterceptRequest(view, request);
            }
        });
        // Exposed to page scripts as window.injectedJS; on API 17+ only methods annotated with
        // @JavascriptInterface can be called from the page.
        webView.addJavascriptInterface(new CommonJavascriptInterface(){
            @JavascriptInterface
            @Override
            public void orderShareFunction(final String title, final String description, final String imgUrl, final String shareUrl) {
                // Bridge calls arrive on a WebView background thread, and the share runs on a new
                // thread so that fetching imgUrl does not hold that thread; any exception is only
                // printed.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            shareWebpageToWX(title, description, imgUrl, shareUrl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }, "injectedJS");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            // resumeTimers and pauseTimers act on every WebView in the process, not only this one,
            // so they are paired with this activity's resume and pause.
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
        // The WeChat refresh receiver registered in registerToWX is removed before the activity
        // goes away, to avoid leaking the registration.
        if (broadcastReceiver != null) {
            this.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        if (webView != null) {
            // Nulling webView lets the delayed runnables and lifecycle callbacks, which check for
            // null, skip work after destruction.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only while the WebView has history; otherwise the default handling
        // closes the activity.
        if (webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
            WebBackForwardList list = webView.copyBackForwardList();
            // Looks at the previous history entry to decide whether going back would return to a
            // page that should not be revisited.
            if (list.getCurrentIndex() > 0) {
                String url = list.getItemAtIndex(list.getCurrentIndex() - 1).getUrl();
                // For example, at index 2 with entry 1 being an order-status page, home is loaded
                // instead and history is cleared 1000 ms later, once the new page has entered
                // history.
                if (url.contains("/placeOrderStatus?client_type=app") || url.contains("/messageDetail")) {//上一页是订单状态或消息详情时回到首页并清空历史
                    webView.loadUrl("http://app.example/m/#/index?client_type=app");
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (webView != null) webView.clearHistory();
                        }
                    },1000);
                    return true;
                }
            }
            // Ordinary case: one step back in WebView history, keeping the app open.
            webView.goBack();
            return true; // 返回键被拦截不会关闭应用
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Each request code first returns early when no file callback is pending, such as after an
        // earlier cancel.
        if (requestCode == TAKE_PHOTO_REQUEST_CODE) {
            if (fileDataCallback == null && fileDataCallbackAboveL == null) {
                return;
            }
            // The camera returns no data Uri because the photo was written to imageUri, so
            // imageUri is the result whenever the user confirmed.
            Uri result = resultCode != RESULT_OK ? null : imageUri;
            if (fileDataCallbackAboveL != null) {
                // The API 21 callback takes priority; onActivityResultAboveL builds the Uri array
                // and clears that callback.
                onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (fileDataCallback != null) {
                fileDataCallback.onReceiveValue(result);
                fileDataCallback = null;
            }
        }else if (requestCode == PICK_IMAGE_REQUEST_CODE) {//选择图片的回调
            if (fileDataCallback == null && fileDataCallbackAboveL == null) {
                return;
            }
            // The gallery result carries the chosen image's Uri in the Intent data; a cancel or a
            // null Intent gives null.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            if (fileDataCallbackAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (fileDataCallback != null) {
                fileDataCallback.onReceiveValue(result);
                fileDataCallback = null;
            }
        }else if (requestCode == VIDEO_REQUEST_CODE) {
            if (fileDataCallback == null && fileDataCallbackAboveL == null) {
                return;
            }
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            if (fileDataCallbackAboveL != null) {
                // A confirmed recording is passed as a one-element array; otherwise an empty array
                // is sent.
                if (resultCode == RESULT_OK) {//有录像视频的回调
                    Uri[] results = new Uri[]{result};
                    fileDataCallbackAboveL.onReceiveValue(results);
                    fileDataCallbackAboveL = null;
                } else {//没有录像视频或取消录像视频回调
                    fileDataCallbackAboveL.onReceiveValue(new Uri[0]);
                    fileDataCallbackAboveL = null;
                }
            } else if (fileDataCallback != null) {
                if (resultCode == RESULT_OK) {
                    fileDataCallback.onReceiveValue(result);
                    fileDataCallback = null;
                } else {
                    // On cancel the legacy callback receives Uri.EMPTY, not null as in the photo
                    // and gallery branches.
                    fileDataCallback.onReceiveValue(Uri.EMPTY);
                    fileDataCallback = null;
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        // Continues only for the photo or gallery request codes and only while the API 21 callback
        // is still pending.
        if (requestCode != TAKE_PHOTO_REQUEST_CODE || fileDataCallbackAboveL == null) {
            if (requestCode != PICK_IMAGE_REQUEST_CODE || fileDataCallbackAboveL == null) {
                return;
            }
        }

        // Stays null when the user cancels, which the WebView reports to the page as no file
        // chosen.
        Uri[] results = null;
        if (resultCode == RESULT_OK) {
            // Camera results, and any result without an Intent, return the prepared imageUri.
            if (intent == null || requestCode == TAKE_PHOTO_REQUEST_CODE) {//拍照时照片已写到imageUri
                results = new Uri[]{imageUri};
            } else {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // Multi-select pickers return their items in ClipData, and the array is sized to
                // the item count.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }

                // A single data Uri, when present, replaces any array built from ClipData.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }

        // The callback is answered once and then cleared so later results or cancels cannot invoke
        // it again.
        fileDataCallbackAboveL.onReceiveValue(results);
        fileDataCallbackAboveL = null;
    }

    /**
     * From API 23 camera and storage must be granted at runtime before the sheet opens; older
     * versions granted them at install, so the sheet opens directly.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestRuntimePermission(new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionListener() {
                @Override
                public void onGranted() {
                    showBottomSheetList();
                }

                @Override
                public void onDenied(List<String> deniedPermissions) {
                    // The pending callback is cancelled first so the page's input is released even
                    // though no sheet is shown.
                    cancelCallback();
                    List<String> settingPermissions = new ArrayList<>();
                    StringBuilder builder_name = new StringBuilder();
                    // Only permissions denied with "don't ask again", where no rationale is shown,
                    // are named in the toast as needing to be enabled elsewhere.
                    for (String denyPermission : deniedPermissions) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(webviewActivity, denyPermission)) {
                            settingPermissions.add(denyPermission);
                            if (denyPermission.equals(Manifest.permission.CAMERA )) {
                                builder_name.append("[").append("相机").append("]").append("、");
                            }
                            if (denyPermission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE )) {
                                builder_name.append("[").append("存储空间").append("]").append("、");
                            }
                        }
                    }

                    // Drops the trailing separator, so two such denials read "[相机]、[存储空间]".
                    if (!settingPermissions.isEmpty()) {
                        builder_name.deleteCharAt(builder_name.length() - 1);
                        ToastUtils.init(webviewActivity);
                        ToastUtils.showToast("当前应用缺少" + builder_name.toString() + "权限。");
                    }
                }
            });
        } else {
            showBottomSheetList();
        }
    }

    /**
     * Offers camera, gallery and cancel; tapping outside the sheet also cancels the pending file
     * callback through the dismiss listener.
     */
    private void showBottomSheetList() {
        final QMUIBottomSheet.BottomListSheetBuilder builder = new QMUIBottomSheet.BottomListSheetBuilder(webviewActivity);

        builder.addItem("拍照")
                .addItem("从相册中选择图片")
                .addItem("取消")
                .setOnSheetItemClickListener(new QMUIBottomSheet.BottomListSheetBuilder.OnSheetItemClickListener() {
                    @Override
                    public void onClick(QMUIBottomSheet dialog, View itemView, int position, String tag) {
                        dialog.dismiss();
                        //标记已选择，关闭弹窗时不再取消回调
                        chooseFlag = true;
                        // Positions 0 and 1 both go to takePhoto, which itself branches on the
                        // position to choose camera or gallery.
                        if (position == 0) {
                            takePhoto(position);
                        } else if (position == 1) {
                            takePhoto(position);
                        } else if (position == 2) {
                            cancelCallback();
                        }
                    }
                })
                .setOnBottomDialogDismissListener(
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                dialog.dismiss();
                                // The item-click handler sets chooseFlag, so only a dismissal
                                // without any item choice cancels here.
                                if(!chooseFlag){
                                    //点击外面的区域，直接取消请求回调
                                    cancelCallback();
                                }
                                // Reset so the next time the sheet is shown it starts in the
                                // unchosen state.
                                chooseFlag = false;
                            }
                        })
                .build().show();
    }

    /**
     * Answers whichever callback is pending with null and clears it, favouring the API 21 callback
     * when both are set.
     */
    private void cancelCallback() {
        if (fileDataCallbackAboveL != null) {
            fileDataCallbackAboveL.onReceiveValue(null);
            fileDataCallbackAboveL = null;
        } else if (fileDataCallback != null) {
            fileDataCallback.onReceiveValue(null);
            fileDataCallback = null;
        }
    }

    /**
     * Position 0 launches the camera writing to a fixed file; position 1 opens the gallery; any
     * other value does nothing.
     */
    private void takePhoto(int position) {
        if (position == 0) {
            File path;
            String filepaths;
            Uri photoUri;
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                // From API 24 file Uris cannot be shared with another app, so the photo goes under
                // the app's files/images directory and is shared through the FileProvider.
                filepaths= getFilesDir()+File.separator+"images"+File.separator;
                // Cutting at the last separator drops the trailing one, leaving the images
                // directory itself for mkdirs.
                path = new File(filepaths.substring(0, filepaths.lastIndexOf(File.separator)));
                if(!path.exists()){
                    path.mkdirs();//创建文件夹
                }
                File photo = new File(filepaths, "temp.jpg");
                // The authority must match a FileProvider declared for the app, and the images
                // path must be one of its shared paths, or getUriForFile throws.
                photoUri = FileProvider.getUriForFile(webviewActivity, PROVIDER_AUTHORITY, photo);
                imageUri=photoUri;
            }else{
                // Before API 24 a plain file Uri is passed; the same cut yields the parent of the
                // storage root, and the photo is written into the root itself.
                filepaths =Environment.getExternalStorageDirectory().getPath();
                path = new File(filepaths.substring(0, filepaths.lastIndexOf(File.separator)));
                if(!path.exists()){
                    path.mkdirs();//创建文件夹
                }
                File photo = new File(filepaths, "temp.jpg");
                photoUri = Uri.fromFile(photo);
                imageUri=photoUri;
            }
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(takePictureIntent, TAKE_PHOTO_REQUEST_CODE);

        }else if (position==1){
            Intent pickPhoto=new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(pickPhoto,PICK_IMAGE_REQUEST_CODE);

        }
    }

    /**
     * Asks for a high-quality capture limited to 10 seconds and reports back under
     * VIDEO_REQUEST_CODE.
     */
    private void recordVideo() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
        startActivityForResult(intent, VIDEO_REQUEST_CODE);
    }

    /**
     * Sets the given key=value cookie and an appType=Android cookie on the domain, then persists
     * them at once.
     */
    public void addLoginCookie(String domain, String key, String value) {
        String cookie = key + "=" + value;
        //设置cookie
        cookieManager.setCookie(domain,cookie);
        cookieManager.setCookie(domain,"appType=Android");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        } else {
            cookieSyncManager.sync();
        }
    }

    /**
     * Registers with the WeChat SDK using the id from manifest meta-data, and re-registers each
     * time the SDK's refresh broadcast arrives.
     */
    private void registerToWX() {
        final String wxAppId = getWxAppId();
        iwxapi = WXAPIFactory.createWXAPI(webviewActivity, wxAppId, true);
        iwxapi.registerApp(wxAppId);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                iwxapi.registerApp(wxAppId);
            }
        };
        registerReceiver(broadcastReceiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    /**
     * Builds a webpage share with a 150 by 150 thumbnail and sends it to the chat scene.
     */
    private void shareWebpageToWX(String title, String description, String imgUrl, String url) {

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        // Falls back to the bundled launcher image when no bitmap can be made from imgUrl.
        Bitmap bmp = WeChatUtil.netPicToBmp(imgUrl);
        if (bmp == null) {
            bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_bak);
        }
        // Scaled to THUMB_SIZE in both dimensions, so images that are not square are stretched.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        // The source bitmap is recycled right after scaling, so only thumbBmp may be used from
        // here on.
        bmp.recycle();
        msg.thumbData = WeChatUtil.bmpToByteArray(thumbBmp, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = WeChatUtil.buildTransaction("webpage");
        req.message = msg;
        // The transaction string from buildTransaction("webpage") labels this request so its
        // response can be matched to it.
        req.scene = mTargetScene;
        iwxapi.sendReq(req);
    }

    /**
     * 响应微信发来的获取消息请求，返回一段文本消息
     */
    private void shareRespFromWX() {
        WXTextObject textObj = new WXTextObject();
        textObj.text = "分享餐品";

        WXMediaMessage msg = new WXMediaMessage(textObj);
        msg.description = "分享餐品图片";

        // construct a message response
        GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
        // Rebuilds the incoming request from the launch extras so the reply carries the same
        // transaction id.
        GetMessageFromWX.Req req = new GetMessageFromWX.Req(bundle);
        resp.transaction = req.transaction;
        resp.message = msg;

        // send response to weixin
        iwxapi.sendResp(resp);
    }

    /**
     * 以对话框展示微信传来的消息标题、内容和缩略图
     */
    private void showFromWX() {
        // All three values come from the launching Intent's extras and may be null if they were
        // not supplied.
        String title = getIntent().getStringExtra("showmsg_title");
        String message = getIntent().getStringExtra("showmsg_message");
        byte[] thumbData = getIntent().getByteArrayExtra("showmsg_thumb_data");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        // A thumbnail is shown only when bytes are present; otherwise the dialog has just a title
        // and message.
        if (thumbData != null && thumbData.length > 0) {
            ImageView mediaImage = new ImageView(this);
            mediaImage.setImageBitmap(BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length));
            builder.setView(mediaImage);
        }

        builder.show();
    }

    /**
     * 取出AndroidManifest.xml中申请的appId
     *
     * @return appId
     */
    private String getWxAppId() {
        // Stays "" if the package lookup fails, and that value is then used for registration.
        String appId = "";
        try {
            final ApplicationInfo applicationInfo = getPackageManager()
                    .getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);
            // Reads the "wx.client.appid" entry from the application's manifest meta-data bundle.
            appId = applicationInfo.metaData.getString("wx.client.appid");
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appId;
    }

}
