/*
 * Callbacks for readiness, account list changes and successful payments. Every method is an empty
 * default, so a subclass overrides only the events it needs.
 */
package com.sysato.tv.tvsdk.truecolor.listener;

import com.sysato.tv.tvsdk.truecolor.TrueColorAccount;
import com.sysato.tv.tvsdk.truecolor.modules.ApiPaymentProducts.ProductItem;

public abstract class PaymentItemsListener {

    public void onReady() {
    }

    public void onAccountsChanged(TrueColorAccount[] accounts) {
    }

    public void onPaySuccess() {
    }

    public void onPaySuccessItems(ProductItem[] productItems) {
    }
}
