package de.brilaro.cewe.applib.core.service.projects

/**
 * Object for holding data about the current transferjobs of projects.
 */
class CMPTransferJobsData {
    /**
     * Current number of downloadjobs queued.
     */
    var jobsStartedDown: Int = 0
    /**
     * Current number of upload jobs queued.
     */
    var jobsStartedUp: Int = 0
    /**
     * Current number of jobs that have finished.
     */
    var jobsDone: Int = 0
    /**
     * Current number of jobs that have failed.
     */
    var jobsFailed: Int = 0

    /**
     * Canceled jobs count as finished in currentJob, but they add nothing to overallProgress.
     */
    var jobsCanceled: Int = 0
    /**
     * Summed up progress of each single job in percent.
     */
    var jobProgress: Int = 0

    /**
     * This changes only through updateIndeterminate, so every change also advances dataRevision.
     */
    var isIndeterminate: Boolean = false

    /**
     * This rises by one on every update. Callers compare the value returned by an update against
     * it to drop updates that are older than the latest one.
     */
    var dataRevision: Int = 0

    /**
     * Updates the values of the jobData object and returns the new datarevision-number after the update. Performed multithreaded safe and uninterruptable.
     * @param modifierStartedUp Increase or decrease in new upload jobs started or finished
     * @param modifierStartedDown Increase or decrease in new download jobs started or finished
     * @param modifierDone Increase or decrease in jobs finished successfully
     * @param modifierProgress Increase or decrease in job progress
     * @param modifierFailed Increase or decrease in failed jobs
     * @param modifierCanceled Increase or decrease in canceled jobs
     * @return Revision of the data after the update
     */
    @Synchronized
    fun updateData(
        modifierStartedUp: Int,
        modifierStartedDown: Int,
        modifierDone: Int,
        modifierProgress: Int,
        modifierFailed: Int,
        modifierCanceled: Int
    ): Int {
        jobsStartedUp += modifierStartedUp
        jobsStartedDown += modifierStartedDown
        jobsDone += modifierDone
        jobsFailed += modifierFailed
        jobProgress += modifierProgress
        jobsCanceled += modifierCanceled
        // The pre-increment returns the new value, so the first update returns 1.
        return ++dataRevision
    }

    /**
     * Sets the indeterminate state and increases the data-revision, so that isIndeterminate is syncronized with the data-revision
     * @param value True, if indeterminate state is wanted, false for determinate state
     * @return Revision of the data after the update
     */
    @Synchronized
    fun updateIndeterminate(value: Boolean): Int {
        isIndeterminate = value
        return ++dataRevision
    }

    /**
     * Returns the current number of queued actions.
     * @return Current number of queued actions.
     */
    val currentQueueNumber: Int
        get() = dataRevision

    /**
     * Static copy-object of the jobData-object at the point of this methods invocation time.
     * @return A static snapshot of the running job-datas.
     */
    val data: CMPTransferJobsData
        get() {
            // dataRevision is not copied, so a snapshot's revision is always 0.
            val dataSnapshot = CMPTransferJobsData()
            synchronized(this) {
                dataSnapshot.jobProgress = this.jobProgress
                dataSnapshot.jobsDone = this.jobsDone
                dataSnapshot.jobsFailed = this.jobsFailed
                dataSnapshot.jobsStartedUp = this.jobsStartedUp
                dataSnapshot.jobsStartedDown = this.jobsStartedDown
                dataSnapshot.jobsCanceled = this.jobsCanceled
                dataSnapshot.isIndeterminate = this.isIndeterminate
            }
            return dataSnapshot
        }

    /**
     * Checks if the current overallProgress is a multiple of one hunderd.
     * That is the signal to change from a preparing-state to real uploading or downloading
     * @return True if the current state is considered to be preparing, to each job there are at least 100 percent remaining
     */
    val isPreparing: Boolean
        get() = this.overallProgress() % 100 == 0

    /**
     * Gets the current progress of ALL jobs. Each successful or failed job counts one hundred, plus the summed up progress of the running jobs.
     * On 4 jobs, one success and one failing, this would yield 200 plus the progress of the running jobs.
     *
     * @return Current overallProgress of all jobs in percent points.
     */
    fun overallProgress(): Int {
        // Canceled jobs are left out, so a run with cancellations ends below maxProgress.
        return (this.jobsDone + this.jobsFailed) * 100 + this.jobProgress
    }

    /**
     * Gets the maximum progress value that is normal.
     *
     * @return The maximum of progress that can be achieved normally
     */
    fun maxProgress(): Int {
        // Every started job counts as 100. For example, 3 started jobs give 300, including jobs
        // that were later canceled.
        return (jobsStartedDown + jobsStartedUp) * 100
    }

    /**
     * Gets the current number of actions that are queued and still remaining.
     *
     * @return Current number of actions queued and remaining.
     */
    fun currentJob(): Int {
        // The + 1 makes this a 1-based index of the job in progress. With 2 jobs finished, this
        // returns 3.
        return this.jobsDone + this.jobsFailed + this.jobsCanceled + 1
    }

    /**
     * Gets the current number of down- and uploads that should have been queued.
     *
     * @return The number of up- and downloads that should have been started.
     */
    fun startedJobs(): Int {
        return this.jobsStartedUp + this.jobsStartedDown
    }
}
