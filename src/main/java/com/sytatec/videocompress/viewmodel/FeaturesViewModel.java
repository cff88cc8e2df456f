package com.sytatec.videocompress.viewmodel;

import com.xinqidian.adcommon.base.BaseViewModel;

/**
 * VipActivity's view model; the screen keeps its state itself, so it adds nothing.
 */
public class FeaturesViewModel extends BaseViewModel {
}
