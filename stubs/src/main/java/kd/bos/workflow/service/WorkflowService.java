// Stand-in for the platform, written from the project's calls.
package kd.bos.workflow.service;

public interface WorkflowService {
    ManagementService getManagementService();

    RepositoryService getRepositoryService();

    interface ManagementService {
        void revokDeadLetterEventJob(Long deadLetterJobId);
    }

    interface RepositoryService {
    }
}
