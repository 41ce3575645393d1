// Stand-in for the platform, written from the project's calls.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object o) { return JSON.toJSONString(o); }

    public static <T> T fromJsonString(String json, Class<T> type) { return JSON.parseObject(json, type); }
}
