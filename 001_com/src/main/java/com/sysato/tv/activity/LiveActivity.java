/*
 * Full-screen host for one live playback fragment. onCreate builds the layout in code, reads
 * live_action, picks YoutubeFragment or LivePlayerFragment and adds it. The fragment reports
 * loading through liveEventListener, which switches to the UI thread, and play URLs arrive through
 * onPlayUrl. Back releases the fragment before finishing.
 */
package com.sysato.tv.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sysato.tv.action.ActionParser;
import com.sysato.tv.action.YoutubeAction;
import com.sysato.tv.fragment.BaseFragment;
import com.sysato.tv.fragment.LivePlayerFragment;
import com.sysato.tv.fragment.YoutubeFragment;

/**
 * Plays a live stream or a YouTube live action (extra live_action) in a full-screen fragment,
 * with a centred loading text.
 */
public class LiveActivity extends FragmentActivity implements BaseFragment.OnPlayStatusListener {

    /**
     * Loading state reported by the live fragments.
     */
    public interface LiveEventListener {
        void onLoading(String text);

        void onLoadingFinished();
    }

    private BaseFragment fragment;
    private TextView loadingView;

    /**
     * Both callbacks post to runOnUiThread before touching loadingView, so fragments may call them
     * from any thread.
     */
    private final LiveEventListener liveEventListener = new LiveEventListener() {
        @Override
        public void onLoading(final String text) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading(text);
                }
            });
        }

        @Override
        public void onLoadingFinished() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingView.setVisibility(View.GONE);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        FrameLayout container = new FrameLayout(this);
        // The container needs an id because the fragment transaction adds the fragment by view id.
        container.setId(View.generateViewId());
        root.addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        loadingView = new TextView(this);
        loadingView.setTextColor(Color.WHITE);
        loadingView.setVisibility(View.GONE);
        root.addView(loadingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        String action = getIntent().getStringExtra("live_action");
        // An empty or missing action finishes the activity before any fragment is added, so
        // fragment stays null.
        if (TextUtils.isEmpty(action)) {
            finish();
            return;
        }
        // The live_type extra "youtube" wins; otherwise the action is parsed and a YoutubeAction
        // selects the YouTube fragment. Any other result, including null, goes to the live player.
        if ("youtube".equals(getIntent().getStringExtra("live_type"))
                || ActionParser.parse(action) instanceof YoutubeAction) {
            fragment = YoutubeFragment.newInstance(action, liveEventListener);
        } else {
            fragment = LivePlayerFragment.newInstance(action, liveEventListener);
        }
        getSupportFragmentManager().beginTransaction()
                .add(container.getId(), fragment)
                .commit();
    }

    private void showLoading(String text) {
        loadingView.setText(text);
        // Empty text hides the view, so showLoading("") has the same effect as onLoadingFinished.
        loadingView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPlayUrl(String url) {
        // The URL being played is shown as the loading text.
        showLoading(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here: release is called on the fragment before finish, and every other
        // key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fragment != null) {
                fragment.release();
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
