package kd.bos.bec.engine.devops.rule;

public class RuleUtil {
}
