/*
 * Shows the info dialog for one captured AudioItem with no tag data: title and description come
 * from the item, artist, album, year and comment are cleared, and dialog 3 gives way to dialog 2.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

final class Audio481094$18 implements Runnable {
    final Audio481094 audio;
    final AudioItem item;

    Audio481094$18(Audio481094 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.closeStreamMediaPlayer();
        this.audio.hideMenus();
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        this.audio.touch();
        this.audio.infoLoaded = true;
        this.audio.showDialog(2);
    }
}
