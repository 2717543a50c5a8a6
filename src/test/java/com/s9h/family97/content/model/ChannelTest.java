/*
 * Checks that a channel's stream URL gets the stored account in every {user} and {pass}
 * placeholder, and an empty value there while no account is saved.
 */
package com.s9h.family97.content.model;

import static org.junit.Assert.assertEquals;

import com.s9h.family97.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    @Test
    public void resolveStreamUrlFillsTheStoredAccountIntoEveryPlaceholder() {
        Channel channel = new Channel(1, "One", "", 1, "http://h/{user}/{pass}/1.ts?u={user}", 0, false);
        assertEquals("http://h///1.ts?u=", channel.resolveStreamUrl());

        // The same channel object resolves again after this save, so the account is read when the
        // URL is resolved, not when the channel was built.
        AppUtils.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("SP_VAR_ACTIVATION_USERNAME", "ann")
                .putString("SP_VAR_ACTIVATION_PASSWORD", "pw").apply();
        assertEquals("http://h/ann/pw/1.ts?u=ann", channel.resolveStreamUrl());
    }
}
