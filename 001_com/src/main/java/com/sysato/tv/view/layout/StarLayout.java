package com.sysato.tv.view.layout;

import android.content.Context;
import android.view.View;

/**
 * The stars screen: the paged grid screen under the names StarActivity uses.
 */
public class StarLayout extends LiveRoomLayout {
    public View backView;

    public StarLayout(Context context) {
        super(context);
        backView = backButton;
    }

    public void resume() {
        onActivityResume();
    }
}
