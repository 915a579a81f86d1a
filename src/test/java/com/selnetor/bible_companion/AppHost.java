package com.selnetor.bible_companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Looper;
import android.telephony.TelephonyManager;

import io.flutter.plugin.common.MethodCall;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The hosts' part, shared by PlayerExample and the tests: Android's (Robolectric launches
 * MainActivity, runs the PlayerService it starts and binds, and stands in for the device) and the
 * Dart side's (calls on the channel, listening to the app's calls).
 */
class AppHost {
    static final String CHANNEL = "uk.selnetor.bc/stream";

    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> activityController;
    final ServiceController<PlayerService> serviceController;
    final MainActivity activity;
    final PlayerService service;
    /** The app's calls to the Dart side, as "method arguments", since the last drain. */
    final List<String> dartCalls = new ArrayList<>();
    private int startId = 1;

    AppHost() {
        // Robolectric hands out a service's binder when bindService is called, so the service is
        // created first; it gets the intent that the activity starts it with below.
        Intent intent = new Intent(app, PlayerService.class);
        serviceController = Robolectric.buildService(PlayerService.class, intent).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().listen(CHANNEL, call -> dartCalls.add(call.method + " " + call.arguments));
        runStartedServices();
    }

    /** The Dart side calls the app on the channel and gets its answer. */
    Object call(String method, Object arguments) {
        Object[] answer = new Object[1];
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(CHANNEL, new MethodCall(method, arguments), result -> answer[0] = result);
        idle();
        return answer[0];
    }

    static void media(String source, int ms) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    void waitMs(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void noisy() {
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
    }

    void focus(int focusChange) {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(focusChange);
        idle();
    }

    void callState(int state) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        idle();
    }

    /**
     * Taps the notification's button, whose PendingIntent starts the service with the button's
     * action; then does the system's part of passing the session's transport control to the
     * session's callback.
     */
    void press() throws Exception {
        notification().actions[0].actionIntent.send();
        Intent pressed = shadowOf(app).peekNextStartedService();
        runStartedServices();
        Field session = PlayerService.class.getDeclaredField("mediaSession");
        session.setAccessible(true);
        Field handler = MediaSession.class.getDeclaredField("mCallback");
        handler.setAccessible(true);
        Object callbackHandler = handler.get(session.get(service));
        Field callback = callbackHandler.getClass().getDeclaredField("mCallback");
        callback.setAccessible(true);
        MediaSession.Callback sessionCallback = (MediaSession.Callback) callback.get(callbackHandler);
        if (pressed.getAction().endsWith("ACTION_PLAY")) {
            sessionCallback.onPlay();
        } else if (pressed.getAction().endsWith("ACTION_PAUSE")) {
            sessionCallback.onPause();
        }
        idle();
    }

    /** Android closes the app: the activity goes, and the service that it unbound and stopped. */
    void close() {
        activityController.pause().stop().destroy();
        if (shadowOf(service).isStoppedBySelf()) {
            serviceController.unbind().destroy();
        }
    }

    Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1);
    }

    /** The notification's title, text and button, or "none". */
    String notificationText() {
        Notification n = notification();
        if (n == null) {
            return "none";
        }
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | " + n.actions[0].title;
    }

    List<String> drain() {
        List<String> calls = new ArrayList<>(dartCalls);
        dartCalls.clear();
        return calls;
    }

    private void runStartedServices() {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            serviceController.withIntent(started).startCommand(0, startId++);
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
