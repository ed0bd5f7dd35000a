package com.mivorio.dev842139.app1020228;

// Referenced classes of package com.mivorio.dev842139.app1020228:
//            Audio580854, AudioItem, TrackInfo

final class Audio580854_LocalTrackInfoCallback implements TrackInfoCallback
{
    final Audio580854 outer;
    final AudioItem track;

    Audio580854_LocalTrackInfoCallback(Audio580854 audio580854, AudioItem audioitem)
    {
        outer = audio580854;
        track = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the new fields, so the two never show
        // together.
        outer.removeDialog(3);
        outer.clearPendingTrackInfo();
        outer.trackInfoTitle = track.title;
        // A null result still opens the dialog, with title and description from the track and
        // empty remaining fields.
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoGenre = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoDescription = track.description;
        outer.applyTrackInfoFields();
        outer.trackInfoAvailable = true;
        // Called after trackInfoAvailable is set, as in the Runnable fallback.
        outer.updateDisplayedInfo();
        outer.showDialog(2);
    }
}
