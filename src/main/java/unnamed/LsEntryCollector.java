package unnamed;

import java.util.Vector;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.ChannelSftp.LsEntrySelector;

/**
 * Collects the entries of an SFTP folder listing
 * (<code>ChannelSftp.ls(path, selector)</code>) into a vector.
 * 
 */
public final class LsEntryCollector implements LsEntrySelector {

	/**
	 * Entries are added in the order the channel lists them.
	 */
	private final Vector entries;

	/**
	 * Creates a selector that adds every entry that <code>channel</code>
	 * lists to <code>entries</code>.
	 * 
	 */
	public LsEntryCollector(ChannelSftp channel, Vector entries) {
		// channel is not kept. Only the target vector is used.
		this.entries = entries;
	}

	/**
	 * Adds the entry and asks for the next one.
	 * 
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final int select(LsEntry entry) {
		this.entries.addElement(entry);
		// CONTINUE asks for the next entry, so the whole folder is collected.
		return LsEntrySelector.CONTINUE;
	}
}
