package com.lanmerix.Shatunovmp3.qoshiqlar;

final class Audio519660$17 implements TrackInfoCallback {
    final Audio519660 audio;
    final AudioItem item;

    Audio519660$17(Audio519660 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed and the lookup stopped before any info fields change. A null track
        // info still opens dialog 2, with only the title and URL filled.
        audio.removeDialog(3);
        audio.stopInfoLookup();
        audio.infoTitle = this.item.title;

        if(trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }

        audio.infoComment = "";
        audio.infoUrl = this.item.url;
        audio.updateInfo();
        // infoReady becomes true after updateInfo() and before refreshControls() and showDialog(2)
        // run.
        audio.infoReady = true;
        audio.refreshControls();
        audio.showDialog(2);
    }
}
