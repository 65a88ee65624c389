package com.lanmerix.Shatunovmp3.qoshiqlar;

final class Audio519660$18 implements Runnable {
    final Audio519660 audio;
    final AudioItem item;

    Audio519660$18(Audio519660 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        // Same fields as a null track info in the callback, except that refreshControls() runs
        // here before infoReady is set.
        audio.removeDialog(3);
        audio.stopInfoLookup();
        audio.refreshControls();
        audio.infoTitle = this.item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoUrl = this.item.url;
        audio.updateInfo();
        audio.infoReady = true;
        audio.showDialog(2);
    }
}
