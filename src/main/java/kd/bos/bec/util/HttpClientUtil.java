package kd.bos.bec.util;

public class HttpClientUtil {
}
