/*
 * Drives the real LoginActivity under Robolectric against the HTTP login server that AppTestBase
 * starts, reading results from toasts, view state, SharedPreferences and started Intents. Each
 * test gets a fresh activity from openLogin. clickAndWaitForToast pumps the main looper until the
 * answer from the network thread turns into a toast. assertLoggedIn follows a successful login
 * through a second LoginActivity to the web screen.
 */
package com.jalnoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalnoza.YFCater.R;
import com.jalnoza.activity.LoginActivity;
import com.jalnoza.activity.WebviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The login screen: tabs, account and phone login, SMS code, password eye, saved token and Back, against the login stand-in over HTTP. */
public class LoginTest extends AppTestBase {

    private LoginActivity activity;

    @Before
    public void openLogin() {
        // setup runs create, start and resume, so the screen is ready for clicks.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void clickAndWaitForToast(int id, String toast) throws InterruptedException {
        // Cleared first so that a toast left from an earlier click cannot satisfy the wait.
        ShadowToast.reset();
        click(id);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private SharedPreferences loginPrefs() {
        return activity.getSharedPreferences(YFCaterApp.spLogin, Context.MODE_PRIVATE);
    }

    /** A successful login saves the token and reopens login, which goes on to the web screen. */
    private void assertLoggedIn(String account) {
        String token = loginPrefs().getString(YFCaterApp.spToken, "");
        // The saved token must equal data.code inside the raw response stored under the spLogin
        // key.
        assertEquals(token, JSON.parseObject(loginPrefs().getString(YFCaterApp.spLogin, "")).getJSONObject("data").getString("code"));
        assertEquals(account, loginPrefs().getString(YFCaterApp.account, null));
        assertTrue(activity.isFinishing());
        // Login finishes itself and relaunches LoginActivity; that second instance sees the saved
        // token and opens WebviewActivity.
        Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), again.getComponent().getClassName());
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class, again).setup().get();
        assertEquals(WebviewActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        assertTrue(next.isFinishing());
    }

    @Test
    public void tabsSwitchUnderlineColoursAndForm() {
        click(R.id.message_text_container);
        assertEquals(View.GONE, activity.findViewById(R.id.account_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.message_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.message_active_line).getVisibility());
        // The active tab's label takes 0xfff86f1f and the other label 0xff636363.
        assertEquals(0xfff86f1f, ((TextView) activity.findViewById(R.id.message_active_color)).getCurrentTextColor());
        assertEquals(0xff636363, ((TextView) activity.findViewById(R.id.account_active_color)).getCurrentTextColor());
        click(R.id.account_text_container);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.account_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.message_active_line).getVisibility());
        assertEquals(0xfff86f1f, ((TextView) activity.findViewById(R.id.account_active_color)).getCurrentTextColor());
    }

    @Test
    public void accountLogin() throws InterruptedException {
        // Checks run in order: privacy consent, then account, then password, then the server's
        // verdict.
        clickAndWaitForToast(R.id.loginBtn, "请先阅读并同意服务条款和隐私协议");
        click(R.id.select_privacy);
        clickAndWaitForToast(R.id.loginBtn, "请输入账号");
        type(R.id.et_account, "admin");
        clickAndWaitForToast(R.id.loginBtn, "请输入密码");
        type(R.id.et_password, "wrong");
        clickAndWaitForToast(R.id.loginBtn, "账号或密码错误");
        // A rejected password saves no token.
        assertEquals("", loginPrefs().getString(YFCaterApp.spToken, ""));
        type(R.id.et_password, "123456");
        clickAndWaitForToast(R.id.loginBtn, "登录成功");
        assertLoggedIn("admin");
    }

    @Test
    public void phoneLoginWithSmsCode() throws InterruptedException {
        click(R.id.select_privacy);
        click(R.id.message_text_container);
        clickAndWaitForToast(R.id.loginBtn, "请输入手机号");
        clickAndWaitForToast(R.id.get_message_code, "请输入手机号");
        // Both the login and the code buttons reject an empty and a malformed number with the same
        // toasts.
        type(R.id.et_phoneNum, "2381234567");
        clickAndWaitForToast(R.id.loginBtn, "请输入正确手机号");
        clickAndWaitForToast(R.id.get_message_code, "请输入正确手机号");
        type(R.id.et_phoneNum, "13812345678");
        clickAndWaitForToast(R.id.loginBtn, "请输入验证码");

        TextView codeButton = activity.findViewById(R.id.get_message_code);
        // A sent code turns the button 0xff807f80 and shows a countdown such as 60s; after 61
        // seconds of main-looper time it reads 重新获取 again in 0xfff86f1f.
        clickAndWaitForToast(R.id.get_message_code, "发送验证成功");
        assertEquals(0xff807f80, codeButton.getCurrentTextColor());
        assertTrue(codeButton.getText().toString().matches("\\d+s"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("重新获取", codeButton.getText().toString());
        assertEquals(0xfff86f1f, codeButton.getCurrentTextColor());

        // The server records the code it sent for each number, so the test can type the right one.
        String code = server.codes.get("13812345678");
        // Picks a six-digit code certain to differ from the real one.
        type(R.id.et_vaildCode, code.equals("000000") ? "111111" : "000000");
        clickAndWaitForToast(R.id.loginBtn, "验证码错误");
        type(R.id.et_vaildCode, code);
        clickAndWaitForToast(R.id.loginBtn, "登录成功");
        assertLoggedIn("13812345678");
    }

    @Test
    public void networkFailureIsTold() throws InterruptedException {
        YFCaterApp.retrofit = YFCaterApp.retrofit.newBuilder().baseUrl("http://127.0.0.1:1/").build();
        click(R.id.select_privacy);
        type(R.id.et_account, "admin");
        type(R.id.et_password, "123456");
        clickAndWaitForToast(R.id.loginBtn, "网络连接失败,请检查网络后重试");
        assertFalse(activity.isFinishing());
    }

    @Test
    public void eyeShowsAndHidesPassword() {
        EditText password = activity.findViewById(R.id.et_password);
        click(R.id.check_pwd);
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        click(R.id.check_pwd);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }

    @Test
    public void backClosesLogin() {
        // onKeyDown returns true, meaning Back is consumed, and the activity finishes.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
    }
}
