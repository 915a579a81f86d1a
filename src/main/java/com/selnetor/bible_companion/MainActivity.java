/*
 * Hosts the Flutter UI and connects its method channel to the audio service. Play, pause and stop
 * calls from Dart become broadcasts limited to this package, which the service's receivers act on.
 * Resume and seek call the bound service directly. onCreate starts and binds the service; once the
 * binding connects, the service receives the same channel so it can push playback events back to
 * Dart. While audio plays, a ticker re-posts itself every second on the main-thread handler to
 * report duration and position, and stopTicker clears both the ticker field and every queued
 * handler message.
 */
package com.selnetor.bible_companion;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.lang.ref.WeakReference;
import java.util.Map;

public class MainActivity extends FlutterActivity {
    private PlayerService playerService;
    private MethodChannel channel;
    private Runnable progressTicker;
    private boolean autoStart = true;
    /**
     * Created with the activity on the main thread, so posted ticks run there. stopTicker removes
     * all of this handler's callbacks and messages, so nothing unrelated should be posted to it.
     */
    private final Handler handler = new Handler();
    /**
     * Set when the binding connects and cleared on disconnect. onDestroy unbinds only when it is
     * true, and it is carried across recreation through the saved instance state.
     */
    boolean serviceBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onBindingDied(ComponentName name) {
            Log.d("MainActivity", "Bind died!!!");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds because the service's onBind returns its LocalBinder and the binding
            // is in-process.
            PlayerService.LocalBinder b = (PlayerService.LocalBinder) binder;
            playerService = b.getService();
            // channel was set in configureFlutterEngine; handing it over lets the service send
            // events such as audio.onPlay and audio.onPause to Dart.
            playerService.setEventChannel(channel);
            serviceBound = true;
            Log.d("MainActivity", "Service bonded!!!");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process ends unexpectedly, not on unbindService;
            // playerService keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * Registered in onCreate for the service's completion broadcast; it only logs the action.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("Main activiry receiver", "Message received! " + action);
        }
    };

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        // Dart invokes playback commands on this channel, and the ticker and the service call back
        // into Dart on the same channel.
        this.channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "uk.selnetor.bc/stream");
        channel.setMethodCallHandler((call, result) -> onMethodCall(call, result));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service's helper registers it as not exported on Android 13 and later; onDestroy
        // unregisters it.
        PlayerService.registerAppReceiver(this, messageReceiver, new IntentFilter("ru.selnetor.bc.complete"));
        Intent serviceIntent = new Intent(this, PlayerService.class);
        // Starting before binding makes the service started as well as bound, so it outlives the
        // unbind; onDestroy stops it explicitly. Starting also runs onStartCommand, which requests
        // audio focus and creates the media session.
        startService(serviceIntent);
        if (playerService == null) {
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(messageReceiver);

        stopTicker();
        // The service is stopped as well as unbound because startService in onCreate made it a
        // started service that unbinding alone would not end.
        if (serviceBound) {
            unbindService(serviceConnection);
            //service is active
            playerService.stopSelf();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        serviceBound = savedInstanceState.getBoolean("serviceStatus");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("serviceStatus", serviceBound);
    }

    /**
     * Static, with weak references, so a queued tick does not keep the activity, service, channel
     * or handler reachable.
     */
    private static final class PlaybackTicker implements Runnable {
        private final WeakReference<PlayerService> service;
        private final WeakReference<MethodChannel> channel;
        private final WeakReference<Handler> handler;
        private final WeakReference<MainActivity> activity;

        private PlaybackTicker(PlayerService service, MethodChannel channel, Handler handler, MainActivity activity) {
            this.service = new WeakReference<>(service);
            this.channel = new WeakReference<>(channel);
            this.handler = new WeakReference<>(handler);
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            MethodChannel chnl = channel.get();
            Handler mHandler = handler.get();
            MainActivity activity = this.activity.get();
            // A ticker started before the binding connected holds no service; it then reads the
            // activity's, once onServiceConnected has set it.
            PlayerService playerService = service.get() != null ? service.get() : activity.playerService;
            MediaPlayer mp = playerService != null ? playerService.mediaPlayer : null;
            // Nothing is sent while paused or before the player exists, but the loop still
            // re-posts itself below.
            if (mp != null && mp.isPlaying()) {
                int duration = mp.getDuration();
                // Both values are in milliseconds, as MediaPlayer reports them; 90 seconds into a
                // 5-minute track sends 300000, then 90000.
                chnl.invokeMethod("audio.onDuration", duration);
                int position = mp.getCurrentPosition();
                chnl.invokeMethod("audio.onCurrentPosition", position);
            }

            // Re-posting every 1000 ms keeps the loop alive until stopTicker removes all handler
            // callbacks.
            mHandler.postDelayed(this, 1000);
        }
    }


    /**
     * The result is answered for the six handled names. Pause and resume answer TRUE at once,
     * without waiting for the player, and updateMetadata, which changes nothing, answers TRUE.
     */
    private void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
        Map data;
        String source;
        switch (call.method) {
            case "startStream":
                source = (String) call.argument("source");
                data = (Map) call.argument("data");
                Log.d("SOURCE", source);
                startStream(result, source, data);
                break;
            case "pauseStream":
                pauseStream();
                result.success(Boolean.TRUE);
                break;
            case "stopStream":
                stopStream(result);
                break;
            case "resumeStream":
                resumeStream();
                result.success(Boolean.TRUE);
                break;
            case "updateMetadata":
                result.success(Boolean.TRUE);
                break;
            case "seekStream":
                // The argument is seconds as a double, while MediaPlayer takes milliseconds, so
                // 12.5 becomes 12500.
                double sec = (double) call.arguments;
                playerService.mediaPlayer.seekTo((int) (sec * 1000));
                result.success(Boolean.TRUE);
                break;
        }

    }


    /**
     * Dart hears of the pause at once, before the service acts; the service's pause receiver then
     * pauses the player, and its pausePlayback also sends audio.onPause.
     */
    private void pauseStream() {
        stopTicker();
        channel.invokeMethod("audio.onPauseStream", "");
        Intent intent = new Intent("uk.selnetor.bc.pause");
        // setPackage keeps the broadcast inside this app, matching the not-exported receivers the
        // service registers.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void resumeStream() {
        // resumePlayback does nothing unless the player is prepared and not playing, yet the
        // ticker starts regardless.
        playerService.resumePlayback();
        startTicker();
    }

    private void startTicker() {
        // A running ticker is kept, so repeated play or resume calls never stack a second
        // one-per-second loop.
        if (progressTicker != null) {
            return;
        }

        progressTicker = new PlaybackTicker(playerService, channel, handler, this);
        handler.post(progressTicker);
    }

    /**
     * The result is answered as soon as the broadcast is sent, before the source is prepared. The
     * ticker starts at once but sends nothing until the player reports playing.
     */
    private void startStream(final MethodChannel.Result result, String source, Map data) {
        Intent broadcastIntent = new Intent("uk.selnetor.bc.play");
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra("source", source);
        broadcastIntent.putExtra("title", (String) data.get("title"));
        broadcastIntent.putExtra("subtitle", (String) data.get("subtitle"));
        sendBroadcast(broadcastIntent);
        result.success("play");
        startTicker();
    }

    private void stopTicker() {
        // Clearing the field lets startTicker create a fresh ticker next time; removing callbacks
        // with a null token drops the ticker's pending post.
        progressTicker = null;
        handler.removeCallbacksAndMessages(null);
    }

    private void stopStream(final MethodChannel.Result result) {
        stopTicker();
        channel.invokeMethod("audio.onStopStream", "");
        Intent intent = new Intent("uk.selnetor.bc.stop");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        result.success("stop");
    }
}
