/*
 * Keeps request headers as a singly linked list of key/value nodes. Callers grow and shrink the
 * list through two static helpers, each of which returns the head of the list.
 */
package com.bravovio.web;

class HttpValue
{
	public HttpValue next;
	public String key;
	public String value;
	public HttpValue(String k, String v)
	{
		key = k;
		value = v;
	}

	/**
	 * Ignores a null key or value. A matching key has its value replaced in place; otherwise a new
	 * node is appended at the tail. Adding therefore keeps insertion order and never duplicates a
	 * key.
	 */
	public static HttpValue addValue(HttpValue root, String key, String value)
    {
		if (key == null || value == null)
		{
			return root;
		}
		if (root == null)
		{
			return new HttpValue(key, value);
		}

		// 插入到末尾
        HttpValue cur = root;
        HttpValue last = root;  // last为最后一个结点
        while (cur != null)
        {
            if (key.equals(cur.key))
            {
                // Match a key, just override value
                cur.value = value;
                return root;
            }
			last = cur;
			cur = cur.next;
        }
        last.next = new HttpValue(key, value);
        return root;
    }

	/**
	 * Unlinks the first node with the given key. When that node is the head, the second node
	 * becomes the returned head, so callers must store the result.
	 */
	public static HttpValue removeValue(HttpValue root, String key)
	{
		if (key == null)
		{
			return root;
		}

        HttpValue cur = root;
        HttpValue prev = null;

        while (cur != null)
        {
            if (key.equals(cur.key))
            {
                // Match a key
                if (prev != null)
                {
                    prev.next = cur.next;
					return root;
                }
				return cur.next;
            }
            prev = cur;
           	cur = cur.next;
        }
        return root;
    }
}
