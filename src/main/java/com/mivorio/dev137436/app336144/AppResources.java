package com.mivorio.dev137436.app336144;

/**
 * Resource ids that several classes share.
 */
final class AppResources {
    private AppResources() {
    }

    static final class ResourceStyleables {
        /** Read by all three ScrimInsets layouts; index 0 is the scrim drawable. */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private ResourceStyleables() {
        }
    }
}
