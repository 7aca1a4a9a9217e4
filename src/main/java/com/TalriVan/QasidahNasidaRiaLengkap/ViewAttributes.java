package com.TalriVan.QasidahNasidaRiaLengkap;

/**
 * The attribute arrays that the app's own views read.
 */
public final class ViewAttributes {
    private ViewAttributes() {
    }

    public static final class Styleable {
        /** Index order: fit mode, height ratio, reference view, width ratio (values/attrs.xml). */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
