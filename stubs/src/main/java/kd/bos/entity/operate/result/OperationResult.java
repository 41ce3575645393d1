// Stand-in for the platform, written from the project's calls.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public List<Object> getSuccessPkIds() { return successPkIds; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String toString() { return (success ? "success " : "failed ") + successPkIds + (message == null ? "" : " " + message); }
}
