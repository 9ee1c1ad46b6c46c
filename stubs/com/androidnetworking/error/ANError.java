// Stand-in for Fast Android Networking (com.androidnetworking), not the original library: a failed
// request. The code is the HTTP status for an error response from the server, else 0, with the
// detail connectionError, requestCancelledError or parseError.
package com.androidnetworking.error;

public class ANError extends Exception {

    private final int errorCode;
    private final String errorDetail;
    private final String errorBody;

    public ANError(int errorCode, String errorDetail, String errorBody, Throwable cause) {
        super(errorDetail, cause);
        this.errorCode = errorCode;
        this.errorDetail = errorDetail;
        this.errorBody = errorBody;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public String getErrorBody() {
        return errorBody;
    }
}
