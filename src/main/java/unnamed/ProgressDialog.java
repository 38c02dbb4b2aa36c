/*
 * Shows the progress of a running task and receives its callbacks as a ProgressListener. onItem
 * shows the current file name, onError and onSkipped add lines to a scrolling log, and onFinished
 * fills the bar and turns Cancel into Close. Cancelling works by cooperation: closing the window,
 * the Cancel button and cancel() only set a flag and dispose the window, and the next onItem call
 * turns that flag into a TransferException. The log lives in an inner list model that is cleared
 * once it passes MAX_ITEM_NUMBER lines, and a renderer highlights error lines.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.WindowConstants;

public class ProgressDialog extends javax.swing.JDialog implements ProgressListener {

  /**
   * Upper bound on log lines: addLine clears the list once its size goes past this, so at most
   * 10001 lines are held before a reset.
   */
  public static final int MAX_ITEM_NUMBER = 10000;

  /**
   * Set by closing the window, by the Cancel/Close button or by cancel(), and checked by onItem to
   * stop the running task.
   */
  protected boolean cancelled = false;
  private String caption = null;
  private int processedCount = 0;
  /**
   * Whether the log list is shown; the More button flips it.
   */
  private boolean expanded = false;
  /**
   * Ensures the site name is appended to the title just once.
   */
  private boolean titleUpdated = false;

  private JButton cancelButton;

  private JButton moreButton;

  private JLabel statusLabel;

  private JLabel currentItemLabel;

  private JList itemList;

  private JPanel buttonPanel;

  private JPanel headerPanel;

  private JPanel listPanel;

  private JPanel progressPanel;

  private JProgressBar progressBar;

  private JScrollPane listScrollPane;

  public ProgressDialog(Frame parent, String title, String caption) {
    this(parent, title, caption, false);
  }

  public ProgressDialog(Frame parent, String title, String caption, boolean modal) {
    super(parent, title, modal);
    this.caption = caption;
    // Components must exist before initList installs the list model and renderer and expands the
    // log.
    initComponents();
    initList();
    DialogUtils.center(parent, this);
  }

  public ProgressDialog(Dialog parent, String title, String caption) {
    this(parent, title, caption, false);
  }

  private ProgressDialog(Dialog parent, String title, String caption, boolean modal) {
    super(parent, title, false);
    this.caption = caption;
    initComponents();
    initList();
    DialogUtils.center(parent, this);
  }

  private void initList() {
    currentItemLabel.setText("");
    itemList.setModel(new ItemListModel());
    itemList.setCellRenderer(new LogCellRenderer());
    // The log list starts out visible.
    setExpanded(true, true);
  }

  @Override
  public void onFinished(boolean successful) {
    // The button keeps its closeDialog action, so closing after the finish still sets cancelled.
    cancelButton.setText(Translations.getMessage("Close"));
    progressBar.setIndeterminate(false);
    progressBar.setValue(progressBar.getMaximum());
    statusLabel.setText(Translations.getMessage("Finished") + " ");
    currentItemLabel.setText("");
  }

  @Override
  public void onError(FileEntry item, Exception error) {
    // Each line starts with the translated Error word, which the renderer uses to give it the
    // warning background.
    if (item != null) {
      log(Translations.getMessage("Error") + " " + item.getName() + ": " + error.getMessage());
    } else {
      log(Translations.getMessage("Error") + " " + error.getMessage());
    }

  }

  private void initComponents() {
    listPanel = new JPanel();
    listScrollPane = new JScrollPane();
    itemList = new JList();
    progressPanel = new JPanel();
    progressBar = new JProgressBar();
    buttonPanel = new JPanel();
    cancelButton = new JButton();
    moreButton = new JButton();
    headerPanel = new JPanel();
    statusLabel = new JLabel();
    currentItemLabel = new JLabel();

    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    // Closing from the title bar counts as a cancel, so a running task stops at its next item.
    addWindowListener(new WindowAdapter() {
      public final void windowClosing(WindowEvent evt) {
        cancelled = true;
        dispose();
      }
    });

    listPanel.setLayout(new BorderLayout());

    listScrollPane.setViewportView(itemList);

    listPanel.add(listScrollPane, BorderLayout.CENTER);

    getContentPane().add(listPanel, BorderLayout.CENTER);

    progressPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    progressPanel.setLayout(new BorderLayout());

    // The bar stays indeterminate until onFinished fills it, because no item total is ever given
    // to it.
    progressBar.setIndeterminate(true);
    progressBar.setPreferredSize(new Dimension(250, 16));
    progressPanel.add(progressBar, BorderLayout.CENTER);

    buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 0, 3, 0));
    buttonPanel.setLayout(new BorderLayout());

    ResourceBundle res = ResourceBundle.getBundle("resources/bundle/strings");
    cancelButton.setText(res.getString("cancel"));
    cancelButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent evt) {
        closeDialog();
      }
    });

    buttonPanel.add(cancelButton, BorderLayout.EAST);

    moreButton.setText(res.getString("More"));
    moreButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent evt) {
        setExpanded(!expanded, true);
      }
    });
    buttonPanel.add(moreButton, BorderLayout.WEST);

    progressPanel.add(buttonPanel, BorderLayout.SOUTH);

    headerPanel.setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));
    headerPanel.setLayout(new BorderLayout());

    statusLabel.setText(caption + " ");
    headerPanel.add(statusLabel, BorderLayout.WEST);

    currentItemLabel.setText("name");
    headerPanel.add(currentItemLabel, BorderLayout.CENTER);

    progressPanel.add(headerPanel, BorderLayout.NORTH);

    getContentPane().add(progressPanel, BorderLayout.NORTH);

    pack();
  }

  private void closeDialog() {
    cancelled = true;
    this.dispose();

  }

  public final void setExpanded(boolean yes, boolean animate) {
    // Swaps the More icon and the log's visibility together, then re-packs so the window grows or
    // shrinks to match.
    if (yes) {
      moreButton.setIcon(AppResources.historyIcon);
      listScrollPane.setVisible(true);
    } else {
      moreButton.setIcon(AppResources.collapsedIcon);
      listScrollPane.setVisible(false);
    }
    expanded = yes;
    this.pack();
  }

  @Override
  public void onItem(FileEntry fe) throws TransferException {
    // Cancellation reaches the task as an exception from the next item callback, so work stops at
    // the next item rather than at once.
    if (cancelled) {
      throw new TransferException(Translations.getMessage("User canceled"));
    }
    if (fe != null) {
      if (!titleUpdated) {
        // The site's display name comes from the first non-null item.
        setTitle(this.getTitle() + " (" + fe.getSite().getDisplayName() + ")");
        titleUpdated = true;
      }
      ++processedCount;
      if (0 == 0) {
        currentItemLabel.setText(fe.getName());
      }

    }

  }

  /** Returns true once the user has cancelled or closed the dialog. */
  public final boolean isCancelled() {
    return cancelled;
  }

  public final void setCurrentItem(String name) {
    currentItemLabel.setText(name);

  }

  @Override
  public final void onSkipped(FileEntry fe) {
    log(Translations.getMessage("Skipped") + " " + fe.getName());

  }

  public final void cancel() {
    closeDialog();

  }

  @Override
  public final void log(String line) {
    // Passing the current size as the index appends the line at the end.
    addLine(itemList.getModel().getSize(), line);

  }

  private void addLine(int index, String line) {
    // Clamps index into 0..size, so out-of-range requests insert at the start or at the end; e.g.
    // with 10001 lines the list is cleared first and an index of 10001 becomes 0.
    if (index < 0) {
      index = 0;
    }
    int lastLine = itemList.getModel().getSize();
    if (lastLine > MAX_ITEM_NUMBER) {
      ((ItemListModel) itemList.getModel()).clear();
      lastLine = 0; // reset
    }
    if (index > lastLine) {
      index = lastLine;
    }
    ((ItemListModel) itemList.getModel()).insert(index, line);

  }

  public final void updateLastLine(String line) {
    // On an empty list lastIndex is -1, so addLine clamps it to 0 and inserts the line as the
    // first entry; otherwise the last line is replaced in place.
    int lastIndex = itemList.getModel().getSize() - 1;
    if (lastIndex <= itemList.getModel().getSize() - 1 && lastIndex >= 0) {
      ((ItemListModel) itemList.getModel()).set(lastIndex, line);
    } else {
      addLine(lastIndex, line);
    }

  }

  // ---------List
  final class ItemListModel extends AbstractListModel implements ListModel {
    /**
     * Vector with no initial capacity that grows in steps of 1000.
     */
    private List items = new Vector(0, 1000);

    public final int getSize() {
      return items.size();
    }

    public final Object getElementAt(int index) {
      return items.get(index);
    }

    public final void clear() {
      int indexFrom = getSize();
      items.clear();
      // One removal event over the old range 0..size-1 tells the JList to drop every row.
      fireIntervalRemoved(this, 0, indexFrom - 1);

    }

    public final Object set(int index, Object element) {
      Object oldValue = items.set(index, element);
      fireContentsChanged(this, index, index);
      return oldValue;

    }

    public final void insert(int index, Object element) {
      // Later lines shift down by one, and the list is told about the single added row.
      items.add(index, element);
      fireIntervalAdded(this, index, index);
    }
  }

  final class LogCellRenderer extends DefaultListCellRenderer {
    public final Component getListCellRendererComponent(JList list, Object value,
                                                        int index, boolean selected, boolean hasFocus) {
      String line = (String) value;
      // Selection colors take precedence, so a selected error line loses its warning background.
      if (selected) {
        setForeground(list.getSelectionForeground());
        setBackground(list.getSelectionBackground());
      } else {
        setForeground(list.getForeground());
        setBackground(list.getBackground());

        // Highlights lines that start with the translated Error word, as written by onError.
        if (line != null && line.startsWith(Translations.getMessage("Error"))) {
          setBackground(AppResources.warningColor);
        }

      }
      setText(line);
      return this;
    }
  }
  // list ends
}
