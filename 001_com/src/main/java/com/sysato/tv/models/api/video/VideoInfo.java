/*
 * Describes one video as parsed by fastjson, plus a few fields filled outside parsing, a category
 * parser and a static listener hook. Annotated fields map to JSON keys and start from defaults
 * that remain when a key is absent: -1 for ids and counts, null for strings and arrays, false for
 * flags. notifyListener hands a VideoInfo to a single static listener if one is set and does
 * nothing otherwise. parseCategory turns a category string into the int that the unannotated
 * category field holds.
 */
package com.sysato.tv.models.api.video;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.DataModel;

import java.io.Serializable;
import java.util.Arrays;

@DataModel
@JSONType
public class VideoInfo implements Serializable {

    /**
     * Callback that receives whatever VideoInfo is passed to notifyListener.
     */
    public interface VideoInfoListener {
        void onVideoInfo(VideoInfo info);
    }

    /**
     * One static slot shared by every VideoInfo rather than one per instance; notifyListener reads
     * it and skips the call while it is null.
     */
    private static VideoInfoListener listener;

    public static void notifyListener(VideoInfo info) {
        if (listener != null) {
            listener.onVideoInfo(info);
        }
    }


    /**
     * Matches the exact, case-sensitive strings movie, tv, cartoon, variety, sport, shorts and
     * tech to 0 through 6 in that order, so "tv" returns 1 and "Movie" returns -1; because each
     * check calls equals on the literal, a null argument also falls through to -1 without
     * throwing.
     */
    public static int parseCategory(String category) {
        if ("movie".equals(category)) {
            return 0;
        }
        if ("tv".equals(category)) {
            return 1;
        }
        if ("cartoon".equals(category)) {
            return 2;
        }
        if ("variety".equals(category)) {
            return 3;
        }
        if ("sport".equals(category)) {
            return 4;
        }
        if ("shorts".equals(category)) {
            return 5;
        }
        if ("tech".equals(category)) {
            return 6;
        }
        return -1;
    }

    /**
     * Ad, Tag, PlayAddress and RecentEpisode declare no fields and no toString, so parsed
     * instances hold nothing and print as the default Object string in toString.
     */
    @JSONType
    public static class Ad implements Serializable {

    }

    @JSONType
    public static class Tag implements Serializable {

    }

    /**
     * Person has only a name and no toString, so the actors, directors and writers arrays print as
     * default object strings.
     */
    @JSONType
    public static class Person implements Serializable {
        @JSONField(name = "name")
        public String name;
    }

    @JSONType
    public static class Episode implements Serializable {
        @JSONField(name = "id")
        public int id;

        @JSONField(name = "title")
        public String title;

        @JSONField(name = "link")
        public String link;
    }

    @JSONType
    public static class PlayAddress implements Serializable {

    }

    @JSONType
    public static class RecentEpisode implements Serializable {
    }

    @JSONField(name = "youtube_id")
    public String youtubeId;

    @JSONField(name = "ad")
    public Ad adInfo;

    /**
     * Has no JSONField name, unlike the parsed fields, and toString leaves it out; it holds items
     * of the type defined in VideoRelated.
     */
    public VideoRelated.VideoRelatedItem[] relatedItems;

    /**
     * These three lack JSONField names; category starts at -1, the same value parseCategory
     * returns for an unrecognized string, so unknown and unset read alike.
     */
    public int category = -1;
    public String videoLiveCategory = null;
    public String videoLiveId = null;

    /**
     * Keeps -1 when the payload has no id key, since the constructor sets it and parsing
     * overwrites only keys it finds.
     */
    @JSONField(name = "id")
    public int id = -1;

    @JSONField(name = "type")
    public String type = null;

    @JSONField(name = "title")
    public String title = null;

    @JSONField(name = "image")
    public String image = null;

    @JSONField(name = "douban_comment_url")
    public String doubanCommentUrl = null;

    @JSONField(name = "description")
    public String description = null;

    @JSONField(name = "pubdate")
    public String pubdate = null;

    @JSONField(name = "year")
    public String year = null;

    @JSONField(name = "play_count")
    public int playCount = 0;

    @JSONField(name = "avg_score")
    public float avgScore = 0.0F;

    @JSONField(name = "duration")
    public int duration = 0;

