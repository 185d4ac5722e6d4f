/*
 * Tests that a push token is sent to the push server and saved, counting the requests the server
 * has answered. Registration must wait for a token. A new token is sent and stored at once, and
 * every resume sends the stored token again. An empty token is sent but not stored.
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import lib.push.core.device.identity.DeviceIdentity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TokenTest extends AppTest {

    @Test
    public void aNewTokenIsRegisteredAndSavedAndEveryResumeSendsItAgain() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Starting fetches the channel list; the 300 ms pause gives any register request time to
        // arrive, and none may come without a token.
        idleUntil(() -> served("/puchannel?") >= 1);
        Thread.sleep(300);
        assertEquals(0, served("opcode=register"));

        AFirebaseMessagingService service = Robolectric.setupService(AFirebaseMessagingService.class);
        long lists = served("/puchannel?");
        // The assertions right after this call show the token is registered and stored before
        // onNewToken returns.
        service.onNewToken("token-1");
        assertEquals("token-1", server.token(DeviceIdentity.getUdid(), DeviceIdentity.getAppId()));
        assertEquals("token-1", App.getInstance().getArenaPreferences().getString("spParamToken", null));
        assertEquals(1, served("/pushserver/mobile?udid=" + DeviceIdentity.getUdid() + "&token=token-1&appid=de.aposta.livesport",
                "&device_version=", "&opcode=register&os_type=android -> 200"));
        // Registering is followed by a new fetch of the channel list.
        idleUntil(() -> served("/puchannel?") > lists);

        // Each pause and resume sends the stored token once more, so the count goes from 1 to 2 to
        // 3.
        controller.pause().resume();
        idleUntil(() -> served("token=token-1") == 2);
        controller.pause().resume();
        idleUntil(() -> served("token=token-1") == 3);
    }

    @Test
    public void anEmptyTokenIsSentButNotSaved() {
        // registerToken accepts an empty token and sends it as an empty token parameter, but does
        // not store it in the preferences.
        assertTrue(PushManager.getInstance().registerToken(""));
        assertEquals(1, served("&token=&", "opcode=register"));
        assertNull(App.getInstance().getArenaPreferences().getString("spParamToken", null));
        // The request carrying the locale follows the registration.
        idleUntil(() -> served("&locale=") == 1);
    }
}
