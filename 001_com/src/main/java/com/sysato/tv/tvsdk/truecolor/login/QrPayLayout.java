/*
 * Draws a payment overlay: a translucent black mask over the whole view and a centered panel. A
 * white square box on the panel's right holds a centered badge image. The left column holds an
 * amount label, a detail label, a pay button with a separate title placed on the same rectangle,
 * and a small QR image whose caption is aligned with the box bottom. onMeasure derives every size,
 * mostly from the view width over 8000, and stores them in fields that onLayout turns into
 * rectangles, so layout relies on a prior measure pass.
 */
package com.sysato.tv.tvsdk.truecolor.login;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import com.sysato.tv.tvsdk.truecolor.appinfo.TcResources;

public class QrPayLayout extends ViewGroup {

	private Rect boxRect = new Rect();
	private Rect fullRect = new Rect();
	private Rect badgeRect = new Rect();
	private Rect spareRect = new Rect();
	private Rect qrCodeRect = new Rect();
	private Rect amountLabelRect = new Rect();
	private Rect qrcodeTitleRect = new Rect();
	private Rect payRect = new Rect();
	private Rect detailLabelRect = new Rect();
	private int totalWidth;
	private int totalHeight;

	private int boxWidth;
	private int boxHeight;

	private int badgeWidth;
	private int badgeHeight;

	private int maskWidth;
	private int maskHeight;

	private int amountLabelWidth;
	private int amountLabelHeight;

	private int detailLabelWidth;
	private int detailLabelHeight;

	private int qrcodeTitleWidth;
	private int qrcodeTitleHeight;

	private int payTitleWidth;
	private int payTitleHeight;

	private int iconWidth;
	private int iconHeight;
	private int qrCodeWidth;
	private int qrCodeHeight;

	private int panelWidth;
	private int panelWidthCopy;
	private int panelHeight;
	private int minPanelWidth;

	private int contentWidth;

	private int screenMinSize;

	private int padding;
	private int smallPadding;
	public ImageView maskView;
	public ImageView whiteBackground;
	public ImageView badgeImage;
	public ImageView qbIcon;

	public ImageView qrCodeImage;
	public TextView qrcodeTitle;
	public TextView amountLabel;
	public TextView detailLabel;
	public Button payButton;
	public TextView payTitle;

	public QrPayLayout(Context context) {
		super(context);

		// size
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

		screenMinSize = Math.min(screenWidth, screenHeight);
		// Padding follows the shorter screen side over 8000 and is fixed here: with a 1080 side it
		// is 113*1080/8000 = 15 after truncation. The other sizes follow the measured view width.
		padding = 113 * screenMinSize / 8000;
		smallPadding = 70 * screenMinSize / 8000;
		maskView = new ImageView(context);
		maskView.setBackgroundColor(0xFF000000);
		// An alpha of 0.72 lets whatever lies behind show dimly through the black mask.
		maskView.setAlpha((float) 0.72);
		addView(maskView);

		whiteBackground = new ImageView(context);
		whiteBackground.setBackgroundColor(0xFFFFFFFF);
		addView(whiteBackground);

		badgeImage = new ImageView(context);
		addView(badgeImage);

		qbIcon = new ImageView(context);
		qbIcon.setImageBitmap(TcResources.loadBitmapDefault(context, "qb_bg"));
		qbIcon.setVisibility(View.GONE);
		addView(qbIcon);

		amountLabel = new TextView(context);
		amountLabel.setGravity(Gravity.CENTER);
		amountLabel.setTextColor(0xFFFEFCFD);
		amountLabel.setTextSize(20);
		addView(amountLabel);

		detailLabel = new TextView(context);
		detailLabel.setGravity(Gravity.CENTER);
		detailLabel.setTextColor(0xFFFEFCFD);
		detailLabel.setTextSize(20);
		addView(detailLabel);

		qrcodeTitle = new TextView(context);
		qrcodeTitle.setText(TcResources.getLocalizedString(context, "qrcode_title"));
		qrcodeTitle.setGravity(Gravity.CENTER);
		qrcodeTitle.setTextColor(0xFFFEFCFD);
		qrcodeTitle.setTextSize(20);
		addView(qrcodeTitle);

		payButton = new Button(context);
		// Marked selected at creation; getCurrentView hands this same button to callers.
		payButton.setSelected(true);
		payButton.setGravity(Gravity.CENTER);
		payButton.setTextColor(0xFFFEFCFD);
		Drawable payButtonBackground = TcResources.createNinePatchPressedSelector(context, "pay_view_bg_normal",
				"pay_view_bg_press");
		payButton.setBackgroundDrawable(payButtonBackground);
		payButton.setPadding(padding, padding, padding, padding);
		payButton.setTextSize(20);
		addView(payButton);

		payTitle = new TextView(context);
		payTitle.setText(TcResources.getLocalizedString(context, "pay_title"));
		payTitle.setGravity(Gravity.CENTER);
		payTitle.setTextColor(0xFFFEFCFD);
		// Carries the same padding as the button, and its padded natural height sets the height of
		// the pay row.
		payTitle.setPadding(padding, padding, padding, padding);
		payTitle.setTextSize(20);
		addView(payTitle);

		qrCodeImage = new ImageView(context);
		qrCodeImage.setImageBitmap(TcResources.loadBitmapDefault(context, "qr_tag_bg"));
		addView(qrCodeImage);

		setBackgroundColor(0x00000000);

	}

