// Stand-in for the platform, written from the project's calls.
package kd.bos.workflow.engine;

public class WfUtils {
}
