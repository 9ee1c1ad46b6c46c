// Stand-in for Fast Android Networking (com.androidnetworking), not the original library: the
// factory that turns a JSON body into an object of a given type.
package com.androidnetworking.interfaces;

import java.io.IOException;
import java.lang.reflect.Type;

public interface Parser {

    abstract class Factory {
        public abstract Object fromJson(String json, Type type) throws IOException;
    }
}
