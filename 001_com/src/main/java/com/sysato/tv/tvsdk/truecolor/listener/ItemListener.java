package com.sysato.tv.tvsdk.truecolor.listener;

/**
 * Item and pay result listener; every event carries an item id and its extra data.
 */
public abstract class ItemListener {

    public void onResult(int itemId, String extraData) {
    }

    public void onSuccess(int itemId, String extraData) {
    }

    public void onCancel(int itemId, String extraData) {
    }

    public void onFailure(int itemId, String extraData) {
    }

    public void onItemClick(int itemId, String extraData) {
    }

    public void onItemLongClick(int itemId, String extraData) {
    }

    public void onItemSelected(int itemId, String extraData) {
    }

    public void onError(int code, String message) {
    }

    public void onMessage(int code, String message) {
    }

    public void onWarning(int code, String message) {
    }
}
