/*
 * Runs the login screen, with two tabs that set loginModel to choose account-and-password or
 * phone-and-SMS-code sign-in. The login button checks the privacy checkbox and the fields of the
 * active mode, then sends a request. On success, saveSp stores the response, token and account in
 * the login SharedPreferences, and this activity is started again. onResume reads that token: if
 * it is present it forwards to WebviewActivity and finishes, otherwise on first launch it may
 * prompt to enable notifications. Requesting a code starts a 60 s CountDownTimer that blocks
 * further requests until it ends; onDestroy cancels the timer and disposes the tracked login
 * requests.
 */
package com.jalnoza.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.orhanobut.logger.Logger;
import com.jalnoza.YFCater.R;
import com.jalnoza.YFCaterApp;
import com.jalnoza.common.base.BaseActivity;
import com.jalnoza.common.entity.LoginResponseEntity;
import com.jalnoza.dialog.CommomDialog;
import com.jalnoza.http.ApiUrl;
import com.jalnoza.util.ActivityCollector;
import com.jalnoza.util.NetCallError;
import com.jalnoza.util.ToastUtils;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends BaseActivity {


    TextView getMessageCode;
    Button loginBtn;
    TextView privacyPolicyTv;
    TextView serviceContractTv;
    View accountActiveLine;//单线下面
    LinearLayout accountContainer;//布局里面的内容
    View messageActiveLine;//单线下面
    LinearLayout messageContainer;//布局里面的内容
    TextView accountActiveColor;//单线上面的文字
    TextView messageActiveColor;//单线上面的文字

    EditText accountET;
    EditText phoneET;
    EditText vaildCodeET;
    EditText passwordET;
    private ImageView checkPwd;
    private LinearLayout logoIv;

    /**
     * 0 selects account-and-password login and 1 selects phone-code login; the tab listeners set
     * it, and the login button and saveSp read it.
     */
    int loginModel=0;//登录模式默认是帐号登录

    private CloudPushService mPushService;//阿里云接口实例

    /**
     * Length of the resend lockout in milliseconds, passed to the CountDownTimer in
     * getCountDownTime.
     */
    private int countDownMillis = 60000;

    /**
     * Held so onDestroy can cancel a running countdown; replaced on each new code request.
     */
    private CountDownTimer timer;

    /**
     * Collects the login request subscriptions so onDestroy can dispose them and drop callbacks
     * that would otherwise start activities after this one is gone.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Cleared when a code is requested and set again only by the timer's onFinish, so taps on the
     * code button are ignored during the countdown.
     */
    boolean againGetCodeFlag = true;//是否可以重新发送验证码的标识


    protected boolean isHiddenPwd = true;//是否要隐藏密码,给他一个标识


    /**
     * Mirrors the privacy checkbox; the login button refuses to proceed while it is false.
     */
    private boolean checkedPrivacyPolicy = false;

    private CheckBox selectPrivacyCb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        YFCaterApp.gcValue = 1;

        super.onCreate(savedInstanceState);
        ToastUtils.init(this);
        ActivityCollector.onlyRetainCurrentActivityActivity();
        fitSystemBar(this);
        // Push service handle used by unBindAccount and bindAccount.
        mPushService = PushServiceFactory.getCloudPushService();
        setContentView(R.layout.login_new);
        LinearLayout accountTextContainer = findViewById(R.id.account_text_container);
        LinearLayout messageTextContainer = findViewById(R.id.message_text_container);
        accountActiveLine = findViewById(R.id.account_active_line);
        messageActiveLine = findViewById(R.id.message_active_line);
        accountContainer = findViewById(R.id.account_container);
        messageContainer = findViewById(R.id.message_container);
        accountActiveColor = findViewById(R.id.account_active_color);
        messageActiveColor = findViewById(R.id.message_active_color);


//       初始化获取验证码，登录等字体控件
        getMessageCode = findViewById(R.id.get_message_code);
        accountET = findViewById(R.id.et_account);
        passwordET = findViewById(R.id.et_password);
        loginBtn = findViewById(R.id.loginBtn);
        phoneET = findViewById(R.id.et_phoneNum);
        vaildCodeET = findViewById(R.id.et_vaildCode);
        checkPwd = findViewById(R.id.check_pwd);
        logoIv = findViewById(R.id.logoIv);


        /**
         * @click 帐号登录
         */
        accountTextContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                accountActiveLine.setVisibility(View.VISIBLE);
                messageActiveLine.setVisibility(View.GONE);
                accountContainer.setVisibility(View.VISIBLE);
                messageContainer.setVisibility(View.GONE);
                accountActiveColor.setTextColor(0xfff86f1f);
                messageActiveColor.setTextColor(0xff636363);
                loginModel=0;
            }
        });
        // Mirror of the account tab listener: shows the phone-code block and sets loginModel to 1.
        messageTextContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                accountActiveLine.setVisibility(View.GONE);
                messageActiveLine.setVisibility(View.VISIBLE);
                accountContainer.setVisibility(View.GONE);
                messageContainer.setVisibility(View.VISIBLE);
                accountActiveColor.setTextColor(0xff636363);
                messageActiveColor.setTextColor(0xfff86f1f);
                loginModel=1;
            }
        });
        /**
         * @click 登录
         */
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The privacy check comes first, so no field prompts appear until the box is
                // ticked.
                if (!checkedPrivacyPolicy){
                    ToastUtils.showToast("请先阅读并同意服务条款和隐私协议");
                    return;
                }
                if (loginModel==0){
//                  帐号密码的登录方式
                    String account=accountET.getText().toString().trim();
                    String password=passwordET.getText().toString().trim();
                    if ("".equals(account)){
                        ToastUtils.showToast("请输入账号");
                        return;
                    }else if ("".equals(password)){
                        ToastUtils.showToast("请输入密码");
                        return;
                    }else {
//                 帐号登录
                        loginByAccountAndPassword(account,password,YFCaterApp.deviceId);

                    }
                }else if (loginModel==1){
                    String phone=phoneET.getText().toString().trim();
                    String validCode=vaildCodeET.getText().toString().trim();

                    if ("".equals(phone)){
                        ToastUtils.showToast("请输入手机号");
                        return;
                    }else {
                        // matches() needs the whole input to fit, so the phone must be exactly 11
                        // digits starting with 1: 13800000000 passes, while 1380000000 (10 digits)
                        // or a number with a leading +86 is rejected.
                        Pattern p = Pattern.compile("^1[0-9]{10}");
                        Matcher m = p.matcher(phone);
                        if (!m.matches()){
                            ToastUtils.showToast("请输入正确手机号");
                            return;
                        }
                    }
                    if ("".equals(validCode)){
                        ToastUtils.showToast("请输入验证码");
                        return;
                    }else {
//                     验证码登录
                        loginByPhone(phone,validCode,YFCaterApp.deviceId);
                    }
                }
            }
        });

        /**
         * 获取验证码
         */
        getMessageCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
