package com.syrilio.newalbum;

/**
 * Attribute sets of the app's own views.
 */
final class ViewResources {
    private ViewResources() {
    }

    static final class Styleable {
        /**
         * 0 adjust flags, 1 height ratio, 2 parent id, 3 width ratio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
