/*
 * Plays audio in a service that the activity both starts and binds. Play, pause and stop arrive as
 * in-app broadcasts. For play, the service resets the single MediaPlayer, loads the source and
 * prepares it asynchronously, and onPrepared starts it only if playRequested is still true. Audio
 * focus changes, call state, headphone unplugging and session transport controls from the
 * notification's action pause or resume that same player, and each updates the notification with
 * id 1. Playback events go to Dart over the method channel that the activity sets after binding.
 */
package com.selnetor.bible_companion;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;

import uk.selnetor.bc.R;

public class PlayerService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * Created on the first play broadcast and reused for every later source. It is null until
     * then, which most handlers check. The activity reads it directly for seeking and progress.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Null until the activity's binding connects; every send checks it, so events fired before
     * that are dropped.
     */
    private MethodChannel eventChannel;
    private MediaSessionManager sessionManager;
    private MediaSession mediaSession;
    private MediaController.TransportControls transportControls;
    /**
     * Whether the user wants audio playing. It is set by play broadcasts and the session's onPlay,
     * and cleared by pause, stop and the session's onPause. onPrepared and focus regain start the
     * player only while it is true.
     */
    private boolean playRequested = false;
    /**
     * Set only when a call interrupts active playback, so the idle call state resumes just what
     * the call paused.
     */
    private boolean resumeAfterCall = false;

    private final IBinder binder = new LocalBinder();

    private String title = "Біблійний Супутник";
    private String subtitle = "";
    /**
     * Set false at the start of each prepareSource and by stopPlayback, and true in onPrepared.
     * resumePlayback and the focus regain check it, because start() on a player still preparing
     * or stopped is not allowed.
     */
    private boolean prepared = false;

    /**
     * Reacts to the system's becoming-noisy broadcast, such as headphones being unplugged, by
     * pausing; playRequested is left as it was.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pausePlayback();
            buildNotification(PlaybackState.PAUSED);
        }
    };


    private BroadcastReceiver playReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            playRequested = true;
            // The notification below is built after title and subtitle are replaced, so it shows
            // the new track; the player itself starts later, in onPrepared.
            prepareSource(intent.getStringExtra("source"));
            title = intent.getStringExtra("title");
            subtitle = intent.getStringExtra("subtitle");
            // Enters the foreground with id 1 straight away, before preparation finishes, so the
            // Pause action shows during buffering.
            startForeground(1, buildNotification(PlaybackState.PLAYING));
        }
    };

    private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clearing playRequested also stops a source that is still preparing from starting in
            // onPrepared, since pausePlayback ignores a player that isn't playing.
            playRequested = false;
            log("Pause received");
            log(intent.getAction());
            pausePlayback();
        }
    };

    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clearing playRequested keeps onPrepared and focus regain from starting the player
            // later.
            playRequested = false;
            log("Stop received");
            log(intent.getAction());
            stopPlayback();
        }
    };

    /**
     * prepared is cleared only when the player was actually playing, so a paused player stays
     * prepared and resumePlayback can still start it. The foreground state and notification are
     * removed in either case.
     */
    private void stopPlayback() {
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            prepared = false;
        }

        stopForeground(true);
    }

    /**
     * Builds the notification for a state but does not post it; callers post it with notify or
     * startForeground under id 1. On Android O and later it first creates the silent, badge-free
     * channel if it is absent, and skips creation when the channel exists. PLAYING gets a Pause
     * action and PAUSED a Play action. mediaSession must already exist, because its token is read.
     */
    private Notification buildNotification(PlaybackState state) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel("bc_channel_ru") == null) {
                NotificationChannel channel = new NotificationChannel("bc_channel_ru", "BC channel manager", NotificationManager.IMPORTANCE_DEFAULT);
                // Configure the notification channel.
                channel.setSound(null, null);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
            }
            builder = new Notification.Builder(this, "bc_channel_ru");
        } else {
            builder = new Notification.Builder(this);
        }

        Intent mainActivityIntent = new Intent(this.getApplicationContext(), MainActivity.class);
        // Tapping the notification opens the activity.
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, mainActivityIntent, 0);
        Notification notif;
        builder.setContentTitle(title)
                .setContentText(subtitle)
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher))
                .setContentIntent(pIntent);

        Notification.Action action = null;
        if (state == PlaybackState.PLAYING) {
            // actionIntent(1) and actionIntent(0) send pause and play actions back to this
            // service. There, handleMediaAction routes them to the session's transport controls.
            action = new Notification.Action(android.R.drawable.ic_media_pause, "Pause", actionIntent(1));
        } else if (state == PlaybackState.PAUSED) {
            action = new Notification.Action(android.R.drawable.ic_media_play, "Play", actionIntent(0));
        }
        // Index 0 in the compact view is the single action added here.
        builder.addAction(action)
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0));

        notif = builder.build();
        notif.flags |= 0x24000010;

        return notif;
    }


    private PhoneStateListener phoneListener;
    private TelephonyManager telephonyManager;

    /**
     * Called once, from onCreate; onDestroy removes the listener.
     */
    private void registerPhoneListener() {
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    // Off-hook and ringing both pause, but only a playing player is paused and
                    // flagged, so a track the user had paused is not resumed when the call ends.
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (mediaPlayer != null) {
                            if (mediaPlayer.isPlaying()) {
                                pausePlayback();
                                resumeAfterCall = true;
                            }
                        }
                        break;
                    // When the call ends, the player resumes only if this listener paused it, and
                    // resumePlayback also requires it to be prepared.
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (mediaPlayer != null) {
                            if (resumeAfterCall) {
                                resumeAfterCall = false;
                                resumePlayback();
                            }
                        }
                }
            }
        };



        // Register the listener wit the telephony manager
        // Listen for changes to the device call state.
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Routes notification action intents, which arrive through onStartCommand, to the session's
     * transport controls, so they reach the callback set in initMediaSession. A null intent or
     * action, or an unknown action, is ignored.
     */
    private void handleMediaAction(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        String action = intent.getAction();
        if (action.equalsIgnoreCase("uk.selnetor.bc.audioplayer.ACTION_PLAY")) {
            transportControls.play();
        } else if (action.equalsIgnoreCase("uk.selnetor.bc.audioplayer.ACTION_PAUSE")) {
            transportControls.pause();
        } else if (action.equalsIgnoreCase("uk.selnetor.bc.audioplayer.ACTION_NEXT")) {
            transportControls.skipToNext();
        } else if (action.equalsIgnoreCase("uk.selnetor.bc.audioplayer.ACTION_PREVIOUS")) {
            transportControls.skipToPrevious();
        } else if (action.equalsIgnoreCase("uk.selnetor.bc.audioplayer.ACTION_STOP")) {
            transportControls.stop();
        }
    }

    /**
     * Reuses one MediaPlayer and reattaches this service as its listener each time. prepareAsync
     * returns at once; onPrepared then marks the player prepared and begins playback.
     */
    private void prepareSource(String source) {
        prepared = false;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnInfoListener(this);

        // reset returns the player to idle from any state, which setDataSource needs when a source
        // is already loaded.
        mediaPlayer.reset();
        // A partial wake lock keeps the CPU running while playing with the screen off; this
        // requires the wake-lock permission.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        // Audio attributes are used from Android P; older versions set the legacy music stream
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mediaPlayer.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                            .build()
            );
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        try {
            mediaPlayer.setDataSource(source);
        } catch (IOException e) {
            e.printStackTrace();
            // A source that cannot be set stops the whole service, not just this playback, and
            // prepareAsync is never reached.
            stopSelf();
            return;
        }

        mediaPlayer.prepareAsync();
    }

    /**
     * A non-null sessionManager marks the session as created, so later start commands skip this.
     * onUnbind clears it with the session it releases, so the next start command creates another.
     */
    private void initMediaSession() throws RemoteException {
        if (sessionManager != null) {
            return;
        }
        sessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
        // Create a new MediaSession
        mediaSession = new MediaSession(getApplicationContext(), "AudioPlayer");
        //Get MediaSessions transport controls
        transportControls = mediaSession.getController().getTransportControls();
        //set MediaSession -> ready to receive media commands
        mediaSession.setActive(true);
        //indicate that the MediaSession handles transport control commands
        // through its MediaSession.Callback.
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Notification actions reach these callbacks through transportControls. onPlay and onPause
        // also set playRequested, so focus regain and onPrepared follow the user's choice.
        MediaSession.Callback callback = new MediaSession.Callback() {
            @Override
            public void onPause() {
                super.onPause();
                playRequested = false;
                //Pause media player
                pausePlayback();
            }

            @Override
            public void onPlay() {
                super.onPlay();
                playRequested = true;
                resumePlayback();
                Notification notification = buildNotification(PlaybackState.PLAYING);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(1, notification);
                // notify and then startForeground with the same id update the existing
                // notification and return the service to the foreground, which pausePlayback had
                // left.
                startForeground(1, notification);
            }

            @Override
            public void onStop() {
                super.onStop();
                //Cancel the notification and stop the service
                cancelNotification();
                // stopSelf ends the started state; once no client is bound, onDestroy releases the
                // player, focus and session.
                stopSelf();
            }
        };

        mediaSession.setCallback(callback);
    }

    private void log(String message) {
        android.util.Log.d("PlayerService", message);
    }

    /**
     * Maps 0 to play, 1 to pause, 2 to next and 3 to previous; any other value returns null. The
     * action number also serves as the request code, so each action gets its own PendingIntent.
     */
    private PendingIntent actionIntent(int action) {

        String intentAction = null;
        Intent intent = new Intent(this, PlayerService.class);

        switch (action) {
            case 0:
                // Play
                intentAction = "uk.selnetor.bc.audioplayer.ACTION_PLAY";
                break;
            case 1:
                // Pause
                intentAction = "uk.selnetor.bc.audioplayer.ACTION_PAUSE";
                break;
            case 2:
                // Next track
                intentAction = "uk.selnetor.bc.audioplayer.ACTION_NEXT";
                break;
            case 3:
                // Previous track
                intentAction = "uk.selnetor.bc.audioplayer.ACTION_PREVIOUS";
                break;
            default:
                return null;
        }

        intent.setAction(intentAction);

        return PendingIntent.getService(this, action, intent, 0);
    }

    private void registerNoisyReceiver() {
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // A system broadcast, so it is registered without the export flag the app's own receivers
        // use.
        registerReceiver(noisyReceiver, intentFilter);
    }

    private void registerPauseReceiver() {
        IntentFilter intentFilter = new IntentFilter("uk.selnetor.bc.pause");
        registerAppReceiver(this, pauseReceiver, intentFilter);
    }

    private void registerPlayReceiver() {
        IntentFilter intentFilter = new IntentFilter("uk.selnetor.bc.play");
        registerAppReceiver(this, playReceiver, intentFilter);
    }

    private void registerStopReceiver() {
        IntentFilter intentFilter = new IntentFilter("uk.selnetor.bc.stop");
        registerAppReceiver(this, stopReceiver, intentFilter);
    }

    /**
     * From Android 13, receivers of non-system broadcasts must declare an export flag, and
     * RECEIVER_NOT_EXPORTED limits delivery to this app. Older versions take no flag. The activity
     * uses this helper too.
     */
    static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, intentFilter);
        }
    }

    private boolean abandonAudioFocus() {
        // False when focus was never requested, because audioManager is set only in
        // requestAudioFocus.
        return audioManager != null && AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }


    private AudioManager audioManager;

    /**
     * Requests lasting focus for the music stream, with this service receiving later focus
     * changes, and keeps audioManager for abandonAudioFocus.
     */
    private boolean requestAudioFocus() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Starts only a prepared, paused player. While it is preparing, or after stopPlayback cleared
     * prepared, nothing happens and no event is sent. playRequested is left unchanged.
     */
    public void resumePlayback() {
        if (mediaPlayer != null) {
            if (prepared && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                if (eventChannel != null) {
                    eventChannel.invokeMethod("audio.onResume", true);
                }

                startForeground(1, buildNotification(PlaybackState.PLAYING));
            }
        }
    }

    public void setEventChannel(MethodChannel eventChannel) {
        this.eventChannel = eventChannel;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // Playback restarts only if the user still wants it (playRequested) and the source is
            // prepared; onPrepared starts it otherwise. Volume is
            // restored to full in case an earlier duck lowered it to 0.1.
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                if (mediaPlayer == null) {
                    return;
                }

                if (mediaPlayer != null) {
                    mediaPlayer.setVolume(1.0f, 1.0f);
                    if (mediaPlayer.isPlaying() || !this.playRequested || !prepared) {
                        return;
                    }
                    mediaPlayer.start();
                    Notification notification = buildNotification(PlaybackState.PLAYING);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(1, notification);
                    startForeground(1, notification);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: stop playback
                if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                    return;
                }
                // Pauses without releasing and leaves playRequested true, so a later
                // AUDIOFOCUS_GAIN restarts playback.
                pausePlayback();
                Notification notification = buildNotification(PlaybackState.PAUSED);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(1, notification);
                // stopForeground(false) drops foreground status but keeps the paused notification
                // showing.
                stopForeground(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because playback
                // is likely to resume
                if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                    return;
                }
                // Pauses the player directly, so unlike pausePlayback no audio.onPause event goes
                // to Dart. playRequested stays true for the regain case.
                mediaPlayer.pause();
                Notification notification2 = buildNotification(PlaybackState.PAUSED);
                NotificationManager notificationManager2 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager2.notify(1, notification2);
                stopForeground(false);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mediaPlayer == null) {
                    return;
                }
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // Ducking only lowers the volume to a tenth; the gain case restores 1.0.
                    mediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same LocalBinder, which hands the client this service instance.
        return binder;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.d("MediaPlayer Info", "Audio complete");
        if (eventChannel != null) {
            eventChannel.invokeMethod("audio.onComplete", true);
        }
        Notification notification = buildNotification(PlaybackState.PAUSED);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, notification);

        if (mediaPlayer.getCurrentPosition() != 0) {
            mediaPlayer.seekTo(0);
        }

        Intent intent = new Intent();
        intent.setAction("ru.selnetor.bc.complete");
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerPhoneListener();
        registerNoisyReceiver();
        registerPlayReceiver();
        registerPauseReceiver();
        registerStopReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopPlayback runs first so the foreground state is dropped before release frees the
        // native player.
        if (mediaPlayer != null) {
            stopPlayback();
            mediaPlayer.release();
        }
        abandonAudioFocus();
        if (phoneListener != null) {
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }
        cancelNotification();
        // A non-null sessionManager means a session exists that onUnbind has not already released.
        if (sessionManager != null) {
            mediaSession.release();
        }


        unregisterReceiver(noisyReceiver);
        unregisterReceiver(playReceiver);
        unregisterReceiver(pauseReceiver);
        unregisterReceiver(stopReceiver);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        //Invoked when there has been an error during an asynchronous operation
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Log.d("MediaPlayer Error", "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.d("MediaPlayer Error", "MEDIA ERROR SERVER DIED " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.d("MediaPlayer Error", "MEDIA ERROR UNKNOWN " + extra);
                break;
        }
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returning false marks info events as not handled; none are acted on.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        //Invoked when the media source is ready for playback.
        prepared = true;
        // beginPlayback starts only while playRequested is true, so a pause or stop during
        // buffering leaves the prepared player idle.
        beginPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //An audio focus is must before the playback begin. So we need to get audio focus for our app
        if (!requestAudioFocus()) {
            //Could not gain focus
            stopSelf();
        }

        if (sessionManager == null) {
            try {
                initMediaSession();
            } catch (RemoteException e) {
                e.printStackTrace();
                stopSelf();
            }
        }

        // Notification actions carry one of the five action names; the activity's plain start
        // intent has none and is ignored.
        handleMediaAction(intent);

        /**
         * START_STICKY creates the service and calls onStartCommand() by making an empty intent(null)
         * */
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mediaSession.release();
        sessionManager = null;
        cancelNotification();
        return super.onUnbind(intent);
    }

    /**
     * Acts only on a playing player: it pauses it, posts a paused notification with a Play action,
     * leaves the foreground while keeping that notification, and sends audio.onPause.
     * playRequested is left to callers.
     */
    public void pausePlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            Notification notification = buildNotification(PlaybackState.PAUSED);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(1, notification);
            stopForeground(false);

            if (eventChannel != null) {
                eventChannel.invokeMethod("audio.onPause", true);
            }
        }
    }

    /**
     * Called from onPrepared. Sends the duration in milliseconds on playerDuration before
     * audio.onPlay, after start(), when the prepared player knows its length.
     */
    public void beginPlayback() {
        if (mediaPlayer != null) {
            if (!mediaPlayer.isPlaying() && this.playRequested) {

                mediaPlayer.start();
                log(Integer.toString(mediaPlayer.getDuration()));
                if (eventChannel != null) {
                    eventChannel.invokeMethod("playerDuration", mediaPlayer.getDuration());
                }
                startForeground(1, buildNotification(PlaybackState.PLAYING));
                if (eventChannel != null) {
                    eventChannel.invokeMethod("audio.onPlay", true);
                }
            }
        }
    }

    /**
     * Returns the service object itself, so it works only for clients in the same process.
     */
    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }
}
