package com.talveno.lulu;

/** The attribute arrays that the app's custom views read, each in the order of its indexes. */
final class Styleables {
    private Styleables() {
    }

    static final class Attrs {
        /** 0 adjustMode (flags), 1 heightRatio, 2 limitParentId, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Attrs() {
        }
    }
}
