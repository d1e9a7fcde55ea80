/*
 * Renders one purchasable plan as a RecyclerView item. The constructor looks up the child views
 * once, sizes the card to a given width and scales the fixed text sizes to the screen width. bind
 * then fills in the name, a two-part styled price, an optional discount tag, a struck-through
 * original price and two optional images from an ApiTvpaypageResult.PayItem. bind only sets
 * content and visibility, so it can run again each time the holder is recycled. Every optional
 * element is shown or hidden on every bind, so nothing from a previously bound item lingers.
 */
package com.sysato.tv.vip.purchaseservice;

import android.content.Context;
import android.graphics.Typeface;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysato.tv.models.api.ApiTvpaypageResult;
import com.sysato.tv.util.ScreenUtil;
import com.sysato.tvbox.R;
import com.bravovio.imagecache.ImageLoader;

public class CommodityViewHolder extends RecyclerView.ViewHolder {
    /**
     * It is assigned the same view that is passed to super, so this field and the inherited
     * itemView field refer to one object.
     */
    public View itemView;
    private int itemType;
    private Context context;
    private int screenWidth;
    private TextView nameView;
    private TextView priceView;
    private TextView originalPriceView;
    private TextView specialTagView;
    private ImageView discountImage;
    private ImageView cornerIcon;

    /**
     * boxWidth is the card's width in pixels, while screenWidth only drives the text scaling
     * below.
     */
    public CommodityViewHolder(View itemView, Context context, int itemType, int screenWidth,int boxWidth) {
        super(itemView);
        this.itemView = itemView;
        this.context = context;
        this.screenWidth = screenWidth;
        this.itemType = itemType;

        ConstraintLayout constraintLayout = itemView.findViewById(R.id.constraint_layout);
        priceView = itemView.findViewById(R.id.commodity_price);
        nameView = itemView.findViewById(R.id.commodity_name);
        originalPriceView = itemView.findViewById(R.id.commodity_original_price);
        specialTagView=itemView.findViewById(R.id.special_user_ok);
        discountImage=itemView.findViewById(R.id.commodity_discount);
        cornerIcon=itemView.findViewById(R.id.right_top_icon);
        // The height fills the parent while the width is boxWidth pixels.
        ConstraintLayout.LayoutParams layoutParams=new ConstraintLayout.LayoutParams(boxWidth,ConstraintLayout.LayoutParams.MATCH_PARENT);
        constraintLayout.setLayoutParams(layoutParams);

        SpannableString priceSS=new SpannableString("3.99 US/月");
        priceSS.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.buy_tip_item_price_color)),0,1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        priceView.setIncludeFontPadding(false);
        nameView.setIncludeFontPadding(false);
        nameView.setTextColor(context.getResources().getColor(R.color.white));
        // Sizes use integer arithmetic against a 1080-pixel reference. A screenWidth of 1920 gives
        // 30*1920/1080 = 53 px (53.3 truncated), and a screenWidth of 1080 gives exactly 30.
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX,(screenWidth* 30)/1080);
        originalPriceView.setIncludeFontPadding(false);
        originalPriceView.setTextColor(context.getResources().getColor(R.color.buy_tip_item_original_price_color));
        originalPriceView.setTextSize(TypedValue.COMPLEX_UNIT_PX,(screenWidth* 24)/1080);

        specialTagView.setIncludeFontPadding(false);
        specialTagView.setTextColor(context.getResources().getColor(R.color.white));
        specialTagView.setTextSize(TypedValue.COMPLEX_UNIT_PX,(screenWidth* 25)/1080);
    }

    public void bind(ApiTvpaypageResult.PayItem bean) {
        // A null item returns early and leaves whatever the recycled views showed before.
        if (bean == null) {
            return;
        }
        nameView.setText(bean.name);
        // For price "4.99" and currency "USD", this builds "4.99 USD/month", and the spans below
        // split the string at index 4, the length of the price.
        String price=bean.price+" "+bean.currency+"/month";
        SpannableString priceSS=new SpannableString(price);

        // The numeric part, from 0 up to the price's length, is colored, bold and large. The size
        // spans pass true, so the value from ScreenUtil.scaleSize is taken in dip units.
        priceSS.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.buy_tip_item_price_color)),0,bean.price.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceSS.setSpan(new StyleSpan(Typeface.BOLD),0,bean.price.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceSS.setSpan(new AbsoluteSizeSpan(ScreenUtil.scaleSize(context,72.0F),true),0,bean.price.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The rest, from the space through "/month", is white and smaller.
        priceSS.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.white)),bean.price.length(),priceSS.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceSS.setSpan(new AbsoluteSizeSpan(ScreenUtil.scaleSize(context,30.0F),true),bean.price.length(),priceSS.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceView.setText(priceSS);

        // Each optional element below is hidden when its field is null or empty and shown
        // otherwise. Setting the state both ways on every bind keeps a recycled holder from
        // showing the previous item's tag, price or images.
        if (TextUtils.isEmpty(bean.discountInfo)) {
            specialTagView.setVisibility(View.GONE);
        } else {
            specialTagView.setVisibility(View.VISIBLE);
            specialTagView.setText(bean.discountInfo);
        }

        if (TextUtils.isEmpty(bean.originalPrice)) {
            originalPriceView.setVisibility(View.GONE);
        } else {
            // The strikethrough covers the whole original price string, which is shown as given
            // with no currency added.
            StrikethroughSpan sp = new StrikethroughSpan();
            SpannableString ss = new SpannableString(bean.originalPrice);
            ss.setSpan(sp, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            originalPriceView.setVisibility(View.VISIBLE);
            originalPriceView.setText(ss);
        }
        if (TextUtils.isEmpty(bean.discountImage)) {
            discountImage.setVisibility(View.GONE);
        } else {
            discountImage.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(bean.discountImage,discountImage, -1);
        }
        // The corner badge follows the same show-or-hide rule, driven by superscriptUrl.
        if (TextUtils.isEmpty(bean.superscriptUrl)) {
            cornerIcon.setVisibility(View.GONE);
        } else {
            cornerIcon.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(bean.superscriptUrl,cornerIcon, -1);
        }
    }

}
