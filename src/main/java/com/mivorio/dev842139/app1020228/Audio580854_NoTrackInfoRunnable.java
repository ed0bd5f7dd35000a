package com.mivorio.dev842139.app1020228;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev842139.app1020228:
//            Audio580854

final class Audio580854_NoTrackInfoRunnable
    implements Runnable
{

    final Audio580854 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Audio580854_NoTrackInfoRunnable(Audio580854 audio580854)
    {
        outer = audio580854;
    }
}
