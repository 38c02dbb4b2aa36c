/*
 * Shows a modal dialog where the user picks a file and a maximum piece size, and on Split works
 * out how many pieces the file needs and builds their output paths next to the input file. Those
 * paths go, with the input file and the piece size in bytes, to a SplitTask started on a new
 * thread. The input is checked first: a missing or unreadable file shows a warning and keeps the
 * dialog open, and an empty file closes the dialog without writing anything. The dialog is passed
 * to the task, which disposes it once the copy ends.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * 文件切割对话框
 */
public final class SplitDialog extends JDialog
{
    private JButton browseButton;
    private JButton closeButton;
    private JButton splitButton;
    private JComboBox unitComboBox;
    private JLabel inputFileLabel;
    private JLabel splitSizeLabel;
    private JLabel titleLabel;
    private WrappedTextArea descriptionArea;
    private JPanel buttonPanel;
    private JPanel fieldsPanel;
    private JPanel contentPanel;
    private JPanel infoPanel;
    private JSeparator separator;
    private JSpinner sizeSpinner;
    private JTextField inputFileField;
    
    public SplitDialog(JFrame frame, FileEntry file)
    {
        // The true flag makes the dialog modal, so it blocks input to the owner frame while it is
        // open.
        super(frame, Translations.getMessage("Split"), true);
        initComponents();
        // With a null entry the path field starts empty, and the user must type a path or browse.
        if (file != null)
            inputFileField.setText(file.getPath());
        // Centering comes after initComponents, whose final pack() gives the dialog its size.
        DialogUtils.center(frame, this);
    }

