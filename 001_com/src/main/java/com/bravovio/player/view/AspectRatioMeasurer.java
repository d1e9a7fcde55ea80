/*
 * Computes the pixel size a video view should take for given Android measure specs, from the video
 * size, an optional sample aspect ratio and a display mode. Callers set these, call measure with
 * the specs they received, then read getMeasuredWidth and getMeasuredHeight. Those getters hold
 * the last result and are 0 before any measure call. Mode 3 ignores the video entirely; the
 * remaining modes only differ when both specs are AT_MOST, while the EXACTLY and UNSPECIFIED cases
 * keep the video's own ratio and ignore the SAR.
 */
package com.bravovio.player.view;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * 根据视频尺寸、采样宽高比和显示模式计算视图尺寸
 */
public final class AspectRatioMeasurer {

    /**
     * A zero or negative dimension skips all ratio math, leaving the getDefaultSize results.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Only 90 and 270 change behaviour: they swap the incoming specs and invert the 16:9 and 4:3
     * ratios.
     */
    private int rotation;

    /**
     * Used only when both numerator and denominator are positive, and only in the AT_MOST/AT_MOST
     * branch.
     */
    private int sarNum;
    private int sarDen;

    // 0 适应父视图，1 填充父视图，3 铺满父视图，4 16:9，5 4:3，其他为包裹内容
    private int aspectMode = 0;

    private int measuredWidth;
    private int measuredHeight;

    private WeakReference<View> viewRef;

    public AspectRatioMeasurer(View view) {
        viewRef = new WeakReference<>(view);
    }

    public int getMeasuredWidth() {
        return measuredWidth;
    }

