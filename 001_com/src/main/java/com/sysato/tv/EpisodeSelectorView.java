/*
 * A TV-remote option panel in which the user picks an episode, then a source, then a definition,
 * and the panel marks episodes that already have a local download. The integer focusedColumn
 * drives everything: 0 is episodes, 1 is sources, 2 is definitions, and 3 is the decoding list.
 * Key presses and list callbacks move focus between these columns through advance and goBack, and
 * each step is reported to the inherited listener. Download state comes from VideoDao, both as a
 * per-episode map and as the single downloadInfo of the current episode. The definition column
 * stays disabled until updateSite supplies a non-null VideoSite.
 */
package com.sysato.tv;

import android.content.Context;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sysato.db.VideoDb.DownloadInfo;
import com.sysato.db.VideoDb.VideoDao;
import com.sysato.tv.models.api.video.VideoInfo;
import com.sysato.tv.models.api.video.VideoSite;
import com.sysato.tvbox.R;

public class EpisodeSelectorView extends PlayerOptionPanel {

    /**
     * Download records keyed by episode id when the video has an episode list, otherwise by
     * episode position. This map is loaded only for videos with at least one episode.
     */
    private SparseArray<DownloadInfo> downloadInfos;

    public EpisodeSelectorView(Context context, VideoInfo videoInfo, int episodeIndex) {
        super(context, false);
        this.videoSite = null;
        this.sourceIndex = 0;
        this.sourceAdapter = new SourceAdapter(context);
        this.sourceAdapter.setSelectable(false);
        this.sourceAdapter.setMode(4);
        this.sourceList.setOptionAdapter(this.sourceAdapter);
        this.definitionIndex = 0;
        this.definitionAdapter = new PlayerOptionPanel.DefinitionAdapter(context);
        this.definitionAdapter.setItemsEnabled(false);
        this.definitionAdapter.setSelectable(false);
        this.definitionList.setOptionAdapter(this.definitionAdapter);
        this.videoInfo = videoInfo;
        this.episodeIndex = episodeIndex;
        // A video with episodes starts with focus on the episode column. A video without episodes
        // has no episode adapter, starts directly on the source column (1), and uses its first
        // download record instead of the map.
        if (videoInfo.episodesCount >= 1) {
            this.episodeAdapter = new DownloadEpisodeAdapter(context);
            this.episodeAdapter.setFocused(true);
            this.episodeAdapter.setSelectedIndex(this.episodeIndex);
            this.episodeAdapter.setSelectable(false);
            this.episodeList.setOptionAdapter(this.episodeAdapter);
            this.focusedColumn = 0;
            this.downloadInfos = VideoDao.getDownloadsByVideo(videoInfo.id);
        } else {
            this.episodeAdapter = null;
            this.sourceAdapter.setFocused(true);
            this.focusedColumn = 1;
            this.downloadInfo = VideoDao.getFirstDownload(videoInfo.id);
        }
        this.requestLayout();
    }

    /**
     * Moves focus one column to the left. From definitions it returns to sources. From sources it
     * returns to episodes only when an episode column exists; it clears downloadInfo and disables
     * definitions again, because a new episode must be confirmed first. In every other case, such
     * as column 0 or column 1 without episodes, it closes the panel.
     */
    private void goBack() {
        if (this.focusedColumn == 2) {
            this.focusedColumn = 1;
            this.sourceAdapter.setFocused(true);
            this.sourceAdapter.setSelectable(false);
            this.definitionAdapter.setFocused(false);
            this.definitionAdapter.setSelectable(false);
            this.definitionAdapter.notifyDataSetChanged();
        } else if (this.focusedColumn == 1 && this.episodeAdapter != null) {
            this.focusedColumn = 0;
            this.downloadInfo = null;
            this.episodeAdapter.setFocused(true);
            this.episodeAdapter.setSelectable(false);
            this.sourceAdapter.setFocused(false);
            this.sourceAdapter.setSelectable(false);
            this.definitionAdapter.setItemsEnabled(false);
        } else {
            this.dismiss();
        }
    }

