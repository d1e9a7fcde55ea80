package com.sysato.tv.apps;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base of the app manager's pages. The host moves a logical focus through these methods with
 * the D-pad; each returns false when the move leaves the page.
 */
public abstract class BaseAppsFragment extends Fragment {
    protected boolean focused;

    public void onFocusChanged(boolean focused) {
        this.focused = focused;
    }

    public boolean moveLeft() {
        return false;
    }

    public boolean moveRight() {
        return false;
    }

    public boolean moveUp() {
        return false;
    }

    public boolean moveDown() {
        return false;
    }

    public boolean moveUpRow() {
        return false;
    }

    public boolean moveDownRow() {
        return false;
    }

    public View getFocusedView() {
        return null;
    }

    public boolean showItemMenu() {
        return false;
    }
}
