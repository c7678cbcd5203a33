/*
 * Callback BannerRotator invokes when a rewarded video closes, always passing true.
 */
package com.d.banner;

public interface VideoClosedListener {
    void onClosed(boolean end);
}
