/*
 * Checks that a request from HttpRequestFactory points back at its factory and carries the default
 * charset, 2 s connect and 30 s read timeouts, no caching and the shared headers. It also checks
 * that the factory keeps one executor until release shuts it down and clears it, after which
 * getExecutor builds a new one.
 */
package com.baidu.ar.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import sdk.core.common.http.DefaultHttpRequest;
import sdk.core.common.http.HttpConstants;
import sdk.core.common.http.HttpExecutor;

public class HttpRequestFactoryTest {

    @Test
    public void requestsGetDefaultsAndTheExecutorLivesUntilRelease() {
        HttpRequestFactory factory = new HttpRequestFactory();
        DefaultHttpRequest request = (DefaultHttpRequest) factory.newRequest();
        assertSame(factory, request.factory);
        assertEquals("UTF-8", request.charset);
        assertEquals(2000, request.connectionTimeout);
        assertEquals(30000, request.readTimeout);
        assertFalse(request.useCache);
        assertEquals(HttpConstants.HEADERS, request.headers);

        HttpExecutor executor = factory.getExecutor();
        assertSame(executor, factory.getExecutor());
        factory.release();
        assertTrue(executor.isShutdown());
        assertNull(factory.executor);
        assertNotSame(executor, factory.getExecutor());
        // A second release, now over the newly built executor, must not throw.
        factory.release();
    }
}