    private void initComponents()
    {
        buttonPanel = new javax.swing.JPanel();
        splitButton = new javax.swing.JButton();
        closeButton = new javax.swing.JButton();
        contentPanel = new javax.swing.JPanel();
        fieldsPanel = new javax.swing.JPanel();
        inputFileLabel = new javax.swing.JLabel();
        inputFileField = new javax.swing.JTextField();
        browseButton = new javax.swing.JButton();
        sizeSpinner = new javax.swing.JSpinner();
        unitComboBox = new javax.swing.JComboBox<String>();
        splitSizeLabel = new javax.swing.JLabel();
        infoPanel = new javax.swing.JPanel();
        titleLabel = new javax.swing.JLabel();
        descriptionArea = new WrappedTextArea();
        separator = new javax.swing.JSeparator();

        // Closing the window frees the dialog rather than hiding it for reuse.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        final ResourceBundle strings = ResourceBundle.getBundle("resources/bundle/strings"); //$NON-NLS-1$
        splitButton.setText(strings.getString("Split")); //$NON-NLS-1$
        splitButton.addActionListener(new java.awt.event.ActionListener() {
            public final void actionPerformed(java.awt.event.ActionEvent event) {
                // The path is trimmed so that stray spaces around a typed path do not prevent the
                // file from being found.
                FileEntry inputFile = FileEntry.fromFile(new File(inputFileField.getText().trim()));
                if (!inputFile.exists() || !inputFile.canRead())
                {
                    JOptionPane.showMessageDialog(SplitDialog.this, Translations.getMessage("Input file is not found") + "!", Translations.getMessage("Error"), JOptionPane.OK_OPTION | JOptionPane.WARNING_MESSAGE);
                    return;
                }
                // An empty file would need zero parts, so the dialog just closes and no part files
                // or task are created.
                if (inputFile.getSize() == 0)
                {
                    dispose();
                    return;
                }
                long fileSize = inputFile.getSize();
                // The cast holds because the spinner model below stores Integer values with a
                // minimum of 1, so partSize is never zero.
                int maxSize = (Integer)sizeSpinner.getValue();
                // Index 0 is MBytes and any other index is KBytes, so 100 MBytes gives 104857600
                // bytes per part; the 1024L factor keeps the multiplication in long so large
                // spinner values do not overflow int.
                long partSize = unitComboBox.getSelectedIndex() == 0 ? 1024L * 1024 * maxSize : 1024L * maxSize;
                // This is ceiling division: a 250 MB file with 100 MB parts gives 2 + 1 = 3 parts,
                // while a 200 MB file gives exactly 2.
                long npart = fileSize / partSize + (fileSize % partSize > 0 ? 1 : 0);

                List parts = new ArrayList();
                String basePath = inputFile.getPath();
                for (int i = 1; i <= npart; i++)
                {
                    // Parts are numbered from 1, and each name is the input path plus a dot and
                    // the zero-padded index, in the order SplitTask writes them.
                    String number = FileUtil.zeroPad(i, 3);
                    parts.add(FileEntry.fromFile(new File(basePath + "." + number))); //$NON-NLS-1$
                }
                // The copy runs off the Swing event thread so the dialogs keep repainting;
                // SplitTask recomputes the part count and rejects a list of the wrong length.
                new Thread(new SplitTask(SplitDialog.this, inputFile, parts, partSize)).start();
            }
        });
        buttonPanel.add(splitButton);
        closeButton.setText(strings.getString("Close")); //$NON-NLS-1$
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public final void actionPerformed(java.awt.event.ActionEvent event) {
                dispose();
            }
        });
        buttonPanel.add(closeButton);

        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        contentPanel.setLayout(new java.awt.BorderLayout());

        fieldsPanel.setLayout(new GridBagLayout());

        inputFileLabel.setText(strings.getString("Input_File")); //$NON-NLS-1$
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.EAST;
        fieldsPanel.add(inputFileLabel, c);

        inputFileField.setPreferredSize(new java.awt.Dimension(200, 28));
        c = new GridBagConstraints();
        c.gridwidth = 2;
        fieldsPanel.add(inputFileField, c);

        browseButton.setText("..."); //$NON-NLS-1$
        browseButton.addActionListener(new java.awt.event.ActionListener() {
            public final void actionPerformed(java.awt.event.ActionEvent event) {
                FileChooserHelper fileChooser = new FileChooserHelper((byte) 0);
                fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                // A file is preselected in the chooser only when the field holds a non-blank path.
                if (!inputFileField.getText().trim().equals("")) //$NON-NLS-1$
                    fileChooser.setSelectedFile(new File(inputFileField.getText().trim()));
                if (fileChooser.showOpenDialog(SplitDialog.this) == JFileChooser.APPROVE_OPTION)
                {
                    String inputFileName = fileChooser.getSelectedFile().getAbsolutePath();
                    inputFileField.setText(inputFileName);
                }
            }
        });
        c = new GridBagConstraints();
        fieldsPanel.add(browseButton, c);

        // The default is 100 with a minimum of 1, no upper bound and a step of 1.
        sizeSpinner.setModel(new SpinnerNumberModel(Integer.valueOf(100), Integer.valueOf(1), null, Integer.valueOf(1)));
        sizeSpinner.setPreferredSize(new java.awt.Dimension(100, 28));
        c = new GridBagConstraints();
        // The second row holds the size label in column 0, the spinner in column 1 and the unit
        // box in column 2, below the path field that spans two columns.
        c.gridx = 1;
        c.gridy = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        fieldsPanel.add(sizeSpinner, c);

        // The order matters, because the split handler treats index 0 as megabytes.
        unitComboBox.setModel(new DefaultComboBoxModel<String>(new String[] { "MBytes", "KBytes" })); //$NON-NLS-1$ //$NON-NLS-2$
        c = new GridBagConstraints();
        c.gridx = 2;
        c.gridy = 1;
        c.anchor = GridBagConstraints.EAST;
        fieldsPanel.add(unitComboBox, c);

        splitSizeLabel.setText(strings.getString("Split_File_Size")); //$NON-NLS-1$
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;
        c.anchor = GridBagConstraints.EAST;
        fieldsPanel.add(splitSizeLabel, c);

        contentPanel.add(fieldsPanel, BorderLayout.CENTER);

        infoPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        infoPanel.setLayout(new BorderLayout());

        titleLabel.setFont(new java.awt.Font("Lucida Grande", 1, 13)); //$NON-NLS-1$
        titleLabel.setText(strings.getString("Split")); //$NON-NLS-1$
        infoPanel.add(titleLabel, BorderLayout.NORTH);
        
        descriptionArea.setColumns(20);
        descriptionArea.setRows(4);
        descriptionArea.setText(strings.getString("To_split_a_file")); //$NON-NLS-1$

        infoPanel.add(descriptionArea, BorderLayout.CENTER);
        infoPanel.add(separator, BorderLayout.SOUTH);

        contentPanel.add(infoPanel, BorderLayout.NORTH);

        getContentPane().add(contentPanel, BorderLayout.CENTER);

        // pack() sizes the dialog to its components' preferred sizes.
        pack();
    }
}
