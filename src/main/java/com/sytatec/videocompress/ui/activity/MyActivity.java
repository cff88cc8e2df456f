/*
 * Shows the signed-in user's account screen and keeps it in step with login state. onCreate binds
 * the views and registers this activity with EventBus, then refreshUserState picks one of three
 * paths: signed out, WeChat login, or other login. The two logged-in paths fill the views inside
 * asynchronous UserUtil callbacks. Taps are routed by view id to other screens, to the store page,
 * to a reused service dialog, or to confirm dialogs. The sign-out and account-removal dialogs
 * reset the views to the signed-out look and post "退出登录" on EventBus. Incoming "登录成功" and "微信登录"
 * string events trigger a refresh or a WeChat auth request, and onDestroy removes the EventBus
 * registration.
 */
package com.sytatec.videocompress.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.sytatec.videocompress.R;
import com.sytatec.videocompress.app.AdApplcation;
import com.sytatec.videocompress.util.DialogUtil;
import com.sytatec.videocompress.util.StatusBarUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.xinqidian.adcommon.config.AdConfig;
import com.xinqidian.adcommon.login.UserModel;
import com.xinqidian.adcommon.login.UserUtil;
import com.xinqidian.adcommon.login.WxUserModel;
import com.xinqidian.adcommon.ui.activity.FeedBackActivity;
import com.xinqidian.adcommon.util.RomUtils;
import com.xinqidian.adcommon.util.ServiceDialog;
import com.xinqidian.adcommon.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * My页面
 */
