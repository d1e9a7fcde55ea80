package com.sysato.tv.tvsdk.truecolor.pay;

import com.sysato.tv.tvsdk.truecolor.modules.ApiPaymentProducts.ProductItem;

/**
 * Events a PayHandler reports while it runs a purchase.
 */
public interface PayEventListener {
    void onPaySuccess();

    void onPaySuccessItems(ProductItem[] productItems);

    void onPayFailed(String message);

    void onPayCheckDone();

    void onPayDismissed();
}
