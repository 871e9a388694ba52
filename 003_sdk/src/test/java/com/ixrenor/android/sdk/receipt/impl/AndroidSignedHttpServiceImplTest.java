/*
 * Posts a signed form to the gateway's status path twice. Signed with GatewayStandInRule.KEY, the
 * request gets a form-encoded answer; signed with another key, it is refused with HTTP 401, which
 * doPost raises as ConnectionIOException.
 */
package com.ixrenor.android.sdk.receipt.impl;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixrenor.android.sdk.GatewayStandInRule;
import com.ixrenor.paynet.processing.exception.ConnectionIOException;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs under Robolectric: with the Android classes on the test class path okhttp takes the
 * platform for an Android device, whose framework calls need Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidSignedHttpServiceImplTest {

    @Rule
    public final GatewayStandInRule gateway = new GatewayStandInRule();

    @Test
    public void postSignedWithTheControlKeyIsAcceptedAndAnotherKeyIsRefused() throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        form.put("login", GatewayStandInRule.LOGIN);
        // A value with spaces and an ampersand, and one holding only a space, make the request
        // carry characters that form encoding changes.
        form.put("client_orderid", "order 1 & co");
        form.put("orderid", "1");
        form.put("empty", " ");
        String url = gateway.url("/paynet/api/v2/status/853");

        String answer = new AndroidSignedHttpServiceImpl("000001", GatewayStandInRule.KEY).doPost(url, form);
        // The order is unknown to the gateway, so even an accepted request answers type=error, and
        // the plus signs show the answer is form encoded.
        assertTrue(answer, answer.contains("type=error") && answer.contains("Order+not+found"));

        try {
            new AndroidSignedHttpServiceImpl("000001", "other-key").doPost(url, form);
            fail("the gateway accepted a wrong signature");
        } catch (ConnectionIOException expected) {
            // The refusal must surface as ConnectionIOException with the status code in its
            // message, not as a returned string.
            assertTrue(expected.getMessage(), expected.getMessage().contains("401"));
        }
    }
}
