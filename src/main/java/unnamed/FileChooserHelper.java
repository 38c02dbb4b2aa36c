package unnamed;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * The wrapper class to work around swing running on Mac issue
 */
public final class FileChooserHelper {
	public JFileChooser chooser = null;
	private int selectionMode = JFileChooser.FILES_AND_DIRECTORIES;	

    public FileChooserHelper() {
    	this.chooser = new JFileChooser();
    }

    public FileChooserHelper(byte foo) {
    	this.chooser = new JFileChooser();
    }

    /**
     * A null directory means "/". Access is only ever reported as denied on Mac OS.
     */
    private static boolean isAccessDenied(File directory, boolean readRequired) {
    	if (directory == null) {
    		directory = new File("/");
    	}
    	if (Platform.isMacOs()) {
    		if (readRequired) {
        		return directory.canRead() ? false : true;	
        	} else {
        		return directory.canWrite() ? false : true;
        	}
    	} else {
    		return false;
    	}
    }
    
	/**
	 * On Mac OS, in case the read access to "/" is denied, pop up a dialog and ask the
	 * user to grant access permission
	 */
	private void requestAccessPermission(Component parentComponent, File selectedFile, boolean readRequired) throws IllegalArgumentException {
		// This always checks read access to "/", whatever the arguments say.
		boolean accessDenied = FileChooserHelper.isAccessDenied(null, true);
		
		if (!accessDenied) {
			return;	
		}

		// This makes the Mac AWT FileDialog select directories. It is set JVM-wide and is not
		// reset afterwards.
		System.setProperty("apple.awt.fileDialogForDirectories", "true");

		FileDialog fd = null;
		// FileDialog needs a Frame or Dialog owner; any other component falls back to its
		// enclosing frame.
		if (parentComponent instanceof Frame) {
			fd = new FileDialog((Frame) parentComponent);
		} else if (parentComponent instanceof Dialog) {
			fd = new FileDialog((Dialog) parentComponent);
		} else {
			fd = new FileDialog(JOptionPane.getFrameForComponent(parentComponent));
		}
		fd.setDirectory("/");
		
		// The explanation has to appear first, because the FileDialog blocks once it is visible.
		JOptionPane.showMessageDialog(parentComponent,
				Translations.getMessage("Please press the 'Open' button to grant access permission when file dialog is shown."),
		        Translations.getMessage("Grant Access Permission"),
		        JOptionPane.PLAIN_MESSAGE);		
		
		fd.setMode(FileDialog.LOAD);
		fd.setVisible(true);

		// If access is still denied, no message is shown and the chooser opens anyway.
		accessDenied = FileChooserHelper.isAccessDenied(null, true);
		
		if (!accessDenied) {
			JOptionPane.showMessageDialog(parentComponent, Translations.getMessage("Thanks for granting access permission."));
					
		}
	}
	
	/**
	 * Sets the file filter to the given filter
	 */
	public final void setFileFilter(ExtensionFileFilter filter) {
		if (chooser != null) {
			chooser.setFileFilter(filter);
		}
	}
	
	/**
	 * Sets the file selection mode to the given selection mode
	 */
	public final void setFileSelectionMode(int mode) {
		selectionMode = mode;
		if (chooser != null) {
			chooser.setFileSelectionMode(mode);
		}
	}
	
	/**
	 * Sets the current directory to the given directory
	 */
	public final void setCurrentDirectory(File dir) {
		if (chooser != null) {
			chooser.setCurrentDirectory(dir);
		}
	}
	
	/**
	 * Returns the selected file
	 */
	public final File getSelectedFile() {
		if (chooser != null) {
			return chooser.getSelectedFile();
		} else {
			return null;
		}
	}

	/**
	 * Sets the default selection directory to the given dir
	 */
	public final void setSelectedFile(File dir) {
		if (chooser != null) {
			chooser.setSelectedFile(dir);
		}
	}	
	

	

	/**
	 * Sets the selected file
	 */
	public final void setSelectedFileAlias(File ssh2Path) {
		if (chooser != null) {
			chooser.setSelectedFile(ssh2Path);
		}
	}
	

	/**
	 * Handles the file chooser's open dialog
	 */
	public final int showOpenDialog(Component parent) {
		requestAccessPermission(parent, null, true);
		
		if (chooser != null) {
			return chooser.showOpenDialog(parent);
		} else {
			return JFileChooser.CANCEL_OPTION;
		}
	}
	
	/**
	 * Handles the file chooser's save dialog
	 */
	public final int showSaveDialog(Component parent) {
		// Save also requires read access to "/", the same check as open.
		requestAccessPermission(parent, null, true);
		
		if (chooser != null) {
			return chooser.showSaveDialog(parent);
		} else {
			return JFileChooser.CANCEL_OPTION;
		}
	}	
}
