package com.lanmerix.Shatunovmp3.qoshiqlar;

/**
 * The XML attributes of the app's views, declared in res/values/attrs.xml
 */
final class ViewAttrs {
    static final class styleable {
        // adjust, heightRatio, referenceView, widthRatio
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
