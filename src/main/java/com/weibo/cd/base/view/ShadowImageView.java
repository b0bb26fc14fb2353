/*
 * An image view that draws its own content inside an area shrunk by xOffset and yOffset, and uses
 * the freed strips along the right and bottom edges for a flat, solid-color shadow. onDraw never
 * calls super. It paints the shadow, then the background fitted to the shrunk area, then the
 * image, then an optional stroked border, each over the last. Static bitmaps, and any drawable
 * when the type is round, are converted with BitmapUtils and filled through a scaled bitmap
 * shader. Animated WebP or GIF drawables in rect mode are drawn directly under a center-crop
 * matrix and clip. Settings come from styled attributes, and only the shadow toggle has a setter.
 */
package com.weibo.cd.base.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.weibo.cd.base.R;
import com.weibo.cd.base.util.BitmapUtils;

public class ShadowImageView extends AppCompatImageView {

    /**
     * Matched against the integer read from the siv_type attribute.
     */
    public static final int TYPE_RECT = 0;    //矩形
    public static final int TYPE_ROUND = 1;   //圆形

    public int mType;

    private int mColor;

    private RectF mRecF = new RectF(); 
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Matrix matrix = new Matrix();

    private Boolean mShowShadow = true;

    private int      xOffset; //横向偏移量
    private int      yOffset; //纵向偏移量
    private float    mPaddingLeft;
    private float    mPaddingRight;
    private float    mPaddingTop;
    private float    mPaddingBottom;
    private Boolean  mIsBitmap = true;   //是不是Bitmap
    private int      mBorderSize;
    private int      mBorderColor;

    public ShadowImageView(Context context) {
        this(context, null);
    }