	public View getCurrentView() {
		return payButton;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		fullRect.left = 0;
		fullRect.top = 0;
		fullRect.right = fullRect.left + maskWidth;
		fullRect.bottom = fullRect.top + maskHeight;

		maskView.layout(fullRect.left, fullRect.top, fullRect.right, fullRect.bottom);

		// The panel is centered horizontally and the box is its right part. Example at 1920x1080
		// with a 40-pixel caption and contentWidth 300: panelWidth 735, box right (1920+735)/2 =
		// 1327, left 922; panelHeight 460, box top (1080-460)/2 + 40 + 30 = 380, bottom 785.
		boxRect.right = (totalWidth + panelWidth) / 2;
		boxRect.left = boxRect.right - boxWidth;
		boxRect.top = (totalHeight - panelHeight) / 2 + qrcodeTitleHeight + padding * 2;
		boxRect.bottom = boxRect.top + boxHeight;
		whiteBackground.layout(boxRect.left, boxRect.top, boxRect.right, boxRect.bottom);

		// Centers the badge in the box: 405/2 truncates to 202, so the right edge is 1327 - 202 +
		// 181 = 1306 and the left is 943.
		badgeRect.right = boxRect.right - (int) ((double) boxWidth / 2) + badgeWidth / 2;
		badgeRect.left = badgeRect.right - badgeWidth;
		badgeRect.bottom = boxRect.bottom - (int) ((double) boxHeight / 2) + badgeHeight / 2;
		badgeRect.top = badgeRect.bottom - badgeHeight;
		badgeImage.layout(badgeRect.left, badgeRect.top, badgeRect.right, badgeRect.bottom);

		amountLabelRect.top = boxRect.top;
		// The left column starts at the panel's left edge, 592 in the example, with the amount
		// label level with the box top.
		amountLabelRect.left = (totalWidth - panelWidth) / 2;
		amountLabelRect.right = amountLabelRect.left + amountLabelWidth;
		amountLabelRect.bottom = amountLabelRect.top + amountLabelHeight;
		amountLabel.layout(amountLabelRect.left, amountLabelRect.top, amountLabelRect.right, amountLabelRect.bottom);

		detailLabelRect.left = (totalWidth - panelWidth) / 2;
		detailLabelRect.top = amountLabelRect.bottom + padding;
		detailLabelRect.right = detailLabelRect.left + detailLabelWidth;
		detailLabelRect.bottom = detailLabelRect.top + detailLabelHeight;
		detailLabel.layout(detailLabelRect.left, detailLabelRect.top, detailLabelRect.right, detailLabelRect.bottom);

		// Centers the title in the span from the panel's left edge to padding short of the box:
		// (922 - 15 - 592) / 2 = 157, so its left is 592 + 157 - payTitleWidth / 2.
		payRect.left = (totalWidth - panelWidth) / 2 + (boxRect.left - padding - (totalWidth - panelWidth) / 2) / 2
				- payTitleWidth / 2;
		payRect.top = detailLabelRect.bottom + padding;
		payRect.bottom = payRect.top + payTitleHeight;
		payRect.right = payRect.left + payTitleWidth;
		payTitle.layout(payRect.left, payRect.top, payRect.right, payRect.bottom);

		// The button reuses the title's top and bottom but spans the whole column, 592 to 907. It
		// was added before the title, so the title draws over it.
		payRect.left = (totalWidth - panelWidth) / 2;
		payRect.right = boxRect.left - padding;
		payButton.layout(payRect.left, payRect.top, payRect.right, payRect.bottom);

		// The QR image sits at the panel's left edge on the box's bottom line; its caption runs
		// from padding after the image to padding before the box, on the same bottom line.
		spareRect.left = (totalWidth - panelWidth) / 2;
		spareRect.bottom = boxRect.bottom;
		spareRect.right = spareRect.left + qrCodeWidth;
		spareRect.top = spareRect.bottom - qrCodeHeight;
		qrCodeImage.layout(spareRect.left, spareRect.top, spareRect.right, spareRect.bottom);

		qrcodeTitleRect.left = spareRect.right + padding;
		qrcodeTitleRect.bottom = boxRect.bottom;
		qrcodeTitleRect.right = boxRect.left - padding;
		qrcodeTitleRect.top = qrcodeTitleRect.bottom - qrcodeTitleHeight;
		qrcodeTitle.layout(qrcodeTitleRect.left, qrcodeTitleRect.top, qrcodeTitleRect.right, qrcodeTitleRect.bottom);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		int viewHeight = MeasureSpec.getSize(heightMeasureSpec);

		this.totalWidth = viewWidth;
		this.totalHeight = viewHeight;
		maskWidth = viewWidth;
		maskHeight = viewHeight;
		// Square sizes scale with the view width over 8000: at 1920 the box is 405, the badge 363,
		// the icon 48 and the QR image 45x45, since 188 and 189 both truncate to 45.
		boxWidth = 1688 * viewWidth / 8000;
		boxHeight = 1688 * viewWidth / 8000;
		badgeWidth = 1515 * viewWidth / 8000;
		badgeHeight = 1515 * viewWidth / 8000;
		iconWidth = 201 * viewWidth / 8000;
		iconHeight = 201 * viewWidth / 8000;
		qrCodeWidth = 188 * viewWidth / 8000;
		qrCodeHeight = 189 * viewWidth / 8000;

		maskView.measure(MeasureSpec.makeMeasureSpec(maskWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(maskHeight, MeasureSpec.EXACTLY));

		whiteBackground.measure(MeasureSpec.makeMeasureSpec(boxWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(boxHeight, MeasureSpec.EXACTLY));

		badgeImage.measure(MeasureSpec.makeMeasureSpec(badgeWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(badgeHeight, MeasureSpec.EXACTLY));

		qbIcon.measure(MeasureSpec.makeMeasureSpec(iconWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(iconHeight, MeasureSpec.EXACTLY));

		qrCodeImage.measure(MeasureSpec.makeMeasureSpec(qrCodeWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(qrCodeHeight, MeasureSpec.EXACTLY));

		// Two passes: an UNSPECIFIED measure finds the caption's natural size, then an EXACTLY
		// measure pins it. The size in the first spec is ignored; on the first call it is still 0.
		qrcodeTitle.measure(MeasureSpec.makeMeasureSpec(qrcodeTitleWidth, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(qrcodeTitleHeight, MeasureSpec.UNSPECIFIED));

		qrcodeTitleWidth = qrcodeTitle.getMeasuredWidth();
		qrcodeTitleHeight = qrcodeTitle.getMeasuredHeight();
		qrcodeTitle.measure(MeasureSpec.makeMeasureSpec(qrcodeTitleWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(qrcodeTitleHeight, MeasureSpec.EXACTLY));

		// Same two passes, except the second leaves the width UNSPECIFIED and fixes only the
		// height.
		payTitle.measure(MeasureSpec.makeMeasureSpec(payTitleWidth, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(payTitleHeight, MeasureSpec.UNSPECIFIED));
		payTitleWidth = payTitle.getMeasuredWidth();
		payTitleHeight = payTitle.getMeasuredHeight();
		payTitle.measure(MeasureSpec.makeMeasureSpec(payTitleWidth, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(payTitleHeight, MeasureSpec.EXACTLY));

		// Forced to the combined width of QR image and caption so it matches the bottom row; its
		// height comes from its text wrapped at that width.
		amountLabel.measure(MeasureSpec.makeMeasureSpec(qrCodeWidth + qrcodeTitleWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		amountLabelWidth = qrCodeWidth + qrcodeTitleWidth;
		amountLabelHeight = amountLabel.getMeasuredHeight();
		amountLabel.measure(MeasureSpec.makeMeasureSpec(amountLabelWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(amountLabelHeight, MeasureSpec.EXACTLY));

		// Takes its natural size, so long detail text widens the label and, through contentWidth,
		// the whole panel.
		detailLabel.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		detailLabelWidth = detailLabel.getMeasuredWidth();
		detailLabelHeight = detailLabel.getMeasuredHeight();
		detailLabel.measure(MeasureSpec.makeMeasureSpec(detailLabelWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(detailLabelHeight, MeasureSpec.EXACTLY));

		// amountLabelWidth equals qrCodeWidth + qrcodeTitleWidth, so this is the wider of the
		// bottom row and the detail label. The panel adds two paddings and the box, e.g. 300 + 30
		// + 405 = 735; its height is caption plus one padding plus box.
		contentWidth = Math.max(amountLabelWidth, Math.max(qrCodeWidth + qrcodeTitleWidth, detailLabelWidth));
		panelWidth = contentWidth + padding * 2 + boxWidth;
		panelHeight = qrcodeTitleHeight + padding + boxHeight;

		minPanelWidth = contentWidth + padding * 2 + boxWidth;
		panelWidthCopy = panelWidth;

		this.setMeasuredDimension(viewWidth, viewHeight);
	}

}