    /**
     * Confirms the item selected in the focused column and moves focus right. At column 0 it
     * commits the episode, looks up its download, and moves to sources. At column 1 without site
     * data it only reports the click and stays put. With site data it moves to definitions, reset
     * to entry 0. At column 2 it reports the chosen definition value and keeps focus there.
     */
    private void advance() {
        if (this.focusedColumn == 0) {
            this.episodeIndex = this.episodeAdapter.selectedIndex;
            this.episodeAdapter.setFocused(false);
            this.episodeAdapter.setSelectable(true);
            this.episodeAdapter.setHighlightIndex(this.episodeIndex);
            if (this.listener != null) {
                this.listener.onEpisodeClicked(this.episodeIndex);
            }
            // Uses the same key scheme as the map: the episode id when videoInfo.episodes exists,
            // otherwise the position. For example, position 2 reads key episodes[2].id in the
            // first case and key 2 in the second.
            this.downloadInfo = this.videoInfo.episodes != null ? this.downloadInfos.get(this.videoInfo.episodes[this.episodeIndex].id) : this.downloadInfos.get(this.episodeIndex);
            this.focusedColumn = 1;
            this.sourceAdapter.setFocused(true);
            this.sourceAdapter.setSelectable(false);
            // Re-applies the current selection so that the source column shows it as focused after
            // leaving the episode column.
            this.sourceAdapter.setSelectedIndex(this.sourceAdapter.selectedIndex);
            this.sourceAdapter.notifyDataSetChanged();
            // Definitions are enabled here only if updateSite has already delivered a site.
            // Otherwise updateSite enables them later, while focus is still on column 1.
            if (this.videoSite != null) {
                this.definitionAdapter.setItemsEnabled(true);
            }
            if (this.listener != null) {
                this.listener.onSourceFocused(this.sourceAdapter.selectedIndex);
            }
        } else if (this.focusedColumn == 1) {
            if (this.videoSite == null) {
                if (this.listener != null) {
                    this.listener.onSourceClicked(this.sourceAdapter.selectedIndex);
                }
                return;
            }
            // Entering the definition column resets it to the first definition, whichever
            // definition was highlighted before.
            this.focusedColumn = 2;
            this.sourceIndex = this.sourceAdapter.selectedIndex;
            this.sourceAdapter.setHighlightIndex(this.sourceIndex);
            this.sourceAdapter.setFocused(false);
            this.sourceAdapter.setSelectable(true);
            this.definitionIndex = 0;
            this.definitionAdapter.setHighlightIndex(this.definitionIndex);
            this.definitionAdapter.setSelectedIndex(this.definitionIndex);
            this.definitionAdapter.setFocused(true);
            this.definitionAdapter.setSelectable(false);
            this.definitionAdapter.setItemsEnabled(true);
            if (this.listener != null) {
                this.listener.onSourceClicked(this.sourceIndex);
            }
        } else if (this.focusedColumn == 2) {
            this.definitionIndex = this.definitionAdapter.selectedIndex;
            this.definitionAdapter.setHighlightIndex(this.definitionIndex);
            this.definitionAdapter.setFocused(true);
            this.definitionAdapter.setSelectable(true);
            if (this.listener != null) {
                this.listener.onDefinitionClicked(this.definitionAdapter.getSelectedValue());
            }
        }
    }

    @Override
    protected void onEntered() {
        if (this.episodeAdapter != null && this.listener != null) {
            this.listener.onEpisodeFocused(this.episodeIndex);
        }
    }

    /**
     * Reloads download records from VideoDao after a download changes, then redraws every column
     * so that the local-download suffix and the download state are current. For videos with
     * episodes, the caller's episodeIndex picks the single downloadInfo, while the map is
     * refreshed as a whole.
     */
    public void refreshDownloadState(int episodeIndex) {
        if (this.videoInfo.episodesCount >= 1) {
            this.downloadInfos = VideoDao.getDownloadsByVideo(this.videoInfo.id);
            this.downloadInfo = VideoDao.getDownload(this.videoInfo.id, episodeIndex);
        } else {
            this.downloadInfo = VideoDao.getFirstDownload(this.videoInfo.id);
        }
        if (this.episodeAdapter != null) {
            this.episodeAdapter.notifyDataSetChanged();
        }
        this.sourceAdapter.notifyDataSetChanged();
        this.definitionAdapter.notifyDataSetChanged();
    }

    public boolean hasSiteData() {
        return videoSite != null;
    }

