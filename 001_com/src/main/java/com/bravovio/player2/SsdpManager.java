/*
 * Runs device discovery and command exchange over one multicast group, keeping all state in static
 * fields. init builds the reply to broadcasts and calls start3, which ends any earlier session,
 * takes a Wi-Fi multicast lock, opens a MulticastClient and starts a looper thread whose Handler
 * sends queued replies and runs the 500 ms tasks. Datagrams reach handlePacket on the client's
 * receive thread, which answers broadcasts, records peers, runs the reset handshake, acknowledges
 * and deduplicates commands and clears acknowledged requests. expireTask drops peers unseen for
 * over 60 seconds and resends or times out pending requests.
 */
package com.bravovio.player2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.bravovio.util.JsonBuilder;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SsdpManager {
	
	private static final String MULTICAST_ADDR = "239.233.233.250";
	private static final int PORT = 8013;

	private static MulticastClient client;
	private static DiscoveryListener listener;
	
	private static Handler handler;
	
	private static String udid;
	private static String deviceName;
	private static String version;
	private static String localIp;
	
	private static String responseMessage;
	
	private static String lastCommander;
	/**
	 * Sender and number of the last accepted command; a later command from the same sender with n
	 * at or below this is acknowledged but not delivered.
	 */
	private static int lastCommandId = -1;
	
	/**
	 * When null, neither LooperThread nor refresh schedules sendTask or expireTask, and sendTask
	 * stops re-posting itself.
	 */
	private static String periodicMessage;
	
	private static WifiManager.MulticastLock multicastLock;
	/**
	 * Counts acquireMulticastLock calls; the lock is released only when releaseMulticastLock
	 * brings this back to zero.
	 */
	private static int lockCount;
	
	/**
	 * Known peers keyed by udid; expireTask iterates it while holding its monitor.
	 */
	private static final HashMap<String, DeviceInfo> devices = new HashMap<String, DeviceInfo>();
	/**
	 * Commands awaiting a command-response; the ack scan in handlePacket expects them in ascending
	 * commandId order.
	 */
	private static final ArrayList<PendingRequest> pendingRequests = new ArrayList<PendingRequest>();
	
	private static int commandCounter = 1;
	
	private static MulticastClient.MessageListener receiveCallback = new MulticastClient.MessageListener() {
		@Override
		public void onReceive(InetAddress address, String data) {
			handlePacket(address, data);
		}
	};

	/**
	 * Free list of holders passed to the Handler as Message.obj, so each reply does not allocate a
	 * new holder; at most 50 are kept, guarded by poolLock.
	 */
	private static class PooledMessage {
		InetAddress address;
		String host;
		String message;

		PooledMessage next;

		/**
		 * Called after sending; the fields are cleared first so pooled holders keep no stale text
		 * or address.
		 */
		public void recycle() {
			address = null;
			host = null;
			message = null;
			synchronized (poolLock) {
				if(poolSize < 50) {
					next = pooledHead;
					pooledHead = this;
					poolSize ++;
				}
			}
		}

		public static PooledMessage obtain() {
			synchronized (poolLock) {
				if(pooledHead != null) {
					final PooledMessage msg = pooledHead;
					pooledHead = msg.next;
					msg.next = null;
					poolSize --;
					return msg;
				}
			}
			return new PooledMessage();
		}
		
		public static PooledMessage obtainWith(InetAddress address, String message) {
			PooledMessage msg = obtain();
			msg.address = address;
			msg.message = message;
			return msg;
		}
	}
	
	private static final Object poolLock = new Object();
	private static PooledMessage pooledHead;
	private static int poolSize = 0;
	
	private static class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// what 0 is the only message kind used; a holder with an address is sent straight to
			// it, otherwise its host string is resolved by the client, all on the looper thread.
			if(msg.what == 0 && client != null) {
				PooledMessage pm = (PooledMessage) msg.obj;
				if(pm != null) {
					if(pm.address != null) {
						client.sendToAddress(pm.address, pm.message);
					} else {
						client.sendToHost(pm.host, pm.message);
					}
					pm.recycle();
				}
			}
		}
		
	}
	
	private static Runnable sendTask = new Runnable() {
		@Override
		public void run() {
			// Re-posts itself every 500 ms while the client is active and periodicMessage is set;
			// once a check fails it stays stopped until refresh or a new LooperThread schedules
			// it.
			if(client != null && client.isActive() && periodicMessage != null) {
				client.sendToGroup(periodicMessage);
				if(handler != null) {
					handler.removeCallbacks(sendTask);
					handler.postDelayed(sendTask, 500);
				}
			}
		}
	};
	
	private static Runnable expireTask = new Runnable() {
		@Override
		public void run() {
			if(client != null && client.isActive()) {
				int now = (int)(System.currentTimeMillis()/1000);
				synchronized (devices) {
					boolean hasRemoved = false;
					for (Iterator<Map.Entry<String, DeviceInfo>> iter = devices.entrySet().iterator(); iter.hasNext();) {
						Map.Entry<String, DeviceInfo> entry = iter.next();
						DeviceInfo di = entry.getValue();
						// Example: a peer with lastSeen 100 is removed once now reaches 161.
						if(di.lastSeen + 60 < now) {
							hasRemoved = true;
							iter.remove();
						}
					}
					if(hasRemoved && listener != null) {
						listener.onDevicesChanged();
					}
				}
				synchronized(pendingRequests) {
					for (Iterator<PendingRequest> iter = pendingRequests.iterator(); iter.hasNext();) {
						PendingRequest pr = iter.next();
						// An expired request is reported by udid and dropped; a live one is resent
						// each tick once its device has answered a reset, or every tick when it
						// has no udid.
						if(pr.expireTime < now) {
							if(listener != null && pr.udid != null) {
								listener.onDeviceTimeout(pr.udid);
							}
							iter.remove();
						} else if(pr.device.responded) {
							client.sendToHost(pr.device.ip, pr.payload);
						} else if(pr.udid == null) {
							client.sendToHost(pr.device.ip, pr.payload);
						}
					}
				}
				if(handler != null) {
					handler.removeCallbacks(expireTask);
					handler.postDelayed(expireTask, 500);
				}
			}
		}
	};
	
	/**
	 * Posted to the handler so it runs on the looper thread, where myLooper returns that thread's
	 * looper and quit ends Looper.loop.
	 */
	private static Runnable quitTask = new Runnable() {
		@Override
		public void run() {
			Looper looper = Looper.myLooper();
			if(looper != null) {
				looper.quit();
			}
		}
	};
	
	/**
	 * Besides shutdown, forgets the command dedup state and the broadcast reply, so refresh will
	 * not rebuild the reply until init runs again.
	 */
	public static void stop() {
		shutdown();
		lastCommander = null;
		lastCommandId = -1;
		responseMessage = null;
	}
	
	@SuppressLint("NewApi")
	private static void acquireMulticastLock(Context context) {
		// The lock is created and acquired only on first use; lockCount is reset then incremented,
		// so a fresh lock starts at 1.
		if(multicastLock == null) {
			Context appContext = context.getApplicationContext();
			WifiManager wifiManager = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
			multicastLock = wifiManager.createMulticastLock("tcssdp.socket");
			multicastLock.acquire();
			lockCount = 0;
		}
		lockCount ++;
	}
	
	private static void start3(Context context, DiscoveryListener callback) {
		// Runs first, so the previous client, looper and one lock count are released before new
		// ones are created.
		shutdown();
		acquireMulticastLock(context);
		listener = callback;
		client = new MulticastClient(MULTICAST_ADDR, PORT);
		client.listen(receiveCallback);
		new LooperThread().start();
	}
	
	public static void init(Context context, String udid, String name, String version, DiscoveryListener listener) {
		localIp = getLocalIp();
		SsdpManager.udid = udid;
		deviceName = name;
		SsdpManager.version = version;
		periodicMessage = null;
		// The reply advertises this device's IPv4 address, port, version, name and udid, and is
		// sent to each broadcast from another udid.
		responseMessage = JsonBuilder.create().put("type", "broadcast-response").put("ip", localIp).put("port", PORT).put("version", version).put("name", name).put("udid", udid).build();
		start3(context, listener);
	}

	public static void refresh() {
		localIp = getLocalIp();
		/*
		 * update the response message.
		 */
		if(responseMessage != null) {
			responseMessage = JsonBuilder.create().put("type", "broadcast-response").put("ip", localIp).put("port", PORT).put("version", version).put("name", deviceName).put("udid", udid).build();
		}
		// Needs init to have run, since client and handler are used here without null checks; a
		// rejoin also reschedules both periodic tasks.
		if(!client.isActive()) {
			client.join();
			if(periodicMessage != null) {
				handler.removeCallbacks(sendTask);
				handler.postDelayed(sendTask, 500);
				handler.removeCallbacks(expireTask);
				handler.postDelayed(expireTask, 500);
			}
		}
	}

	private static void handlePacket(InetAddress address, String packet) {
		JSONObject msg = null;
		try {
			msg = new JSONObject(packet);
		} catch (JSONException e) {
			// ignored
		}
		// handler is copied once because shutdown can null it from another thread; without a
		// handler no reply can be queued, so the packet is dropped.
		final Handler h = handler;
		if(msg == null || h == null) {
			return;
		}
		final String remoteUdid = msg.optString("udid");
		// Packets carrying this device's own udid are ignored.
		if(remoteUdid == null || remoteUdid.equals(udid)) {
			return;
		}
		final String type = msg.optString("type");
		if("broadcast".equals(type)) {
			if(responseMessage != null) {
				Message sendMsg = h.obtainMessage(0);
				sendMsg.obj = PooledMessage.obtainWith(address, responseMessage);
				h.sendMessage(sendMsg);
			}
		} else if("broadcast-response".equals(type)) {
			DeviceInfo dinfo = new DeviceInfo(msg);
			if(dinfo.udid == null) {
				return;
			}
			// A known peer only has its address, name and lastSeen refreshed, which keeps it from
			// expiring; a new peer is stored, announced to the listener and sent a reset addressed
			// to its udid.
			DeviceInfo known = devices.get(dinfo.udid);
			if(known != null) {
				known.ip = dinfo.ip;
				known.port = dinfo.port;
				known.name = dinfo.name;
				known.lastSeen = (int)(System.currentTimeMillis()/1000);
			} else {
				String payload = JsonBuilder.create().put("type", "reset").put("version", version).put("name", deviceName).put("udid", udid).put("to", remoteUdid).build();
				Message sendMsg = h.obtainMessage(0);
				sendMsg.obj = PooledMessage.obtainWith(address, payload);
				h.sendMessage(sendMsg);
				devices.put(dinfo.udid, dinfo);
				if(listener != null) {
					listener.onDevicesChanged();
				}
			}
		} else if("reset".equals(type)) {
			String to = msg.optString("to");
			// Only resets addressed to this udid are answered; one from the last commander clears
			// lastCommandId, so its next commands are accepted even if their numbers start low.
			if(to != null && to.equals(udid)) {
				String payload = JsonBuilder.create().put("type", "reset-response").put("version", version).put("name", deviceName).put("udid", udid).put("to", remoteUdid).build();
				Message sendMsg = h.obtainMessage(0);
				sendMsg.obj = PooledMessage.obtainWith(address, payload);
				h.sendMessage(sendMsg);
				if(lastCommander != null && lastCommander.equals(remoteUdid)) {
					lastCommandId = -1;
				}
			}
		} else if("reset-response".equals(type)) {
			String to = msg.optString("to");
			if(to != null && to.equals(udid)) {
				DeviceInfo dinfo = devices.get(remoteUdid);
				if(dinfo != null) {
					// Marks the peer as answering, which lets expireTask resend pending requests
					// to it.
					dinfo.responded = true;
				}
			}
		} else if("command".equals(type)) {
			String to = msg.optString("to");
			if(to != null && to.equals(udid)) {
				int n = msg.optInt("n");
				// Every addressed command is acknowledged with its n, duplicates included, before
				// the dedup check. Example: after n 7 from A, another n 7 from A is acked but not
				// delivered, while n 8 is delivered.
				String packetAck = JsonBuilder.create().put("type", "command-response").put("version", version).put("name", deviceName).put("udid", udid).put("n", n).put("to", remoteUdid).build();
				Message sendMsg = h.obtainMessage(0);
				sendMsg.obj = PooledMessage.obtainWith(address, packetAck);
				h.sendMessage(sendMsg);
				if(lastCommander != null && lastCommander.equals(remoteUdid) && n <= lastCommandId) {
					// old packet
					return;
				}
				lastCommandId = n;
				lastCommander = remoteUdid;
				String command = msg.optString("command");
				String from = msg.optString("udid");
				if(TextUtils.isEmpty(from)) {// fall back to the "from" field
					from = msg.optString("from");
				}
				String access_token = msg.optString("access_token");
				if(listener != null) {
					listener.onCommand(from, access_token, command);
				}
			}
		} else if("command-response".equals(type)) {
			String to = msg.optString("to");
			if(to != null && to.equals(udid)) {
				int n = msg.optInt("n");
				synchronized (pendingRequests) {
					for (Iterator<PendingRequest> iter = pendingRequests.iterator(); iter.hasNext();) {
						PendingRequest pr = iter.next();
						// requests are ordered by command id, so stop at the first larger one.
						if(pr.commandId <= n) {
							// Every request numbered up to n is removed, but only an exact match
							// reports onCommandAck. Example: pending 3, 4, 6 with n 4 removes 3
							// and 4, acks 4, and stops at 6.
							if(pr.commandId == n) {
								if(listener != null && pr.udid != null) {
									listener.onCommandAck(pr.udid);
								}
							}
							iter.remove();
						} else {
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Synchronized on the class, the same monitor LooperThread takes, so installing a handler
	 * cannot interleave with teardown; the lock count drops only when a client existed.
	 */
	private static synchronized void shutdown() {
		if(handler != null) {
			handler.post(quitTask);
			handler = null;
		}
		if(client != null) {
			client.close();
			client = null;
			releaseMulticastLock();
		}
	}

	/**
	 * Returns the first non-loopback IPv4 address in interface enumeration order, or an empty
	 * string when none is found or enumeration fails.
	 */
	private static String getLocalIp() {
		try {
			NetworkInterface nif;
			for (Enumeration<NetworkInterface> afaces = NetworkInterface.getNetworkInterfaces(); afaces.hasMoreElements();) {
				nif = afaces.nextElement();
				for (Enumeration<InetAddress> iaddrs = nif.getInetAddresses(); iaddrs.hasMoreElements();) {
					InetAddress inetAddress = iaddrs.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch(SocketException ignored) {
		}
		return "";
	}
	
	private static class LooperThread extends Thread {
		/**
		 * Captures the client current at construction; if it was replaced before run, the thread
		 * exits without installing a handler or looping.
		 */
		private final MulticastClient owner = client;
		@Override
		public void run() {
			Looper.prepare();
			synchronized (SsdpManager.class) {
				if(client != owner) {
					return;
				}
				handler = new MessageHandler();
				if(periodicMessage != null) {
					handler.postDelayed(sendTask, 500);
					handler.postDelayed(expireTask, 500);
				}
			}
			Looper.loop();
		}
	}
	
    @SuppressLint("NewApi")
	private static void releaseMulticastLock() {
    	if(multicastLock != null) {
    		lockCount --;
    		if(lockCount == 0) {
		        multicastLock.release();
		        multicastLock = null;
    		}
    	}
    }
    
    /**
     * A sent command awaiting acknowledgement; expireTime uses the same whole-second clock as
     * DeviceInfo.lastSeen.
     */
    private static class PendingRequest {
    	int commandId;
    	String payload;
    	DeviceInfo device;
    	int expireTime;
    	String udid;
    }

}
