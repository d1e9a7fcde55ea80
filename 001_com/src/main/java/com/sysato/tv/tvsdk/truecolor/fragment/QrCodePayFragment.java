/*
 * Shows a QR-code payment screen and waits for the server to report the order. onCreateView fills
 * QrPayLayout from the arguments, loads the bitmap for qrData, and starts polling with the check
 * code taken from qrData. Each pending reply from AccountApi.checkOrder makes pollHandler query
 * again 1500 ms later, until the order succeeds, is cancelled, or two minutes pass. onPause stops
 * the queue and onResume restarts it. The pay button instead hands the check code to
 * TrueColorSdk.startVerify. startTime, checkTime and listenerId are static, so all instances of
 * this class share them.
 */
package com.sysato.tv.tvsdk.truecolor.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sysato.tv.tvsdk.truecolor.TrueColorSdk;
import com.sysato.tv.tvsdk.truecolor.api.AccountApi;
import com.sysato.tv.tvsdk.truecolor.api.TrackUploader;
import com.sysato.tv.tvsdk.truecolor.appinfo.AppInfo;
import com.sysato.tv.tvsdk.truecolor.appinfo.TcResources;
import com.sysato.tv.tvsdk.truecolor.listener.ItemListener;
import com.sysato.tv.tvsdk.truecolor.login.QrPayLayout;
import com.sysato.tv.tvsdk.truecolor.modules.ApiCheckDataReset;
import com.sysato.tv.tvsdk.udp.UdpClient;
import com.sysato.tv.tvsdk.util.ImageLoader;
import com.bravovio.util.PrefsUtil;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

public class QrCodePayFragment extends BaseDialogFragment
{

        public QrCodePayFragment()
        {
            // Each delayed message re-queries only while a check code and listener exist.
            // Otherwise the whole queue is cleared and polling ends.
            pollHandler = new Handler(Looper.getMainLooper()) {


                public void handleMessage(Message message)
                {
                    if(!TextUtils.isEmpty(checkCode) && paymentListener != null)
                    {
                        queryOrder(checkCode, paymentListener);
                        return;
                    } else
                    {
                        pollHandler.removeCallbacksAndMessages(null);
                        return;
                    }

                }

            };
            // Tracks pay_tv_web, then either starts TrueColorSdk.startVerify or, with no check
            // code, reports onCancel for productId. The startVerify wrapper forwards each result
            // to the pending listener and finishes the activity. The activity is also finished
            // right after either branch, without waiting for the verify result.
            payClickListener = new android.view.View.OnClickListener() {

                @SuppressLint("NewApi")
                public void onClick(View view)
                {
                    TrackUploader.trackPayment(activity.getApplicationContext(), "pay_tv_web");
                    final ItemListener listener = (ItemListener) getPendingObject(listenerId);
                    if(checkCode != null)
                    {
                        TrueColorSdk.startVerify(activity, checkCode, extraData, new ItemListener() {

                            public void onCancel(int i, String s)
                            {
                                listener.onCancel(i, s);
                                if(activity != null)
                                {
                                    activity.finish();

                                }
                            }

                            public void onFailure(int i, String s)
                            {
                                listener.onFailure(i, s);
                                if(activity != null)
                                {
                                    activity.finish();

                                }
                            }

                            public void onSuccess(int i, String s)
                            {
                                listener.onSuccess(i, s);
                                if(activity != null)
                                {
                                    activity.finish();
                                }
                            }

                        }
                        );
                    } else
                    {
                        listener.onCancel(productId, extraData);
                    }
                    activity.finish();

                }

            };
        }

    private static final String TAG = "g";
    private Activity activity;
    private String checkCode;
    android.view.View.OnClickListener payClickListener;
    private ItemListener paymentListener;
    private String qrData;
    private Handler pollHandler;

    /**
     * Static, so every instance reads and resets the same timer, and startPolling in any instance
     * restarts the window for all.
     */
    private static long startTime;

    private  AlertDialog.Builder dialogBuilder;
    private static long checkTime;
    private int productId;
    private String extraData;
    /**
     * Static like startTime. It is written in onCreateView and read by the click listener and by
     * startPolling.
     */
    private static int listenerId;
    /**
     * Set when a poll is due while the fragment is not resumed; onResume consumes it with one new
     * query.
     */
    private boolean resumePolling;



