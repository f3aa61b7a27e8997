/*
 * Plays a playlist by driving one MediaPlayer at a time. onStartCommand maps each action to
 * play(), pause, stop() or a move through the playlist. play() releases the old player, opens the
 * new track's source, broadcasts the change and prepares asynchronously; onPrepared then starts
 * playback, onCompletion asks the playlist for the next index, and onError goes to fail(). Every
 * state change passes through setState, which mirrors it into the playlist and broadcasts it.
 */
package com.rendario.tyjfjy;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: assets under the playlist folder through their file
 * descriptor, a saved copy from the download cache when there is one, other files and URLs by
 * path. Started with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions and bound by the screens
 * (ServiceBinder); it tells them of its state, track, position and errors by broadcast. Times are
 * in seconds, -1 when unknown.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.rendario.tyjfjy.audio.action.";
    private static final String BROADCAST = "com.rendario.tyjfjy.broadcast.";
    private static final String EXTRA = "com.rendario.tyjfjy.extra.";

    /** Where the next prepared track starts, when autoPlay resumes it; reset once used. */
    public int startPosition;
    /**
     * Only decides whether onPrepared applies startPosition; a prepared track starts playing
     * either way.
     */
    private boolean autoPlay = true;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * True only from onPrepared until the next release(), so the position, duration and seek
     * methods reach the player only once it is prepared.
     */
    private boolean prepared;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches no branch and only returns START_NOT_STICKY.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            // With no TRACK_INDEX extra this is the current track, or -1 with no playlist;
            // play(-1) then reports the missing playlist.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX",
                    playlist == null ? -1 : playlist.getCurrentIndex());
            // Resumes in place only when paused on the requested track: paused on track 2, PLAY
            // with index 2 continues from the paused position, while index 3 builds a new player.
            if (state == PlayerState.Paused && playlist != null &&
                    AudioItem.areSame(currentItem, playlist.getItem(index))) {
                player.start();
                setState(PlayerState.Playing);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // MANUAL wraps past the last track, so NEXT on a non-empty list always yields a
                // valid index.
                play(playlist.advance(Playlist.AdvanceReason.MANUAL));
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                play(playlist.previous());
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    public String getNowPlayingText() {
        return currentItem == null || state == PlayerState.Stopped ? "" : currentItem.title;
    }

    /**
     * Milliseconds become whole seconds by integer division: 185400 ms reads as 185.
     */
    public int getDuration() {
        return prepared && !isStreaming() ? player.getDuration() / 1000 : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() / 1000 : -1;
    }

    public void seekTo(int seconds) {
        if (prepared && !isStreaming()) {
            player.seekTo(seconds * 1000);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", seconds);
            sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    /** Opens the track at index and starts it once prepared; ends in ERROR when it cannot. */
    private void play(int index) {
        // Releasing first means every exit below leaves no stale player and prepared false.
        release();
        if (playlist == null || playlist.size() == 0) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        // An index of -1 from advance() at the end of a list with repeat OFF lands here and stops
        // the service.
        if (!playlist.isValidIndex(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Folder "music" and uri "a.mp3" open "music/a.mp3"; an empty or null folder opens
                // the uri as given.
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.length() == 0 ?
                        currentItem.uri : folder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // The saved copy is used only for a cacheable item whose file exists; otherwise
                // the uri is streamed.
                String saved = AudioCacheMap.cachedPath(currentItem.uri);
                player.setDataSource(currentItem.isCacheable() && new File(saved).exists() ?
                        saved : currentItem.uri);
            }
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.no_track));
            return;
        }
        // Preparing is announced before the track and title broadcasts; prepareAsync returns at
        // once and onPrepared or onError follows later.
        setState(PlayerState.Preparing);
        Intent changed = new Intent(BROADCAST + "TRACK_CHANGED");
        changed.putExtra(EXTRA + "TRACK_INDEX", index);
        sendBroadcast(changed);
        Intent text = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "NOW_PLAYING_TEXT", currentItem.title);
        sendBroadcast(text);
        player.prepareAsync();
    }

    private void stop() {
        release();
        setState(PlayerState.Stopped);
        // Unlike fail(), stop() also ends the service.
        stopSelf();
    }

    private void release() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Stops and reports the message, after the stop, so that the screen keeps showing it. */
    private void fail(String message) {
        release();
        setState(PlayerState.Stopped);
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Screens that hold the playlist can read the player state from it.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // With startPosition 42 the track starts at 42000 ms; clearing it afterwards makes the
        // following tracks start from the beginning.
        if (autoPlay && startPosition > 0) {
            mp.seekTo(startPosition * 1000);
        }
        startPosition = 0;
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Under ONE_TRACK this replays the same index; at the end of the list with repeat OFF it
        // gets -1 and play() stops the service.
        play(playlist.advance(Playlist.AdvanceReason.COMPLETED));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.no_track));
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion and advance the list.
        return true;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
