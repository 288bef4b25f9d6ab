// Stand-in for the ad service's banner sizes (stubs/, see README).
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * Height is fixed at 50 dp in this stub; the SDK's smart banner has no fixed height and sizes
     * itself to the screen.
     */
    public static final AdSize SMART_BANNER = new AdSize(50);

    private final int height;

    private AdSize(int heightDp) {
        height = heightDp;
    }

    public int getHeight() {
        return height;
    }
}
