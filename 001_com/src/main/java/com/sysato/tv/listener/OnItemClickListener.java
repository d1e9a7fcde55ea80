/*
 * Declares an item-click callback that carries the clicked view and its position.
 */
package com.sysato.tv.listener;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, int position);
}
