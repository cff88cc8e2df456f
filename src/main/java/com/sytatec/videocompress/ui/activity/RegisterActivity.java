/*
 * Lets a user register with a phone number and password. It sends them through UserUtil.regist1,
 * which gets a callback and the screen's loading dialog. The phone field's text watcher switches
 * the register button's background as the field empties or fills. A toggle button switches the
 * password between masked and plain text. On success a String event is posted on the default
 * EventBus and the screen closes. The link to the login screen opens it and finishes this one.
 */
package com.sytatec.videocompress.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytatec.videocompress.R;
import com.sytatec.videocompress.util.StatusBarUtil;
import com.sytatec.videocompress.view.LoadingDialog;
import com.xinqidian.adcommon.login.UserUtil;

import org.greenrobot.eventbus.EventBus;

public class RegisterActivity extends AppCompatActivity {

    private EditText phoneEdit,passwordEdit;
    private ImageView passwordToggle;
    /**
     * Tracks which transformation the password field has; it starts false, so the first tap on the
     * toggle switches to plain text.
     */
    private boolean passwordVisible=false;
    private TextView loginButton;
    /**
     * One dialog is built per screen and passed with each registration request.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // The back control only closes the screen; nothing typed is kept.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initViews();

        StatusBarUtil.setStatusBar(getWindow());
    }

    private void initViews(){
        loadingDialog=new LoadingDialog(this);

        phoneEdit=findViewById(R.id.login_phone);
        passwordEdit=findViewById(R.id.login_password);
        passwordToggle=findViewById(R.id.password_iv);
        loginButton=findViewById(R.id.login_tv);

        findViewById(R.id.to_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RegisterActivity.this, Login1Activity.class));
                // Finishing after starting the login screen means Back from there does not return
                // here.
                finish();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone=phoneEdit.getText().toString();
                String password=passwordEdit.getText().toString();

                // Only the phone is checked. The password is sent as typed, including when empty,
                // so a blank phone is the only input stopped here.
                if(phone==null || phone.length()==0){
                    Toast.makeText(v.getContext(), "请输入账号",Toast.LENGTH_SHORT).show();
                    return;
                }

                // The screen closes only from onSuccess. The other two callbacks do nothing, so
                // after a failure the user stays here with the fields unchanged.
                UserUtil.regist1(phone, password, new UserUtil.CallBack() {
                    @Override
                    public void onSuccess() {
                        // Any subscriber to String events on the default bus receives this fixed
                        // text; the screen then finishes.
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
        });

        // Only the phone field is watched, so the button style reflects the phone text alone, not
        // the password.
        phoneEdit.addTextChangedListener(textWatcher);

        passwordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passwordVisible) {
                    // 设置为密码隐藏模式
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordVisible = false;
                    passwordToggle.setImageResource(R.drawable.buxianshi_icon);
                } else {
                    // 设置为密码显示模式
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordVisible = true;
                    passwordToggle.setImageResource(R.drawable.xianshi_icon);
                }
                // 移动光标到文本末尾
                passwordEdit.setSelection(passwordEdit.getText().length());
            }
        });
    }


    /**
     * Kept as a field so the listener is built with the activity and attached in initViews.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable etd) {
            // A null or empty text selects btn_bg0. Deleting the last digit gives length 0 and the
            // plain background, and typing one digit gives length 1 and btn_bg.
            if (etd != null && etd.length() > 0) {
                loginButton.setBackground(getResources().getDrawable(R.drawable.btn_bg));
            } else {
                loginButton.setBackground(getResources().getDrawable(R.drawable.btn_bg0));
            }
        }
    };

}
