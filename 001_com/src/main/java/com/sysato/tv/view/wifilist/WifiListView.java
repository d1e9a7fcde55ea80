/*
 * Builds a fixed five-row Wi-Fi list with an info column beside it, in a 3:2 width split.
 * setScanResults fills the rows. setConnect and the status methods then find a network's row again
 * by the SSID of the ScanResult in each row's tag. Row selection is driven from outside through
 * moveSelection with row indices 0..4. The info column is filled separately by showScanResultInfo.
 */
package com.sysato.tv.view.wifilist;

import android.content.Context;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysato.tv.util.WifiHelper;
import com.sysato.tvbox.R;

import java.util.List;

/**
 * The Wi-Fi screen: five rows of networks on the left, the selected network's name, security and
 * state on the right. WifiActivity keeps the window and the selected row; this view only shows
 * them.
 */
public class WifiListView extends LinearLayout {
    private static final int ROWS = 5;

    /**
     * Created once in the constructor and reused; only their contents change.
     */
    private final WifiListItemView[] itemViews = new WifiListItemView[ROWS];
    private final TextView infoNameView;
    private final TextView infoSecurityView;
    private final TextView infoStatusView;
    private String connectedSsid;

    public WifiListView(Context context, List<ScanResult> scanResults, View.OnClickListener itemClickListener) {
        super(context);
        setOrientation(HORIZONTAL);
        setBackgroundResource(R.drawable.main_bg);
        int h = context.getResources().getDisplayMetrics().heightPixels;
        setPadding(h * 90 / 1080, h * 90 / 1080, h * 90 / 1080, h * 90 / 1080);

        LinearLayout list = new LinearLayout(context);
        list.setOrientation(VERTICAL);
        addView(list, new LayoutParams(0, LayoutParams.MATCH_PARENT, 3));
        for (int i = 0; i < ROWS; i++) {
            WifiListItemView item = new WifiListItemView(context);
            // Every row shares the caller's click listener; the row's tag tells which network was
            // clicked.
            item.setOnClickListener(itemClickListener);
            list.addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, h * 110 / 1080));
            itemViews[i] = item;
        }

        LinearLayout info = new LinearLayout(context);
        info.setOrientation(VERTICAL);
        info.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams infoParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 2);
        infoParams.leftMargin = h * 60 / 1080;
        addView(info, infoParams);
        infoNameView = addInfoText(info, h * 44 / 1080);
        infoSecurityView = addInfoText(info, h * 30 / 1080);
        infoStatusView = addInfoText(info, h * 30 / 1080);

        // Starts with no connected network; row 0 gets the first highlight.
        setScanResults(scanResults, null);
        itemViews[0].setSelected(true);
    }

    private TextView addInfoText(LinearLayout parent, int size) {
        TextView view = new TextView(getContext());
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        parent.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return view;
    }

    /**
     * Fills the rows from the first five results; rows past the end are emptied.
     */
    public void setScanResults(List<ScanResult> scanResults, String connectedSsid) {
        this.connectedSsid = connectedSsid;
        for (int i = 0; i < ROWS; i++) {
            // A null list empties all five rows; with two results, rows 2 to 4 are emptied.
            itemViews[i].setScanResult(scanResults != null && i < scanResults.size() ? scanResults.get(i) : null);
        }
        // Done after the rows are filled, because setScanResult clears each row's status text.
        if (connectedSsid != null) setConnect(connectedSsid);
    }

    public WifiListItemView[] getWifiListItemViews() {
        return itemViews;
    }

    /**
     * Both indices must lie in 0..4. moveSelectionUp on row 0 or moveSelectionDown on row 4 would
     * index past the array, so callers must keep the bounds.
     */
    public void moveSelection(int fromRow, int toRow) {
        itemViews[fromRow].setSelected(false);
        itemViews[toRow].setSelected(true);
    }

    public void moveSelectionUp(int row) {
        moveSelection(row, row - 1);
    }

    public void moveSelectionDown(int row) {
        moveSelection(row, row + 1);
    }

    /**
     * The right side: the name, its security from the capabilities, and the state text for the
     * network that is connected, connecting or failed (statusRes 0: none).
     */
    public void showScanResultInfo(ScanResult result, String connectedSsid, String connectingSsid,
                                   String failedSsid, int statusRes) {
        if (result == null) return;
        infoNameView.setText(result.SSID);
        // Security type 1 shows an empty line; any other type shows the raw capabilities text.
        infoSecurityView.setText(WifiHelper.getSecurityType(String.valueOf(result.capabilities)) == 1
                ? "" : result.capabilities);
        String ssid = result.SSID;
        // The connected state wins over connecting or failed. The given status text is shown only
        // when statusRes is non-zero and the SSID matches one of the other two.
        if (ssid.equals(connectedSsid)) {
            infoStatusView.setText(R.string.wifi_connected_text);
        } else if (statusRes != 0 && (ssid.equals(connectingSsid) || ssid.equals(failedSsid))) {
            infoStatusView.setText(statusRes);
        } else {
            infoStatusView.setText(null);
        }
    }

    public void showConnectingStatus(String ssid, int textRes) {
        showRowStatus(ssid, textRes);
    }

    public void showDisconnectStatus(String ssid, int textRes) {
        showRowStatus(ssid, textRes);
    }

    private void showRowStatus(String ssid, int textRes) {
        // Every row whose SSID matches is marked, and the info column shows the same text
        // whichever network it is describing.
        for (WifiListItemView item : itemViews) {
            ScanResult result = (ScanResult) item.getTag();
            if (result != null && result.SSID.equals(ssid)) {
                item.setStatus(getResources().getString(textRes));
            }
        }
        infoStatusView.setText(textRes);
    }

    /**
     * Clears every row and the info line, including a connected mark set by setConnect.
     */
    public void clearStatus() {
        for (WifiListItemView item : itemViews) {
            item.setStatus(null);
        }
        infoStatusView.setText(null);
    }

    public void setConnect(String ssid) {
        connectedSsid = ssid;
        // Only matching rows are marked; a previously marked row keeps its text until it is
        // cleared or refilled.
        for (WifiListItemView item : itemViews) {
            ScanResult result = (ScanResult) item.getTag();
            if (result != null && result.SSID.equals(ssid)) {
                item.setStatus(getResources().getString(R.string.wifi_connected_text));
            }
        }
    }
}
