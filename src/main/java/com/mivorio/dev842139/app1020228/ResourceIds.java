package com.mivorio.dev842139.app1020228;

/**
 * Resource ids that the views read by name.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    /**
     * The attribute arrays of the declare-styleables, in the index order the views read them.
     */
    public static final class Styleables {

        public static final int[] SlidingPanel = R.styleable.SlidingPanel;

        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleables() {
        }
    }
}
