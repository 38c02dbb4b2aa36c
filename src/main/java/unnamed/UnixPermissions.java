package unnamed;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * Unix mode bits of a file on an FTP or SFTP site: read, write and execute
 * for the owner, the group and the others (plus setuid, setgid and sticky).
 */
public final class UnixPermissions implements Permission
{
	/**
	 * Order must match bit(): row 0 (owner) is the highest three bits.
	 */
	public static final String[] ROW_NAMES =
	{
		Translations.getMessage("Owner"),
		Translations.getMessage("Group"),
		Translations.getMessage("Others"),
	};
	/**
	 * Column 0 holds the row name, so the read, write and execute columns are 1 to 3.
	 */
	public static final String[] COL_NAMES =
	{
		"",
		Translations.getMessage("Read"),
		Translations.getMessage("Write"),
		Translations.getMessage("Execute"),
	};

	private int mode = 0;
	/**
	 * Set by createTableModel; until then, mode changes fire no table events.
	 */
	private PermissionTableModel tableModel = null;

	/**
	 * @param permissions "rw-r--r--" (with or without the type letter) or octal digits like "644"
	 */
	public UnixPermissions(String permissions)
	{
		parse(permissions);
	}

	private UnixPermissions()
	{
	}

	public static UnixPermissions create()
	{
		return new UnixPermissions();
	}

	/**
	 * The mode bits, e.g. 0644.
	 */
	public final int getMode()
	{
		return this.mode;
	}

	/**
	 * Sets the mode from the octal digits as typed, read as a decimal number
	 * (644 means rw-r--r--).
	 *
	 * @throws NumberFormatException if a digit is not octal
	 */
	public final void setPermissionValue(int value)
	{
		// The digits are read as octal: 755 gives 0755 (493). A digit 8 or 9 throws, and bits
		// above 07777 are dropped.
		this.mode = Integer.parseInt(Integer.toString(value), 8) & 07777;
		if (this.tableModel != null)
		{
			this.tableModel.fireTableDataChanged();
		}
	}

	/**
	 * The mode as octal digits, e.g. "644".
	 */
	public final String toOctalString()
	{
		String s = Integer.toOctalString(this.mode);
		// Pads to three digits: 044 prints "044". Special bits give four digits, e.g. "4755".
		while (s.length() < 3)
		{
			s = "0" + s;
		}
		return s;
	}

	@Override
	public final String toPermissionString()
	{
		StringBuilder sb = new StringBuilder(9);
		// Only the nine rwx bits are shown; setuid, setgid and sticky never appear here.
		for (int shift = 6; shift >= 0; shift -= 3)
		{
			int bits = (this.mode >> shift) & 7;
			sb.append((bits & 4) != 0 ? 'r' : '-');
			sb.append((bits & 2) != 0 ? 'w' : '-');
			sb.append((bits & 1) != 0 ? 'x' : '-');
		}
		return sb.toString();
	}

	@Override
	public final String toHeaderString()
	{
		return toOctalString();
	}

	@Override
	public final void parse(String serialized)
	{
		// Null or empty input leaves mode 0.
		this.mode = 0;
		if (serialized == null)
		{
			return;
		}
		String s = serialized.trim();
		if (s.length() > 0 && Character.isDigit(s.charAt(0)))
		{
			// The octal form keeps the special bits ("4755"); a non-octal digit throws
			// NumberFormatException.
			this.mode = Integer.parseInt(s, 8) & 07777;
			return;
		}
		// Ten characters means a leading type letter, as in "drwxr-xr-x"; it is dropped.
		if (s.length() == 10)
		{
			s = s.substring(1);
		}
		for (int i = 0; i < 9 && i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c != '-')
			{
				// Any character but '-' sets its bit, so "rw-r--r--" gives 0644; 's' or 't' count
				// as plain x and set no special bit.
				this.mode |= 1 << (8 - i);
			}
		}
	}

	@Override
	public final void copyFrom(Permission perm)
	{
		// Null fails this test too and throws.
		if (!(perm instanceof UnixPermissions))
		{
			throw new IllegalArgumentException("Invalid permission type: " + perm);
		}
		this.mode = ((UnixPermissions) perm).mode;
		if (this.tableModel != null)
		{
			this.tableModel.fireTableDataChanged();
		}
	}

	@Override
	public final TableModel createTableModel()
	{
		this.tableModel = new PermissionTableModel();
		return this.tableModel;
	}

	@Override
	public final Object clone() throws CloneNotSupportedException
	{
		// The copy has no table model, so changes to it fire nothing on this table.
		UnixPermissions copy = new UnixPermissions();
		copy.mode = this.mode;
		return copy;
	}

	/**
	 * Rows owner, group, others; columns read, write, execute.
	 */
	final class PermissionTableModel extends DefaultTableModel
	{
		@Override
		public final Class getColumnClass(int column)
		{
			return (column == 0) ? String.class : Boolean.class;
		}

		@Override
		public final int getColumnCount()
		{
			return COL_NAMES.length;
		}

		@Override
		public final int getRowCount()
		{
			return ROW_NAMES.length;
		}

		@Override
		public final String getColumnName(int column)
		{
			return COL_NAMES[column];
		}

		@Override
		public final Object getValueAt(int row, int column)
		{
			if (column == 0)
			{
				return ROW_NAMES[row];
			}
			return Boolean.valueOf((mode & bit(row, column)) != 0);
		}

		@Override
		public final boolean isCellEditable(int row, int column)
		{
			return column != 0;
		}

		@Override
		public final void setValueAt(Object value, int row, int column)
		{
			if (column == 0)
			{
				return;
			}
			if (Boolean.TRUE.equals(value))
			{
				mode |= bit(row, column);
			}
			else
			{
				mode &= ~bit(row, column);
			}
			// Only this cell is reported; no other cell changes.
			fireTableCellUpdated(row, column);
		}

		private int bit(int row, int column)
		{
			// Row 0, column 1 (owner read) gives 1 << 8 = 0400; row 2, column 3 (others execute)
			// gives 1 << 0 = 1.
			return 1 << ((2 - row) * 3 + (3 - column));
		}
	}
}
