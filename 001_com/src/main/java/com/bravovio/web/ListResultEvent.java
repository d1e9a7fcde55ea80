package com.bravovio.web;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * The accumulated pages of a paged result, posted to EventBus subscribers.
 */
public class ListResultEvent<T> {

	public ArrayList<T> list;
	public boolean hasMore;
	public int total;
	public Object extraData;
	public Bundle extras;
	public int requestCode;

	public ListResultEvent(ArrayList<T> list) {
		this.list = list;
	}
}
