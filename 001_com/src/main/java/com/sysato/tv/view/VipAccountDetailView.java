/*
 * Hand-laid-out account detail panel: a privilege list on the left and, to its right, a QR code on
 * a raised card with a prompt beneath it, a product list beside the code and a spinner centered
 * over it. onMeasure turns 1920x1080 reference sizes into pixels for the current display, stores
 * them in fields and measures each child exactly. onLayout then builds Rects from those fields, so
 * it depends on a measure pass having run first. showLoading and hideLoading swap the spinner and
 * the QR image, and setSelected makes the product list focusable.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sysato.tvbox.R;

/**
 * 账号管理详情：支付套餐和支付二维码
 * 
 */

public class VipAccountDetailView extends ViewGroup {
	private static String TAG = VipAccountDetailView.class.getCanonicalName();
	
	private Rect privilegeBgRect;
	private Rect detailBgRect;
	private Rect qrBgRect;
	private Rect qrContentRect;
	private Rect qrPromptRect;
	private Rect payPromptRect;
	private Rect payProductsRect;
	private Rect introRect;
	private Rect progressRect;

	private View privilegeListBg;
	private View detailBg;
	private View qrBg;
	public ImageView qrContent;
	public TextView qrPrompt;
	private TextView payPromptText;
	public RecyclerView payProducts;
	public RecyclerView productsIntroduction;
	private ProgressBar qrLoadProgress;

	private int contentWidth;
	private int contentHeight;

	private int detailWidth;
	private int detailHeight;

	private int qrBgWidth;
	private int qrBgHeight;

	private int qrContentWidth;
	private int qrContentHeight;

	private int qrPromptWidth;
	private int qrPromptHeight;

	private int introWidth;
	private int introHeight;
	
	private int progressWidth;
	private int progressHeight;

	
	private int startMargin;
	private int iconMargin;
	
	private int textMargin;
	private int innerMargin;
	
	private int smallGap;
	private int gapWidth;
	
	private int verticalPadding;
	private int verticalGap;
	
	private int spacing;
	
	/**
	 * Own selection flag read by isSelected; setSelected changes it without touching the base View
	 * selected state.
	 */
	private boolean selected = false;
	
	private Context context;
	
	public VipAccountDetailView(Context context) {
		this(context, null);
	}
	
