/*
 * Plays children-mode loop channels in a full-screen LoopPlayerView. onCreate shows the loading
 * state and requests the loop list from TvApi. A valid ApiLoopModel hands its loops to the view,
 * while any other response sets a retry listener that requests the list again. Remote keys act on
 * the program list when it is shown and on channel switching otherwise. The player is paused in
 * onPause, given the loaded data again in onResume, and stopped and released in onDestroy.
 */
package com.sysato.tv;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sysato.tv.models.api.ApiLoopModel;
import com.sysato.tv.network.TvApi;
import com.sysato.tv.view.LoopPlayerView;
import com.sysato.tvbox.R;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

/**
* 描述: 儿童模式: 轮播站点
*/
public class ChildrenLoopActivity extends Activity {

    private LoopPlayerView channelView;
    private boolean loading;
    /**
     * Kept after the first successful load so that onResume can hand the same data back to the
     * view.
     */
    private ApiLoopModel.LoopData[] loopData;


    /*
     * Handle DIREND KEY EVENT
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int Action = event.getAction();
        int KeyCode = event.getKeyCode();

        if (Action == KeyEvent.ACTION_DOWN) {
            switch (KeyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    // With the program list open, Up and Down move its selection by -1 and +1;
                    // with it closed they are consumed with no effect, and Left and Right behave
                    // the other way round.
                    if (channelView.programListShown) {
                        channelView.setListPosition(-1);
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (channelView.programListShown) {
                        channelView.setListPosition(1);
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (!channelView.programListShown) {
                        channelView.previousChannel();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (!channelView.programListShown) {
                        channelView.nextChannel();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if (channelView.programListShown) {
                        channelView.playSelectedProgram();
                        return true;
                    }

                    channelView.onCenterKey();
                    return true;
                case KeyEvent.KEYCODE_MENU:
                    // Menu toggles the program list open and closed.
                    if (channelView.programListShown) {
                        channelView.setProgramListVisible(false);
                        return true;
                    }
                    channelView.setProgramListVisible(true);
                    return true;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    channelView.volumeUp();
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    channelView.volumeDown();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    return true;

                case KeyEvent.KEYCODE_BACK:
                    // Back first closes an open program list; only a second press stops playback,
                    // releases the player and closes the screen.
                    if(channelView.programListShown){
                        channelView.setProgramListVisible(false);
                        return true;
                    }
                    channelView.stopPlayback();
                    channelView.releasePlayer();
                    finish();
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    private void loadLoopData() {
        loading = true;
        TvApi.loadLoopList(new WebCallback() {
            @Override
            public void onResponse(WebResponse response) {
                loading = false;
                // A null payload, or one of another type, counts as a failure: no data is set, and
                // clicking the retry control in the view calls this method again.
                if (response.data == null || !(response.data instanceof ApiLoopModel)) {
                    channelView.setRetryGetListListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loadLoopData();
                        }
                    });
                    return;
                }
                ApiLoopModel loop = (ApiLoopModel) response.data;
                loopData = loop.loops;
                channelView.setLoopData(loopData, 1);
            }
        });
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_children_loop);
        channelView = new LoopPlayerView(this);
        channelView.showLoading();
        // The player view covers the layout set above.
        addContentView(channelView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        loadLoopData();
    }

    @Override
    protected void onPause() {
        channelView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Until a load succeeds, loopData is null and nothing is passed to the view here.
        if (loopData != null) {
            channelView.setLoopData(loopData, 1);
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Playback is stopped and the player released however the activity goes away.
        channelView.stopPlayback();
        channelView.releasePlayer();
        super.onDestroy();
    }
}
