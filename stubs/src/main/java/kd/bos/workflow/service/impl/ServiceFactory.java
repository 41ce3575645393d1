// Stand-in for the platform, written from the project's calls.
package kd.bos.workflow.service.impl;

import kd.bos.workflow.service.WorkflowService;

public class ServiceFactory {
    public static <T> T getService(Class<T> type) {
        if (type == WorkflowService.class) return type.cast(new WorkflowServiceImpl());
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
