// Stand-in for the DU Ad Platform SDK's native ad listener, under the obfuscated name the tree
// calls (com.duapps.ad.c_2).
package com.duapps.ad;

public interface c_2 {
    void onError(e ad, a_2 error);

    void onAdLoaded(e ad);

    void onClick(e ad);
}
