package unnamed;

import java.util.EventListener;

/**
 * A listener for tab closings.
 */
public interface TabClosingListener extends EventListener {

    /**
     * Returning false vetoes closing the tab at index. The first veto stops the others from being
     * asked.
     */
    boolean allowsClose(int index);
}
