/*
 * Checks Global's device description against a display sized by Robolectric qualifiers. Also
 * checks that pay overwrites its five static fields with each call's arguments.
 */
package com.valrenix.sgtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GlobalTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void deviceDescNamesTheModelAndTheDisplaySize() {
        // Building the activity makes it UnityPlayer.currentActivity through UnityPlayerActivity's
        // onCreate.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        String desc = Global.getDeviceDesc();
        assertTrue(desc, desc.contains(Build.MODEL));
        // 360 by 640 dp at xhdpi (2x) gives 720 by 1280 pixels.
        assertTrue(desc, desc.endsWith(", 720x1280"));
    }

    @Test
    public void payKeepsTheLastCallsArguments() {
        Global.pay("s1", "p1", "prod1", "order1", "ext1");
        // The second call replaces every value from the first.
        Global.pay("s2", "p2", "prod2", "order2", "ext2");
        assertEquals("s2", Global.m_server_id);
        assertEquals("p2", Global.m_player_id);
        assertEquals("prod2", Global.m_product_id);
        assertEquals("order2", Global.m_productOrider);
        assertEquals("ext2", Global.m_product_ext);
    }
}
