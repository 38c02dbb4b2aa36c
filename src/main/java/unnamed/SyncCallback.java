package unnamed;

/**
 * A call-back that is notified while synchronization actions are in progress.
 */
interface SyncCallback {
        /**
         * notifyUpdate reports progress during a synchronization action, and notifyDone reports
         * that the action has ended.
         */
        void notifyUpdate ();
        void notifyDone();
}
