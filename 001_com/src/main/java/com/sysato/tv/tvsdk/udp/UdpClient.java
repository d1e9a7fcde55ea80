/*
 * Runs a UDP endpoint on a randomly chosen local port with two background threads. One receives
 * datagrams and turns token and item-event packets into main-thread Handler messages; the other
 * drains a shared queue of outgoing packets. Handler messages call the static item listener or
 * open SysatoActivity, then notify the static callback. send copies a packet, addresses it and
 * enqueues it, and stop interrupts both threads and closes the socket. The thread fields are
 * initialized before the constructor body runs, and the constructor binds the socket before
 * starting them.
 */
package com.sysato.tv.tvsdk.udp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.sysato.tv.tvsdk.http.ResponseHelper;
import com.sysato.tv.tvsdk.packet.Packet;
import com.sysato.tv.tvsdk.truecolor.SysatoActivity;
import com.sysato.tv.tvsdk.truecolor.appinfo.AppInfo;
import com.sysato.tv.tvsdk.truecolor.fragment.ListenerRegistry;
import com.sysato.tv.tvsdk.truecolor.listener.ItemListener;
import com.sysato.tv.tvsdk.truecolor.listener.LoginListener;
import com.sysato.tv.tvsdk.util.Md5Util;
import com.bravovio.util.PrefsUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UdpClient {
    private static final String TAG = UdpClient.class.toString();

    /**
     * Static and shared by all instances; each item message checks it for null before calling it.
     */
    private static ItemListener itemListener;
    private static Callback callback;
    private Context context;

    private DatagramSocket socket;
    /**
     * Static, so each newly constructed instance overwrites it with its own bound port.
     */
    public static int port;
    private ResponseHelper responseHelper;

    private Activity activity;
    private LoginListener listener;

    public interface Callback {
        public void onHandled();
    }

    /**
     * Runs on the main looper, so listener calls and startActivity happen on the UI thread. The
     * callback fires after every message, including unknown codes.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1005:
                    Bundle bundle = msg.getData();
                    // item_id must be a decimal integer string, since Integer.parseInt throws
                    // otherwise.
                    if (itemListener != null) itemListener.onItemClick(Integer.parseInt(bundle.getString("item_id")), bundle.getString("extra_data"));
                    break;
                case 1006:
                    bundle = msg.getData();
                    if (itemListener != null) itemListener.onItemLongClick(Integer.parseInt(bundle.getString("item_id")), bundle.getString("extra_data"));
                    break;
                case 1007:
                    bundle = msg.getData();
                    if (itemListener != null) itemListener.onItemSelected(Integer.parseInt(bundle.getString("item_id")), bundle.getString("extra_data"));
                    break;
                case 1004:
                    // Registers the login listener to get an id, then starts SysatoActivity with
                    // auto_action 8 and that id. FLAG_ACTIVITY_NEW_TASK is required because
                    // context need not be an Activity.
                    int id = ListenerRegistry.registerPending(listener);
                    Intent mIntent = new Intent(context, SysatoActivity.class);
                    mIntent.putExtra("auto_action", 8);
                    Bundle mBundle = new Bundle();
                    mBundle.putInt("listener_id", id);
                    mBundle.putString("from_where", "remote");
                    mIntent.putExtras(mBundle);
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(mIntent);
                    break;

                default:
                    break;
            }

            if (callback != null) callback.onHandled();
        }
    };

    public UdpClient(Context context) {
        this.context = context;

        do {
            // Math.random() - [0, 1)
            port = (int) (Math.random() * 4000 + 1000);
            try {
                socket = new DatagramSocket(port);
                // The 100 ms timeout makes receive throw SocketTimeoutException regularly, so the
                // receive loop wakes up to check its interrupt flag.
                socket.setSoTimeout(100);
                break;
            } catch (SocketException e) {
                Md5Util.logInfo(TAG, "SocketException = " + e.toString());
                continue;
            }
        } while (true);

        responseHelper = new ResponseHelper();
        responseHelper.init(this.context);

        startThreads();
    }

    public static void setCallback(Callback callback) {
        UdpClient.callback = callback;
    }

    Thread receiveThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // 508 bytes matches the send buffer size; longer datagrams are truncated to it.
            byte[] buffer = new byte[508];
            DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
            while (!Thread.currentThread().isInterrupted()) {
                // Timeouts and other IO errors are swallowed below, so the loop ends only on
                // interrupt or a null socket.
                try {
                    if (socket == null) return;
                    socket.receive(dp);
                    Packet packet = Packet.parseDatagram(dp);
                    if (packet == null) continue;
                    switch (packet.getType()) {
                        case 10:
                            Packet.TokenPacket mTokenPacket = (Packet.TokenPacket) packet;
                            String token = AppInfo.getUserToken(context);
                            // Another user token is already stored: answer with an empty packet
                            if (!TextUtils.isEmpty(token) && !token.equals(mTokenPacket.token)) {
                                Packet.EmptyPacket emptyPacket = new Packet.EmptyPacket();
                                emptyPacket.port = mTokenPacket.port;
                                emptyPacket.address = mTokenPacket.address;
                                String firstMessageAddress = emptyPacket.address + ":" + emptyPacket.port;
                                UdpClient.this.send(emptyPacket, firstMessageAddress);
                                break;
                            }
                            // Otherwise the token, whether equal or newly set, is stored, and
                            // message 1004 launches the activity.
                            PrefsUtil.putString(context, "user_token", mTokenPacket.token);
                            Message message = handler.obtainMessage();
                            message.what = 1004;
                            message.sendToTarget();
                            break;
                        case 15:
                            Packet.ExtraDataPacket edp = (Packet.ExtraDataPacket) packet;
                            String msgType = edp.msg;
                            Message msg = handler.obtainMessage();
                            Bundle bundle = new Bundle();
                            bundle.putString("msg", edp.msg);
                            bundle.putString("item_id", edp.itemId);
                            bundle.putString("extra_data", edp.extraData);
                            msg.setData(bundle);

                            // Values 0, 1 and 2 map to click, long click and selection; any other
                            // value leaves the message unsent.
                            if (msgType.equals("0")) {
                                msg.what = 1005;
                            } else if (msgType.equals("1")) {
                                msg.what = 1006;
                            } else if (msgType.equals("2")) {
                                msg.what = 1007;
                            } else {
                                break;
                            }

                            msg.sendToTarget();
                            break;
                        default:
                            break;
                    }
                } catch (IOException e) {

                }
            }
        }
    });

    /**
     * FIFO shared between send's worker threads and sendThread, synchronized for concurrent add
     * and remove.
     */
    public List<Packet> pendingMessages = Collections.synchronizedList(new ArrayList<Packet>());
    public Thread sendThread = new Thread(new Runnable() {
        private void sendPacket(Packet packet) {
            if (socket == null || null == packet) return;
            // The packet is encoded again here from its fields, so what goes out reflects the
            // queued packet's current state.
            ByteBuffer buffer = ByteBuffer.allocate(508);
            packet.encode(buffer);

            DatagramPacket dp = new DatagramPacket(buffer.array(), buffer.limit(), packet.address,
                    packet.port);

            // only these packet types are sent
            switch (packet.getType()) {
                case 9:
                case 11:
                case 13:
                case 16:
                case 17:
                    try {
                        socket.send(dp);
                    } catch (IOException e) {
                        Md5Util.logInfo("devuser", "send error = " + e.toString());
                    }
                    break;
            }
        }

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                // Polls every millisecond and sends at most one packet per pass, oldest first.
                if (!pendingMessages.isEmpty()) {
                    Packet packet = pendingMessages.remove(0);
                    sendPacket(packet);
                }

                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // Catching InterruptedException clears the flag; setting it again lets the
                    // while condition see the stop request and end the loop.
                    Thread.currentThread().interrupt();
                }
            }
        }
    });

    private void startThreads() {
        receiveThread.start();
        sendThread.start();
    }

    /**
     * Closing the socket also ends a blocking receive with an exception, after which the receive
     * loop sees its interrupt flag.
     */
    public void stop() {
        if (receiveThread != null && receiveThread.isAlive()) {
            receiveThread.interrupt();
        }

        if (sendThread != null && sendThread.isAlive()) {
            sendThread.interrupt();
        }

        if (socket != null) {
            socket.close();
        }
    }

    /**
     * The work runs on a new thread; InetAddress.getByName can perform a network lookup, which
     * Android does not allow on the main thread.
     */
    public void send(final Packet packet, final String address) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String ip = address.split(":")[0].substring(1);
                    String pt = address.split(":")[1];
                    packet.sequenceId = 0;
                    ByteBuffer buffer = ByteBuffer.allocate(508);
                    packet.encode(buffer);
                    // The packet is encoded with sequenceId 0 and parsed back, and that parsed
                    // packet is what gets queued, addressed from the string rather than from the
                    // original's fields.
                    Packet p2 = Packet.parse(buffer);
                    p2.address = InetAddress.getByName(ip);
                    p2.port = Integer.valueOf(pt);
                    pendingMessages.add(p2);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    Md5Util.logInfo(TAG, e.toString());
                }
            }
        }).start();
    }

}
