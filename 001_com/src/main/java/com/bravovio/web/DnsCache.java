package com.bravovio.web;

import android.text.TextUtils;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DnsCache {

	private static final HashMap<String, List<InetAddress>> hosts = new HashMap<>();
	private static final ReadWriteLock lock = new ReentrantReadWriteLock();
	private static long expiresAt;

	// "host:port" that every request is sent to instead of the host its URL names (a stand-in
	// server on this machine). Read at start from the system property sysato.api_address.
	private static volatile String override = System.getProperty("sysato.api_address");

	public static void setOverride(String address) {
		override = TextUtils.isEmpty(address) ? null : address;
	}

	public static String getOverride() {
		return override;
	}

	public static List<InetAddress> resolve(String host) {
		if (TextUtils.isEmpty(host) || !isValid()) {
			return null;
		}

		lock.readLock().lock();
		List<InetAddress> addresses = hosts.get(host.toLowerCase());
		lock.readLock().unlock();
        return addresses;
	}

	private static boolean isValid() {
		lock.readLock().lock();
		if (hosts.isEmpty()) {
			lock.readLock().unlock();
			return false;
		}

		if (System.currentTimeMillis() < expiresAt) {
			lock.readLock().unlock();
			return true;
		}
		lock.readLock().unlock();

		lock.writeLock().lock();
		hosts.clear();
		lock.writeLock().unlock();

		return false;
	}
}
