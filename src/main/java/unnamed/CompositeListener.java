/*
 * Sends each step notification to the commons log and then to every registered listener, in list
 * order. All four notify methods are synchronized on this instance, so one broadcast completes
 * before the next begins. clearListeners and the public list itself have no such lock. Warnings,
 * errors and debug messages are all logged at info level.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CompositeListener implements StepListener {

    public static Log log = LogFactory.getLog(CompositeListener.class);

    /**
     * Public and mutable: listeners are added by working on this list directly.
     */
    public List<StepListener> listeners = new ArrayList<StepListener>();

    public final void clearListeners() {
        listeners.clear();
    }

    @Override
    public final synchronized void notifyInfo(String message) {
        log.info(message);
        for (StepListener listener : listeners) {
            listener.notifyInfo(message);
        }
    }

    @Override
    public final synchronized void notifyWarning(String message) {
        log.info(message);
        for (StepListener listener : listeners) {
            listener.notifyWarning(message);
        }
    }

    @Override
    public final synchronized void notifyError(String message) {
        log.info(message);
        for (StepListener listener : listeners) {
            listener.notifyError(message);
        }
    }

    @Override
    public final synchronized void notifyDebug(String message) {
        log.info(message);
        for (StepListener listener : listeners) {
            listener.notifyDebug(message);
        }
    }

}
