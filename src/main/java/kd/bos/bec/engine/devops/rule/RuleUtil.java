/*
 * Fills a localized sentence template with values from a rule's parameter map, then appends the
 * deal-option text, giving one explanation sentence per rule kind. A missing baseCount or duration
 * prints as 'null' through String.format. A missing rate throws instead, because percent calls
 * toString on it.
 */
package kd.bos.bec.engine.devops.rule;

import java.math.BigDecimal;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;

/** Builds the explanation text of an execution rule from its parameters and deal option. */
public class RuleUtil {
    private static final String PROJECT = "bos-bec-engine";

    /**
     * baseCount is printed as is and failureRate goes through percent, so baseCount 10 with
     * failureRate 0.3 puts 10 and 30% into the template.
     */
    public static String getExplainForFailureRate(Map<String, Object> param, String dealOption) {
        return String.format(ResManager.loadKDString("订阅最近%s次执行中失败率达到%s时，%s。", "RuleUtil_1", PROJECT, new Object[0]),
                param.get("baseCount"), percent(param.get("failureRate")), dealText(dealOption));
    }

    public static String getExplainForOvertime(Map<String, Object> param, String dealOption) {
        return String.format(ResManager.loadKDString("订阅最近%s次执行中执行时长超过%s的比例达到%s时，%s。", "RuleUtil_2", PROJECT, new Object[0]),
                param.get("baseCount"), param.get("overtimeDuration"), percent(param.get("overtimeRate")), dealText(dealOption));
    }

    /** 0.25 gives 25%. */
    private static String percent(Object rate) {
        // BigDecimal keeps the decimal digits exact, so 0.255 gives 25.5. A whole value such as 1
        // becomes 1E+2 after stripTrailingZeros, and toPlainString still prints it as 100.
        return new BigDecimal(rate.toString()).movePointRight(2).stripTrailingZeros().toPlainString() + "%";
    }

    /**
     * Only suspendSub has its own wording; any other option, null included, is printed verbatim
     * after the label.
     */
    private static String dealText(String dealOption) {
        if ("suspendSub".equals(dealOption)) {
            return ResManager.loadKDString("处理方式：暂停订阅（suspendSub）", "RuleUtil_3", PROJECT, new Object[0]);
        }
        return String.format(ResManager.loadKDString("处理方式：%s", "RuleUtil_4", PROJECT, new Object[0]), dealOption);
    }
}
