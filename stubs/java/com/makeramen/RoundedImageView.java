/* Stand-in for the makeramen RoundedImageView: an ImageView whose drawing is clipped to a rounded rect of a corner radius given in px. */
package com.makeramen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedImageView extends ImageView {

    private int cornerRadius;
    private final Path clip = new Path();
    private final RectF bounds = new RectF();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCornerRadius(int px) {
        cornerRadius = px;
        invalidate();
    }

    // Resource images (the loading spinner) are shown centered at their own size
    public void setScaleTypeForResources() {
        setScaleType(ScaleType.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cornerRadius == 0) {
            super.onDraw(canvas);
            return;
        }
        bounds.set(0, 0, getWidth(), getHeight());
        clip.reset();
        clip.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        int saved = canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }
}
