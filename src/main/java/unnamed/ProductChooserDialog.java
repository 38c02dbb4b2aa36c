/*
 * Asks the user, in a modal window, to choose between two time-limited evaluations and the free
 * edition through three radio buttons in one group. Pressing Next turns the selected button into
 * one of the int codes and stores it in selectedProduct, then disposes the window. Closing the
 * window any other way leaves CANCELED. The labels and the button get their translated texts at
 * the end of the constructor, after the layout has been packed.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.WindowConstants;

public final class ProductChooserDialog extends JDialog {
  /**
   * Codes stored in selectedProduct; CANCELED is the starting value and stays there unless Next is
   * pressed.
   */
  public static final int EVALUATE_PRO = 0;
  public static final int EVALUATE_ENTERPRISE = 1;
  public static final int FOUNDATION_LICENSE = 2;
  public static final int CANCELED = 3;

  public int selectedProduct = CANCELED;

  private ButtonGroup productGroup;

  private JButton nextButton;

  private JLabel compareLabel;

  private JLabel finishedLabel;

  private JLabel promptLabel;

  private JLabel titleLabel;

  private JLabel arrowLabel;

  private JPanel southPanel;

  private JPanel centerPanel;

  private JPanel northPanel;

  private JRadioButton enterpriseRadio;

  private JRadioButton proRadio;

  private JRadioButton freeRadio;

  public ProductChooserDialog(JFrame parent) {
    // Modal, so the caller can read selectedProduct as soon as setVisible(true) returns.
    super(parent, Translations.getMessage("Choose Product"), true);
    productGroup = new ButtonGroup();
    northPanel = new JPanel();
    titleLabel = new JLabel();
    arrowLabel = new JLabel();
    finishedLabel = new JLabel();
    southPanel = new JPanel();
    compareLabel = new JLabel();
    nextButton = new JButton();
    centerPanel = new JPanel();
    proRadio = new JRadioButton();
    promptLabel = new JLabel();
    freeRadio = new JRadioButton();
    enterpriseRadio = new JRadioButton();

    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    northPanel.setBackground(Color.white);
    // Font style 1 is Font.BOLD.
    titleLabel.setFont(new Font("Lucida Grande", 1, 13));
    titleLabel.setText("jLabel3");
    northPanel.add(titleLabel);

    arrowLabel.setText(">");
    northPanel.add(arrowLabel);

    finishedLabel.setText("jLabel5");
    northPanel.add(finishedLabel);

    getContentPane().add(northPanel, BorderLayout.NORTH);

    compareLabel.setForeground(Color.blue);
    compareLabel.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Compare_Features"));
    southPanel.add(compareLabel);

    nextButton.setText(ResourceBundle.getBundle("resources/bundle/strings").getString("Next"));
    nextButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent evt) {
        // The else branch is where the free option lands, so any state other than pro or
        // enterprise reports FOUNDATION_LICENSE.
        if (proRadio.isSelected()) {
          selectedProduct = EVALUATE_PRO;
        } else if (enterpriseRadio.isSelected()) {
          selectedProduct = EVALUATE_ENTERPRISE;
        } else {
          selectedProduct = FOUNDATION_LICENSE;
        }
        dispose();
      }
    });
    southPanel.add(nextButton);

    getContentPane().add(southPanel, BorderLayout.SOUTH);

    centerPanel.setLayout(new GridBagLayout());

    // Rows are set by gridy: enterprise in row 1, pro in row 2 and free in row 3, so the order on
    // screen differs from the order in which the buttons are built.
    productGroup.add(proRadio);
    proRadio.setText("jRadioButton1");
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(6, 3, 6, 3);
    centerPanel.add(proRadio, gridBagConstraints);

    promptLabel.setText("jLabel1");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(6, 3, 6, 3);
    centerPanel.add(promptLabel, gridBagConstraints);

    productGroup.add(freeRadio);
    freeRadio.setText("jRadioButton1");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(6, 3, 6, 3);
    centerPanel.add(freeRadio, gridBagConstraints);

    productGroup.add(enterpriseRadio);
    // Pre-selects the enterprise evaluation, which is what Next reports if the user changes
    // nothing.
    enterpriseRadio.setSelected(true);
    enterpriseRadio.setText("jRadioButton1");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(6, 3, 6, 3);
    centerPanel.add(enterpriseRadio, gridBagConstraints);

    getContentPane().add(centerPanel, BorderLayout.CENTER);

    // pack() runs before the translated texts below are set, so it measures the earlier texts;
    // setSize then fixes the window at 500 by 330 anyway.
    pack();
    titleLabel.setText(Translations.getMessage("Choose Product"));
    finishedLabel.setText(Translations.getMessage("Finished"));
    // Replaces the bundle text set earlier with the translated word plus a trailing arrow.
    nextButton.setText(Translations.getMessage("Next") + " >");
    promptLabel.setText(Translations.getMessage("Please choose the product for you") + ":");
    enterpriseRadio.setText(Translations
        .getMessage("Evaluate DalriNex Enterprise (turn back to free DalriNex after 30 days)"));
    proRadio.setText(Translations.getMessage("Evaluate DalriNex Pro (turn back to free DalriNex after 30 days)"));
    freeRadio.setText(Translations.getMessage("Use free DalriNex"));
    // A left click on the compare label opens the feature page.
    compareLabel.addMouseListener(new LinkMouseListener(compareLabel, MouseEvent.BUTTON1,
        AppResources.FEATURE_PAGE));
    setSize(500, 330);
    DialogUtils.center(this);

  }
}
