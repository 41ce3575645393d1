package kd.bos.bec.engine.devops.rule;

import java.math.BigDecimal;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;

/** Builds the explanation text of an execution rule from its parameters and deal option. */
public class RuleUtil {
    private static final String PROJECT = "bos-bec-engine";

    public static String getExplainForFailureRate(Map<String, Object> param, String dealOption) {
        return ResManager.loadKDString("订阅最近{0}次执行中失败率达到{1}时，{2}。", "RuleUtil_1", PROJECT,
                String.valueOf(param.get("baseCount")), percent(param.get("failureRate")), dealText(dealOption));
    }

    public static String getExplainForOvertime(Map<String, Object> param, String dealOption) {
        return ResManager.loadKDString("订阅最近{0}次执行中执行时长超过{1}的比例达到{2}时，{3}。", "RuleUtil_2", PROJECT,
                String.valueOf(param.get("baseCount")), String.valueOf(param.get("overtimeDuration")), percent(param.get("overtimeRate")), dealText(dealOption));
    }

    /** 0.25 gives 25%. */
    private static String percent(Object rate) {
        return new BigDecimal(rate.toString()).movePointRight(2).stripTrailingZeros().toPlainString() + "%";
    }

    private static String dealText(String dealOption) {
        if ("suspendSub".equals(dealOption)) {
            return ResManager.loadKDString("处理方式：暂停订阅（suspendSub）", "RuleUtil_3", PROJECT);
        }
        return ResManager.loadKDString("处理方式：{0}", "RuleUtil_4", PROJECT, dealOption);
    }
}
