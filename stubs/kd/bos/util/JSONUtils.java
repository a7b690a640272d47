// Stand-in for the host platform's JSONUtils (kd.bos), over Jackson.
package kd.bos.util;

import java.io.IOException;

import kd.bos.dataentity.serialization.SerializationUtils;

public class JSONUtils {

    public static <T> T cast(String json, Class<T> type) throws IOException {
        return SerializationUtils.MAPPER.readValue(json, type);
    }
}
