// Stand-in for Flurry's FlurryAgentListener.
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
