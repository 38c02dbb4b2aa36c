/*
 * Status bar that shows the selected file's name, size and date on the left. On the right it shows
 * transfer queue statistics and a spinner for the number of concurrent connections. The spinner
 * writes its value into GlobalOptions, saves the options and asks the transfer panel to rebuild
 * its thread tabs. refreshStats reads the public counters totalBytes, rate, currentSpeed and
 * itemCount, and shows or hides the statistics depending on the queue controller's status.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.LogFactory;

public class StatusPanel extends JPanel {
  /**
   * Bounds the spinner from 1 to 10000 for a registered license and to exactly 1 otherwise.
   */
  SpinnerNumberModel threadModel = null;

  public long totalBytes = 0;
  public double currentSpeed = 0;
  public double rate = 0;
  public long lastUpdate = 0;
  public long itemCount = 0;

  private JLabel remainLabel;
  private JLabel speedLabel;
  private JLabel sizeLabel;
  private JLabel statusLabel;
  private JLabel threadsLabel;
  private JPanel statusPanel;
  private JPanel infoPanel;

  public javax.swing.JSpinner threadSpinner;

  static {
    LogFactory.getLog(StatusPanel.class);
  }

  public StatusPanel() {
    GlobalOptions options = GlobalOptions.getInstance();
    int currentMax = options.getConcurrentConnections();
    LicenseInfo license = LicenseInfo.getInstance();
    int maxLimit = license.registered ? 10000 : 1;
    // SpinnerNumberModel throws IllegalArgumentException when the saved connection count lies
    // outside 1..maxLimit, so an unregistered license needs the stored value to be 1.
    threadModel = new SpinnerNumberModel(currentMax, 1, maxLimit, 1);

    statusPanel = new JPanel();
    infoPanel = new JPanel();
    threadSpinner = new JSpinner();
    threadsLabel = new JLabel();
    statusLabel = new JLabel();
    sizeLabel = new JLabel();
    remainLabel = new JLabel();
    speedLabel = new JLabel();
    setLayout(new BorderLayout());

    statusPanel.setLayout(new BorderLayout());

    statusLabel.setText("Status");
    statusPanel.add(statusLabel, BorderLayout.WEST);

    add(statusPanel, BorderLayout.WEST);

    infoPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 0));

    threadsLabel.setIcon(AppResources.proIcon);
    ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
    threadsLabel.setText(bundle.getString("Threads"));
    infoPanel.add(threadsLabel);

    threadSpinner.setModel(threadModel);
    infoPanel.add(threadSpinner);

    sizeLabel.setHorizontalAlignment(SwingConstants.CENTER);
    sizeLabel.setText("Items(Size)");
    sizeLabel.setPreferredSize(new Dimension(160, 18));
    infoPanel.add(sizeLabel);

    remainLabel.setHorizontalAlignment(SwingConstants.CENTER);
    remainLabel.setText("remain");
    remainLabel.setPreferredSize(new Dimension(90, 18));
    infoPanel.add(remainLabel);

    speedLabel.setHorizontalAlignment(SwingConstants.CENTER);
    speedLabel.setText("speed");
    speedLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 6));
    speedLabel.setHorizontalTextPosition(SwingConstants.CENTER);
    speedLabel.setPreferredSize(new Dimension(90, 18));
    infoPanel.add(speedLabel);

    add(infoPanel, BorderLayout.EAST);
    // Unregistered users see the spinner disabled and the label prefixed with PRO_PREFIX.
    if(!LicenseInfo.getInstance().registered) {
      threadSpinner.setEnabled(false);
      threadsLabel.setText(Translations.PRO_PREFIX +threadsLabel.getText());
    }
    // The statistics stay hidden until refreshStats runs while the queue status is not 2. The
    // status label gets a single space rather than empty text, so it keeps its text height.
    infoPanel.setVisible(false);
    statusLabel.setText(" ");
    threadSpinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        Integer value = (Integer) threadModel.getValue();
        // Writes and saves only when the value differs from the stored option, so repeated change
        // events for the same value trigger no save.
        if (GlobalOptions.getInstance().getConcurrentConnections() != value.intValue()) {
          GlobalOptions.getInstance().concurrentConnections = value.intValue();
          GlobalOptions.getInstance().saveOptions();
          if (AppResources.getInstance().transferPanel != null) {
            AppResources.getInstance().transferPanel.updateThreadTabs();
          }
        }
      }
    });
    resetStats();
  }

  /**
   * Shows the single selected entry of the active file panel: name, size and date.
   */
  public final void showEntry(FileEntry entry) {
    if (entry == null) {
      statusLabel.setText(" ");
      return;
    }
    StringBuilder text = new StringBuilder(entry.getName());
    if (!entry.isDirectory()) {
      // Size is shown only for files. The date is shown only when it is set and later than the
      // epoch, so an entry with a zero timestamp shows just name and size.
      text.append("  ").append(IndexFormatter.formatSize(entry.getSize()));
    }
    java.util.Date modified = entry.getLastModified();
    if (modified != null && modified.getTime() > 0) {
      text.append("  ").append(GlobalOptions.getInstance().getDateFormat().format(modified));
    }
    statusLabel.setText(text.toString());
  }

  /**
   * Clears the timing mark, byte total and speed; itemCount and rate keep their values.
   */
  public final void resetStats() {
    lastUpdate = 0;
    totalBytes = 0;
    currentSpeed = 0;
  }

  public final void refreshStats() {
      WorkerManager mgr=AppResources.getInstance().bookmarkTree.queueController;
    if (mgr.status != 2) {
      infoPanel.setVisible(true);
      String addon = "";
      // Once itemCount reaches QueueModel.MAX_CALCULATION_LIMIT, a "+" is appended to the item
      // count, the byte total and the remaining time.
      if (itemCount >= QueueModel.MAX_CALCULATION_LIMIT) {
        addon = "+";
      }
      if (rate > 0) {
        // Remaining time is totalBytes divided by rate; for example, 1000000 bytes at a rate of
        // 50000 gives 20.0 for formatTime. A rate of 0 or below shows --:--:-- and does no
        // division.
        double remain = (double) totalBytes / rate;
        remainLabel.setText(IndexFormatter.formatTime(remain) + addon);
      } else {
        remainLabel.setText("--:--:--");
      }
      // Only counts above 1 use the plural, so both 0 and 1 read "Item".
      sizeLabel.setText(String.valueOf(itemCount) + addon + " "
              + (itemCount > 1 ? Translations.getMessage("Items") : Translations.getMessage("Item"))
              + " (" +
              IndexFormatter.formatSize(totalBytes) + addon + ")");
      if (currentSpeed > 0) {
        // Speed is rounded to a whole number before formatting.
        speedLabel.setText(IndexFormatter.formatSize(Math.round(currentSpeed)) + "/s");
      } else {
        speedLabel.setText("0B/s");
      }
    } else {
      currentSpeed = 0;
      infoPanel.setVisible(false);
    }
    // lastUpdate is cleared on both paths, as in resetStats.
    lastUpdate = 0;
  }
}