    /*
     * 国家/地区
     */
    @JSONField(name = "area")
    public String area;

    @JSONField(name = "language")
    public String language = null;

    @JSONField(name = "tags")
    public Tag[] tags = null;

    /*
     * 导演
     */
    @JSONField(name = "directors")
    public Person[] directors = null;

    /*
     * 编剧
     */
    @JSONField(name = "writers")
    public Person[] writers = null;

    /*
     * 演员
     */
    @JSONField(name = "actors")
    public Person[] actors = null;

    /**
     * Defaults to -1 rather than 0, so an absent count can be told apart from an explicit zero
     * episodes.
     */
    @JSONField(name = "episodes_count")
    public int episodesCount = -1;

    // 更新至X集
    @JSONField(name = "recent_episode")
    public RecentEpisode recentEpisode;

    // 每集的内容
    @JSONField(name = "episodes")
    public Episode[] episodes = null;

    // 少集
    @JSONField(name = "lost_episodes")
    public int[] lostEpisodes = null;



    @JSONField(name = "is_youtube")
    public boolean youtube = false;

    @JSONField(name = "play_addresses")
    public PlayAddress[] playAddresses = null;

    @JSONField(name = "is_following")
    public boolean following = false;

    @JSONField(name = "is_pccw_exclusive")
    public boolean pccwExclusive = false;

    @JSONField(name = "is_manga_video")
    public boolean mangaVideo = false;

    /**
     * Keeps -1 unless the JSON supplies it, independent of the mangaVideo flag; nothing here
     * checks that the two agree.
     */
    @JSONField(name = "manga_video_id")
    public int mangaVideoId = -1;

    @JSONField(name = "play_url")
    public String playUrl = null;

    @JSONField(name = "detail_url")
    public String detailUrl = null;

    @JSONField(name = "is_vip_movie")
    public boolean vipMovie = false;

    @JSONField(name = "vip_bg_image")
    public String vipBgImage = null;

    @JSONField(name = "is_special_video")
    public boolean specialVideo = false;

    @JSONField(name = "live_url")
    public String liveUrl;

    @JSONField(name = "live_description")
    public String liveDescription;

    @JSONField(name = "inner_type")
    public int innerType = -1;

    @JSONField(name = "link")
    public String link = null;

    @Override
    public String toString() {
        // Labels use m-prefixed names rather than the JSON keys, and Arrays.toString prints "null"
        // for an absent array instead of throwing.
        return "VideoInfo{" +
                "mId=" + id +
                ", mCategory=" + category +
                ", mVideoLiveCategory=" + videoLiveCategory +
                ", mVideoLiveId=" + videoLiveId +
                ", mType='" + type + '\'' +
                ", mEpisodeNum=" + episodesCount +
                ", mRecentEpisodes=" + recentEpisode +
                ", mEpisodes=" + Arrays.toString(episodes) +
                ", mPublicDate='" + pubdate + '\'' +
                ", mYear='" + year + '\'' +
                ", mPlayCount=" + playCount +
                ", mScore=" + avgScore +
                ", mDuration=" + duration +
                ", mArea='" + area + '\'' +
                ", mLanguage='" + language + '\'' +
                ", mImage='" + image + '\'' +
                ", mTitle='" + title + '\'' +
                ", mDescription='" + description + '\'' +
                ", mCommentUrl='" + doubanCommentUrl + '\'' +
                ", mActors=" + Arrays.toString(actors) +
                ", mDirectors=" + Arrays.toString(directors) +
                ", mWriters=" + Arrays.toString(writers) +
                ", mTags=" + Arrays.toString(tags) +
                ", mLostEpisodes=" + Arrays.toString(lostEpisodes) +
                ", mAddresses=" + Arrays.toString(playAddresses) +
                ", isFollowing=" + following +
                ", isPccwExclusive=" + pccwExclusive +
                ", isMangaVideo=" + mangaVideo +
                ", mMangaVideoId=" + mangaVideoId +
                ", mPlayUrl='" + playUrl + '\'' +
                ", mDetailUrl='" + detailUrl + '\'' +
                ", mAd=" + adInfo +
                ", mLiveUrl = " + liveUrl +
                ", mLiveDescription = " + liveDescription +
                ", mInnerType = " + innerType +
                ", mLink = " + link +
                '}';
    }
}
