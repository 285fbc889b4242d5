// Stand-in for the Facebook Audience Network 4.x interface com.facebook.ads.Ad: any ad handed to
// the listener callbacks (no member of it is called).
package com.facebook.ads;

public interface Ad {
}
