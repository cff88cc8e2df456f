// Stand-in for outside code that no registry serves: the app maker's own library's screen base.
// Its ads are not rebuilt: the ad questions are answered by the subclass and read by nothing.
package com.xinqidian.adcommon.base;

import android.arch.lifecycle.Observer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.xinqidian.adcommon.bus.LiveDataBus;

import java.lang.reflect.ParameterizedType;

public abstract class BaseActivity<V, VM extends BaseViewModel> extends AppCompatActivity {
    protected V mBinding;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(initContentView(savedInstanceState));
        View root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        mBinding = bind(root);
        initData();
        initViewObservable();
        LiveDataBus.getInstance().with("alipaySuccess", Boolean.class).observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean success) {
                setAlipaySuccess(Boolean.TRUE.equals(success));
            }
        });
    }

    // V is the subclass's first type argument; its static bind(View) fills mBinding.
    @SuppressWarnings("unchecked")
    private V bind(View root) {
        ParameterizedType type = (ParameterizedType) getClass().getGenericSuperclass();
        Class<?> bindingClass = (Class<?>) type.getActualTypeArguments()[0];
        try {
            return (V) bindingClass.getMethod("bind", View.class).invoke(null, root);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public abstract int initContentView(Bundle savedInstanceState);

    public abstract int initVariableId();

    public abstract boolean isShowVerticllAndStimulateAd();

    public abstract boolean isShowNativeAd();

    public abstract boolean isShowBannerAd();

    public abstract void onStimulateSuccessCall();

    public abstract void onStimulateSuccessDissmissCall();

    public void initData() {
    }

    public void initViewObservable() {
    }

    public void setAlipaySuccess(boolean success) {
    }
}
