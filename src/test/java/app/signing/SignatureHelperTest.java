/*
 * Checks buildSign, which hashes the session key, the token in some cases, the sign secret and the
 * timestamp. Key 20001 signs without the token and key 9999 with it, and the result is 32
 * lowercase hex digits.
 */
package app.signing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import avatar.sdk.core.util.HashUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignatureHelperTest {

    @Test
    public void validUserKeysSignWithoutTheTokenOthersWithIt() {
        TokenHolder.setSessionToken("token");
        TokenHolder.setSessionKey("20001");
        String sign = SignatureHelper.buildSign();
        assertEquals(HashUtils.hash("20001YOUR_SIGN_SECRET" + SignatureHelper.getTimestamp()), sign);

        TokenHolder.setSessionKey("9999");
        sign = SignatureHelper.buildSign();
        assertEquals(HashUtils.hash("9999tokenYOUR_SIGN_SECRET" + SignatureHelper.getTimestamp()), sign);
        assertTrue(sign.matches("[0-9a-f]{32}"));
    }
}
