package unnamed;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import org.apache.commons.logging.LogFactory;

public final class ClipboardTextCopier implements ClipboardOwner
{
	static {
		LogFactory.getLog(ClipboardTextCopier.class);
	}

	/**
	 * Called when another copy replaces the clipboard contents; nothing is held here, so nothing
	 * needs releasing.
	 */
	public final void lostOwnership(Clipboard clip, Transferable trans) {
	//Be A Dummy And Do Nothing
	}

	/**
	 * Replaces the system clipboard contents with the text and registers this object as the owner.
	 */
	public final void copyToClipboard(String data)
	{
	//Create A Local Data Type Reference
	StringSelection ss=null;

        //Add Some Data To The String Selection
        ss=new StringSelection(data);

        //Create A Local Instance Of The Default System Clipboard
        Clipboard cb=null;
        // AWT throws HeadlessException here when no display is available.
        cb=Toolkit.getDefaultToolkit().getSystemClipboard();


         //Set The Clipboard To The String Selection
        cb.setContents(ss,this);




	}
}
