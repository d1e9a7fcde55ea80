/*
 * Package-private View subclass that adds nothing beyond a constructor taking a Context.
 */
package com.bravovio.account.utils;

import android.content.Context;
import android.view.View;

class SpacerView extends View {

    public SpacerView(Context context) {
        super(context);
    }
}
