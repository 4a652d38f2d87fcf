package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups. A subclass hands its result on only in onPostExecute, so a
 * task stopped with cancel(true) calls nobody back. Params are Object, so a call through the raw
 * type (which passes an Object[]) works as well as execute(String[]) or execute(fd).
 */
abstract class TrackInfoTask<R> extends AsyncTask<Object, Void, R> {
}
