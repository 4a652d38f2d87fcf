package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

/**
 * Holds the callback of the status-page lookup (HtmlFetchTask).
 */
interface ItemDataLoader {
    /**
     * Both methods are called on the main thread; onError, when called, comes before onLoaded.
     */
    interface LoadCallback {
        /**
         * @param metadata the page's data, or {@link TrackMetadata#empty()} after a failure
         */
        void onLoaded(TrackMetadata metadata);

        /**
         * @param url the stream URL the lookup was started with
         * @param code -1 the page could not be fetched, -2 timed out (another try may work),
         *             -3 the page is not a status page
         */
        void onError(String url, int code);
    }
}
