/*
 * Holds the VIP screen's views: bind(View) wraps a root that is already inflated and looks up each
 * listed view once by id. The results sit in public final fields, so the activity reads them
 * directly instead of calling findViewById. The forever, year and month plans each have a layout
 * with name, money, price and original-price texts, so the same five-field pattern repeats three
 * times. An id absent from the root leaves its field null, and nothing here checks for that.
 */
package com.sytatec.videocompress.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytatec.videocompress.R;

/**
 * Written by hand: no data-binding compiler runs in this build. It is the plain binding the
 * compiler would generate for layout activity_vip, with one field per view VipActivity reads,
 * found by id in bind(View).
 */
public class ActivityVipBinding {
    private final View rootView;
    /**
     * Typed as plain View, so any widget the layout uses for the back button fits.
     */
    public final View back;
    public final RelativeLayout foreverLayout;
    public final TextView foreverName;
    public final TextView foreverMoney;
    public final TextView foreverPrice;
    public final TextView foreverOriginalPrice;
    public final RelativeLayout yearLayout;
    public final TextView yearName;
    public final TextView yearMoney;
    public final TextView yearPrice;
    public final TextView yearOriginalPrice;
    public final RelativeLayout monthLayout;
    public final TextView monthName;
    public final TextView monthMoney;
    public final TextView monthPrice;
    public final TextView monthOriginalPrice;
    public final ImageView userIcon;
    public final TextView payButton;

    private ActivityVipBinding(View rootView) {
        this.rootView = rootView;
        back = rootView.findViewById(R.id.back);
        foreverLayout = rootView.findViewById(R.id.forever_layout);
        foreverName = rootView.findViewById(R.id.forever_name);
        foreverMoney = rootView.findViewById(R.id.forever_money);
        foreverPrice = rootView.findViewById(R.id.forever_price);
        foreverOriginalPrice = rootView.findViewById(R.id.forever_original_price);
        yearLayout = rootView.findViewById(R.id.year_layout);
        yearName = rootView.findViewById(R.id.year_name);
        yearMoney = rootView.findViewById(R.id.year_money);
        yearPrice = rootView.findViewById(R.id.year_price);
        yearOriginalPrice = rootView.findViewById(R.id.year_original_price);
        monthLayout = rootView.findViewById(R.id.month_layout);
        monthName = rootView.findViewById(R.id.month_name);
        monthMoney = rootView.findViewById(R.id.month_money);
        monthPrice = rootView.findViewById(R.id.month_price);
        monthOriginalPrice = rootView.findViewById(R.id.month_original_price);
        userIcon = rootView.findViewById(R.id.user_icon);
        payButton = rootView.findViewById(R.id.pay_button);
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * The view must already be inflated: bind does no inflation, and getRoot returns this same
     * view.
     */
    public static ActivityVipBinding bind(View view) {
        return new ActivityVipBinding(view);
    }
}
