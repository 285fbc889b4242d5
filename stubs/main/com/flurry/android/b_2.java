// Stand-in for Flurry's FlurryAgentListener (com.flurry.android.b_2 as the tree calls it).
package com.flurry.android;

public interface b_2 {
    void onSessionStarted();
}
