/*
 * Shows a FeedbackView inside a dialog and forwards D-pad, Enter and Menu keys to it. When an item
 * is chosen, it sends a feedback status for the given video and closes at once. The server's reply
 * later shows a success or failure toast.
 */
package com.sysato.tv.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.Toast;

import com.sysato.db.VideoDb.WatchHistory;
import com.sysato.tv.models.api.FeedbackResult;
import com.sysato.tv.network.TvApi;
import com.sysato.tv.view.FeedbackView;
import com.sysato.tv.view.ItemActionListener;
import com.sysato.tvbox.R;
import com.bravovio.web.WebCallback;
import com.bravovio.web.WebResponse;

public class FeedbackDialog extends Dialog implements ItemActionListener {

	FeedbackView feedbackView;
	private Context context;
	private WatchHistory videoInfo;

	public FeedbackDialog(Context context, WatchHistory videoInfo) {
		super(context, R.style.dialog);
		this.context = context;
		this.videoInfo = videoInfo;
		feedbackView = new FeedbackView(context);
		feedbackView.setListener(this);
		this.setContentView(feedbackView);
	}

	@Override
	public void onSelect(int type) {
		// map the selected item to the status code sent with the feedback
		int status = type;
		// Types 1, 2, 4 and 8 map to statuses 1, 2, 3 and 100; any other type is sent unchanged,
		// so 16 stays 16.
		switch (type) {
		case 1:
			status = 1;
			break;

		case 4:
			status = 3;
			break;

		case 2:
			status = 2;
			break;

		case 8:
			status = 100;
			break;
		}
		// videoInfo must not be null. The dialog closes without waiting for the reply.
		TvApi.sendFeedback(status, videoInfo.videoId, feedbackCallback);
		dismiss();
	}

	private WebCallback feedbackCallback = new WebCallback() {

		@Override
		public void onResponse(WebResponse response) {
			if (response == null || response.data == null
					|| !(response.data instanceof FeedbackResult)) {
				return;
			}
			FeedbackResult result = (FeedbackResult) response.data;
			// status must be non-null here, or equals throws NullPointerException.
			if (result.status.equals("success")) {
				// Uses the stored context, because the dialog may already be dismissed by the time
				// the reply arrives.
				Toast.makeText(context, "反馈成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "反馈失败", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public void onConfirm() {
		dismiss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Each key listed below returns true. Any other key returns false, so Dialog's default
		// handling applies to it.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				dismiss();
				return true;

			case KeyEvent.KEYCODE_DPAD_LEFT:
				feedbackView.KeyLeft();
				return true;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				feedbackView.KeyRight();
				return true;

			case KeyEvent.KEYCODE_DPAD_UP:
				feedbackView.KeyTop();
				return true;

			case KeyEvent.KEYCODE_DPAD_DOWN:
				feedbackView.KeyBottom();
				return true;

			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				feedbackView.confirmSelection();
				return true;

			case KeyEvent.KEYCODE_MENU:
				feedbackView.KeyMenu();
				return true;
			}
		}
		return false;
	}
}
