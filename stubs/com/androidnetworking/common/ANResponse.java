// Stand-in for Fast Android Networking (com.androidnetworking), not the original library: the
// result or the error of a synchronous request.
package com.androidnetworking.common;

import com.androidnetworking.error.ANError;

public class ANResponse<T> {

    private final T result;
    private final ANError error;

    ANResponse(T result, ANError error) {
        this.result = result;
        this.error = error;
    }

    public T getResult() {
        return result;
    }

    public ANError getError() {
        return error;
    }

    public boolean isSuccess() {
        return error == null;
    }
}
