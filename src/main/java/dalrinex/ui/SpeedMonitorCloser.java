package dalrinex.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closing the speed monitor window unticks View > Monitor > Speed and stops its sampling.
 */
final class SpeedMonitorCloser extends WindowAdapter {
  private final MainContainer container;

  SpeedMonitorCloser(MainContainer container) {
    this.container = container;
  }

  @Override
  public final void windowClosing(WindowEvent e) {
    // Either the menu item or the panel may be null; each is handled by itself.
    if (container.speedMenuItem != null) {
      container.speedMenuItem.setSelected(false);
    }
    if (container.speedMonitorPanel != null) {
      container.speedMonitorPanel.sampler.stop();
    }
  }
}
