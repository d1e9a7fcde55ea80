/*
 * Reports a new page index when the episode selection changes pages.
 */
package com.sysato.tv;

public interface TabSelectionListener {

    public void onTabSelected(int tabIndex);
}
