/*
 * Headless fragment that reads a listener id and an action URL from its arguments when its view is
 * created. If a URL is present, it runs the action, which ends by finishing the host activity.
 * onCreateView returns null, so the fragment shows nothing on screen.
 */
package com.sysato.tv.tvsdk.truecolor.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sysato.tv.tvsdk.model.ActionItem;
import com.sysato.tv.tvsdk.packet.Packet;
import com.sysato.tv.tvsdk.util.ItemUtils;

public class ActionFragment extends BaseDialogFragment {
    private Activity activity;
    private int listenerId;
    private String actionUrl;

    private void startActionIfUrl() {
        if (actionUrl != null) { // has bonded action, do it.
            doAction();
        }
    }

    /**
     * Copies the URL into a text packet and walks the items from ItemUtils, forming a
     * "/name:value" string for each, then finishes the activity.
     */
    private void doAction() {
        Packet.TextPacket packet = new Packet.TextPacket();
        if (actionUrl != null) {
            packet.text = actionUrl;
        }
        for (ActionItem item : ItemUtils.getItems(activity)) {
            String action = "/" + item.getName() + ":" + item.getValue();
        }
        activity.finish();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            listenerId = args.getInt("listener_id", -1);
            actionUrl = args.getString("do_action_url");
        }
        startActionIfUrl();
        return null;
    }
}
