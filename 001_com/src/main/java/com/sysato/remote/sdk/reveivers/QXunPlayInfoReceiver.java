/*
 * Dynamically registered receiver that turns a play-info broadcast into a PlayInfo object and
 * hands it to the listener given at construction. Other actions are ignored, and nothing is done
 * when the listener is null.
 */
package com.sysato.remote.sdk.reveivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sysato.remote.sdk.listener.PlayInfoListener;
import com.sysato.remote.sdk.help.PlayInfo;
import com.sysato.remote.sdk.help.PlayState;

public class QXunPlayInfoReceiver extends BroadcastReceiver {

	private static final String TAG = QXunPlayInfoReceiver.class
			.getSimpleName();
	
	private PlayInfoListener listener;
	
	public QXunPlayInfoReceiver(PlayInfoListener playInfoListener){
		listener = playInfoListener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Calls equals on the action itself, so it assumes the incoming intent always has an
		// action.
		if (intent.getAction().equals(
				"com.sysato.remote.sdk.intent.action.1KXUN_PLAY_INFO")) {
			if(listener == null){
				return;
			}
			// Missing int extras read as 0 and missing string extras as null.
			int videoId = intent.getIntExtra("videoId", 0);
			String videoType = intent.getStringExtra("videoType");

			int segmentIndex = intent.getIntExtra("segmentIndex", 0);
			int segmentsCount = intent.getIntExtra("segmentsCount",0);
			int offset =intent.getIntExtra("offset",0);
			int length = intent.getIntExtra("length",0);
			int volume = intent.getIntExtra("volume",0);
			// status defaults to 1, so a broadcast without it is reported as PLAYING.
			int status = intent.getIntExtra("status",1);
			int buffered = intent.getIntExtra("buffered",0);
			boolean isHdFirst = intent.getBooleanExtra("isHdFirst",false);
			String title = intent.getStringExtra("title");

			int episodeId = intent.getIntExtra("episodeId",0);
			String imageUrl = intent.getStringExtra("imageUrl");

			// Codes 1 to 4 map to PLAYING, PAUSED, BUFFERING and STOPPED. Any other code, such as
			// 7, keeps the initial PLAYING.
			PlayState state = PlayState.PLAYING;
			switch (status) {
			case 1:
				state = PlayState.PLAYING;
				break;
			case 2:
				state = PlayState.PAUSED;
				break;
			case 3:
				state = PlayState.BUFFERING;
				break;
			case 4:
				state = PlayState.STOPPED;
				break;

			default:
				break;
			}

			PlayInfo playInfo = new PlayInfo();
			playInfo.videoId = videoId;
			playInfo.videoType = videoType;
			playInfo.segmentIndex = segmentIndex;
			// Extra keys and PlayInfo field names differ here, for segmentsCount, and below for
			// isHdFirst and title.
			playInfo.segmentCount = segmentsCount;
			playInfo.offset = offset;
			playInfo.length = length;
			playInfo.volume = volume;
			playInfo.status = state;
			playInfo.hdFirst = isHdFirst;
			playInfo.videoTitle = title;
			playInfo.buffered = buffered;

			playInfo.episodeId = episodeId;
			playInfo.imageUrl = imageUrl;
			
			listener.onPlayInfo(playInfo);
		}
	}

}
