package com.mivorio.dev546104.app980709;

/** The styleables that the views read, under the names they use. */
final class AppStyleables {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
