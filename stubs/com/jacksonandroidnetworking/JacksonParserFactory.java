// Stand-in for Jackson Android Networking (com.jacksonandroidnetworking), not the original library:
// the parser factory backed by Jackson's ObjectMapper.
package com.jacksonandroidnetworking;

import com.androidnetworking.interfaces.Parser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Type;

public class JacksonParserFactory extends Parser.Factory {

    private final ObjectMapper mapper = new ObjectMapper();

    @Override
    public Object fromJson(String json, Type type) throws IOException {
        return mapper.readValue(json, mapper.constructType(type));
    }
}
