/*
 * Wraps one multicast socket that joins a group with a time-to-live of 1, sends text datagrams to
 * the group or to single hosts, and passes received datagrams to a listener on a background
 * thread. The constructor calls join at once, and a failure there leaves the socket null or
 * unjoined, so callers check isActive and may call join again. close clears joined and the
 * listener before closing the socket, which ends the receive loop.
 */
package com.bravovio.player2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Arrays;

class MulticastClient {

	private String group;
	private InetAddress groupAddress;
	private int port;
	private MessageListener listener;

	/**
	 * Set only after joinGroup succeeds; the receive loop and group sends depend on it.
	 */
	private boolean joined;

	private MulticastSocket socket;

	public MulticastClient(String group, int port) {
		this.group = group;
		this.port = port;
		joined = false;
		join();
	}

	public void close() {
		if(socket == null) {
			return;
		}
		joined = false;
		listener = null;
		try {
			socket.leaveGroup(groupAddress);
		} catch (IOException ignored) {
		}
		socket.close();
		socket = null;
	}

	public void listen(MessageListener listener) {
		this.listener = listener;
		if(socket != null && listener != null) {
			new Thread(receiveTask).start();
		}
	}

	public void sendToGroup(String message) {
		if(joined) {
			sendPacket(groupAddress, port, message);
		}
	}
	
	public void sendTo(String host, int port, String message) {
		InetAddress address = null;
		// A null host means the group address, and only while joined; a host that fails to resolve
		// leaves address null, which sendPacket also maps to the group.
		if(host == null) {
			if(!joined) {
				return;
			}
			address = groupAddress;
		} else {
			try {
				address = InetAddress.getByName(host);
			} catch (IOException ignored) {
			}
		}
		sendPacket(address, port, message);
	}
	
	public void sendToHost(String address, String message) {
		sendTo(address, port, message);
	}

	public void sendPacket(InetAddress address, int port, String message) {
		if(socket == null || message == null) {
			return;
		}
		if(address == null) {
			if(!joined) {
				return;
			}
			address = groupAddress;
		}
		try {
			byte[] data = message.getBytes();
			DatagramPacket request = new DatagramPacket(data, data.length, address, port);
			socket.send(request);
		} catch (IOException ignored) {
		}
	}
	
	public void sendToAddress(InetAddress address, String message) {
		sendPacket(address, port, message);
	}

	public boolean isActive() {
		return (socket != null) && joined;
	}

	public void join() {
		if(groupAddress == null) {
			try {
				groupAddress = InetAddress.getByName(group);
			} catch (IOException ignored) {
				groupAddress = null;
				return;
			}
		}
		if(socket == null) {
			try {
				socket = new MulticastSocket(port);
				socket.setTimeToLive(1);
			} catch (IOException ignored) {
				socket = null;
				return;
			}
		}
		// A listener registered before joining gets its receive thread here, since listen only
		// starts one when a socket already exists.
		if(!joined) {
			try {
				socket.joinGroup(groupAddress);
				joined = true;
				if(listener != null) {
					new Thread(receiveTask).start();
				}
			} catch (IOException ignored) {
				// On failure the socket is discarded, so the next join builds a fresh one.
				if(socket != null) {
					try {
						socket.leaveGroup(groupAddress);
					} catch (IOException ignored2) {
					}
					socket.close();
				}
				socket = null;
				joined = false;
			}
		}
	}

	private Runnable receiveTask = new Runnable() {
		@Override
		public void run() {
			DatagramPacket packet;
			// One 1024-byte buffer is reused for every packet; packet.getLength limits the decoded
			// text to the bytes actually received.
			byte[] packetData = new byte[1024];
			while(socket != null && joined) {
				packet = new DatagramPacket(packetData, packetData.length);
				Arrays.fill(packetData, (byte)0);
				if(socket == null) {
					break;
				}
				try {
					socket.receive(packet);
				} catch (IOException ignored) {
					// since the socket will be set to null at another thread, so ignore the exception
					continue;
				}
				// Read once, so close() clearing the field between the check and the call cannot
				// cause a null dereference.
				MessageListener maybeListener = listener;
				if(maybeListener != null) {
					maybeListener.onReceive(packet.getAddress(), new String(packetData, 0, packet.getLength()));
				}
			}
		}
	};

	public interface MessageListener {
		void onReceive(InetAddress address, String message);
	}

}
