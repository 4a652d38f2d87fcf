package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

/**
 * {@link Runnable} that shows the track info dialog for an {@link AudioItem}
 * with only the title and description of the item.
 */
final class ShowTrackInfoTask implements Runnable {

    final Audio480752 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio480752 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run(){

        owner.removeDialog(3);

        owner.closeStreamMediaPlayer();

        owner.hideMenus();

        owner.trackTitle = item.title;
        // Artist, album, year and shoutcast are cleared so values from a track shown earlier do
        // not appear in the dialog.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;

        owner.touch();
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }

}