    /**
     * Installs the site data fetched for the current episode. It first copies the adapter's
     * selection into episodeIndex and refreshes downloadInfo, so that both match the episode the
     * site belongs to. The source index is then reset to 0, and mode switches what the source
     * adapter shows. Passing null for videoSite leaves definitions unreachable.
     */
    public void updateSite(int mode, VideoSite videoSite) {
        if (this.episodeAdapter != null) {
            this.episodeIndex = this.episodeAdapter.selectedIndex;
            this.downloadInfo = this.videoInfo.episodes != null ? this.downloadInfos.get(this.videoInfo.episodes[this.episodeIndex].id) : this.downloadInfos.get(this.episodeIndex);
        }
        this.videoSite = videoSite;
        this.sourceIndex = 0;
        this.sourceAdapter.setMode(mode);
        // Definitions are enabled only while the user is on the source column. On the episode
        // column they are enabled later, by advance.
        if (this.focusedColumn == 1 && videoSite != null) {
            this.definitionAdapter.setItemsEnabled(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Without a parent view the panel is not shown, so the key is left for other handlers.
        if (this.parentView == null) {
            return false;
        }
        switch (keyCode) {
            // Keys not matched below, such as up and down, go to the list of the focused column.
            // Column 3 or any other value consumes the key without forwarding it.
            default:
                OptionListView list;
                if (this.focusedColumn == 0) {
                    // Any such key on the episode column drops the current site data and redraws
                    // sources. The site must then be supplied again through updateSite before
                    // advance will open definitions.
                    this.videoSite = null;
                    this.sourceAdapter.notifyDataSetChanged();
                    list = this.episodeList;
                } else if (this.focusedColumn == 1) {
                    list = this.sourceList;
                } else if (this.focusedColumn == 2) {
                    list = this.definitionList;
                } else {
                    return true;
                }
                return list.onKeyDown(keyCode, keyEvent);
            case KeyEvent.KEYCODE_BACK:
                this.dismiss();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                goBack();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                advance();
                return true;
            // The menu key behaves like the left key and steps back one column instead of opening
            // a menu.
            case KeyEvent.KEYCODE_MENU:
                goBack();
                return true;
        }
    }

    /**
     * Forwards key releases to the list of the focused column, matching where onKeyDown sent the
     * press. Column 3 or any other value consumes the release.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        OptionListView list;
        if (this.parentView == null) {
            return false;
        }
        switch (this.focusedColumn) {
            case 0:
                list = this.episodeList;
                break;
            case 1:
                list = this.sourceList;
                break;
            case 2:
                list = this.definitionList;
                break;
            default:
                return true;
        }
        return list.onKeyUp(keyCode, keyEvent);
    }

    @Override
    public void onItemClick(OptionListView optionListView, int position) {
        if (this.listener != null) {
            if (optionListView == this.episodeList) {
                this.listener.onEpisodeClicked(this.episodeAdapter.selectedIndex);
                if (this.focusedColumn != 0) {
                    return;
                }
            } else if (optionListView == this.sourceList) {
                this.listener.onSourceClicked(this.sourceAdapter.selectedIndex);
                if (this.focusedColumn != 1) {
                    return;
                }
            } else if (optionListView == this.definitionList) {
                this.listener.onDefinitionClicked(this.definitionAdapter.getSelectedValue());
                if (this.focusedColumn != 2) {
                    return;
                }
            } else if (optionListView == this.decodingList) {
                // The decoding list is column 3, which advance does not handle, so a click there
                // is only reported.
                this.listener.onDecodingClicked(this.decodingAdapter.selectedIndex);
                if (this.focusedColumn != 3) {
                    return;
                }
            } else {
                return;
            }
            this.advance();
        }
    }

    @Override
    public void onItemSelected(OptionListView optionListView, int position) {
        if (this.listener != null) {
            if (optionListView == this.episodeList) {
                this.listener.onEpisodeFocused(this.episodeAdapter.selectedIndex);
                if (this.focusedColumn != 1) {
                    return;
                }
            } else if (optionListView == this.sourceList) {
                this.listener.onSourceFocused(this.sourceAdapter.selectedIndex);
                if (this.focusedColumn != 2) {
                    return;
                }
            } else if (optionListView == this.definitionList) {
                this.listener.onDefinitionFocused(this.definitionAdapter.getSelectedValue());
                if (this.focusedColumn != 3) {
                    return;
                }
            } else if (optionListView == this.decodingList) {
                this.listener.onDecodingFocused(this.decodingAdapter.selectedIndex);
                return;
            } else {
                return;
            }
            this.goBack();
        }
    }

    /**
     * Episode list items that add a local-download suffix to each title when downloadInfos holds a
     * record for that episode.
     */
    public class DownloadEpisodeAdapter extends PlayerOptionPanel.EpisodeAdapter {

        public DownloadEpisodeAdapter(Context context) {
            super(context);
        }

        /**
         * createView and getView both render through createItemView, so every display path shows
         * the suffix.
         */
        @Override
        public OptionListView.OptionItemView createView(int i, View view, ViewGroup viewGroup) {
            return this.createItemView(i, view, viewGroup);
        }

        @Override
        public TextOptionItem createItemView(int index, View convertView, ViewGroup parent) {
            TextOptionItem optionItem = super.createItemView(index, convertView, parent);
            VideoInfo.Episode episode = (VideoInfo.Episode) this.getItem(index);
            if (episode != null) {
                String titleText = episode.title;
                // Uses the episode id as the key, matching how advance looks up episodes when an
                // episode list exists.
                if (EpisodeSelectorView.this.downloadInfos.get(episode.id) != null) {
                    titleText += context.getString(R.string.download_local);
                }
                optionItem.titleView.setText(titleText);
            } else if (this.isEnabled(index)) {
                String titleText = context.getString(R.string.play_episode, String.valueOf(index + 1));
                if (EpisodeSelectorView.this.downloadInfos.get(index) != null) {
                    titleText += context.getString(R.string.download_local);
                }
                optionItem.titleView.setText(titleText);
            } else {
                optionItem.titleView.setText(R.string.episode_lost);
            }
            return optionItem;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            return this.createItemView(i, view, viewGroup);
        }
    }

}
