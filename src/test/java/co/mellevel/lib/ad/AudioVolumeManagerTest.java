/*
 * Checks that AudioVolumeManager's delayed unmute belongs to a single mute call: with two mutes
 * ten seconds apart, the first one's timer must leave the second muted.
 */
package co.mellevel.lib.ad;

import android.content.Context;
import android.media.AudioManager;

import co.mellevel.lib.ad.support.AdTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AudioVolumeManagerTest {

    /** Two videos back to back: the first one's 15 s check must not unmute the second. */
    @Test
    public void secondVideoStaysMutedUntilItsOwnCheck() throws Exception {
        // The singleton is cleared by reflection, so the manager built below starts without state
        // from an earlier test.
        Field field = AudioVolumeManager.class.getDeclaredField("sInstance");
        field.setAccessible(true);
        field.set(null, null);
        Context app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume 7 is the level that restore must bring back.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        AudioVolumeManager manager = AudioVolumeManager.getInstance(app);

        manager.saveInitialVolumeAndMute();
        AdTestSupport.idle(5000);
        manager.restoreVolume();
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        AdTestSupport.idle(5000);
        // Second mute at 10 s; the first mute's 15 s check falls at 15 s, inside the next wait.
        manager.saveInitialVolumeAndMute();

        AdTestSupport.idle(6000);
        assertEquals("muted 16 s after the first video", 0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // At 26 s the second mute's own check, due at 25 s, has restored 7.
        AdTestSupport.idle(10000);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
