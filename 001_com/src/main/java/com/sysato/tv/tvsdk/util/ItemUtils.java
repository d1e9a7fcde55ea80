package com.sysato.tv.tvsdk.util;

import android.content.Context;

import com.sysato.tv.tvsdk.model.ActionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone remotes an action or payment may be forwarded to. UdpClient answers each phone at the
 * address its packet came from and keeps no list of them, so there is none to return.
 */
public class ItemUtils {

    public static List<ActionItem> getItems(Context context) {
        return new ArrayList<ActionItem>();
    }
}
