// Stand-in for Fast Android Networking (com.androidnetworking), not the original library: the
// error detail given to a request that was cancelled.
package com.androidnetworking.common;

public final class ANConstants {

    public static final String REQUEST_CANCELLED_ERROR = "requestCancelledError";

    private ANConstants() {
    }
}