public class MyActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Account-removal row. refreshUserState shows it for WeChat accounts, and for other accounts
     * on every channel except "xiaomi". Both sign-out paths hide it.
     */
    private RelativeLayout zhuxiao;
    /**
     * Sign-out row. It is visible only after a logged-in refresh and is hidden again on sign-out.
     */
    private TextView log_out;
    private TextView freeCount;
    private TextView name;
    private ImageView image;
    private TextView vipTime;
    private TextView openVip;
    /**
     * Created on the first tap of the service row and reused on later taps.
     */
    private ServiceDialog serviceDialog;
    private ImageView userIcon;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        StatusBarUtil.setStatusBar(getWindow());

        initViews();
    }

    private void initViews(){
        // initViews runs once per instance from onCreate, so the instance registers only once.
        // onDestroy's unregister is its matching call, and events are delivered to onMessageEvent.
        EventBus.getDefault().register(this);

        freeCount = findViewById(R.id.free_count);
        name = findViewById(R.id.name);
        image = findViewById(R.id.image);
        vipTime = findViewById(R.id.vip_time);
        openVip = findViewById(R.id.open_vip);
        openVip.setOnClickListener(this);
        findViewById(R.id.like).setOnClickListener(this);
        findViewById(R.id.opinion).setOnClickListener(this);
        findViewById(R.id.service).setOnClickListener(this);
        findViewById(R.id.aboutus).setOnClickListener(this);
        zhuxiao = findViewById(R.id.zhuxiao);
        zhuxiao.setOnClickListener(this);
        log_out = findViewById(R.id.log_out);
        log_out.setOnClickListener(this);
        findViewById(R.id.login).setOnClickListener(this);
        userIcon = findViewById(R.id.user_icon);

        // Appends a unit suffix to the free-count number, so a count of 3 shows as "3次".
        freeCount.setText(RomUtils.getFreeCount() + "次");

        // Must run after every view field above is assigned, because all three branches write to
        // those fields.
        refreshUserState();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login:
                // For a signed-in user a tap on the login row does nothing.
                if (!RomUtils.isLogin()) {
                    startActivity(new Intent(MyActivity.this, Login1Activity.class));
                }
                break;
            case R.id.like:
                // Opens the store listing for this app's own package name.
                DialogUtil.openMarket(view.getContext(), view.getContext().getPackageName());
                break;
            case R.id.opinion:
                startActivity(new Intent(MyActivity.this, FeedBackActivity.class));
                break;
            case R.id.service:
                // The dialog is built lazily and kept in the field, so repeated taps show the same
                // instance.
                if (serviceDialog == null){
                    serviceDialog = new ServiceDialog(view.getContext());
                }
                serviceDialog.show();
                break;
            case R.id.aboutus:
                startActivity(new Intent(MyActivity.this, AboutusActivity.class));
                break;
            case R.id.zhuxiao:
                //退出登录并注销账号
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setMessage("你确定要注销吗？");
                //点击事件
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (RomUtils.isWxLogin()) {
                            UserUtil.exitLogin();
                            log_out.setVisibility(View.GONE);
                            zhuxiao.setVisibility(View.GONE);
                            name.setText("点击登录/注册");
                            vipTime.setText("·VIP尊享更多特权");
                            openVip.setText("立即开通");
                            image.setVisibility(View.VISIBLE);
                            image.setImageResource(R.drawable.jiantou_icon);
                            userIcon.setImageResource(R.drawable.user_s_icon1);
                            ToastUtils.show("注销成功");
                        } else {
                            UserUtil.UserClean(new UserUtil.CallBack() {
                                @Override
                                public void onSuccess() {
                                    log_out.setVisibility(View.GONE);
                                    zhuxiao.setVisibility(View.GONE);
                                    name.setText("点击登录/注册");
                                    vipTime.setText("·VIP尊享更多特权");
                                    openVip.setText("立即开通");
                                    image.setVisibility(View.VISIBLE);
                                    image.setImageResource(R.drawable.jiantou_icon);
                                    userIcon.setImageResource(R.drawable.user_s_icon1);
                                    ToastUtils.show("注销成功");
                                }

                                @Override
                                public void onFail() {

                                }

                                @Override
                                public void loginFial() {

                                }
                            });
                        }
                        // Posted in both branches as soon as the logout or clean-up call has been
                        // made. For non-WeChat accounts this happens before the UserClean callback
                        // has run.
                        EventBus.getDefault().post("退出登录");

                    }
                });
                // The empty listener only gives the button its label; AlertDialog buttons dismiss
                // the dialog on their own.
                builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
                break;
            case R.id.log_out:
                //退出登录
                AlertDialog.Builder builder1 = new AlertDialog.Builder(view.getContext());
                builder1.setMessage("你确定要退出吗？");
                //点击事件
                builder1.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears the login locally and then applies the same view state as the
                        // signed-out branch of refreshUserState, without a server call.
                        UserUtil.exitLogin();
                        log_out.setVisibility(View.GONE);
                        zhuxiao.setVisibility(View.GONE);
                        name.setText("点击登录/注册");
                        vipTime.setText("·VIP尊享更多特权");
                        openVip.setText("立即开通");
                        image.setVisibility(View.VISIBLE);
                        image.setImageResource(R.drawable.jiantou_icon);
                        userIcon.setImageResource(R.drawable.user_s_icon1);
                        // Lets other subscribers react to the sign-out.
                        EventBus.getDefault().post("退出登录");
                    }
                });
                builder1.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder1.show();
              break;
            case R.id.open_vip:
                startActivity(new Intent(MyActivity.this, VipActivity1.class));
                break;
        }
    }


    /**
     * Reads login state from RomUtils. In both logged-in branches the views change only when the
     * user-info callback fires, so until then the screen keeps its layout defaults or its earlier
     * state.
     */
    private void refreshUserState() {
        if (RomUtils.isLogin()) {
            if (RomUtils.isWxLogin()) {
                // The WeChat branch loads the avatar URL through Glide with a circle crop and
                // shows the nickname as the name.
                UserUtil.getWxUserInfoCallBack(new UserUtil.WxUserinfoCallBack() {
                    @Override
                    public void getWxUserInfo(WxUserModel.DataBean userModel) {
                        // The answer may come after the screen is gone, and Glide refuses a
                        // destroyed activity.
                        if (isDestroyed()) return;
                        Glide.with(MyActivity.this).load(userModel.getHeadimgurl()).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(userIcon);
                        name.setText(userModel.getNickname());
                        // VIP status comes from RomUtils, while the level and expiry come from the
                        // fetched model. Level 4 is shown as permanent membership; any other VIP
                        // level shows a renew button and the formatted expiry date followed by
                        // "到期".
                        if (RomUtils.isVip()) {
                            if (userModel.getUserLevel() == 4) {
                                openVip.setText("已开通");
                                vipTime.setText("永久会员");
                            } else {
                                openVip.setText("续费");
                                String time = DialogUtil.formatExpireDate(userModel.getExpireDate());
                                vipTime.setText(time + "到期");
                            }
                            image.setVisibility(View.VISIBLE);
                            image.setImageResource(R.drawable.vip_icon001);
                        } else {
                            image.setVisibility(View.GONE);
                            openVip.setText("立即开通");
                            vipTime.setText("·VIP尊享更多特权");
                        }
                        // In this branch both rows are shown whatever the channel is.
                        zhuxiao.setVisibility(View.VISIBLE);
                        log_out.setVisibility(View.VISIBLE);
                    }
                });

            } else {
                // Non-WeChat accounts keep the default avatar, which is set at the end of this
                // callback.
                UserUtil.getUserInfoCallBack(new UserUtil.UserinfoCallBack() {
                    @Override
                    public void getUserInfo(UserModel.DataBean userModel) {
                        // Falls back to the user name when no mobile number is present.
                        if (userModel.getMobile() == null) {
                            name.setText(userModel.getUname());
                        } else {
                            name.setText(userModel.getMobile());
                        }
                        if (RomUtils.isVip()) {

                            if (userModel.getUserLevel() == 4) {
                                openVip.setText("已开通");
                                vipTime.setText("永久会员");
                            } else {
                                openVip.setText("续费");
                                String time = userModel.getExpireDate();
                                // A null or empty expiry leaves vipTime with whatever text it
                                // already had.
                                if (time != null) {
                                    if (!time.equals("")) {
                                        time = DialogUtil.formatExpireDate(time);
                                        vipTime.setText(time + "到期");
                                    }
                                }
                            }
                            image.setVisibility(View.VISIBLE);
                            image.setImageResource(R.drawable.vip_icon001);
                        } else {
                            image.setVisibility(View.GONE);
                            openVip.setText("立即开通");
                            vipTime.setText("·VIP尊享更多特权");
                        }
                        // Only the channel constant decides whether the account-removal row is
                        // offered here.
                        if(AdConfig.CHANNEL.equals("xiaomi")) {
                            zhuxiao.setVisibility(View.GONE);
                        }else {
                            zhuxiao.setVisibility(View.VISIBLE);
                        }
                        log_out.setVisibility(View.VISIBLE);
                        userIcon.setImageResource(R.drawable.user_s_icon1);
                    }
                });
            }

        } else {
            // Signed-out state: the arrow icon is shown, the VIP line and button are reset, and
            // both account rows are hidden.
            log_out.setVisibility(View.GONE);
            zhuxiao.setVisibility(View.GONE);
            name.setText("点击登录/注册");
            userIcon.setImageResource(R.drawable.user_s_icon1);
            vipTime.setText("·VIP尊享更多特权");
            openVip.setText("立即开通");
            image.setVisibility(View.VISIBLE);
            image.setImageResource(R.drawable.jiantou_icon);
        }
    }


    /**
     * ThreadMode.MAIN delivers the event on the main thread, so the handler can touch views
     * directly. Strings other than the two matched ones are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        if (event.equals("登录成功")) {
            refreshUserState();
        }else if (event.equals("微信登录")){
            // Builds a WeChat SDK auth request with the user-info scope and sends it through the
            // app's shared API object. The reply is not handled in this class.
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            AdApplcation.getWXapi().sendReq(req);
        }
    }


    @Override
    protected void onDestroy() {
        // Unregistering here stops EventBus from delivering events to this instance after it is
        // destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


}
