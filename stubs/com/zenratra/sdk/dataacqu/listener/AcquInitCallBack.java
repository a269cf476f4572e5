// Replacement for the analytics SDK's init callback.
package com.zenratra.sdk.dataacqu.listener;

public interface AcquInitCallBack {

    void onInitSuccess();

    void onInitFailed(String error);
}
