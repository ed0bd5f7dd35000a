package com.mivorio.dev842139.app1020228;

// Referenced classes of package com.mivorio.dev842139.app1020228:
//            Audio580854, AudioItem

final class Audio580854_AssetTrackInfoFailedRunnable
    implements Runnable
{

    final Audio580854 outer;
    final AudioItem track;

    /**
     * Fallback that shows the dialog with only the track's own title and description, without
     * fetched info.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearPendingTrackInfo();
        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoComment = "";
        outer.trackInfoDescription = track.description;
        outer.applyTrackInfoFields();
        outer.trackInfoAvailable = true;
        outer.updateDisplayedInfo();
        outer.showDialog(2);
    }

    Audio580854_AssetTrackInfoFailedRunnable(Audio580854 audio580854, AudioItem audioitem)
    {
        outer = audio580854;
        track = audioitem;
    }
}
