package unnamed;

import javax.swing.table.TableModel;

/**
 * Access rights of a file or folder as one protocol knows them: Unix mode
 * bits (FTP, SFTP), an S3 or Google Storage access control list, a jclouds
 * blob access, or the read-only/hidden flags of a local file.
 */
public interface Permission
{
	/**
	 * Copies the rights of another permission of the same kind.
	 */
	public void copyFrom(Permission perm);

	/**
	 * A table model (DefaultTableModel) to edit the rights in a PermissionPanel.
	 */
	public TableModel createTableModel();

	/**
	 * A nine character string like rw-r--r--.
	 */
	public String toPermissionString();

	/**
	 * The rights as stored in queue and site options; read back by parse.
	 */
	public String toHeaderString();

	/**
	 * Reads the rights written by toHeaderString.
	 */
	public void parse(String serialized);

	/**
	 * Object.clone is protected; declaring clone here lets callers clone through this interface.
	 */
	public Object clone() throws CloneNotSupportedException;
}
