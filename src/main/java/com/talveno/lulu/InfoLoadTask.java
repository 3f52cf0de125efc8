package com.talveno.lulu;

import android.os.AsyncTask;

/** A background lookup of a track's info for the track-info dialog; the screen cancels it. */
abstract class InfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