    /**
     * Always shown once called. Its button reports onCancel and finishes the host taken from
     * getActivity(), which is null once the fragment is detached.
     */
    private void showTimeoutDialog(final ItemListener listener) {
        dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setMessage(TcResources.getLocalizedString(activity,"pay_timeout"));
        dialogBuilder.setPositiveButton(TcResources.getLocalizedString(activity,"positive"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                listener.onCancel(productId, extraData);
                dialogInterface.dismiss();
                Activity host = getActivity();
                if (host != null) {
                    host.finish();
                }
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }


    /**
     * When AppInfo.checkTabletDevice returns false, only a toast shows and nothing is scheduled,
     * so polling stops until onResume or a new startPolling.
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
                        // Success (1) finishes the activity before notifying. Cancel (-1) notifies
                        // without finishing, and neither status schedules another poll.
                        if (apiCheckDataReset.orderStatus.equals("1")) {
                            if(activity != null){
                                activity.finish();
                            }
                            if (listener != null) {
                                listener.onSuccess(productId, extraData);
                            }
                            Log.e(TAG, "Order is Success");
                        } else if (apiCheckDataReset.orderStatus.equals("-1")) {
                            if (listener != null) {
                                listener.onCancel(productId, extraData);
                            }
                            Log.e(TAG, "Order is not Success");
                        } else if (apiCheckDataReset.orderStatus.equals("0")) {
                            /**
                             * 0待支付轮询查询购买结果
                             *-1取消支付不在进行轮询
                             *
                             */

                            if (!isResumed()) {
                                // A pending reply while paused posts no message. The flag makes
                                // onResume send the next query directly, since onPause already
                                // cleared the queue.
                                resumePolling = true;
                                return;
                            }
                            // A timeout shows the dialog instead of scheduling, which ends
                            // polling.
                            boolean isTimeout = isTimedOut();
                            if (isTimeout) {
                                Log.e(TAG, "onPayFailed.......");
                                showTimeoutDialog(listener);
                            } else {
                                pollHandler.sendEmptyMessageDelayed(0, 1500);
                                Log.e(TAG, "Order is Pending");
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Reads the listener and check code and resets the timer and resume flag. With no check code,
     * nothing is queried and no poll is ever posted.
     */
    private void startPolling(){
        paymentListener = (ItemListener)getPendingObject(listenerId);
        checkCode = parseCheckCode();
        startTime = System.currentTimeMillis();
        resumePolling = false;

        if(!TextUtils.isEmpty(checkCode)){
            queryOrder(checkCode, paymentListener);
        }
    }

    /**
     * The window is 120000 ms (2.0 × 60 × 1000). Started at 5000 and checked at 126000 gives
     * 121000 > 120000, so it returns true once; startTime becomes 0 and later calls return false.
     */
    private boolean isTimedOut(){
        checkTime = System.currentTimeMillis();
        if(startTime != 0 && checkTime - startTime > 2.0 * 60 * 1000){
            startTime = 0;//为了确保只调超时接口一次。
            return true;
        }
        return false;
    }


    /**
     * Returns the text after the first check_code= up to any second occurrence, keeping later
     * parameters: p?check_code=AB&x=1 gives AB&x=1. With no marker, or nothing after it, split
     * yields one element and the result is null.
     */
    public String parseCheckCode() {
        String[] arr = qrData.split("check_code=");

        if (arr.length >= 2) {
            return arr[1];
        } else {
            return null;
        }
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
        final QrPayLayout layout = new QrPayLayout(activity);

        TrackUploader.trackPayment(activity.getApplicationContext(), "open_qr_code_action");

        // Arguments are read without a null check; productId and listenerId become 0 when their
        // keys are absent.
        Bundle frompayFragment = getArguments();
        qrData = frompayFragment.getString("qrData");
        productId = frompayFragment.getInt("product_id");
        extraData = frompayFragment.getString("extra_data");
        String orderName = frompayFragment.getString("orderName");
        String orderPrice = frompayFragment.getString("orderPrice");
        String orderTax = frompayFragment.getString("orderAmount");
        String orderCurrency = frompayFragment.getString("orderCurrency");
        listenerId = frompayFragment.getInt("listener_id");

        ImageLoader.loadBitmap(activity, qrData, new ImageLoader.ImageLoadCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                layout.badgeImage.setImageBitmap(bitmap);
            }
        });

        // Each label is set only when its value is present; price_text receives the price and the
        // currency, in that order.
        if (orderName!=null)
        {

            String result = String
                    .format(TcResources
                                    .getLocalizedString(activity.getApplicationContext(), "order_text"),
                            orderName);
            layout.amountLabel.setText(result);

        }

        if (orderPrice!=null)
        {

            String result = String
                    .format(TcResources
                                    .getLocalizedString(activity.getApplicationContext(), "price_text"),
                            orderPrice,orderCurrency);
            layout.detailLabel.setText(result);


        }


        // When the UdpClient callback reports onHandled, the activity finishes.
        UdpClient.setCallback(new UdpClient.Callback() {
            @Override
            public void onHandled() {
                if(activity != null){
                    activity.finish();
                }
            }
        });

        layout.payButton.setOnClickListener(payClickListener);
        // Polling starts last, after listenerId and qrData are set, because startPolling reads
        // both.
        startPolling();


        return layout;

    }





    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Clears the stored qr_pay_url and drops queued polls, so none runs for a destroyed view.
        PrefsUtil.put("qr_pay_url", null);
        pollHandler.removeCallbacksAndMessages(null);
        Log.e(TAG, "onDestroyView: ");

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling stops on pause. onResume restarts it when a poll was queued here or a pending
        // reply arrives while paused; a finished or timed-out order is not polled again.
        resumePolling = pollHandler.hasMessages(0);
        pollHandler.removeCallbacksAndMessages(null);
        Log.e(TAG, "QRCodeFragment .....  onPause: ");

    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (resumePolling) {
            resumePolling = false;
            if (!TextUtils.isEmpty(checkCode) && paymentListener != null) {
                queryOrder(checkCode, paymentListener);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "onStop: ");

    }
}
