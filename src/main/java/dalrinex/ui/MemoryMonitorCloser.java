package dalrinex.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closing the memory monitor window unticks View > Monitor > Memory and stops its sampling.
 */
final class MemoryMonitorCloser extends WindowAdapter {
  private final MainContainer container;

  MemoryMonitorCloser(MainContainer container) {
    this.container = container;
  }

  @Override
  public final void windowClosing(WindowEvent e) {
    // Either the menu item or the panel may be null; each is handled by itself.
    if (container.memoryMenuItem != null) {
      container.memoryMenuItem.setSelected(false);
    }
    if (container.memoryMonitorPanel != null) {
      container.memoryMonitorPanel.sampler.stop();
    }
  }
}
