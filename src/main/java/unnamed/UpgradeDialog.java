/*
 * Shows a modal dialog asking the user to purchase, with a logo, a bold message, a longer text, a
 * checkbox that hides the prompt, and Later and Purchase buttons. Later disposes the dialog. If
 * the checkbox is ticked, it first stores the fixed string "1.99.4" as hidePromptVersion in
 * GlobalOptions and saves the options. Purchase opens AppResources.BUY_URL and leaves the dialog
 * open. CloseAction repeats Later's save-and-dispose logic as an ActionBase.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class UpgradeDialog extends JDialog {
  private JButton laterButton;
  private JButton purchaseButton;
  private JCheckBox dontShowAgainBox;
  private JLabel logoLabel;
  private JLabel messageLabel;
  private WrappedTextArea feedbackArea;
  private JPanel buttonPanel;
  private JPanel messagePanel;
  private JPanel logoPanel;
  private JPanel contentPanel;

  public UpgradeDialog(JFrame frame) {
    super(frame, Translations.getMessage("Please Upgrade"), true);

    new CloseAction();
    contentPanel = new JPanel();
    logoPanel = new JPanel();
    logoLabel = new JLabel();
    messagePanel = new JPanel();
    messageLabel = new JLabel();
    feedbackArea = new WrappedTextArea();
    dontShowAgainBox = new JCheckBox();
    buttonPanel = new JPanel();
    laterButton = new JButton();
    purchaseButton = new JButton();

    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    contentPanel.setLayout(new BorderLayout());

    logoLabel.setPreferredSize(new Dimension(64, 64));
    logoPanel.add(logoLabel);

    contentPanel.add(logoPanel, BorderLayout.WEST);

    messagePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    messagePanel.setLayout(new BorderLayout());

    // Style 1 is Font.BOLD.
    messageLabel.setFont(new Font("Lucida Grande", 1, 13));
    ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
    messageLabel.setText(bundle.getString("Thank_you_for_using_DalriNex"));
    messageLabel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    messagePanel.add(messageLabel, BorderLayout.NORTH);

    feedbackArea.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    feedbackArea.setColumns(20);
    feedbackArea.setRows(5);
    feedbackArea.setText(bundle.getString("It_takes_many_effort_to_develop_this_application"));

    messagePanel.add(feedbackArea, BorderLayout.CENTER);

    dontShowAgainBox.setText(bundle.getString("Dont_show_again_for_this_version"));

    messagePanel.add(dontShowAgainBox, BorderLayout.PAGE_END);

    contentPanel.add(messagePanel, BorderLayout.CENTER);

    getContentPane().add(contentPanel, BorderLayout.CENTER);

    // The value 2 is FlowLayout.RIGHT, so the buttons line up at the right edge.
    buttonPanel.setLayout(new FlowLayout(2));

    laterButton.setText(bundle.getString("Later"));
    laterButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent evt) {
        // The option is written and saved before dispose, so the choice is kept even though the
        // dialog is gone.
        if (dontShowAgainBox.isSelected()) {
          GlobalOptions.getInstance().hidePromptVersion = "1.99.4";
          GlobalOptions.getInstance().saveOptions();
        }
        dispose();
      }
    });
    buttonPanel.add(laterButton);

    purchaseButton.setText(bundle.getString("Purchase"));
    purchaseButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent evt) {
        // Only opens the page, so the user still has to press Later or close the window to dismiss
        // the dialog.
        Platform.openUrl(AppResources.BUY_URL);
      }
    });
    buttonPanel.add(purchaseButton);

    getContentPane().add(buttonPanel, BorderLayout.SOUTH);

    pack();

    // The cast throws ClassCastException if logoBigIcon is a non-null Icon that is not an
    // ImageIcon. A null icon just leaves the 64x64 label empty.
    ImageIcon ico = (ImageIcon) AppResources.logoBigIcon;
    if (ico != null) {
      // Setting the size here makes getWidth and getHeight return 64 in the next line, so the
      // image is scaled to 64x64 whatever its source size.
      logoLabel.setSize(64, 64);
      logoLabel.setIcon(new ImageIcon(ico.getImage().getScaledInstance(logoLabel.getWidth(), logoLabel.getHeight(), Image.SCALE_SMOOTH)));
    }
    purchaseButton.requestFocus();
    // Runs after pack and replaces the packed size with a fixed 400x350, so centering uses that
    // size.
    setSize(400, 350);
    DialogUtils.center(this);
  }

  /**
   * Does the same work as the Later button but reaches the dialog through a field set to the
   * enclosing instance in its constructor.
   */
  public final class CloseAction
      extends ActionBase {
    private UpgradeDialog dialog;

    protected CloseAction() {
      super(Translations.getMessage("Close"), null, null, null, "close");
      dialog = UpgradeDialog.this;
    }

    public final void actionPerformed(ActionEvent e) {
      if (dialog.dontShowAgainBox.isSelected()) {
        GlobalOptions.getInstance().hidePromptVersion = "1.99.4";
        GlobalOptions.getInstance().saveOptions();
      }
      dialog.dispose();
    }
  }
}
