/*
 * Shows an alternative membership screen: the user picks one of three plans, then chooses WeChat
 * or Alipay in a bottom dialog before an order is placed. onCreate sets the layout and status bar
 * and runs initView. initView registers with EventBus, fills in the list and current prices, marks
 * the first card as selected, and observes the "alipaySuccess" LiveDataBus channel. Card taps
 * update the shared planName, price and months fields and the selected-price label, and the
 * subscribe button opens the payment dialog or the login screen. A change on the LiveData channel
 * is reposted as an EventBus string, which onMessageEvent turns into a toast, a "登录成功" post and
 * finish.
 */
package com.sytatec.videocompress.ui.activity;

import android.app.Dialog;
import android.arch.lifecycle.Observer;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytatec.videocompress.R;
import com.sytatec.videocompress.util.StatusBarUtil;
import com.xinqidian.adcommon.bus.LiveDataBus;
import com.xinqidian.adcommon.login.UserUtil;
import com.xinqidian.adcommon.util.RomUtils;
import com.xinqidian.adcommon.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

//com.sytatec.videocompress.ui.activity.VipActivity1
public class VipActivity1 extends AppCompatActivity implements View.OnClickListener {
    /**
     * The cards ll1, ll2 and ll3 map to the forever, year and month plans in the click switch.
     */
    private LinearLayout planLayout1, planLayout2, planLayout3;
    /**
     * Shows the chosen price as a bare number; only the dialog's text adds the ￥ sign.
     */
    private TextView selectedPriceText;
    private String planName = "永久";
    private String price = "56";
    private int months = 100;
    /**
     * Payment method picked in the dialog: true means WeChat and false means Alipay. It is reset
     * to true each time the dialog opens.
     */
    private boolean wxPaySelected = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip1);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Runs after setContentView, so the status bar styling applies to the window that now
        // holds this layout.
        StatusBarUtil.setStatusBar(getWindow());
        initView();
    }

    private void initView() {
        // Registered here and unregistered in onDestroy. EventBus needs at least one @Subscribe
        // method to register, and onMessageEvent provides it.
        EventBus.getDefault().register(this);
        planLayout1 = findViewById(R.id.ll1);
        planLayout1.setOnClickListener(this);
        planLayout2 = findViewById(R.id.ll2);
        planLayout2.setOnClickListener(this);
        planLayout3 = findViewById(R.id.ll3);
        planLayout3.setOnClickListener(this);

        TextView price1 = findViewById(R.id.price1);
        TextView price2 = findViewById(R.id.price2);
        TextView price3 = findViewById(R.id.price3);

        TextView price1_tv = findViewById(R.id.price1_tv);
        TextView price2_tv = findViewById(R.id.price2_tv);
        TextView price3_tv = findViewById(R.id.price3_tv);

        selectedPriceText = findViewById(R.id.xuanzhong_tv);

        findViewById(R.id.subscribe).setOnClickListener(this);

        // The list prices are struck through the same way as in VipActivity: each span covers the
        // whole string, so 7 chars for "￥239.99" and 6 for the other two.
        SpannableString spannableString = new SpannableString("￥239.99");
        SpannableString spannableString1 = new SpannableString("￥59.99");
        SpannableString spannableString2 = new SpannableString("￥19.99");
        StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
        // 设置删除线
        spannableString.setSpan(strikethroughSpan, 0, 7, Spanned.SPAN_MARK_MARK);
        spannableString1.setSpan(strikethroughSpan, 0, 6, Spanned.SPAN_MARK_MARK);
        spannableString2.setSpan(strikethroughSpan, 0, 6, Spanned.SPAN_MARK_MARK);

        price1_tv.setText(spannableString);
        price2_tv.setText(spannableString1);
        price3_tv.setText(spannableString2);

        if (!RomUtils.getYearPrice().equals("")) {
            price = RomUtils.getForeverPrice();
        }
        // Before any tap, the label shows the starting price, which is the default "56" unless the
        // step above replaced it.
        selectedPriceText.setText(price);

        // Unlike VipActivity, the three card prices are set without a ￥ prefix, because the layout
        // presumably supplies it.
        if (!RomUtils.getMonthPrice().equals("")) {
            price1.setText(RomUtils.getForeverPrice());
            price2.setText(RomUtils.getYearPrice());
            price3.setText(RomUtils.getMonthPrice());
        } else {
            price1.setText("56");
            price2.setText("22");
            price3.setText("6");
        }

        // Resetting all backgrounds first and then marking card 1 matches the starting fields,
        // which describe the forever plan.
        resetPlanBackgrounds();
        planLayout1.setBackgroundResource(R.drawable.vip_xuanzhong_bg);

        // The observer is bound to this activity's lifecycle, so LiveData stops delivering to it
        // once the activity is destroyed.
        LiveDataBus.getInstance()
                .with("alipaySuccess", Boolean.class)
                .observe(this, new Observer() {

                    @Override
                    public void onChanged(@Nullable Object t) {
                        onPaySuccess((Boolean) t);
                    }

                    public void onPaySuccess(@Nullable Boolean success) {
                        // Reposting as an EventBus string sends the result to onMessageEvent on
                        // the main thread, which does the toast and finish.
                        EventBus.getDefault().post("支付成功");
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Each plan case sets the fields, updates the label, and then calls resetPlanBackgrounds
        // before marking its own card. In the reverse order, the reset would overwrite the
        // selected background.
        switch (v.getId()) {
            case R.id.ll1:
                planName = "永久";
                if (!RomUtils.getForeverPrice().equals("")) {
                    price = RomUtils.getForeverPrice();
                } else {
                    price = "56";
                }
                // months is 100 here, 12 for ll2 and 1 for ll3, and is passed unchanged to wxOrder
                // or alipayOrder.
                months = 100;
                selectedPriceText.setText(price);

                resetPlanBackgrounds();
                planLayout1.setBackgroundResource(R.drawable.vip_xuanzhong_bg);
                break;
            case R.id.ll2:
                planName = "一年";
                if (!RomUtils.getYearPrice().equals("")) {
                    price = RomUtils.getYearPrice();
                } else {
                    price = "22";
                }
                months = 12;
                selectedPriceText.setText(price);

                resetPlanBackgrounds();
                planLayout2.setBackgroundResource(R.drawable.vip_xuanzhong_bg);

                break;
            case R.id.ll3:
                planName = "一个月";
                if (!RomUtils.getMonthPrice().equals("")) {
                    price = RomUtils.getMonthPrice();
                } else {
                    price = "6";
                }
                months = 1;
                selectedPriceText.setText(price);

                resetPlanBackgrounds();
                planLayout3.setBackgroundResource(R.drawable.vip_xuanzhong_bg);
                break;
            // The payment dialog is offered only to logged-in users; anyone else is sent to
            // Login1Activity.
            case R.id.subscribe:
                if (RomUtils.isLogin()) {
                    showPayDialog();
                } else {
                    Intent intent = new Intent(VipActivity1.this, Login1Activity.class);
                    startActivity(intent);
                }
                break;

        }
    }

    /**
     * Builds a new dialog on every call, anchored at the bottom and stretched to full width. The
     * icon views therefore start as the select_pay_dialog layout declares them.
     */
    private void showPayDialog() {
        wxPaySelected = true;
        final Dialog actionSheetDialog = new Dialog(this, R.style.ActionChosePriceSheetDialogStyle);
        View inflate = View.inflate(this, R.layout.select_pay_dialog, null);
        actionSheetDialog.setContentView(inflate);
        Window dialogWindow = actionSheetDialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        actionSheetDialog.show();

        TextView pay_tv = inflate.findViewById(R.id.pay_tv);
        // The amount shown is the plan price captured when the dialog opens; the plan cannot
        // change while the dialog covers the screen.
        pay_tv.setText("支付金额：￥" + price);

        ImageView wx_iv = inflate.findViewById(R.id.wx_iv);
        ImageView ali_iv = inflate.findViewById(R.id.ali_iv);

        inflate.findViewById(R.id.wx_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icons and the flag change only when switching from Alipay, so repeated taps
                // on the same option do nothing.
                if (!wxPaySelected) {
                    wx_iv.setImageResource(R.drawable.selected_icon);
                    ali_iv.setImageResource(R.drawable.unselected_icon);
                    wxPaySelected = true;
                }
            }
        });

        inflate.findViewById(R.id.ali_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wxPaySelected) {
                    wx_iv.setImageResource(R.drawable.unselected_icon);
                    ali_iv.setImageResource(R.drawable.selected_icon);
                    wxPaySelected = false;
                }
            }
        });

        inflate.findViewById(R.id.to_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before ordering. The order uses the current plan fields,
                // and the payment method comes from wxPaySelected.
                actionSheetDialog.dismiss();

                if (wxPaySelected) {
                    UserUtil.wxOrder(planName, price, months, VipActivity1.this, new UserUtil.CallBack() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFail() {
                        }

                        @Override
                        public void loginFial() {
                            Intent intent = new Intent(VipActivity1.this, Login1Activity.class);
                            startActivity(intent);
                        }
                    });
                } else {
                    UserUtil.alipayOrder(planName, price, months, VipActivity1.this, new UserUtil.CallBack() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFail() {
                        }

                        @Override
                        public void loginFial() {
                            Intent intent = new Intent(VipActivity1.this, Login1Activity.class);
                            startActivity(intent);
                        }
                    });
                }
            }
        });
    }

    /**
     * Puts the unselected background on all three cards; callers then set the selected one.
     */
    private void resetPlanBackgrounds() {
        planLayout1.setBackgroundResource(R.drawable.vip_bg_bg3);
        planLayout2.setBackgroundResource(R.drawable.vip_bg_bg3);
        planLayout3.setBackgroundResource(R.drawable.vip_bg_bg3);
    }

    /**
     * Receives every String posted on the default bus while registered, on the main thread. The
     * "登录成功" it posts itself also arrives here but fails the check, so the handler does not loop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String str) {
        if (str.equals("支付成功")) {
            EventBus.getDefault().post("登录成功");
            ToastUtils.show("支付成功,欢迎尊贵的会员");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy keeps the bus from delivering events to a finished
        // activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
