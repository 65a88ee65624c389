package com.lanmerix.Shatunovmp3.qoshiqlar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Android {@link ImageView} that sizes itself to keep the aspect ratio of its drawable,
 * optionally bounded by the dimensions of an ancestor View
 */
public class AspectRatioImageView extends ImageView {
    // The ID of the referenced View, or View.NO_ID if adjusting to the View dimensions is disabled
    private final int referenceViewId;

    // If the size is derived from the available width (bit 1 of the adjust flags)
    private final boolean adjustWidth;

    // If the size is derived from the available height (bit 2 of the adjust flags)
    private final boolean adjustHeight;

    // The relative width ratio with respect to the reference View dimensions
    private final double widthRatio;

    // The relative height ratio with respect to the reference View dimensions
    private final double heightRatio;

    /**
     * Constructor
     *
     * @param context Context to create ImageView in
     * @param attrs XML attributes
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor
     *
     * @param context Context to create ImageView in
     * @param attrs XML attributes
     * @param defStyle Default style resource
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Obtain XML attribute values
        TypedArray typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit set. 1 enables width, 2 enables height, and 3 enables both.
        // The default 0 clears both flags, so onMeasure falls back to plain ImageView sizing.
        adjustWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // The default is View.NO_ID when the attribute is absent, and onMeasure then skips the
        // ancestor search entirely.
        referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        // Both ratios default to 1.0. When both stay at 1.0, the reference view is ignored even if
        // an ID is set.
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // End typed array for obtaining attributes
        typedArray.recycle();
    }

    /**
     * Width and height flags together: the drawable is scaled by the smaller of the two fit
     * ratios, and both dimensions are measured EXACTLY. Width flag only: height = maxWidth *
     * intrinsicHeight / intrinsicWidth, and the width spec passes through unchanged. For example,
     * maxWidth 480 with a 200x100 drawable gives a height of 240 plus padding. Height flag only is
     * the mirror case. With no flag or no drawable, ImageView measures normally.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Define required local variables
        final int specModeW = MeasureSpec.getMode(widthMeasureSpec);
        final int specModeH = MeasureSpec.getMode(heightMeasureSpec);
        final int specSizeW = MeasureSpec.getSize(widthMeasureSpec);
        final int specSizeH = MeasureSpec.getSize(heightMeasureSpec);

        // Calculate the padding size
        final int paddingW = getPaddingLeft() + getPaddingRight();
        final int paddingH = getPaddingTop() + getPaddingBottom();

        // Set maximum width and height values to rely on width and height specs
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
        // The content box is the spec size less padding. The reference view can only lower these
        // bounds, never raise them.
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingH;

        // Check for valid reference view and valid width/height ratios
        if((referenceViewId != View.NO_ID) && !((this.widthRatio == 1.0) && (heightRatio == 1.0))) {
            // Input reference view
            View referenceView = null;

            // Get reference view if available
            for(ViewParent vp = getParent(); vp instanceof View; vp = vp.getParent()) {
                // Only ancestors are searched, from the direct parent upward. The first one whose
                // ID matches is used.
                if(((View) vp).getId() == referenceViewId) {
                    referenceView = (View) vp;
                    break;
                }
            }

            // Check for valid reference view
            if(referenceView != null) {
                // Input reference view layout parameters
                ViewGroup.LayoutParams layoutParams = referenceView.getLayoutParams();

                // Check for valid layout parameters
                if(layoutParams != null) {
                    // Update max width with respect to reference width and width ratio
                    double referenceW = ((layoutParams.width > 0) ? layoutParams.width :
                            referenceView.getMeasuredWidth()) * widthRatio - paddingW;

                    // Update max height with respect to reference height and height ratio
                    double referenceH = ((layoutParams.height > 0) ? layoutParams.height :
                            referenceView.getMeasuredHeight()) * heightRatio - paddingH;

                    // Set max width if reference width is valid
                    if((referenceW > 0) && (maxWidth > referenceW)) {
                        // A fixed layout width (greater than 0) takes priority. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so they fall back to the measured width from
                        // the last pass. Example: a reference width of 1000, ratio 0.5 and padding
                        // 20 give 480, which replaces a maxWidth of 720. A non-positive result,
                        // such as a measured width of 0 before the first layout, leaves maxWidth
                        // alone.
                        maxWidth = referenceW;
                    }

                    // Set max height if reference height is valid
                    if((referenceH > 0) && (maxHeight > referenceH)) {
                        // Same rule as the width. A non-positive referenceH, or one larger than
                        // the current bound, keeps the spec-based maxHeight.
                        maxHeight = referenceH;
                    }
                }
            }
        }

        // Get the current drawable
        Drawable drawable = getDrawable();

        // Verify presence of current drawable
        if(drawable != null) {
            // Check to ensure both width and height can be adjusted
            if(adjustWidth && adjustHeight) {
                // Cache the width and height of the drawable for later use
                double drawWidth = drawable.getIntrinsicWidth();
                // Example: a 200x100 drawable with bounds 600x400 gives ratios 3 and 4. The
                // minimum is 3, so the result is 600x300 plus padding. Adding 0.5 before the int
                // cast rounds to the nearest pixel. A drawable with no intrinsic size reports a
                // non-positive value and falls back to default measuring.
                double drawHeight = drawable.getIntrinsicHeight();

                // Ensure the width and height are positive
                if((drawWidth > 0) && (drawHeight > 0)) {
                    // Calculate the minimum ratio for scaling the drawable image
                    double ratio = Math.min(Math.abs(maxWidth / drawWidth),
                            Math.abs(maxHeight / drawHeight));

                    // Invoke the parent onMeasure() method
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                            ((int) ((drawWidth * ratio) + 0.5) + paddingW), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(((int) ((drawHeight * ratio) + 0.5) +
                                    paddingH), MeasureSpec.EXACTLY));
                } else {
                    // Invoke the parent onMeasure() method
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } // End if(adjustWidth && adjustHeight)

            // Check to ensure only width can be adjusted
            else if(adjustWidth) {
                // Cache the width of the drawable for later use
                double drawWidth = drawable.getIntrinsicWidth();

                // Ensure the width is positive
                if(drawWidth > 0) {
                    // Invoke the parent onMeasure() method
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(((int) ((maxWidth *
                                    drawable.getIntrinsicHeight()) / drawWidth + 0.5) +
                                    paddingH), MeasureSpec.EXACTLY));
                } else {
                    // Invoke the parent onMeasure() method
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } // End if(adjustWidth)

            // Check to ensure only height can be adjusted
            else if(adjustHeight) {
                // Cache the height of the drawable for later use
                double drawHeight = drawable.getIntrinsicHeight();

                // Ensure the height is positive
                if(drawHeight > 0) {
                    // Invoke the parent onMeasure() method
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((maxHeight *
                            drawable.getIntrinsicWidth()) / drawHeight + 0.5) +
                            paddingW), MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    // Invoke the parent onMeasure() method
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } // End if(adjustHeight)
            else {
                // Invoke the parent onMeasure() method
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } // End if(drawable != null)
        else {
            // Invoke the parent onMeasure() method
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
