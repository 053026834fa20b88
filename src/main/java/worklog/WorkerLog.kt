package worklog

/** The log tag of the workers. */
object WorkerLog {
    const val tag = "ConstraintTrackingWorker"
}
