package com.albetro.Hi1Music;

final class AppResources {

    private AppResources() {
    }

    static final class Styleables {

        /**
         * Indices: 0 scaling flags, 1 height ratio, 2 ancestor view id, 3 width ratio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleables() {
        }
    }
}
