package com.mivorio.dev842139.app1020228;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is an asset file name (inside the playlist's folder) or a URL.
 */
public class AudioItem implements Parcelable
{
    /**
     * How a track entry is played; the track-types arrays hold these names.
     */
    public enum TrackType
    {
        /** a file under the playlist's asset folder */
        ASSET,
        /** a file behind a URL, which may be downloaded */
        URL,
        /** a live stream behind a URL, never downloaded */
        LIVE_STREAM,
        /** an M3U playlist (asset or URL) that the expander turns into tracks */
        PLAYLIST;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty()
    {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isUrl()
    {
        // A live stream counts as a URL here, but isDownloadable is false for it.
        return trackType == TrackType.URL || trackType == TrackType.LIVE_STREAM;
    }

    public boolean isDownloadable()
    {
        return trackType == TrackType.URL;
    }

    public boolean isAsset()
    {
        return trackType == TrackType.ASSET;
    }

    public boolean isSameTrack(AudioItem other)
    {
        // Title and description do not count, and two null uris match.
        return other != null && trackType == other.trackType && TextUtils.equals(uri, other.uri);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b)
    {
        // False whenever the first is null, even when both are null.
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // A null type is written as a null string and read back as null. The field order here must
        // match createFromParcel.
        out.writeString(trackType == null ? null : trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String type = in.readString();
            // valueOf throws IllegalArgumentException on a name TrackType does not have.
            AudioItem item = new AudioItem(uri, title, description, type == null ? null : TrackType.valueOf(type));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