    public ShadowImageView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ShadowImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ShadowImageView);
        try {
            // Dimensions are truncated to whole pixels for the offsets; paddings keep their float
            // values.
            xOffset = (int) array.getDimension(R.styleable.ShadowImageView_siv_xOffset, 0);
            yOffset = (int) array.getDimension(R.styleable.ShadowImageView_siv_yOffset, 0);
            mColor = array.getColor(R.styleable.ShadowImageView_siv_shadowColor, Color.GRAY);
            mType = array.getInt(R.styleable.ShadowImageView_siv_type, TYPE_RECT);
            mPaddingLeft = array.getDimension(R.styleable.ShadowImageView_siv_paddingLeft, 0);
            mPaddingRight = array.getDimension(R.styleable.ShadowImageView_siv_paddingRight, 0);
            mPaddingTop = array.getDimension(R.styleable.ShadowImageView_siv_paddingTop, 0);
            mPaddingBottom = array.getDimension(R.styleable.ShadowImageView_siv_paddingBottom, 0);
            mBorderSize = (int) array.getDimension(R.styleable.ShadowImageView_siv_borderSize, 0);
            mBorderColor = array.getColor(R.styleable.ShadowImageView_siv_borderColor, Color.WHITE);

            postInvalidate();
        } finally {
            array.recycle();
        }
    }

    public void setShowShadow(Boolean showShadow) {
        mShowShadow = showShadow;
        invalidate();
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        // A null drawable leaves mIsBitmap as it was; both draw paths return early when there is
        // no drawable.
        if(drawable != null) {
            // In rect mode these go through drawDrawable, which draws the drawable itself rather
            // than a bitmap copy.
            if (drawable instanceof WebpDrawable || drawable instanceof GifDrawable) {
                mIsBitmap = false;
            } else {
                mIsBitmap = true;
            }
        }

        super.setImageDrawable(drawable);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Skipping super means the base class's image drawing never happens; everything visible
        // comes from the steps below.
        if(mShowShadow) {
            drawShadow(canvas);
        }
        
        if (getBackground() != null) {
            // The background is resized on every draw to the content area, leaving the offset
            // strips to the shadow.
            getBackground().setBounds(0, 0, getWidth() - xOffset, getHeight() - yOffset);
            getBackground().draw(canvas);
        }

        if(mIsBitmap || mType == TYPE_ROUND) {
            drawBitmap(canvas);
        } else {
            drawDrawable(canvas);
        }

        if(mBorderSize > 0) {
            drawBorder(canvas);
        }
    }

    public void drawShadow(Canvas canvas) {
        canvas.save();
        mPaint.reset();
        mPaint.setColor(mColor);
        
        if(mType == TYPE_ROUND) {  //圆形做阴影
            // The radius is the larger half of the content area. In a 100x100 view with both
            // offsets at 6, the radius is 47; after the translate, the circle is centered at
            // (53,53) and touches the right and bottom edges.
            int radius = Math.max((getHeight() - yOffset) / 2, (getWidth() - xOffset) / 2);
            canvas.translate(xOffset, yOffset);
            canvas.drawCircle(radius, radius, radius, mPaint);
        } else {  //方形做阴影
            //画底部的阴影矩形
            float left = xOffset + mPaddingLeft;
            // Bottom strip: in a 200x100 view with xOffset 8, yOffset 6 and paddingLeft 10, the
            // origin moves to (18,94) and the rect covers x 18..200, y 94..100.
            float top = getHeight() - yOffset;
            canvas.translate(left, top);
            canvas.drawRect(0, 0, getWidth() - xOffset - mPaddingLeft, yOffset, mPaint);

            //画右部的阴影矩形
            canvas.translate(-left+ getWidth() - xOffset, -top + yOffset + mPaddingTop);
            // The previous translate is relative, so it first undoes the bottom-strip move. With
            // the numbers above and paddingTop 4, it lands at (192,10), and this strip covers x
            // 192..200, y 10..100.
            canvas.drawRect(0, 0, xOffset, getHeight() - yOffset - mPaddingTop, mPaint);
        }
        
        // Restoring drops both translations before the background and image are drawn.
        canvas.restore();
    }

    private void drawDrawable(Canvas canvas) {
        if(getDrawable() == null) {
            return;
        }
        
        canvas.save();

        int vwidth = getDrawable().getIntrinsicWidth();
        int vheight = getDrawable().getIntrinsicHeight();
        int dwidth = getWidth() - xOffset;
        int dheight = getHeight() - yOffset;

        float scale;
        float dx = 0, dy = 0;
        // Cross-multiplying compares aspect ratios without division, then fills one axis and
        // centers the overflow on the other. A 200x100 drawable in a 100x100 area gives scale 1
        // and dx = -50, and clipRect trims the sides.
        if (vwidth * dheight > dwidth * vheight) {
            scale = (float) dheight / (float) vheight;
            dx = (dwidth - vwidth * scale) * 0.5f;
        } else {
            scale = (float) dwidth / (float) vwidth;
            dy = (dheight - vheight * scale) * 0.5f;
        }

        if(matrix != null) {
            matrix.reset();
            matrix.setScale(scale, scale);
            matrix.postTranslate(dx, dy);

            mRecF.left = 0;
            mRecF.right = getWidth() - xOffset;
            mRecF.top = 0;
            mRecF.bottom = getHeight() - yOffset;

            canvas.clipRect(mRecF);
            canvas.concat(matrix);
        }

        getDrawable().draw(canvas);
        canvas.restore();
    }

    private void drawBitmap(Canvas canvas) {
        if(getDrawable() == null) {
            return;
        }
        
        Bitmap bitmap = BitmapUtils.drawableToBitmap(getDrawable());
        canvas.save();
        float scale;
        float scaleWidth = ((getWidth() - xOffset)*1.0f) / (bitmap.getWidth());
        float scaleHeight = ((getHeight() - yOffset)*1.0f) / (bitmap.getHeight());
        // The larger factor makes the bitmap cover the whole area, anchored at the top-left rather
        // than centered. A 50x100 bitmap in a 100x100 area gets scale 2, and the lower half of the
        // scaled 100x200 image falls outside the rect.
        scale = Math.max(scaleWidth, scaleHeight);

        matrix.reset();
        matrix.setScale(scale, scale);

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);

        // mPaint is shared by the shadow, image and border, so each use resets it to clear the
        // previous color, shader or style.
        mPaint.reset();
        mPaint.setShader(shader);

        mRecF.left = 0;
        mRecF.right = getWidth() - xOffset;
        mRecF.top = 0;
        mRecF.bottom = getHeight() - yOffset;

        if(mType == TYPE_ROUND) {
            // The corner radius is half of the full view width, not of the offset-reduced content
            // width.
            canvas.drawRoundRect(mRecF, getWidth()/2, getWidth()/2, mPaint);
        } else {
            canvas.drawRoundRect(mRecF, 0, 0, mPaint);
        }
        canvas.restore();
    }

    private void drawBorder(Canvas canvas) {
        // Strokes straddle their path, so insetting by half the width keeps the border inside the
        // content area; a size of 4 gives an inset of 2 and a stroke covering 0..4.
        mRecF.left = mBorderSize/2;
        mRecF.right = getWidth() - xOffset - mBorderSize/2;
        mRecF.top = mBorderSize/2;
        mRecF.bottom = getHeight() - yOffset - mBorderSize/2;

        mPaint.reset();
        mPaint.setColor(mBorderColor);
        mPaint.setStrokeWidth(mBorderSize);
        mPaint.setStyle(Paint.Style.STROKE);

        canvas.drawRect(mRecF, mPaint);
    }
}
