package com.kc.openset.video;

import androidx.fragment.app.Fragment;

public interface VideoContentResult {
    //销毁调用
    void destroy();

    //获取展示Fragment
    Fragment getFragment();

    //onBackPress 调用
    boolean onBackPress();

    void onHiddenChanged(boolean hidden);

    //onPause 时调用
    void onPause();

    //onResume 时调用
    void onResume();

    void setUserVisibleHint(boolean isVisibleToUser);
}
