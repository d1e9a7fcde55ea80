/*
 * Singly linked list of string pairs kept in insertion order, with at most one node per key when
 * built through put. Both static helpers return the possibly new head, so callers must store the
 * result.
 */
package com.bravovio.web;

class KeyValueNode {

	public String key;
	public String value;

	public KeyValueNode next;

	public KeyValueNode(String key, String value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * Unlinks only the first node whose key matches; an unknown key leaves the list unchanged.
	 */
	public static KeyValueNode remove(KeyValueNode head, String key) {
		if (key == null) {
			return head;
		}

		KeyValueNode pre = null;
		KeyValueNode node = head;
		while (node != null) {
			if (key.equals(node.key)) {
				if (pre == null) {
					head = node.next;
				} else {
					pre.next = node.next;
				}
				break;
			}

			pre = node;
			node = node.next;
		}

		return head;
	}

	public static KeyValueNode put(KeyValueNode head, String key, String value) {
		if (key == null || value == null) {
			return head;
		}

		if (head == null) {
			return new KeyValueNode(key, value);
		}

		KeyValueNode node = head;
		KeyValueNode pre = node;
		while (node != null) {
			if (key.equals(node.key)) { // Exists
				node.value = value;
				return head;
			}

			pre = node;
			node = node.next;
		}

		pre.next = new KeyValueNode(key, value);
		return head;
	}
}
