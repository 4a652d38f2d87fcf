/*
 * Fills the info fields of Audio481094 for one captured AudioItem once track info arrives, then
 * replaces dialog 3 with dialog 2. Title and description always come from the item, the tag fields
 * from trackInfo when present.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

final class Audio481094$17 implements InfoListener {
    final Audio481094 audio;
    final AudioItem item;

    Audio481094$17(Audio481094 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.closeStreamMediaPlayer();
        this.audio.infoTitle = this.item.title;
        // With a null trackInfo, artist, album and year become empty strings, so values from an
        // earlier track are not shown.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoYear = trackInfo.year;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        // The comment field is always cleared, as trackInfo supplies no value for it here.
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        this.audio.touch();
        // infoLoaded is set only after every field is filled and touch has run, just before dialog
        // 2 is shown.
        this.audio.infoLoaded = true;
        this.audio.hideMenus();
        this.audio.showDialog(2);
    }
}
