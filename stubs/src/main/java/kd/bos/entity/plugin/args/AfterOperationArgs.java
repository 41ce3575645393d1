// Stand-in for the platform, written from the project's calls.
package kd.bos.entity.plugin.args;

public class AfterOperationArgs {
    private final String operationKey;

    public AfterOperationArgs(String operationKey) { this.operationKey = operationKey; }
    public String getOperationKey() { return operationKey; }
}
