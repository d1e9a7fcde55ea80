/*
 * Runs a payment flow with no visible UI. It asks PayHandlerLoader for a PayHandler and starts it
 * on the host activity with payEventListener. Success events then pass on to the
 * PaymentItemsListener registered under the listener_id argument, and the activity finishes. The
 * loaded handler is kept so that handleActivityResult can route activity results to it until
 * onDestroyView releases it.
 */
package com.sysato.tv.tvsdk.truecolor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sysato.tv.tvsdk.truecolor.modules.ApiPaymentProducts.ProductItem;
import com.sysato.tv.tvsdk.truecolor.listener.PaymentItemsListener;
import com.sysato.tv.tvsdk.truecolor.pay.PayEventListener;
import com.sysato.tv.tvsdk.truecolor.pay.PayHandler;
import com.sysato.tv.tvsdk.truecolor.pay.PayHandlerLoader;

public class PayFragment2 extends BaseDialogFragment
{


    /**
     * The event listener is built in the constructor so it exists before the loader callback
     * passes it to start. Its two success events forward to the private methods of the same names.
     */
    public PayFragment2()
    {
        payEventListener = new PayEventListener() {

            @Override
            public void onPaySuccess() {
                PayFragment2.this.onPaySuccess();
            }

            @Override
            public void onPaySuccessItems(ProductItem[] productItems) {
                PayFragment2.this.onPaySuccessItems(productItems);
            }

            @Override
            public void onPayFailed(String o) {

            }

            @Override
            public void onPayCheckDone() {

            }

            // Only closes the progress dialog; the activity stays open.
            @Override
            public void onPayDismissed()
            {
                dismissProgress();
            }
        };
    }


    private Activity activity;
    private int listenerId;
    private PayHandler payHandler;
    private PayEventListener payEventListener;

    /**
     * Notifies the listener first, then closes progress and finishes the activity if one was
     * attached.
     */
    private void onPaySuccess(){

        PaymentItemsListener listeners = getListener(listenerId);

        if(listeners != null){
            listeners.onPaySuccess();
        }
        dismissProgress();
        if(activity != null){
            activity.finish();
        }
    }

    /**
     * Same order as onPaySuccess, but passes the purchased items array through unchanged.
     */
    private void onPaySuccessItems(ProductItem[] productItems){

        PaymentItemsListener listeners = getListener(listenerId);

        if(listeners != null){
            listeners.onPaySuccessItems(productItems);
        }
        dismissProgress();
        if(activity != null){
            activity.finish();
        }

    }


    private PaymentItemsListener getListener(int id){
        return (PaymentItemsListener)getPendingObject(id);
    }

    /**
     * Returns false only before a handler has loaded or after onDestroyView cleared it. Otherwise
     * it returns true: results the handler does not consume go to the base onActivityResult.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(payHandler == null)
        {
            return false;
        }
        if(!payHandler.handleActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
        return true;
    }

    @Override
    public void onAttach(Activity activity1)
    {
        super.onAttach(activity1);
        activity = activity1;
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        View empty_view = new View(activity);
        empty_view.setBackgroundColor(Color.TRANSPARENT);
        Bundle data = getArguments();
        // With arguments, the returned view is null and the handler loads asynchronously; if the
        // loader yields a null handler, progress is dismissed and the activity finishes. Without
        // arguments, the transparent placeholder is returned and the activity finishes.
        if(data != null)
        {
            listenerId = data.getInt("listener_id", -1);

             PayHandlerLoader.load(new PayHandlerLoader.PayHandlerCallback(){
                public void onLoaded(PayHandler handler){
                    if(handler == null){
                        dismissProgress();
                        if(activity != null){
                            activity.finish();
                        }
                    }else{
                        payHandler = handler;
                        payHandler.start(activity, payEventListener);
                    }
                }
             });
            return null;
        }  else {
            if (activity != null) {
                activity.finish();
            }
        }
        return empty_view;
    }

    @Override
    public void onDestroyView()
    {
        unregisterPending(listenerId);
        // Nulling the field after release keeps release to a single call and makes later
        // handleActivityResult calls return false.
        if(payHandler != null) {
            payHandler.release();
            payHandler = null;
        }

        super.onDestroyView();
    }



}
