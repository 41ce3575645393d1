// Stand-in for the platform, written from the project's calls.
package kd.bos.util;

import org.dom4j.io.SAXReader;

public class SAXReaderUtil {
    public static SAXReader getSAXReader() { return new SAXReader(); }
}
