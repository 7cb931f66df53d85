/*
 * Drives the login, privacy-policy and web screens under Robolectric and calls their WebView
 * clients directly instead of loading real pages. Results are read back from shadows: the last
 * loaded URL and headers, the next started intent, toasts, cookies and the saved preferences. Each
 * test starts with token1 stored by the @Before method. Several tests let the main looper run for
 * a second before checking results that appear only after queued work has run.
 */
package com.jalnoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.jalnoza.YFCater.R;
import com.jalnoza.activity.LoginActivity;
import com.jalnoza.activity.PrivacyPolicyActiviy;
import com.jalnoza.activity.WebviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Map;

/** The privacy and web screens, driven through their own WebView clients. */
public class WebTest extends AppTestBase {

    /**
     * Compared exactly, query string included, against what the web screen loads when it has no
     * push target to open.
     */
    private static final String INDEX = "http://app.example/m/#/index?client_type=app";
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void saveToken() {
        prefs = app.getSharedPreferences(YFCaterApp.spLogin, Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once, so activities built later in the same
        // test read token1.
        prefs.edit().putString(YFCaterApp.spToken, "token1").apply();
    }

    /**
     * This helper and the next both look up wv_webview, so every screen these tests drive must
     * keep its WebView under that id.
     */
    private static ShadowWebView web(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.wv_webview));
    }

    private static WebView view(Activity activity) {
        return activity.findViewById(R.id.wv_webview);
    }

    /**
     * Only a key-down is sent, with no key-up, so only the activity's onKeyDown handling is
     * exercised.
     */
    private static boolean back(Activity activity) {
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * getNextStartedActivity removes the intent it returns, so two calls check two different
     * starts.
     */
    private static void assertStarted(Class<?> expected, Activity from) {
        assertEquals(expected.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void privacyLinksOpenTheirPagesWelcomeReturnsToLoginBackWalksHistory() {
        // This also drops token1, so the login screen below is built with no saved login.
        prefs.edit().clear().apply();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.serviceContract).performClick();
        // The service-contract link passes only the word serviceContract as its url extra; that
        // screen itself is never opened.
        assertEquals("serviceContract", shadowOf(login).getNextStartedActivity().getStringExtra("url"));
        login.findViewById(R.id.privacyPolicy).performClick();
        // The privacy screen is built from the intent the click started, so it receives the same
        // extras a real start would.
        Activity privacy = Robolectric.buildActivity(PrivacyPolicyActiviy.class, shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals("https://catering.example/m/#/privacyPolicy?client_type=app", web(privacy).getLastLoadedUrl());

        // Two faked history entries, on http unlike the https first load, make back step from
        // other to the privacy page instead of leaving the screen.
        web(privacy).pushEntryToHistory("http://catering.example/m/#/privacyPolicy?client_type=app");
        web(privacy).pushEntryToHistory("http://catering.example/m/#/other");
        assertTrue(back(privacy));
        assertEquals("http://catering.example/m/#/privacyPolicy?client_type=app", view(privacy).getUrl());

        // A non-null answer means the WebView uses the returned response instead of loading
        // welcome.do; one second of looper time later, login has been started and this screen is
        // finishing.
        assertNotNull(web(privacy).getWebViewClient().shouldInterceptRequest(view(privacy), "http://catering.example/ufan/welcome.do"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertStarted(LoginActivity.class, privacy);
        assertTrue(privacy.isFinishing());

        // A second privacy screen gets the same request but is destroyed before its queued work
        // runs; the test only requires that running that work afterwards throws nothing.
        ActivityController<PrivacyPolicyActiviy> left = Robolectric.buildActivity(PrivacyPolicyActiviy.class).setup();
        web(left.get()).getWebViewClient().shouldInterceptRequest(view(left.get()), "http://catering.example/ufan/welcome.do");
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void webScreenSetsCookiesAndLoadsIndex() {
        Activity activity = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        // The code cookie carrying the saved token and the appType cookie must both be visible for
        // app.example/m/.
        String cookies = CookieManager.getInstance().getCookie("http://app.example/m/");
        assertTrue(cookies, cookies.contains("code=token1") && cookies.contains("appType=Android"));
        assertEquals(INDEX, web(activity).getLastLoadedUrl());
    }

    @Test
    public void openedPushNotificationLeadsToItsPageOnce() {
        // setPackage keeps the broadcast inside the app; extraMap carries a relative mobileUrl.
        app.sendBroadcast(new Intent(MessageReceiver.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName())
                .putExtra("extraMap", "{\"mobileUrl\":\"/m/#/messageDetail?id=7\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver starts login from the application, not a web page directly.
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        Activity web = Robolectric.buildActivity(WebviewActivity.class, shadowOf(loginActivity).getNextStartedActivity()).setup().get();
        assertEquals("http://app.example/m/#/messageDetail?id=7", web(web).getLastLoadedUrl());
        // The flag is false once the target has loaded, so the next web screen falls back to INDEX
        // and the push link opens only once.
        assertFalse(YFCaterApp.toUrlFlag);
        assertEquals(INDEX, web(Robolectric.buildActivity(WebviewActivity.class).setup().get()).getLastLoadedUrl());
    }

    @Test
    public void linksDialReloadWithRefererAndOpenPaymentApps() {
        Activity activity = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        WebViewClient client = web(activity).getWebViewClient();
        // true means the client handled the URL itself; tel: goes out as an intent carrying the
        // same URI as data.
        assertTrue(client.shouldOverrideUrlLoading(view(activity), "tel:10086"));
        assertEquals(Uri.parse("tel:10086"), shadowOf(activity).getNextStartedActivity().getData());
        String pay = "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=1";
        assertTrue(client.shouldOverrideUrlLoading(view(activity), pay));
        assertEquals(pay, web(activity).getLastLoadedUrl());
        assertEquals(Map.of("Referer", "https://app.example"), web(activity).getLastAdditionalHttpHeaders());
        // Both payment-app schemes leave as intents to other apps, with the URL unchanged as data.
        for (String url : new String[]{"weixin://wap/pay?prepayid=1", "alipays://platformapi/startApp?appId=1"}) {
            assertTrue(client.shouldOverrideUrlLoading(view(activity), url));
            assertEquals(Uri.parse(url), shadowOf(activity).getNextStartedActivity().getData());
        }
        // An ordinary page of the app returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(view(activity), "http://app.example/m/#/mine"));
    }

    @Test
    public void missingPaymentAppIsTold() {
        Activity activity = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        // With checkActivities(true), Robolectric makes startActivity throw when no activity
        // matches the intent, so neither payment app counts as installed.
        shadowOf(app).checkActivities(true);
        WebViewClient client = web(activity).getWebViewClient();
        // The client now returns false and shows a toast; the wording is compared exactly.
        assertFalse(client.shouldOverrideUrlLoading(view(activity), "weixin://wap/pay?prepayid=1"));
        assertEquals("未检测到微信客户端，请安装后重试。", ShadowToast.getTextOfLatestToast());
        assertFalse(client.shouldOverrideUrlLoading(view(activity), "alipays://platformapi/startApp?appId=1"));
        assertEquals("未检测到支付宝客户端，请安装后重试。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void finishedPageWithNewCodeCookieReplacesToken() {
        Activity activity = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        CookieManager.getInstance().setCookie("app.example", "code=token2");
        // A new code cookie for app.example followed by onPageFinished on INDEX must turn token1
        // into token2 in the preferences.
        web(activity).getWebViewClient().onPageFinished(view(activity), INDEX);
        assertEquals("token2", prefs.getString(YFCaterApp.spToken, ""));
    }

    @Test
    public void logoutClearsLoginAndCookiesAndReturnsToLogin() {
        // Form 0 calls the String overload of shouldInterceptRequest and form 1 the
        // WebResourceRequest overload; both must log out the same way.
        for (int form = 0; form < 2; form++) {
            // A screen opened before the web screen must be finishing once the new login screen
            // has been set up.
            Activity other = Robolectric.buildActivity(PrivacyPolicyActiviy.class).setup().get();
            // spLogin serves as both the file name and a key; after logout both values must read
            // as empty strings, not as removed keys.
            prefs.edit().putString(YFCaterApp.spToken, "token1").putString(YFCaterApp.spLogin, "{}").apply();
            Activity activity = Robolectric.buildActivity(WebviewActivity.class).setup().get();
            WebViewClient client = web(activity).getWebViewClient();
            String url = "http://app.example/ufan/welcome.do";
            assertNotNull(form == 0 ? client.shouldInterceptRequest(view(activity), url) : client.shouldInterceptRequest(view(activity), request(url)));
            assertEquals("", prefs.getString(YFCaterApp.spToken, null));
            assertEquals("", prefs.getString(YFCaterApp.spLogin, null));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertNull(CookieManager.getInstance().getCookie("http://app.example/m/"));
            assertTrue(activity.isFinishing());
            Intent login = shadowOf(activity).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
            Robolectric.buildActivity(LoginActivity.class, login).setup();
            assertTrue(other.isFinishing());
        }
    }

    /**
     * A main-frame GET with no headers, gesture or redirect, built around the given URL for the
     * request overload.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void backGoesToIndexAfterOrderStatusElseWalksHistory() {
        Activity activity = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        // With only ordinary pages in history, back steps from mine to the previous entry, INDEX.
        web(activity).pushEntryToHistory(INDEX);
        web(activity).pushEntryToHistory("http://app.example/m/#/mine");
        assertTrue(back(activity));
        assertEquals(INDEX, view(activity).getUrl());

        // When the entry before the current page is placeOrderStatus, back loads INDEX afresh
        // instead of returning there, clears the history after the looper runs, and keeps the
        // screen open.
        web(activity).pushEntryToHistory("http://app.example/m/#/placeOrderStatus?client_type=app");
        web(activity).pushEntryToHistory("http://app.example/m/#/pay");
        assertTrue(back(activity));
        assertEquals(INDEX, web(activity).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(web(activity).wasClearHistoryCalled());
        assertFalse(activity.isFinishing());
    }
}