	/**
	 * Children are inflated before the Rects are allocated; the Rects are then reused on every
	 * layout pass instead of being created in onLayout.
	 */
	public VipAccountDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews(context);
		initRects();
	}

	private void initViews(Context context) {
		// Inflating with this as root attaches the layout's views directly to this group, which is
		// why the lookups below can run on this view.
		LayoutInflater.from(context).inflate(R.layout.layout_vip_detail, this);
		
		privilegeListBg = findViewById(R.id.privilege_list_bg);
		detailBg = findViewById(R.id.detail_bg);
		qrBg = findViewById(R.id.qr_bg);
		qrContent = (ImageView)findViewById(R.id.qr_content);
		qrPrompt = (TextView)findViewById(R.id.qr_prompt_text);
		payPromptText = (TextView)findViewById(R.id.pay_prompt_text);
		payProducts = (RecyclerView)findViewById(R.id.pay_products);
		productsIntroduction = (RecyclerView)findViewById(R.id.products_introduction);
		qrLoadProgress = (ProgressBar)findViewById(R.id.qr_load_progress);
		
		qrBg.setBackgroundDrawable(getResources().getDrawable(R.drawable.vip_qr_bg));

		// The QR image, its card and the spinner share one elevation so they sit above the flat
		// panels; ViewCompat ignores this on platforms without elevation.
		ViewCompat.setElevation(qrContent, getResources().getDimension(R.dimen.card_normal_elevation));
		ViewCompat.setElevation(qrBg, getResources().getDimension(R.dimen.card_normal_elevation));
		ViewCompat.setElevation(qrLoadProgress, getResources().getDimension(R.dimen.card_normal_elevation));
	}

	private void initRects() {
		privilegeBgRect = new Rect();
		detailBgRect = new Rect();
		qrBgRect = new Rect();
		qrContentRect = new Rect();
		qrPromptRect = new Rect();
		payPromptRect = new Rect();
		payProductsRect = new Rect();
		introRect = new Rect();
		progressRect = new Rect();
	}

	public void showLoading() {
		qrLoadProgress.setVisibility(View.VISIBLE);
		qrContent.setVisibility(View.GONE);
	}
	
	/**
	 * UNSPECIFIED in both directions lets a text view report its natural size, which onMeasure
	 * then fixes with measureExactly.
	 */
	protected void measureWrapContent(View v) {
		v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	protected void measureExactly(View v, int w, int h) {
		v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	}

	protected void layoutView(View v, Rect r) {
		v.layout(r.left, r.top, r.right, r.bottom);
	}
	

	public void hideLoading() {
		qrLoadProgress.setVisibility(View.GONE);
		qrContent.setVisibility(View.VISIBLE);
	}


	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		// The privilege background and the introduction list get the same rect, so the list is
		// drawn over its background.
		privilegeBgRect.left = startMargin;
		privilegeBgRect.top = 0;
		privilegeBgRect.right = privilegeBgRect.left + contentWidth;
		privilegeBgRect.bottom = privilegeBgRect.top + contentHeight;
		layoutView(privilegeListBg, privilegeBgRect);
		
		introRect.left = startMargin;
		introRect.top = 0;
		introRect.right = introRect.left + introWidth;
		introRect.bottom = introRect.top + introHeight;
		layoutView(productsIntroduction, introRect);
		
		// The detail panel starts gapWidth past the left panel: on a 1920-wide screen that is 102
		// + 500 + 25 = 627.
		detailBgRect.left = privilegeBgRect.right + gapWidth;
		detailBgRect.top = 0;
		detailBgRect.right = detailBgRect.left + detailWidth;
		detailBgRect.bottom = detailBgRect.top + detailHeight;
		layoutView(detailBg, detailBgRect);

		
		// The QR card sits spacing/2 below the panel top and is centered across the panel width.
		qrBgRect.top = detailBgRect.top + spacing /2;
		qrBgRect.bottom = qrBgRect.top + qrBgHeight;
		qrBgRect.left = detailBgRect.left + (detailWidth - qrBgWidth)/2;
		qrBgRect.right = qrBgRect.left + qrBgWidth;
		layoutView(qrBg, qrBgRect);
		
		// The QR image is gapWidth smaller than its card, so centering it leaves a gapWidth/2
		// border on each side.
		qrContentRect.left = qrBgRect.left + (qrBgWidth - qrContentWidth)/2;
		qrContentRect.top = qrBgRect.top + (qrBgHeight - qrContentHeight)/2;
		qrContentRect.right = qrContentRect.left + qrContentWidth;
		qrContentRect.bottom = qrContentRect.top + qrContentHeight;
		layoutView(qrContent, qrContentRect);
		
		// The prompt is centered vertically in the band between the QR image's bottom and the
		// panel's bottom, and horizontally in the panel.
		qrPromptRect.top = qrContentRect.bottom + (detailBgRect.bottom - qrContentRect.bottom - qrPromptHeight)/2;
		qrPromptRect.bottom = qrPromptRect.top + qrPromptHeight;
		qrPromptRect.left = detailBgRect.left + (detailWidth - qrPromptWidth) / 2;
		qrPromptRect.right = qrPromptRect.left + qrPromptWidth;
		layoutView(qrPrompt, qrPromptRect);
		
		
		layoutView(payPromptText, payPromptRect);
		
		// The product list runs from a third of spacing right of the QR image to the panel's right
		// edge, inset by verticalPadding top and bottom; its laid-out width follows from these
		// edges, not from the width measured for it.
		payProductsRect.left = qrContentRect.right + spacing/3;
		payProductsRect.top = verticalPadding;
		payProductsRect.right = detailBgRect.right;
		payProductsRect.bottom = detailBgRect.bottom- verticalPadding;
		layoutView(payProducts, payProductsRect);
		
		
		// The spinner is centered on the QR image; showLoading and hideLoading toggle between the
		// two at that spot.
		progressRect.left =  qrContentRect.left + (qrContentWidth - progressWidth)/2;
		progressRect.top =  qrContentRect.top + (qrContentHeight - progressHeight)/2;
		progressRect.right = progressRect.left + progressWidth;
		progressRect.bottom = progressRect.top + progressHeight;
		layoutView(qrLoadProgress, progressRect);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super.onMeasure only sets a provisional size; setMeasuredDimension at the end replaces
		// it.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		// Horizontal sizes scale a 1920-wide reference by screen width and vertical ones a
		// 1080-high reference by screen height; on a 1280x720 screen startMargin is 102*1280/1920
		// = 68.
		startMargin = 102 * screenWidth / 1920;
		gapWidth = 25 * screenWidth / 1920;
		
		iconMargin = 75 * screenWidth / 1920;
		
		textMargin = 56 * screenWidth / 1920;
		smallGap = 28 * screenWidth / 1920;
		verticalGap = 30 * screenHeight / 1080;
		innerMargin = iconMargin;
		
		verticalPadding = 56 * screenHeight / 1080;
		
		// Scaled by screen width over 1080: on a 1920-wide screen 53*1920/1080 = 94.
		spacing = 53 * screenWidth / 1080;
		contentWidth = 500 * screenWidth / 1920;//左侧权益介绍的宽度
		contentHeight = 700 * screenHeight / 1080;//左侧权益介绍的高度
		measureExactly(privilegeListBg, contentWidth, contentHeight);
		
		detailWidth = 1190 * screenWidth / 1920;//右侧扫码下单、支付选项的宽度
		detailHeight = contentHeight;//右侧扫码下单、支付选项的高度
		measureExactly(detailBg, detailWidth, detailHeight);
		
		// The prompt is measured at its natural size and then re-measured exactly at that size, so
		// layout can center it by its width and height.
		measureWrapContent(qrPrompt);
		qrPromptWidth = qrPrompt.getMeasuredWidth();
		qrPromptHeight = qrPrompt.getMeasuredHeight();
		measureExactly(qrPrompt, qrPromptWidth, qrPromptHeight);
		
		
		// The QR card is square and as tall as the panel minus the prompt and spacing; at
		// 1920x1080 with a 40 px prompt that is 700 - 40 - 94 = 566.
		qrBgWidth = (detailHeight - qrPromptHeight - spacing);
		qrBgHeight = (detailHeight - qrPromptHeight - spacing);
		measureExactly(qrBg, qrBgWidth, qrBgHeight);
		
		
		// Both QR image sides come from the card width, keeping it square: 566 - 25 = 541 in the
		// same example.
		qrContentWidth = (qrBgWidth - gapWidth);
		qrContentHeight = (qrBgWidth - gapWidth);
		measureExactly(qrContent, qrContentWidth, qrContentHeight);
		
		measureWrapContent(payPromptText);
		int payWidth = payPromptText.getMeasuredWidth();
		int payHeight = payPromptText.getMeasuredHeight();
		measureExactly(payPromptText, payWidth, payHeight);

		// The product list is 566 px wide at the 1920 reference and as tall as the panel minus
		// verticalPadding twice, 700 - 112 = 588 at 1080 high.
		final int PAY_PRODUCT_WIDTH = 566;
		int width = PAY_PRODUCT_WIDTH * screenWidth / 1920;//支付选项列表的宽度
		int height = detailHeight - verticalPadding*2;
		measureExactly(payProducts, width, height);
		introWidth = contentWidth;
		introHeight = contentHeight;
		measureExactly(productsIntroduction, introWidth, introHeight);
		
		// The spinner is half the QR image side, 270 px in the example above.
		progressWidth = qrContentWidth / 2;
		progressHeight = qrContentWidth / 2;
		measureExactly(qrLoadProgress, progressWidth, progressHeight);
		
		// The group takes whatever sizes the parent's specs carry, whatever their mode; the
		// children are sized independently of them.
		setMeasuredDimension(w, h);
	}

	@Override
	public void setSelected(boolean select) {
		this.selected = select;
		
		payProducts.setFocusable(true);
		productsIntroduction.setFocusable(false);
	}
	
}
