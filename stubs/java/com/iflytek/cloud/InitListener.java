// Stand-in for iFlytek's com.iflytek.cloud.InitListener (vendor MSC jar, served by no registry).
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
