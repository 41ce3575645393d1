// Stand-in for the platform, written from the project's calls.
package kd.bos.message.config;

public class WorkflowNetworkConfigProperties {
}
