package unnamed;

/**
 * The base of the queue items that are not a plain file transfer but a task
 * run by the queue: a synchronisation (ProcessingOption), a site list backup
 * (CategoryOption) or a command sent to a server (CommandOption).
 */
public abstract class TaskOption extends TransferJob {
}