//                用于判断是否是刚获取的验证码
                if (againGetCodeFlag){
                    String str=phoneET.getText().toString().trim();
                    if (("").equals(str)){
                        ToastUtils.showToast("请输入手机号");
                        return;
                    }else {
                        Pattern p = Pattern.compile("^1[0-9]{10}");
                        Matcher m = p.matcher(str);
                        if (!m.matches()){
                            ToastUtils.showToast("请输入正确手机号");
                            return;
                        }
                        // The flag is cleared and the button greyed before the request goes out,
                        // so a failed request still locks the button for the full countdown.
                        againGetCodeFlag = false;
                        getMessageCode.setBackgroundResource(R.drawable.edit_text_line);
                        getMessageCode.setTextColor(0xff807f80);
                        getCountDownTime();
                        getValidCode(str);
                    }
                }
            }
        });

        /**
         *点击设置密码是否可见的事件
         */
        checkPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isHiddenPwd){
                    checkPwd.setImageResource(R.drawable.check_psd);
                    passwordET.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    isHiddenPwd = false;
                }else{
                    checkPwd.setImageResource(R.drawable.close_check_psw);
                    passwordET.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    isHiddenPwd = true;
                }
            }
        });

        // Both links open PrivacyPolicyActiviy and pass the page name in the url extra, which that
        // activity puts into the address it loads.
        privacyPolicyTv = findViewById(R.id.privacyPolicy);
        privacyPolicyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this,PrivacyPolicyActiviy.class);
                intent.putExtra("url","privacyPolicy");
                startActivity(intent);
            }
        });

        serviceContractTv = findViewById(R.id.serviceContract);
        serviceContractTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this,PrivacyPolicyActiviy.class);
                intent.putExtra("url","serviceContract");
                startActivity(intent);
            }
        });

        selectPrivacyCb = findViewById(R.id.select_privacy);
        selectPrivacyCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Keeps checkedPrivacyPolicy equal to the checkbox state.
                if (b){
                    checkedPrivacyPolicy = true;
                }else {
                    checkedPrivacyPolicy = false;
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        //获取屏幕尺寸
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int height = metric.heightPixels;


//        判断是否已登录
        SharedPreferences sp=getSharedPreferences(YFCaterApp.spLogin, Context.MODE_PRIVATE);
        String token=sp.getString(YFCaterApp.spToken,"");

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) logoIv.getLayoutParams();
        // The logo block is 8% of screen height, rounded to nearest: a 1920-pixel screen gives
        // 1920 * 0.08 + 0.5 = 154.1, cast to 154.
        layoutParams.height = (int) (height * 0.08 + 0.5);
        logoIv.setLayoutParams(layoutParams);

        if(token==null||token.isEmpty()){
//            如果没有token值，首次进入时检查通知权限
            Boolean first = sp.getBoolean(YFCaterApp.firstTips,true);

            if (first){
                // The flag is written false before the check, so the notification dialog is
                // offered at most once even if the user dismisses it.
                SharedPreferences.Editor editor2 = sp.edit();
                editor2.putBoolean(YFCaterApp.firstTips, false);
                editor2.apply();
                checkNotificationsEnabled(this);
            }
        }else {
//            如果有token跳转到WebviewActivity
            Intent intent = new Intent(LoginActivity.this,WebviewActivity.class);
            startActivity(intent);
            finish();
        }

    }

    /**
     *
     *返回键监听
     */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this screen directly instead of passing the key on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super  .onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops onTick and onFinish from touching views of a destroyed activity; timer
        // is null if no code was ever requested.
        if (timer != null) {
            timer.cancel();
        }
        // Disposing drops pending login responses so they cannot start activities or show toasts
        // after destruction.
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * 请求发送验证码
     */
    private void getValidCode(String str) {

        // The request runs on an io thread and its result is observed on the main thread, so the
        // toast is shown from the UI thread.
        YFCaterApp.retrofit.create(ApiUrl.Login.class)
                .getVaildCode(str)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<LoginResponseEntity>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(LoginResponseEntity r) {
                        // A 200 code in the response body means the SMS was sent; any other code
                        // shows the server's message.
                        if (r.getCode()==200){
                            ToastUtils.showToast("发送验证成功");
                        }else {
                            ToastUtils.showToast(r.getMessage());
                        }

                    }
                    @Override
                    public void onError(Throwable e) {
                        // Network or parsing failures show a generic error toast through
                        // NetCallError and log the exception.
                        NetCallError.showToast(YFCaterApp.context);
                        Logger.e("错误",e.toString());

                    }

                    @Override
                    public void onComplete() {
                    }
                });

    }

    /**
     * 获取验证码的计时器函数
     */
    private void getCountDownTime() {
        // Ticks every 1000 ms for countDownMillis; the label shows whole seconds left, truncated,
        // so 45300 ms remaining shows 45s.
        timer = new CountDownTimer(countDownMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {


                getMessageCode.setText((millisUntilFinished / 1000) + "s");

            }

            @Override
            public void onFinish() {
                // Restores the button style, relabels it and sets againGetCodeFlag so a new code
                // can be requested.
                getMessageCode.setBackgroundResource(R.drawable.get_code_line);
                getMessageCode.setTextColor(0xfff86f1f);
                getMessageCode.setText("重新获取");
                againGetCodeFlag = true;
            }
        };
        timer.start();
    }



    /**
     *    帐密号登录
     */
    public void  loginByAccountAndPassword(String account, String password,String deviceId){



        // Sends the credentials with the device id and the fixed client type Android.
        YFCaterApp.retrofit.create(ApiUrl.Login.class)
                .loginByAccountAndPassword(account,password,deviceId,"Android")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<LoginResponseEntity>() {

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // Tracked so onDestroy can dispose an in-flight login.
                        disposables.add(disposable);
                    }

                    @Override
                    public void onNext(LoginResponseEntity loginResponseEntity) {
                        if(loginResponseEntity.getCode() == 200){
                            // The token is read from the code entry of the response data map and
                            // cast to String.
                            String token =(String) loginResponseEntity.getData().get("code");
                            saveSp(loginResponseEntity,token);
                            // Starts this same activity again instead of the web view; the new
                            // instance's onResume sees the saved token and forwards to
                            // WebviewActivity.
                            Intent intent = new Intent(LoginActivity.this,LoginActivity.class);
                            startActivity(intent);
                            ToastUtils.showToast("登录成功");
                            finish();
                        } else {
                            // Non-200 responses keep the user on this screen and show the server's
                            // message.
                            ToastUtils.showToast(loginResponseEntity.getMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        NetCallError.showToast(YFCaterApp.context);
                        Logger.e("错误",e.toString());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     *    手机验证码登录
     */
    public void loginByPhone(String phone,String validCode,String deviceId){
        // Same flow as loginByAccountAndPassword, but sends the phone number and SMS code; success
        // also saves and restarts this activity.
        YFCaterApp.retrofit.create(ApiUrl.Login.class)
                .loginByPhone(phone,validCode,deviceId,"Android")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<LoginResponseEntity>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onNext(LoginResponseEntity loginResponseEntity) {
                        if(loginResponseEntity.getCode() == 200){
                            String token =(String) loginResponseEntity.getData().get("code");
                            saveSp(loginResponseEntity,token);
                            Intent intent = new Intent(LoginActivity.this,LoginActivity.class);
                            startActivity(intent);
                            ToastUtils.showToast("登录成功");
                            finish();
                        } else {
                            ToastUtils.showToast(loginResponseEntity.getMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        NetCallError.showToast(YFCaterApp.context);
                        Logger.e("错误",e.toString());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }



    /*将登录返回信息、token和帐号保存到SharedPreferences*/
    public void saveSp(LoginResponseEntity response,String token){
        try {
            SharedPreferences sp=getSharedPreferences(YFCaterApp.spLogin,Context.MODE_PRIVATE);

            SharedPreferences.Editor editor=sp.edit();
            editor.putString(YFCaterApp.spLogin,JSON.toJSONString(response));
            editor.putString(YFCaterApp.spToken,token);
            // loginModel picks the field: account text in mode 0, phone number in mode 1.
            editor.putString(YFCaterApp.account,(loginModel==0?accountET:phoneET).getText().toString().trim());
            // apply() writes to disk asynchronously, but the in-memory preferences already hold
            // the token when the restarted activity's onResume reads it.
            editor.apply();
        }catch (Exception e){
            e.printStackTrace();
            ToastUtils.showToast("500");
        }

    }

    /**
     * 解绑阿里云推送账号
     */
    private void unBindAccount(String account){
        // The given account is bound only after the unbind succeeds, so the two push calls always
        // happen in that order; on failure nothing is bound.
        mPushService.unbindAccount(new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                ToastUtils.showToast("解绑账号成功");
                bindAccount(account);
            }
            @Override
            public void onFailed(String s, String s1) {
                ToastUtils.showToast("解绑账号失败");
            }
        });
    }

    /**
     * 绑定阿里云推送账号
     */
    private void bindAccount(final String account){
        // An empty account skips binding without a callback or toast.
        if (account.length() > 0) {
            mPushService.bindAccount(account, new CommonCallback() {
                @Override
                public void onSuccess(String response) {
                    ToastUtils.showToast("绑定账号成功:" + account);
                }

                @Override
                public void onFailed(String errorCode, String errorMessage) {
                    ToastUtils.showToast("绑定账号失败:" + account + "[" + errorCode + "]" + errorMessage);
                }
            });
        }
    }

    /*=====检查属应用是否打开了通知====*/
    private void checkNotificationsEnabled(final Context context) {
        // Starts from the app-level notification switch; on Android O and later a disabled channel
        // also counts as notifications off.
        Boolean notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();

        if (notificationsEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ONE_ID = "666";
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A missing manager or a channel with importance NONE marks notifications as off.
            if (manager == null || manager.getNotificationChannel(CHANNEL_ONE_ID).getImportance() == NotificationManager.IMPORTANCE_NONE) {
                notificationsEnabled = false;
            }
        }
        // Only a false result shows the dialog; when notifications are on nothing is shown.
        if (notificationsEnabled!=null&&!notificationsEnabled){
            CommomDialog dialog = new CommomDialog(context,R.style.dialog,"还没有开启通知权限,点击确定开启",new CommomDialog.OnCloseListener() {
                @Override
                public void onClick(Dialog dialog, boolean confirm) {

                if (confirm) {
                    dialog.dismiss();
                    Intent intent = new Intent();
                    // O and later open the app details settings page; Lollipop through N use the
                    // notification settings action with the package name and uid extras.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                        intent.setData(uri);

                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                        intent.putExtra("app_package", context.getPackageName());
                        intent.putExtra("app_uid", context.getApplicationInfo().uid);
                    }
                    context.startActivity(intent);
                }
                }
            }, true);
            dialog.setTitle("提示").show();
        }
    }

    /**
     * Does nothing below Android M, where SYSTEM_UI_FLAG_LIGHT_STATUS_BAR is unavailable.
     * Otherwise it lays content out under the status bar, requests dark status bar icons and makes
     * the bar transparent; FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for setStatusBarColor to
     * take effect.
     */
    public static void fitSystemBar(Activity activity){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return;
        }
        Window window = activity.getWindow();
        int option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        window.getDecorView().setSystemUiVisibility(option);

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }
}
