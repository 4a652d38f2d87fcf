package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

/**
 * Shows the info of a loaded track, and remembers the uri of a track that failed with error -3 or -1.
 */
final class TrackLoadListener implements ItemDataLoader.LoadCallback {

    final Audio480752 owner;
    final AudioItem item;

    TrackLoadListener(Audio480752 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata itemData){
        owner.showTrackInfo(item, itemData);
    }

    @Override
    public final void onError(String trackuri, int error){
        // Only error codes -3 and -1 record the uri in lastBadHtml; every other code is ignored.
        if( (error == -3) || (error == -1) ){
            owner.lastBadHtml = trackuri;
        }
    }

}
