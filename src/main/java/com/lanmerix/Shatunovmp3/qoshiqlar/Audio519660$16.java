package com.lanmerix.Shatunovmp3.qoshiqlar;

final class Audio519660$16 implements PlaylistFetcher.Listener {
    final Audio519660 audio;
    final AudioItem item;

    Audio519660$16(Audio519660 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onPlaylistLoaded(RemotePlaylist playlist) {
        audio.onRemotePlaylistLoaded(this.item, playlist);
    }

    @Override
    public void onLoadError(String url, int reason) {
        // Only reasons -3 and -1 record the failed URL. All other load errors are ignored here.
        if(reason != -3 && reason != -1)
            return;

        audio.failedUrl = url;
    }
}
