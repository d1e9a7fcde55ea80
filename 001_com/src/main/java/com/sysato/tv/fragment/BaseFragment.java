/*
 * Base fragment that keeps the host activity from either onAttach overload and clears it on
 * detach. release is an empty hook that subclasses override.
 */
package com.sysato.tv.fragment;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    OnPlayStatusListener listener;
    protected Activity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    public void release(){

    }

    /**
     * Subclasses require the host activity to implement this and cast it in onAttach.
     */
    public interface OnPlayStatusListener {
        void onPlayUrl(String url);
    }
}
