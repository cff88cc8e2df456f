/*
 * Shows a membership purchase screen with three plans and starts an Alipay order for the plan the
 * user picks. initData fills in struck-through list prices and the current prices, preferring
 * RomUtils values and falling back to fixed figures, and picks the user icon by login state.
 * initViewObservable wires up the plan cards and the pay button. Each card updates the shared
 * planName, price and months fields and restyles all three cards through highlightPlan. The pay
 * button sends those fields to UserUtil.alipayOrder, or opens the login screen. setAlipaySuccess
 * shows a toast, posts an EventBus message and closes the screen.
 */
package com.sytatec.videocompress.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.sytatec.videocompress.R;
import com.sytatec.videocompress.databinding.ActivityVipBinding;
import com.sytatec.videocompress.viewmodel.FeaturesViewModel;
import com.xinqidian.adcommon.base.BaseActivity;
import com.xinqidian.adcommon.login.UserUtil;
import com.xinqidian.adcommon.util.RomUtils;
import com.xinqidian.adcommon.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * com.sytatec.videocompress.ui.activity.VipActivity.class
 */
@Route(path = "/shimu/VipActivity")
public class VipActivity extends BaseActivity<ActivityVipBinding, FeaturesViewModel> {
    /**
     * Selected-plan state shared by the three card handlers and read by the pay button. It starts
     * with the values the forever card's handler assigns when RomUtils has no price, so paying
     * without tapping a card orders that plan.
     */
    private String planName = "永久";
    private String price = "56";
    private int months = 100;

    /**
     * Returns false for this BaseActivity ad flag; isShowNativeAd and isShowBannerAd below do the
     * same.
     */
    @Override
    public boolean isShowVerticllAndStimulateAd() {
        return false;
    }

    @Override
    public int initContentView(Bundle savedInstanceState) {
        return R.layout.activity_vip;
    }

    @Override
    public boolean isShowNativeAd() {
        return false;
    }

    @Override
    public boolean isShowBannerAd() {
        return false;
    }

    /**
     * Left empty, as is the dismiss callback below: this screen takes no action on either
     * callback.
     */
    @Override
    public void onStimulateSuccessCall() {
    }

    @Override
    public void onStimulateSuccessDissmissCall() {
    }

    @Override
    public int initVariableId() {
        return 1;
    }

    @Override
    public void initData() {
        super.initData();

        // These three strings are the list prices. Each span runs from 0 to the full string
        // length, so the whole text is struck through: "￥239.99" has 7 chars and "￥59.99" and
        // "￥19.99" have 6.
        SpannableString spannableString = new SpannableString("￥239.99");
        SpannableString spannableString1 = new SpannableString("￥59.99");
        SpannableString spannableString2 = new SpannableString("￥19.99");
        // A single span instance is attached to all three separate strings.
        StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
        // 设置删除线
        spannableString.setSpan(strikethroughSpan, 0, 7, Spanned.SPAN_MARK_MARK);
        spannableString1.setSpan(strikethroughSpan, 0, 6, Spanned.SPAN_MARK_MARK);
        spannableString2.setSpan(strikethroughSpan, 0, 6, Spanned.SPAN_MARK_MARK);

        mBinding.foreverOriginalPrice.setText(spannableString);
        mBinding.yearOriginalPrice.setText(spannableString1);
        mBinding.monthOriginalPrice.setText(spannableString2);

        if (!RomUtils.getYearPrice().equals("")) {
            price = RomUtils.getForeverPrice();
        }

        // A non-empty month price switches all three labels to RomUtils values. Otherwise the
        // fixed figures 56, 22 and 6 are shown, the same fallbacks the card handlers assign to
        // price.
        if (!RomUtils.getMonthPrice().equals("")) {
            mBinding.foreverPrice.setText("￥" + RomUtils.getForeverPrice());
            mBinding.yearPrice.setText("￥" + RomUtils.getYearPrice());
            mBinding.monthPrice.setText("￥" + RomUtils.getMonthPrice());
        } else {
            mBinding.foreverPrice.setText("￥56");
            mBinding.yearPrice.setText("￥22");
            mBinding.monthPrice.setText("￥6");
        }

        // Logged-in users get user_icon1 and everyone else gets user_m_icon; this is decided once,
        // when the data is first set up.
        if (RomUtils.isLogin()) {
            mBinding.userIcon.setImageResource(R.drawable.user_icon1);
        } else {
            mBinding.userIcon.setImageResource(R.drawable.user_m_icon);
        }
    }

