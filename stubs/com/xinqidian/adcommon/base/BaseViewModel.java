// Stand-in for outside code that no registry serves: the app maker's own library's view model base.
package com.xinqidian.adcommon.base;

import android.arch.lifecycle.ViewModel;

public class BaseViewModel extends ViewModel {

    public BaseViewModel() {
    }
}
