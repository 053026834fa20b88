package workresult

/** A worker's result that asks for the work to be retried. */
class RetryResult