    @Override
    public void initViewObservable() {
        super.initViewObservable();

        // The back button is made visible here, and tapping it simply closes this screen.
        mBinding.back.setVisibility(View.VISIBLE);
        mBinding.back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each card handler sets the three plan fields, using the RomUtils price or its fixed
        // fallback when that is empty. It then calls highlightPlan on all three cards, passing
        // false only for the tapped one, so exactly one card looks selected.
        mBinding.foreverLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                planName = "永久";
                if (!RomUtils.getForeverPrice().equals("")) {
                    price = RomUtils.getForeverPrice();
                } else {
                    price = "56";
                }
                // months is 100 for this plan, 12 for the year plan and 1 for the month plan, and
                // is passed unchanged to the order call.
                months = 100;

                highlightPlan(false, mBinding.foreverLayout, mBinding.foreverName, mBinding.foreverMoney, mBinding.foreverPrice, mBinding.foreverOriginalPrice);
                highlightPlan(true, mBinding.yearLayout, mBinding.yearName, mBinding.yearMoney, mBinding.yearPrice, mBinding.yearOriginalPrice);
                highlightPlan(true, mBinding.monthLayout, mBinding.monthName, mBinding.monthMoney, mBinding.monthPrice, mBinding.monthOriginalPrice);

            }
        });

        // Same pattern as the forever card, with RomUtils.getYearPrice, fallback "22" and 12
        // months.
        mBinding.yearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                planName = "一年";
                if (!RomUtils.getYearPrice().equals("")) {
                    price = RomUtils.getYearPrice();
                } else {
                    price = "22";
                }
                months = 12;

                highlightPlan(true, mBinding.foreverLayout, mBinding.foreverName, mBinding.foreverMoney, mBinding.foreverPrice, mBinding.foreverOriginalPrice);
                highlightPlan(false, mBinding.yearLayout, mBinding.yearName, mBinding.yearMoney, mBinding.yearPrice, mBinding.yearOriginalPrice);
                highlightPlan(true, mBinding.monthLayout, mBinding.monthName, mBinding.monthMoney, mBinding.monthPrice, mBinding.monthOriginalPrice);

            }
        });

        // Same pattern again, with RomUtils.getMonthPrice, fallback "6" and 1 month.
        mBinding.monthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                planName = "一个月";
                if (!RomUtils.getMonthPrice().equals("")) {
                    price = RomUtils.getMonthPrice();
                } else {
                    price = "6";
                }
                months = 1;

                highlightPlan(true, mBinding.foreverLayout, mBinding.foreverName, mBinding.foreverMoney, mBinding.foreverPrice, mBinding.foreverOriginalPrice);
                highlightPlan(true, mBinding.yearLayout, mBinding.yearName, mBinding.yearMoney, mBinding.yearPrice, mBinding.yearOriginalPrice);
                highlightPlan(false, mBinding.monthLayout, mBinding.monthName, mBinding.monthMoney, mBinding.monthPrice, mBinding.monthOriginalPrice);
            }
        });

        // A logged-in user gets an Alipay order for whatever plan fields are current at tap time.
        // Both the loginFial callback and a logged-out state open Login1Activity instead.
        // onSuccess and onFail do nothing, so this screen stays open until setAlipaySuccess runs.
        mBinding.payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RomUtils.isLogin()) {
                    UserUtil.alipayOrder(planName, price, months, VipActivity.this, new UserUtil.CallBack() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFail() {
                        }

                        @Override
                        public void loginFial() {
                            Intent intent = new Intent(VipActivity.this, Login1Activity.class);
                            startActivity(intent);
                        }
                    });
                } else {
                    Intent intent = new Intent(VipActivity.this, Login1Activity.class);
                    startActivity(intent);
                }
            }
        });
    }

    // normal == true draws the plan unselected, false draws it as the chosen one
    private void highlightPlan(boolean normal, RelativeLayout rl, TextView name, TextView money, TextView price, TextView originalPrice) {

        // The selected style uses color_090F0F for every text, and the unselected style keeps
        // color_090F0F only for the current price.
        if (normal) {
            // Unselected card: black_bg1 background, with color_151818 on every text except the
            // current price.
            rl.setBackground(getResources().getDrawable(R.drawable.black_bg1));
            name.setTextColor(getResources().getColor(R.color.color_151818));
            money.setTextColor(getResources().getColor(R.color.color_151818));
            price.setTextColor(getResources().getColor(R.color.color_090F0F));
            originalPrice.setTextColor(getResources().getColor(R.color.color_151818));
        } else {
            // Selected card: xuanzhong_bg1 background, which is the only drawable that marks the
            // chosen plan.
            rl.setBackground(getResources().getDrawable(R.drawable.xuanzhong_bg1));
            name.setTextColor(getResources().getColor(R.color.color_090F0F));
            money.setTextColor(getResources().getColor(R.color.color_090F0F));
            price.setTextColor(getResources().getColor(R.color.color_090F0F));
            originalPrice.setTextColor(getResources().getColor(R.color.color_090F0F));
        }
    }

    /**
     * After the base handling, shows the toast, posts "登录成功" on the default EventBus for other
     * subscribers, and closes this screen.
     */
    @Override
    public void setAlipaySuccess(boolean success) {
        super.setAlipaySuccess(success);
        ToastUtils.show("支付成功,欢迎尊贵的会员");
        EventBus.getDefault().post("登录成功");
        finish();
    }
}
