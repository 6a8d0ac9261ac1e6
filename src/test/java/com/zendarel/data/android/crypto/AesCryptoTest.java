/*
 * Checks that the AES key persists across AesCrypto instances and across re-initialisation with
 * new IDs, and that decrypting with a different key gives null.
 */
package com.zendarel.data.android.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.zendarel.data.android.config.SdkConfig;
import com.zendarel.data.android.tracker.EventTracker;
import com.zendarel.data.android.tracker.Prefs;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AesCryptoTest {

    @Test
    public void keyOutlivesInstancesAndIdsAndAWrongKeyGivesNull() {
        Context context = RuntimeEnvironment.getApplication();
        // Assigned before any AesCrypto or Prefs call, as the other tests also do before touching
        // the SDK.
        EventTracker.appContext = context;
        SdkConfig.init(context, "ch1", "app1");
        byte[] plain = "{\"eventType\":\"0002\"}".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = new AesCrypto(context).encrypt(plain);

        // New IDs and a fresh instance still decrypt the earlier ciphertext, so the key depends on
        // neither.
        SdkConfig.init(context, "ch2", "app2");
        assertArrayEquals(plain, new AesCrypto(context).decrypt(sealed));

        // Replacing the Prefs entry "encryptKey" changes the key that is used, and decryption then
        // fails and returns null, as the Crypto contract says.
        Prefs.putString("encryptKey", "another");
        assertNull(new AesCrypto(context).decrypt(sealed));
    }
}
