// Stand-in for the platform, written from the project's calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String name);

    Object get(int index);

    String getString(String name);

    Long getLong(String name);

    Integer getInteger(String name);

    Boolean getBoolean(String name);

    Date getDate(String name);

    BigDecimal getBigDecimal(String name);
}
