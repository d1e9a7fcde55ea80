/*
 * Checks that under Robolectric, where the native library is absent, both an IjkPlayer's player
 * instance and PlayerFactory2.create(1) fall back to SystemMediaPlayer.
 */
package com.bravovio.player;

import static org.junit.Assert.assertTrue;

import com.bravovio.SdkApplication;
import com.bravovio.player.vendors.IjkPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdkApplication.class)
public class PlayerFactoryTest {

    @Test
    public void ijkVendorWithoutNativeLibraryFallsBackToSystemPlayer() {
        assertTrue(new IjkPlayer().getPlayerInstance() instanceof SystemMediaPlayer);
        assertTrue(PlayerFactory2.create(1) instanceof SystemMediaPlayer);
    }
}
