/*
 * Pays for one item and confirms the result by polling the server. onCreateView reads listener_id,
 * pay_item_id, extra_data and check_code, shows a paying progress dialog, loads a PayHandler and
 * calls pay, and at once starts checkPayResult. Each poll sends check_code to
 * AccountApi.checkOrder. Status 0 posts a timeoutHandler message that polls again after 1500 ms,
 * and status 1 or -1 reports success or cancel to the ItemListener. Once 30 seconds have passed, a
 * timeout dialog replaces the query. Pay success and failure events from the handler end through
 * finishPayment.
 */
package com.sysato.tv.tvsdk.truecolor.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sysato.tv.tvsdk.truecolor.modules.ApiPaymentProducts.ProductItem;
import com.sysato.tv.tvsdk.truecolor.api.AccountApi;
import com.sysato.tv.tvsdk.truecolor.appinfo.AppInfo;
import com.sysato.tv.tvsdk.truecolor.appinfo.TcResources;
import com.sysato.tv.tvsdk.truecolor.listener.ItemListener;
import com.sysato.tv.tvsdk.truecolor.modules.ApiCheckDataReset;
import com.sysato.tv.tvsdk.truecolor.pay.PayEventListener;
import com.sysato.tv.tvsdk.truecolor.pay.PayHandler;
import com.sysato.tv.tvsdk.truecolor.pay.PayHandlerLoader;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

public class PayResultFragment extends BaseDialogFragment{
    private Activity activity;
    private PayHandler payHandler;
    private AlertDialog.Builder dialogBuilder;

    private int listenerId;
    private int payItemId;
    private String extraData;
    private String checkCode;
    private String TAG = PayResultFragment.class.getSimpleName();

    private long startTime;
    private long lastCheckTime;

