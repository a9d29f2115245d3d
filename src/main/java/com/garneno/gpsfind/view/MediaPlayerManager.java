/*
 * Plays one sound file at a time through a single static MediaPlayer shared by all callers.
 * playSound creates the player on first use and otherwise resets it, so starting a new file stops
 * whatever was playing. pause and resume toggle isPause. release frees the player, so the next
 * playSound builds a new one with a fresh error listener.
 */
package com.garneno.gpsfind.view;

import android.media.AudioManager;
import android.media.MediaPlayer;

public class MediaPlayerManager {
    private static MediaPlayer mMediaPlayer;
    private static boolean isPause;
    // 播放
    public static void playSound(String filePath, MediaPlayer.OnCompletionListener onCompletionListener) {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mMediaPlayer.reset();
                    return false;
                }
            });
        } else {
            mMediaPlayer.reset();
        }
        try {
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnCompletionListener(onCompletionListener);
            mMediaPlayer.setDataSource(filePath);
            // prepare blocks until the file is ready. Any exception from these steps is caught and
            // dropped, so a file that cannot be read simply does not play, with no error reported.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception e) {
        }
    }

    // 暂停播放
    public static void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            isPause = true;
        }
    }

    // 重新播放
    public static void resume() {
        if (mMediaPlayer != null && isPause) {
            mMediaPlayer.start();
            isPause = false;
        }
    }

    // 释放
    public static void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
