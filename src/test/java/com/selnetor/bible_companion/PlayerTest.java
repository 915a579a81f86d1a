/*
 * Tests the player end to end through AppHost: each test launches MainActivity with its bound
 * PlayerService under Robolectric, plays the Dart side by calling the channel, then checks the
 * MediaPlayer, the notification and the calls the app sends back. The app's calls pile up in the
 * host until drained, so tests drain before the step whose calls they assert on. Tests that need
 * GEN1 to behave otherwise register it again after launch and before start.
 */
package com.selnetor.bible_companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import io.flutter.plugin.common.MethodCall;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String GEN1 = "https://example.org/gen1.mp3";
    /**
     * What a second of playing sends to the Dart side: the 60000 ms duration, then the position of
     * 1000 ms.
     */
    private static final List<String> TICK = List.of("audio.onDuration 60000", "audio.onCurrentPosition 1000");
    private AppHost host;

    @Before
    public void launch() {
        // Registered before each test, so that start(GEN1) finds a 60-second source.
        AppHost.media(GEN1, 60000);
        host = new AppHost();
    }

    /**
     * The title and subtitle sent here are the first two fields of every notificationText these
     * tests expect.
     */
    private Object start(String source) {
        return host.call("startStream", Map.of("source", source, "data", Map.of("title", "Буття 1", "subtitle", "Розділ 1")));
    }

    private AudioManager audioManager() {
        return (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void startStartsAndBindsTheServiceAndAnswersTheChannel() {
        assertNotNull(shadowOf(audioManager()).getLastAudioFocusRequest());
        assertTrue(host.activity.serviceBound);
        assertEquals(Boolean.TRUE, host.call("pauseStream", null));
    }

    @Test
    public void startStreamPlaysInTheForegroundAndTicks() {
        assertEquals("play", start(GEN1));
        // Starting sends the duration before the play event, and the channel's answer is "play".
        assertEquals(List.of("playerDuration 60000", "audio.onPlay true"), host.drain());
        assertTrue(host.service.mediaPlayer.isPlaying());
        assertEquals(host.notification(), shadowOf(host.service).getLastForegroundNotification());
        assertEquals("Буття 1 | Розділ 1 | Pause", host.notificationText());
        host.waitMs(1000);
        assertEquals(TICK, host.drain());
        // A start that comes before the binding has connected plays, and its ticker waits for it.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, PlayerService.class));
        MainActivity early = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Its answer is not checked, so the result callback does nothing.
        early.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(AppHost.CHANNEL, new MethodCall("startStream", Map.of("source", GEN1, "data", Map.of())), answer -> { });
        host.waitMs(1000);
        assertTrue(host.service.mediaPlayer.isPlaying());
    }

    @Test
    public void pauseStreamPausesAndStopsTheTicks() {
        start(GEN1);
        host.drain();
        assertEquals(Boolean.TRUE, host.call("pauseStream", null));
        // The trailing space is the call's argument as the host prints it: an empty string.
        assertEquals(List.of("audio.onPauseStream ", "audio.onPause true"), host.drain());
        assertEquals("Буття 1 | Розділ 1 | Play", host.notificationText());
        // Three seconds with no calls at all show that the ticker stopped with the pause.
        host.waitMs(3000);
        assertEquals(List.of(), host.drain());
    }

    @Test
    public void resumeStreamPlaysOnAndTicks() {
        start(GEN1);
        host.call("pauseStream", null);
        host.drain();
        assertEquals(Boolean.TRUE, host.call("resumeStream", null));
        assertEquals("audio.onResume true", host.drain().get(0));
        assertTrue(host.service.mediaPlayer.isPlaying());
        host.waitMs(1000);
        assertEquals(TICK, host.drain());
    }

    @Test
    public void seekStreamTakesSeconds() {
        start(GEN1);
        // The argument is in seconds, so 30.0 becomes a position of 30000 ms.
        assertEquals(Boolean.TRUE, host.call("seekStream", 30.0));
        assertEquals(30000, host.service.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void stopStreamStopsAndRemovesTheNotification() {
        start(GEN1);
        host.drain();
        assertEquals("stop", host.call("stopStream", null));
        assertEquals(List.of("audio.onStopStream "), host.drain());
        assertFalse(host.service.mediaPlayer.isPlaying());
        assertEquals("none", host.notificationText());
    }

    @Test
    public void notificationButtonPausesAndPlays() throws Exception {
        start(GEN1);
        host.press();
        assertFalse(host.service.mediaPlayer.isPlaying());
        assertEquals("Буття 1 | Розділ 1 | Play", host.notificationText());
        host.press();
        assertTrue(host.service.mediaPlayer.isPlaying());
        assertEquals("Буття 1 | Розділ 1 | Pause", host.notificationText());
        // They still work after the activity has unbound from the service that plays on.
        host.serviceController.unbind();
        // Unplugging pauses first, so the press that follows has to play again, through the
        // service alone.
        host.noisy();
        host.press();
        assertTrue(host.service.mediaPlayer.isPlaying());
    }

    @Test
    public void audioFocusPausesDucksAndResumes() {
        start(GEN1);
        // Both a lasting and a passing loss pause and show Play, and regaining focus plays on.
        for (int loss : new int[] {AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT}) {
            host.focus(loss);
            assertFalse(host.service.mediaPlayer.isPlaying());
            assertEquals("Буття 1 | Розділ 1 | Play", host.notificationText());
            host.focus(AudioManager.AUDIOFOCUS_GAIN);
            assertTrue(host.service.mediaPlayer.isPlaying());
        }
        // Ducking lowers the volume to 0.1 rather than pausing, and a gain brings it back to 1.0.
        host.focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, shadowOf(host.service.mediaPlayer).getLeftVolume(), 0);
        host.focus(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, shadowOf(host.service.mediaPlayer).getLeftVolume(), 0);
    }

    @Test
    public void headphonesUnpluggedPauses() {
        start(GEN1);
        host.noisy();
        assertFalse(host.service.mediaPlayer.isPlaying());
        assertEquals("Буття 1 | Розділ 1 | Play", host.notificationText());
    }

    @Test
    public void aCallPausesAndResumesOnlyWhatItInterrupted() {
        start(GEN1);
        host.callState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(host.service.mediaPlayer.isPlaying());
        host.callState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(host.service.mediaPlayer.isPlaying());
        host.call("pauseStream", null);
        // Playback was paused by the user here, so the call ending must not start it again.
        host.callState(TelephonyManager.CALL_STATE_OFFHOOK);
        host.callState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(host.service.mediaPlayer.isPlaying());
    }

    @Test
    public void endOfATrackRewindsAndTellsTheActivity() {
        // A 1500 ms source, so the 2000 ms wait runs past its end.
        AppHost.media("https://example.org/short.mp3", 1500);
        start("https://example.org/short.mp3");
        host.waitMs(2000);
        assertTrue(host.drain().contains("audio.onComplete true"));
        assertEquals("Буття 1 | Розділ 1 | Play", host.notificationText());
        assertEquals(0, host.service.mediaPlayer.getCurrentPosition());
        // The tag is spelled as the activity logs it, and the message carries the broadcast's
        // action.
        assertEquals("Message received! ru.selnetor.bc.complete", ShadowLog.getLogsForTag("Main activiry receiver").get(0).msg);
    }

    @Test
    public void closingTheAppStopsAndReleasesEverything() {
        start(GEN1);
        // The shadow is taken before close, so the player's state can still be read after it.
        ShadowMediaPlayer player = shadowOf(host.service.mediaPlayer);
        host.close();
        // Drops the calls made while closing, so the wait below checks that no ticks come after
        // it.
        host.drain();
        host.waitMs(2000);
        assertEquals(List.of(), host.drain());
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        // The service itself was the focus listener, and closing gives the focus back.
        assertEquals(host.service, shadowOf(audioManager()).getLastAbandonedAudioFocusListener());
        assertEquals("none", host.notificationText());
        assertTrue(shadowOf(host.app).getRegisteredReceivers().isEmpty());
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void savedStateHoldsTheBinding() {
        Bundle state = new Bundle();
        host.activityController.saveInstanceState(state);
        // The activity saves whether it is bound under this key, and it is bound right after
        // launch.
        assertTrue(state.getBoolean("serviceStatus"));
    }

    @Test
    public void aSourceStillPreparingNeitherStartsAfterAPauseNorResumes() {
        // The second MediaInfo value delays preparation by 500 ms, so the pause and resume below
        // both land while the source is still preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(GEN1), new ShadowMediaPlayer.MediaInfo(60000, 500));
        start(GEN1);
        host.call("pauseStream", null);
        host.call("resumeStream", null);
        host.waitMs(1000);
        assertFalse(host.drain().contains("audio.onResume true"));
        assertFalse(host.service.mediaPlayer.isPlaying());
    }

    @Test
    public void aSourceThatCannotBeOpenedStopsTheService() {
        // Opening GEN1 now throws, and the service must stop itself instead of playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(GEN1), new IOException("unreachable"));
        start(GEN1);
        assertTrue(shadowOf(host.service).isStoppedBySelf());
    }
}
