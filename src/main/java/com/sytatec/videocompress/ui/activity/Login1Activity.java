/*
 * Signs a user in with phone number and password, or hands off to WeChat authorization,
 * registration or password recovery. The login button calls UserUtil.login1 with the loading
 * dialog. On success the credentials are saved through RomUtils, the "登录成功" EventBus message is
 * posted and the screen closes. A text watcher on the phone field switches the button's background
 * between an empty look and a filled look. A toggle switches the password field between masked and
 * plain text.
 */
package com.sytatec.videocompress.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytatec.videocompress.R;
import com.sytatec.videocompress.app.AdApplcation;
import com.sytatec.videocompress.util.StatusBarUtil;
import com.sytatec.videocompress.view.LoadingDialog;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.xinqidian.adcommon.login.UserUtil;
import com.xinqidian.adcommon.util.ForgotPasswordHelper;
import com.xinqidian.adcommon.util.RomUtils;
import com.xinqidian.adcommon.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;

public class Login1Activity extends AppCompatActivity {

    /**
     * Created once in initViews and passed to every login1 call.
     */
    private LoadingDialog loadingDialog;
    private EditText phoneInput;
    private EditText passwordInput;
    private ImageView passwordToggle;
    /**
     * Must stay in step with the password field's transformation method and the toggle icon; the
     * click handler changes all three together.
     */
    private boolean passwordVisible = false; // 初始状态为隐藏密码
    private TextView loginButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login1);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        initViews();

        StatusBarUtil.setStatusBar(getWindow());

    }

    private void initViews() {

        loadingDialog = new LoadingDialog(this);

        phoneInput = findViewById(R.id.login_phone);
        passwordInput = findViewById(R.id.login_password);
        passwordToggle = findViewById(R.id.password_iv);
        loginButton = findViewById(R.id.login_tv);

        findViewById(R.id.to_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Finishing here means pressing back from registration does not return to this
                // screen.
                startActivity(new Intent(Login1Activity.this, RegisterActivity.class));
                finish();

            }
        });

        findViewById(R.id.forget_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showForgotPasswordDialog();

            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // 获取手机号和密码并执行登录操作
                final String phoneNumber = phoneInput.getText().toString();
                final String password = passwordInput.getText().toString();

                // getText().toString() does not return null, so the empty-length test is what
                // blocks the call. The password is not checked and is sent as typed.
                if(phoneNumber==null || phoneNumber.length()==0){

                    Toast.makeText(view.getContext(), "请输入手机号", Toast.LENGTH_SHORT).show();

                }else {

                    UserUtil.login1(phoneNumber, password, new UserUtil.LoginCallBack() {
                        @Override
                        public void noRegist() {
                            // An unregistered phone number gets a hint to register; onFail and
                            // loginFial leave the screen open and add no handling here.
                            Toast.makeText(Login1Activity.this, "用户未注册，请先注册", Toast.LENGTH_SHORT).show();

                        }

                        @Override
                        public void onSuccess() {

                            // The credentials are stored before the event is posted and the
                            // activity finishes.
                            RomUtils.setPhone(phoneNumber);
                            RomUtils.setPassword(password);

                            EventBus.getDefault().post("登录成功");

                            finish();

                        }

                        @Override
                        public void onFail() {

                        }

                        @Override
                        public void loginFial() {

                        }
                    }, loadingDialog);

                }

            }
        });

        // Only the phone field is watched, matching the only input that the click handler
        // requires.
        phoneInput.addTextChangedListener(textWatcher);

        passwordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // HideReturnsTransformationMethod shows the characters as plain text, while
                // PasswordTransformationMethod masks them.
                if (passwordVisible) {
                    // 隐藏密码
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordVisible = false;
                    passwordToggle.setImageResource(R.drawable.buxianshi_icon);
                } else {
                    // 显示密码
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordVisible = true;
                    passwordToggle.setImageResource(R.drawable.xianshi_icon);
                }
                // 光标移到末尾
                passwordInput.setSelection(passwordInput.getText().length());
            }


        });

        findViewById(R.id.wx_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without the WeChat client installed, no request is sent and the screen stays
                // open.
                if (!AdApplcation.getWXapi().isWXAppInstalled()){
                    ToastUtils.show("您的设备未安装微信客户端");
                }else {
                    final SendAuth.Req req = new SendAuth.Req();
                    // snsapi_userinfo asks WeChat for access to the user's basic profile; the
                    // state value comes back with the response.
                    req.scope = "snsapi_userinfo";
                    req.state = "wechat_sdk_demo_test";
                    AdApplcation.getWXapi().sendReq(req);

                    // The activity closes right after sending the request, so nothing in this
                    // class receives the authorization response.
                    finish();
                }

            }
        });
    }

    /**
     * This field initializer runs before onCreate, but its callbacks fire only after the user
     * types, by which time initViews has assigned loginButton.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

            // An empty phone field gets btn_bg0 and any text gets btn_bg, e.g. deleting the last
            // digit switches back to btn_bg0.
            if (editable == null || editable.length() == 0) {

                loginButton.setBackground(getResources().getDrawable(R.drawable.btn_bg0));

            }else {

                loginButton.setBackground(getResources().getDrawable(R.drawable.btn_bg));
            }
        }
    };

    private ForgotPasswordHelper forgotPasswordHelper;
    private void showForgotPasswordDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialog);
        builder.setView(R.layout.mima);
        // The dialog is shown before its window attributes are read and set, so the sizing below
        // applies to the displayed window.
        final AlertDialog dialog = builder.create();
        dialog.show();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // 设置自定义的宽度和高度，这里以80%屏幕宽度为例
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Both dimensions are 80% of the screen, e.g. a 1080×1920 screen gives 864×1536 pixels;
        // the cast drops fractions.
        params.height = (int) (metrics.heightPixels * 0.8);
        params.width = (int) (metrics.widthPixels * 0.8);

        dialog.getWindow().setAttributes(params);

        dialog.findViewById(R.id.text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The helper is created on first use and reused each time the dialog is opened
                // again.
                if (forgotPasswordHelper == null) {
                    forgotPasswordHelper = new ForgotPasswordHelper(v.getContext());
                }
                forgotPasswordHelper.open();
                // The dialog closes after handing off to the helper.
                dialog.dismiss();

            }
        });

        // The image view only dismisses the dialog.
        dialog.findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


    }

}
