// Stand-in for the platform, written from the project's calls.
package kd.bos.dataentity.entity;

import java.util.Map;

/** Text with one value per language (key: language such as zh_CN). */
public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);

    String getLocaleValue_zh_CN();

    void setItem(String lang, String value);
}
