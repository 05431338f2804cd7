package de.brilaro.cewe.applib.core.service.projects

/**
 * The id a project's job news is broadcast under (see ServiceProjects.getBroadcastingId).
 */
typealias ProjectSubscriptionId = String

/**
 * Receives the news of the project jobs, broadcast per project on the standard broadcasting bus.
 */
interface ServiceProjectProgress {
    /**
     * @param progress the job's progress, 0..1
     */
    fun onProgress(projectId: ProjectSubscriptionId?, kind: QueueJobKind?, progress: Float)

    fun onStatusChanged(projectId: ProjectSubscriptionId?, kind: QueueJobKind?, status: QueueJobStatus?)
}
