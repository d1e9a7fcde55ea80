/*
 * Draws a Drawable over a host View on the host's behalf. setForeground attaches it with the host
 * as callback and syncs its state, the host forwards draw, touch and state changes here, and
 * bounds are worked out lazily. markBoundsDirty or requestBoundsUpdate sets boundsDirty, and the
 * next draw fits the drawable into the host's area by gravity and clears the flag. setForeground
 * and setGravity leave that flag as it is, so a new drawable or gravity gets new bounds only once
 * the flag is set again.
 */
package com.bravovio.account.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

public class ForegroundHelper {
	
	private Drawable foreground;

	private final Rect bounds = new Rect();

	/**
	 * FILL stretches the drawable over the whole area regardless of its intrinsic size.
	 */
	private int gravity = Gravity.FILL;

	/**
	 * True uses the whole view as the area; false cuts off the host's padding.
	 */
	protected boolean fillView = true;

	boolean boundsDirty = false;

	private final View host;

    public ForegroundHelper(View host) {
		this.host = host;
	}

    public void initAttributes(Context context, AttributeSet attrs, int defStyle) {
	}

	/**
     * 绘制前景Drawable.
     */
    public void draw(Canvas canvas) {

        if (foreground != null) {
            final Drawable foreground = this.foreground;

            if (boundsDirty) {
                boundsDirty = false;
                final Rect selfBounds = this.bounds;
                final Rect overlayBounds = this.drawRect;

                // Size is taken in the host's own coordinates with origin 0,0: a 200 by 100 host
                // with padding 10 and fillView false gives the area (10, 10, 190, 90), and with
                // FILL gravity the drawable gets exactly that.
                final int w = host.getRight() - host.getLeft();
                final int h = host.getBottom() - host.getTop();

                if (fillView) {
                    // Stretch to fill
                    selfBounds.set(0, 0, w, h);
                } else {
                    // Respect padding
                    selfBounds.set(host.getPaddingLeft(), host.getPaddingTop(),
                            w - host.getPaddingRight(), h - host.getPaddingBottom());
                }

                Gravity.apply(gravity, foreground.getIntrinsicWidth(),
                        foreground.getIntrinsicHeight(), selfBounds, overlayBounds);
                foreground.setBounds(overlayBounds);
            }

            foreground.draw(canvas);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setHotspot(MotionEvent event) {
        // Hotspots exist only from Lollipop on; the ACTION_DOWN touch point is passed so that
        // effects such as ripples start where the finger landed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && this.foreground != null) {
                this.foreground.setHotspot(event.getX(), event.getY());
            }
        }
    }

    /**
     * 标志位需要更新的边界.
     *
     * @param changed TRUE if an update is needed
     */
    public void markBoundsDirty(boolean changed) {
        if (changed) {
            this.boundsDirty = true;
        }
    }

    /**
	 *
	 * @param who The Drawable to verify.
	 * @return {@code true} 如果Drawable是当前的前景
	 */
	public boolean isForeground(Drawable who) {
		return who == foreground;
	}

	/**
	 * 让前景Drawable直接跳到当前状态.
	 */
	public void jumpDrawableState() {
		if (this.foreground != null) {
			this.foreground.jumpToCurrentState();
		}
	}

	/**
	 * 在这里设置一个内容，这个内容将会叠加在View上面。
	 *
	 */
	public void setForeground(Drawable drawable) {
		// Setting the same drawable again does nothing; the old one is detached and unscheduled so
		// it can no longer invalidate or post to the host.
		if (this.foreground != drawable) {
			if (this.foreground != null) {
                this.foreground.setCallback(null);
				host.unscheduleDrawable(this.foreground);
			}

            this.foreground = drawable;

			if (drawable != null) {
				// setWillNotDraw(false) makes the host run its draw pass even with no other
				// content; it is set back to true when the foreground is cleared.
				host.setWillNotDraw(false);
				drawable.setCallback(host);
				if (drawable.isStateful()) {
					drawable.setState(host.getDrawableState());
				}
				if (this.gravity == Gravity.FILL) {
					final Rect padding = new Rect();
					drawable.getPadding(padding);
				}
			} else {
				host.setWillNotDraw(true);
			}
			host.requestLayout();
			host.invalidate();
		}
	}

	/**
	 * 如果前景Drawable是Stateful的，同步为View当前的状态.
	 */
	public void refreshState() {
		if (this.foreground != null && this.foreground.isStateful()) {
            this.foreground.setState(host.getDrawableState());
		}
	}
	
	public Drawable getForeground() {
		return this.foreground;
	}
	
	public void setGravity(int gravity) {
        if (this.gravity != gravity) {
            // Mask whatever doesn't look sane.
            if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.START;
            }

            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.TOP;
            }
            this.gravity = gravity;

            if ((this.gravity == Gravity.FILL) && foreground != null) {
                final Rect padding = new Rect();
                foreground.getPadding(padding);
            }

            host.requestLayout();
        }
	}

	public int getGravity() {
		return gravity;
	}

	public void requestBoundsUpdate() {
		this.boundsDirty = true;
	}

	private final Rect drawRect = new Rect();
}
