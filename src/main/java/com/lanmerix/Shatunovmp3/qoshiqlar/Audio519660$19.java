package com.lanmerix.Shatunovmp3.qoshiqlar;

import android.widget.Toast;

final class Audio519660$19 implements Runnable {
    final Audio519660 audio;

    Audio519660$19(Audio519660 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        // Only dialog 3 is closed and a long toast shown. The info fields and infoReady are left
        // untouched.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
