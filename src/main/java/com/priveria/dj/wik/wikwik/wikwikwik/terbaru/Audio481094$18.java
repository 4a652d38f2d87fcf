package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

final class Audio481094$18 implements Runnable {
    final /* synthetic */ Audio481094 audio;
    final /* synthetic */ AudioItem item;

    Audio481094$18(Audio481094 audio2, AudioItem audioItem) {
        this.audio = audio2;
        this.item = audioItem;
    } // Audio481094$18 constructor

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio481094.access$5300(this.audio);
        Audio481094.access$5500(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoPath = this.item.path;
        Audio481094.access$5100(this.audio);
        this.audio.infoLoaded = true;
        this.audio.showDialog(2);
    }
}
