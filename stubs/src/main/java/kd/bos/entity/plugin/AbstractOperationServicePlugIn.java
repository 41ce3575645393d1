// Stand-in for the platform, written from the project's calls.
package kd.bos.entity.plugin;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;

public class AbstractOperationServicePlugIn {
    private OperationResult operationResult;

    public OperationResult getOperationResult() { return operationResult; }
    public void setOperationResult(OperationResult r) { operationResult = r; }
    public void afterExecuteOperationTransaction(AfterOperationArgs e) { }
}
