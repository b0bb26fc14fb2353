/*
 * Adapts the platform MediaPlayer to IMediaPlayer listeners. Each IMediaPlayer listener is wrapped
 * in a MediaPlayer listener that forwards the prepared or completion event with this player as the
 * argument.
 */
package com.weibo.lib.render.video.player;

import android.media.MediaPlayer;

/**
 * MediaPlayer that reports its prepared and completion callbacks through IMediaPlayer listeners
 */
public class ListenableMediaPlayer extends MediaPlayer implements IMediaPlayer {

    @Override
    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        // The cast selects the platform overload of setOnPreparedListener; without it the lambda
        // would match both overloads.
        setOnPreparedListener((MediaPlayer.OnPreparedListener) mp -> dispatchPrepared(listener, mp));
    }

    private void dispatchPrepared(IMediaPlayer.OnPreparedListener listener, MediaPlayer mp) {
        // The platform's player argument is dropped, so listeners always receive this object typed
        // as IMediaPlayer.
        listener.onPrepared(this);
    }

    @Override
    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        // Completion is wrapped the same way as preparation, with the cast picking the platform
        // overload.
        setOnCompletionListener((MediaPlayer.OnCompletionListener) mp -> dispatchCompletion(listener, mp));
    }

    private void dispatchCompletion(IMediaPlayer.OnCompletionListener listener, MediaPlayer mp) {
        listener.onCompletion(this);
    }
}