    /**
     * Each message triggers another checkPayResult. queryOrder posts one message per pending
     * reply, and onDestroyView and the progress cancel listener clear the queue. Created without a
     * looper argument, the handler is bound to the thread that constructs the fragment.
     */
    @SuppressLint("HandlerLeak")
    Handler timeoutHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            checkPayResult();
        }
    };

    /**
     * onPaySuccess and onPayFailed both go through finishPayment; onPayDismissed only closes
     * progress.
     */
    private PayEventListener payEventListener = new PayEventListener() {
        @Override
        public void onPaySuccess() {
            finishPayment(null);
        }

        @Override
        public void onPaySuccessItems(ProductItem[] productItems) {

        }

        @Override
        public void onPayFailed(String o) {
            finishPayment(o);
        }

        @Override
        public void onPayCheckDone() {
        }

        @Override
        public void onPayDismissed() {
            dismissProgress();
        }
    };




    /**
     * Each call either ends polling with the timeout dialog or sends one query. The next poll is
     * scheduled only by a pending reply in queryOrder.
     */
    private void checkPayResult() {
        if (isTimeout()){
            showTimeoutDialog();
        }else{
            queryOrder(checkCode ,getListener(listenerId));
        }
    }

    private ItemListener getListener(int id)
    {
        return (ItemListener)getPendingObject(id);
    }


    /**
     * Returns false until a handler is loaded. Afterwards it returns true, and results the handler
     * does not consume pass to the base onActivityResult.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

        if(payHandler == null){
            return false;
        }
        if(!payHandler.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }

        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Dropping queued messages stops polling, so no checkPayResult runs after the view is
        // gone.
        unregisterPending(listenerId);
        if(payHandler != null){
            payHandler.release();
            payHandler = null;
        }

        timeoutHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }



    /**
     * Built on the stored activity but shown only while getActivity() is non-null. The positive
     * button goes through finishPayment, which already finishes the activity, so the finish after
     * dismiss repeats it.
     */
    private void showTimeoutDialog() {
        dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setMessage(TcResources.getLocalizedString(activity,"pay_timeout"));
        dialogBuilder.setPositiveButton(TcResources.getLocalizedString(activity,"positive"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finishPayment(null);
                dialogInterface.dismiss();
                activity.finish();
            }
        });
        if(getActivity() != null){
            dialogBuilder.create().show();
        }
    }

    /**
     * Reports onCancel with the item id and extra data, whichever event called it. It then closes
     * progress and finishes the activity.
     */
    private void finishPayment(String msg){
        ItemListener listener = getListener(listenerId);
        if(listener != null){
            listener.onCancel(payItemId, extraData);
        }
        dismissProgress();
        if(activity != null){
            activity.finish();
        }
    }

    /**
     * When AppInfo.checkTabletDevice returns false, the not_net_connected toast shows and nothing
     * is scheduled, so polling stops. A null response, data of another type or an unsuccessful
     * reply likewise schedules nothing.
     */
    private void queryOrder(String checkNumber, final ItemListener listener){
        if(!AppInfo.checkTabletDevice(activity)) {
            Toast.makeText(activity, TcResources.getLocalizedString(activity, "not_net_connected"), Toast.LENGTH_SHORT).show();
            return;
        }
        AccountApi.checkOrder(checkNumber, new WebCallback() {
            @Override
            public void onResponse(WebResponse webResponse) {
                if (webResponse != null && (webResponse.data instanceof ApiCheckDataReset)) {
                    ApiCheckDataReset apiCheckDataReset = (ApiCheckDataReset) webResponse.data;
                    if (apiCheckDataReset.isSuccess()) {
                        // Status 1 and status -1 only notify the listener; neither schedules
                        // another poll or finishes the activity here.
                        if (apiCheckDataReset.orderStatus.equals("1")) {
                            if (listener != null) {
                                listener.onSuccess(payItemId, extraData);
                            }
                        } else if (apiCheckDataReset.orderStatus.equals("-1")) {
                            if (listener != null) {
                                listener.onCancel(payItemId, extraData);
                            }
                        } else if (apiCheckDataReset.orderStatus.equals("0")) {
                            /**
                             * 0待支付轮询查询购买结果
                             *-1取消支付不在进行轮询
                             *
                             */
                            timeoutHandler.sendEmptyMessageDelayed(0, 1500);
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns true at most once per start. The first check past 30000 ms (0.5 × 60 × 1000) returns
     * true and zeroes startTime, and while startTime is 0 every later call returns false. Example:
     * started at 10000 and checked at 41000 gives 31000 > 30000, so true.
     */
    private boolean isTimeout(){
        lastCheckTime = System.currentTimeMillis();
        if(startTime != 0 && lastCheckTime - startTime > 0.5 * 60 * 1000){
            startTime = 0;//为了确保只调超时接口一次。
            return true;
        }
        return false;
    }


    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        View emptyView = new View(activity);
        emptyView.setBackgroundColor(Color.TRANSPARENT);
        Bundle bundle1 = getArguments();
        if(bundle1 != null)
        {
            listenerId = bundle1.getInt("listener_id", -1);
            payItemId = bundle1.getInt("pay_item_id", -1);
            extraData = bundle1.getString("extra_data");
            checkCode = bundle1.getString("check_code");

            // A missing extra_data becomes an empty string before any listener call uses it.
            if(extraData == null){
                extraData = "";
            }

            // The cancel listener reports onCancel, finishes the activity and clears pending
            // polls, so none runs afterwards.
            showProgress(TcResources.getLocalizedString(activity, "paying"), false, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ItemListener listener = getListener(listenerId);
                    if (listener != null) {
                        listener.onCancel(payItemId, extraData);
                    }
                    activity.finish();
                    timeoutHandler.removeCallbacksAndMessages(null);
                }
            });

            // A null handler closes progress and finishes the activity; otherwise pay starts with
            // the item id and extra data.
            PayHandlerLoader.load(new PayHandlerLoader.PayHandlerCallback(){
                public void onLoaded(PayHandler handler){
                    if(handler == null){
                        dismissProgress();
                        activity.finish();
                    }else{
                        payHandler = handler;
                        payHandler.pay(activity, payItemId, extraData, payEventListener);
                    }
                }
            });

            // This first check runs while startTime is still 0, so it cannot time out; the
            // 30-second window counts from the next line.
            checkPayResult();
            startTime = System.currentTimeMillis();

            return emptyView;
        } else
        {
            activity.finish();
            return emptyView;
        }
    }

}