    public void setAspectMode(int aspect) {
        aspectMode = aspect;
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    public int getMeasuredHeight() {
        return measuredHeight;
    }

    public void setSampleAspectRatio(int num, int den) {
        sarNum = num;
        sarDen = den;
    }

    public void measure(int widthMeasureSpec, int heightMeasureSpec) {
        // 旋转90或270度时交换宽高规格
        if (rotation == 90 || rotation == 270) {
            // After the swap, the width is fitted against what the parent offers as height, and
            // the reverse.
            int temp = widthMeasureSpec;
            widthMeasureSpec = heightMeasureSpec;
            heightMeasureSpec = temp;
        }

        // 将宽度规格、视频宽度和父View的提供的最小值，得到默认的包裹内容view宽度
        int width = View.getDefaultSize(videoWidth, widthMeasureSpec);
        // 同上，得到默认的包裹内容view高度
        int height = View.getDefaultSize(videoHeight, heightMeasureSpec);
        // 铺满模式直接使用测量规格
        if (aspectMode == 3) {
            // Stretch mode takes the spec sizes as given, so the video's ratio is not kept.
            width = View.MeasureSpec.getSize(widthMeasureSpec);
            height = View.MeasureSpec.getSize(heightMeasureSpec);
        } else if (videoWidth > 0 && videoHeight > 0) {
            // 计算最小和最大视图尺寸
            int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
            int widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);
            int heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);
            // Both sizes are upper bounds here, so the mode picks fit, fill or natural size.
            // Example: a 1280x720 video with no SAR and specs of 1080x1920 gives a display ratio
            // of about 1.778 against a spec ratio of 0.5625.
            if (widthSpecMode == View.MeasureSpec.AT_MOST &&
                    heightSpecMode == View.MeasureSpec.AT_MOST) {
                float specAspectRatio = (float)widthSpecSize / (float)heightSpecSize;
                float displayAspectRatio;
                switch (aspectMode) {
                    case 4:
                        displayAspectRatio = 16.0f / 9.0f;
                        if (rotation == 90 || rotation == 270) {
                            displayAspectRatio = 1.0f / displayAspectRatio;
                        }
                        break;
                    case 5:
                        displayAspectRatio = 4.0f / 3.0f;
                        if (rotation == 90 || rotation == 270) {
                            displayAspectRatio = 1.0f / displayAspectRatio;
                        }
                        break;
                    default:
                        displayAspectRatio = (float)videoWidth / (float)videoHeight;
                        if (sarNum > 0 && sarDen > 0) {
                            // The SAR turns frame ratio into display ratio, e.g. 720x576 with SAR
                            // 16:15 gives 1.25 * 16 / 15 ≈ 1.333.
                            displayAspectRatio = displayAspectRatio * sarNum / sarDen;
                        }
                        break;
                }
                // True when the video is relatively wider than the space offered, so width is the
                // side that limits a fit; in the example it is true.
                boolean shouldBeWider = displayAspectRatio > specAspectRatio;

                switch (aspectMode) {
                    case 0:
                    case 4:
                    case 5:
                        if (shouldBeWider) {
                            // 以父视图宽度为基准，视频按比例缩放，高度超出的有黑边
                            width = widthSpecSize;
                            // Example: width 1080, height 1080 / 1.778 ≈ 607.
                            height = (int)((float)widthSpecSize / displayAspectRatio);
                        } else {
                            // 以父视图高度为基准，视频按比例缩放，宽度超出的有黑边
                            height = heightSpecSize;
                            width = (int)((float)heightSpecSize * displayAspectRatio);
                        }
                        break;
                    case 1:
                        if (shouldBeWider) {
                            // 以父视图高度为基准，视频按比例缩放，宽度溢出不显示
                            height = heightSpecSize;
                            // Fill covers the whole space: in the example height 1920 and width ≈
                            // 3413, which is wider than the spec.
                            width = (int)((float)heightSpecSize * displayAspectRatio);
                        } else {
                            width = widthSpecSize;
                            height = (int)((float)widthSpecSize / displayAspectRatio);
                        }
                        break;
                    default:
                        if (shouldBeWider) {
                            // Natural size capped by the spec: the example gives min(1280, 1080) =
                            // 1080 and height ≈ 607, while a smaller video keeps its own size.
                            width = Math.min(videoWidth, widthSpecSize);
                            height = (int)((float)width / displayAspectRatio);
                        } else {
                            height = Math.min(videoHeight, heightSpecSize);
                            width = (int)((float)height * displayAspectRatio);
                        }
                        break;
                }
            } else if (widthSpecMode == View.MeasureSpec.EXACTLY &&
                    heightSpecMode == View.MeasureSpec.EXACTLY) {
                // 最小和最大尺寸已固定，等比缩放后长宽可能都比父View指定的要小，出现黑边
                width = widthSpecSize;
                height = heightSpecSize;
                // Cross-multiplying compares ratios with integers. For example, fitting 640x480
                // into 1920x1080 gives 691200 < 921600, so the width shrinks to 1080 * 640 / 480 =
                // 1440.
                if (videoWidth * height < width * videoHeight) {
                    width = height * videoWidth / videoHeight;
                } else if (videoWidth * height > width * videoHeight) {
                    height = width * videoHeight / videoWidth;
                }
            } else if (widthSpecMode == View.MeasureSpec.EXACTLY) {
                // 只有宽度固定时，按视频宽度等比缩放
                width = widthSpecSize;
                // Integer division truncates, so the derived side may be up to one pixel short of
                // the exact ratio.
                height = width * videoHeight / videoWidth;
                if (heightSpecMode == View.MeasureSpec.AT_MOST && height > heightSpecSize) {
                    // 当高度缩放后超过父View规定的范围，将高度限制为最大高度
                    height = heightSpecSize;
                }
            } else if (heightSpecMode == View.MeasureSpec.EXACTLY) {
                // 只固定一个高度时，按视频高度等比缩放
                height = heightSpecSize;
                width = height * videoWidth / videoHeight;
                if (widthSpecMode == View.MeasureSpec.AT_MOST && width > widthSpecSize) {
                    // 当宽度缩放后超过父View规定的范围，将宽度限制为最大宽度
                    width = widthSpecSize;
                }
            } else {
                // 都无固定尺寸
                int w = videoWidth;
                // Starts from the video size and shrinks only for AT_MOST limits, height first.
                // The width check can shrink both sides again, so the result ends within both
                // limits.
                int h = videoHeight;

                if (heightSpecMode == View.MeasureSpec.AT_MOST && h > heightSpecSize) {
                    // 当父View指定了最大高度时，以最大高度作为高度
                    h = heightSpecSize;
                    w = videoWidth * h / videoHeight;
                }
                if (widthSpecMode == View.MeasureSpec.AT_MOST && w > widthSpecSize) {
                    // 当父View指定了最大宽度时，以最大宽度作为宽度
                    w = widthSpecSize;
                    h = videoHeight * w / videoWidth;
                }
                width = w;
                height = h;
            }
        }
        // Every path stores here, including mode 3 and the case of an unset video size.
        measuredWidth = width;
        measuredHeight = height;
    }
}
