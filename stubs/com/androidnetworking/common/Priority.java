// Stand-in for Fast Android Networking (com.androidnetworking), not the original library: request
// priority values (OkHttp's dispatcher runs requests in arrival order).
package com.androidnetworking.common;

public enum Priority {
    MEDIUM,
    HIGH
}
