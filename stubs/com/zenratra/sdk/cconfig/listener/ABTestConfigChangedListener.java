// Replacement for the remote config SDK's A/B test listener.
package com.zenratra.sdk.cconfig.listener;

public interface ABTestConfigChangedListener {

    void onActiveComplete();
}
