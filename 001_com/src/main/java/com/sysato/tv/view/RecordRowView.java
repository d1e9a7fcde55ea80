/*
 * Binds up to six records of one kind (watch history, favourite or download) to the inherited
 * poster item views. It sets each poster's tag, title, click listener, image, visibility and
 * selection, and hides the unused slots. RecordPageView feeds it one row at a time and supplies
 * the listener for each kind.
 */
package com.sysato.tv.view;

import android.content.Context;
import android.view.View;

import com.sysato.db.VideoDb.DownloadInfo;
import com.sysato.db.VideoDb.FavoriteVideo;
import com.sysato.db.VideoDb.WatchHistory;
import com.sysato.download.task.DownloadManager;
import com.sysato.tv.view.item.PosterItemView;
import com.sysato.tvbox.R;

import java.util.List;

public class RecordRowView extends ItemLineBase {
    private OnClickListener recordClickListener;

    public void setDownloadCLickListener(OnClickListener downloadClickListener) {
        this.downloadClickListener = downloadClickListener;
    }

    private OnClickListener downloadClickListener;

    public void setFavouriteCLickListener(OnClickListener favouriteClickListener) {
        this.favouriteClickListener = favouriteClickListener;
    }

    private OnClickListener favouriteClickListener;

    public RecordRowView(Context context) {
        super(context);
    }

    /**
     * A negative position gives the finished text. Otherwise milliseconds become whole minutes,
     * split into hours and minutes, with one added to the minutes: 150000 ms gives 2 minutes,
     * shown as 3, and 3600000 ms gives 1 hour 1 minute.
     */
    private String formatDuration(int duration) {
        String str = "";
        if (duration < 0) {

            str = this.context.getString(R.string.play_history_over);
        } else {
            duration = (duration / (1000 * 60));
            int hours = duration / 60;
            int minutes = duration % 60 + 1;
            if (hours > 0) {
                str = this.context.getString(R.string.play_history_hour_min, hours, minutes);
            } else {
                str = this.context.getString(R.string.play_history_min, minutes);
            }
        }
        return str;
    }

    @Override
    public void setData(List data) {
        // At most six items are shown; further items in the list are ignored.
        visibleCount = data.size() >= 6 ? 6 : data.size();

        for (int i = 0; i < 6; i++) {
            PosterItemView v = itemViews[i];

            if (i <= visibleCount - 1) {
                String oldImageUrl = "";
                String newImageUrl = "";
                Object item = data.get(i);
                // The previous record in this slot is read before its tag is replaced, so that its
                // image URL can be compared with the new one.
                Object oldItem = v.getTag();

                if (item instanceof WatchHistory) {


                    WatchHistory h = (WatchHistory) item;


                    if (h == null) {
                        continue;
                    }

                    v.setTag(h);
                    if (oldItem != null) {
                        oldImageUrl = ((WatchHistory) oldItem).imageUrl;
                    }


                    newImageUrl = h.imageUrl;
                    // A watch record's title gets its formatted last position appended.
                    v.setTitle(h.showTitle + formatDuration(h.lastPosition));

                    v.setOnClickListener(recordClickListener);

                } else if (item instanceof FavoriteVideo) {
                    FavoriteVideo h = (FavoriteVideo) item;

                    if (h == null) {
                        continue;
                    }

                    v.setTag(h);

                    if (oldItem != null) {
                        oldImageUrl = ((FavoriteVideo) oldItem).imageUrl;
                    }

                    newImageUrl = h.imageUrl;
                    v.setTitle(h.title);

                    v.setOnClickListener(favouriteClickListener);

                } else if (item instanceof DownloadInfo) {
                    DownloadInfo h = (DownloadInfo) item;
                    if (h == null) {
                        continue;
                    }

                    v.setTag(h);

                    if (oldItem != null) {
                        oldImageUrl = ((DownloadInfo) oldItem).imageUrl;
                    }

                    newImageUrl = h.imageUrl;
                    // A download passes its title together with the progress text from
                    // DownloadManager.
                    v.setTitle(new String[]{h.title, DownloadManager.getProgressText(context, h)});

                    v.setOnClickListener(downloadClickListener);

                }

                // The image is set only when the URL changed, so rebinding the same record leaves
                // it alone.
                if (!oldImageUrl.equals(newImageUrl)) {
                    v.setBgUrl(newImageUrl);
                }

                v.setVisibility(VISIBLE);

                // Selection follows the row's selectedIndex and focused state, and setSelected is
                // called only when the state actually changes.
                if (i == selectedIndex && focused) {
                    if (!v.isSelected()) {
                        v.setSelected(true);
                    }
                } else {
                    if (v.isSelected()) {
                        v.setSelected(false);
                    }
                }
            } else {
                // Clearing the tag makes the next bind of this slot treat its image as new.
                v.setTag(null);
                v.setVisibility(GONE);

            }


        }
    }


    public void setRecordCLickListener(View.OnClickListener listener) {
        recordClickListener = listener;
    }
}
