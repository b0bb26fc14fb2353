/*
 * A TextureView that fits video content of a known size into its own bounds by setting a texture
 * transform matrix, then rotates the content about the view center. A change to view size,
 * rotation, scale type or video size rebuilds the matrix through updateTransform, which does
 * nothing until both video dimensions are positive. The matrix scales about the view center. FILL
 * keeps the identity matrix, so the content stays stretched to the view. CENTER and CENTER_CROP
 * derive separate x and y factors from how the view and video sizes compare on each axis.
 */
package com.weibo.cd.base.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.TextureView;

public class ScalableTextureView extends TextureView {

    private float     videoWidth;
    private float     videoHeight;
    private float     rotation;
    private ScaleType scaleType;

    {
        rotation = 0;
        // Starts stretched to the view until setScaleType is called.
        scaleType = ScaleType.FILL;
    }

    public ScalableTextureView(Context context) {
        super(context);
    }

    public ScalableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScalableTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateTransform();
    }

    @Override
    public void setRotation(float rotation) {
        // super is not called, so the view itself is not rotated; the angle only feeds the texture
        // transform.
        this.rotation = rotation;
        updateTransform();
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        updateTransform();
    }

    public void setVideoSize(float width, float height) {
        this.videoWidth = width;
        this.videoHeight = height;
        updateTransform();
    }

    public void updateTransform() {
        if (videoWidth > 0 && videoHeight > 0) {
            // Measured size is used; onSizeChanged fires after measure, so it is set by the time a
            // resize triggers this.
            int w = getMeasuredWidth();
            int h = getMeasuredHeight();

            Matrix transformMatrix = createTransformMatrix(w, h, videoWidth, videoHeight, scaleType);
            // Rotation is applied after scaling, about the integer-halved view center.
            transformMatrix.postRotate(rotation, w / 2, h / 2);

            setTransform(transformMatrix);
        }
    }

    private Matrix createCenterMatrix(float scaleX, float scaleY, float w, float h) {
        Matrix matrix = new Matrix();
        // Pivoting at the view center keeps the content centered as each axis shrinks or grows.
        matrix.setScale(scaleX, scaleY, w / 2, h / 2);
        return matrix;
    }

    /**
     * FILL returns identity, which leaves the content stretched to the view.
     */
    private Matrix createTransformMatrix(float w, float h, float videoWidth, float videoHeight,
                                         ScaleType scaleType) {
        // Calculate the aspect ratio.
        float widthRatio = widthRatio(w, videoWidth);
        // Both ratios are at least 1 (larger over smaller), so they tell how far each axis is from
        // the video size whichever side is bigger.
        float heightRatio = heightRatio(h, videoHeight);

        // Determine the aspect ratio of the source.
        float aspect = videoWidth / videoHeight;

        // Since the content starts stretched to the view, a factor of 1 keeps an axis stretched;
        // (h * aspect) / w and (w / aspect) / h resize one axis to match the other at the video's
        // aspect.
        switch (scaleType) {
            case CENTER:
                float scaleX = computeCenterScaleX(w, h, videoWidth, videoHeight, widthRatio, heightRatio, aspect);
                float scaleY = computeCenterScaleY(w, h, videoWidth, videoHeight, widthRatio, heightRatio, aspect);
                return createCenterMatrix(scaleX, scaleY, w, h);
            case CENTER_CROP:
                float cropScaleX = computeCropScaleX(w, h, videoWidth, videoHeight, widthRatio, heightRatio, aspect);
                float cropScaleY = computeCropScaleY(w, h, videoWidth, videoHeight, widthRatio, heightRatio, aspect);
                return createCenterMatrix(cropScaleX, cropScaleY, w, h);
            default:
                return new Matrix();
        }
    }

    /**
     * CENTER_CROP trace: a 1080x1920 view with 1920x1080 video has w < videoWidth and h >=
     * videoHeight, so scaleX = (1920 * 1.78) / 1080 ≈ 3.16 while scaleY stays 1. The height fills
     * the view and the overflowing width is cut off.
     */
    private float computeCropScaleX(float w, float h, float videoWidth, float videoHeight, float widthRatio,
                                    float heightRatio, float aspect) {
        float scaleX = 1;
        // Equal sizes are not "less than", so an axis matching the video exactly takes the else
        // branch.
        if (w < videoWidth) {
            if (h < videoHeight) {
                if (widthRatio > heightRatio) {
                    scaleX = (h * aspect) / w;
                }
            } else {
                scaleX = (h * aspect) / w;
            }
        } else {
            if (h < videoHeight) {

            } else {
                if (widthRatio >= heightRatio) {

                } else {
                    scaleX = (h * aspect) / w;
                }
            }
        }
        return scaleX;
    }

    private float computeCropScaleY(float w, float h, float videoWidth, float videoHeight, float widthRatio,
                                    float heightRatio, float aspect) {
        float scaleY = 1;
        if (h < videoHeight) {
            if (w < videoWidth) {
                if (heightRatio > widthRatio) {
                    scaleY = (w / aspect) / h;
                }
            } else {
                scaleY = (w / aspect) / h;
            }
        } else {
            if (w < videoWidth) {

            } else {
                if (heightRatio > widthRatio) {

                } else {
                    scaleY = (w / aspect) / h;
                }
            }
        }
        return scaleY;
    }

    /**
     * CENTER trace with the same sizes: scaleX stays 1, and scaleY = (1080 / 1.78) / 1920 ≈ 0.32.
     * The width fills the view and the picture is about 607 px tall, leaving bands above and
     * below.
     */
    private float computeCenterScaleX(float w, float h, float videoWidth, float videoHeight, float widthRatio,
                                      float heightRatio, float aspect) {
        float scaleX = 1;
        if (w < videoWidth) {
            if (h < videoHeight) {
                if (widthRatio > heightRatio) {
                } else {
                    scaleX = (h * aspect) / w;
                }
            }
        } else {
            if (h < videoHeight) {
                scaleX = (h * aspect) / w;
            } else {
                if (widthRatio >= heightRatio) {
                    scaleX = (h * aspect) / w;
                } else {
                }
            }
        }
        return scaleX;
    }

    private float computeCenterScaleY(float w, float h, float videoWidth, float videoHeight, float widthRatio,
                                      float heightRatio, float aspect) {
        float scaleY = 1;
        if (h < videoHeight) {
            if (w < videoWidth) {
                if (heightRatio > widthRatio) {
                } else {
                    scaleY = (w / aspect) / h;
                }
            }
        } else {
            if (w < videoWidth) {
                scaleY = (w / aspect) / h;
            } else {
                if (heightRatio > widthRatio) {
                    scaleY = (w / aspect) / h;
                } else {
                }
            }
        }
        return scaleY;
    }

    private float heightRatio(float h, float videoHeight) {
        // For example, h = 1920 and videoHeight = 1080 give 1.78; equal sizes give 1.
        return h > videoHeight ? h / videoHeight : videoHeight / h;
    }

    private float widthRatio(float w, float videoWidth) {
        return w > videoWidth ? w / videoWidth : videoWidth / w;
    }

    public enum ScaleType {
        CENTER_CROP, FILL, CENTER
    }
}
