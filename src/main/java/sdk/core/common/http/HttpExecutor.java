/*
 * Thread pool that runs the HTTP requests of one HttpRequestFactory, with a bounded queue.
 */
package sdk.core.common.http;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HttpExecutor extends ThreadPoolExecutor {

    public HttpExecutor(int corePoolSize, int maxPoolSize, int queueCapacity, long keepAliveSeconds) {
        super(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(queueCapacity));
    }
}
