/*
 * Defaults that HttpRequestFactory gives every new request.
 */
package sdk.core.common.http;

import java.util.Collections;
import java.util.Map;

public class HttpConstants {
    public static final String CHARSET = "UTF-8";

    public static final Map<String, String> HEADERS =
            Collections.singletonMap("Content-Type", "application/json; charset=" + CHARSET);
}
