package unnamed;

import com.google.common.base.Preconditions;

import java.util.StringTokenizer;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.jclouds.blobstore.domain.BlobAccess;
import org.jclouds.blobstore.domain.ContainerAccess;

/**
 * Permission backed by a jclouds blob access or container access setting.
 */
public final class BlobPermission implements Permission
{
    /**
     * Row 0 is the owner and row 1 is public. The table model's row indices depend on this order.
     */
    public static final String[] PERMISSION_JCLOUD_ROW_NAMES =
    {
        Translations.getMessage("Owner"),
        Translations.getMessage("Public"),
    };
    /**
     * Column 0 holds the row label, column 1 full control and column 2 read. getValueAt,
     * isCellEditable and setValueAt all rely on these indices.
     */
    public static final String[] PERMISSION_JCLOUD_COL_NAMES =
    {
        "",
        Translations.getMessage("Full Control"),
        Translations.getMessage("Read"),
    };

    public BlobAccess blobAccess = null;
    public ContainerAccess containerAccess = null;

    public BlobPermission(BlobAccess blobAccess)
    {
        this.blobAccess = blobAccess;
    }

    public BlobPermission(ContainerAccess containerAccess)
    {
        this.containerAccess = containerAccess;
    }

    private BlobPermission()
    {
    }

    /**
     * Both fields stay null here. toPermissionString, toHeaderString and clone throw until parse
     * or copyFrom sets one of them.
     */
    public static BlobPermission createEmpty()
    {
        return new BlobPermission();
    }

    /**
     * Permission table model for customizing permission
     */
    final class PermissionTableModel extends DefaultTableModel
    {
        /**
         * The model writes straight into the enclosing permission, so edits in the table change
         * this object and not a copy.
         */
        private BlobPermission owner;

        PermissionTableModel()
        {
            owner = BlobPermission.this;
        }

        @Override
        public final Class getColumnClass(int columnIndex)
        {
            if (columnIndex == 0)
            {
                return String.class;
            }
            else
            {
                return Boolean.class;
            }
        }

        @Override
        public final int getColumnCount()
        {
            return PERMISSION_JCLOUD_COL_NAMES.length;
        }

        @Override
        public final int getRowCount()
        {
            return PERMISSION_JCLOUD_ROW_NAMES.length;
        }

        @Override
        public final String getColumnName(int column)
        {
            return PERMISSION_JCLOUD_COL_NAMES[column];
        }

        @Override
        public final Object getValueAt(int row, int column)
        {
            switch (column)
            {
                case 0:
                {
                    return PERMISSION_JCLOUD_ROW_NAMES[row];
                }
                case 1:
                {
                    // Only the owner has full control. The public row is always false.
                    return (row == 0);
                }
                case 2:
                {
                    if (row == 0)
                    {
                        return true;                // owner can always do everything
                    }
                    else if (owner.blobAccess != null)
                    {
                        return owner.blobAccess.equals(BlobAccess.PUBLIC_READ);
                    }
                    else if (owner.containerAccess != null)
                    {
                        return owner.containerAccess.equals(ContainerAccess.PUBLIC_READ);
                    }
                    else
                    {
                        // With neither access set, the read cell has no Boolean value.
                        return null;
                    }
                }
                default:
                {
                    throw new IllegalArgumentException(
                            "JCloud permission model's getValueAt met unexpected col/row: "
                                    + column + "/" + row);
                }
            }
        }

        @Override
        public final boolean isCellEditable(int row, int column)
        {
            // Only public read (row 1, column 2) is editable, which is the one cell setValueAt
            // accepts.
            if (column == 0 || column == 1)
            {
                return false;
            }
            else
            {
                if (row == 0)
                {
                    // Owner is always allowed to read
                    return false;
                }
                else
                {
                    return true;
                }
            }
        }

        @Override
        public final void setValueAt(Object value, int row, int column)
        {
            if (column == 2 && row == 1)
            {
                // Anything but a Boolean is rejected with IllegalArgumentException.
                Preconditions.checkArgument(value instanceof Boolean,
                        "Invalid value input: " + value);
                boolean readAccess = (Boolean) value;
                // Blob or container is fixed by whichever field is already set. Toggling read
                // never switches the kind.
                if (owner.blobAccess != null)
                {
                    owner.blobAccess = readAccess ? BlobAccess.PUBLIC_READ : BlobAccess.PRIVATE;
                }
                else if (owner.containerAccess != null)
                {
                    owner.containerAccess = readAccess ? ContainerAccess.PUBLIC_READ : ContainerAccess.PRIVATE;
                }
                else
                {
                    throw new IllegalArgumentException("blobAccess and containerAccess both are null");

                }
            }
            else
            {
                throw new IllegalArgumentException(
                        "JCloud permission model's setValueAt met unexpected col/row: "
                        + column + "/" + row);
            }
        }
    }

    @Override
    public final TableModel createTableModel()
    {
        return new PermissionTableModel();
    }

    @Override
    public final void copyFrom(Permission perm)
    {
        // Both fields are copied as they are, nulls included.
        Preconditions.checkArgument(perm instanceof BlobPermission,
                "Invalid permission type: " + perm);
        BlobPermission bp = (BlobPermission) perm;
        blobAccess = bp.blobAccess;
        containerAccess = bp.containerAccess;
    }

    @Override
    public final String toPermissionString()
    {
        // The owner part is always "rw-" and the public part is "r--" or "---". A public-read blob
        // gives "rw-r--".
        String ret = "rw-";
        if (blobAccess != null)
        {
            ret += (blobAccess == BlobAccess.PUBLIC_READ? "r--" : "---");
        }
        else if (containerAccess != null)
        {
            ret += (containerAccess == ContainerAccess.PUBLIC_READ? "r--" : "---");
        }
        else
        {
            throw new IllegalArgumentException("blobAccess and containerAccess both are null");
        }
        return ret;
    }

    @Override
    public final String toHeaderString()
    {
        // Gives "type:b" or "type:c", with ";au:rd" added for public read. parse reads this form
        // back.
        String ret = "";
        if (blobAccess != null)
        {
            // type:b
            ret += "type:b";
            if (blobAccess.equals(BlobAccess.PUBLIC_READ))
            {
                ret += ";au:rd";
            }
        }
        else if (containerAccess != null)
        {
            // type:c
            ret += "type:c";
            if (containerAccess.equals(ContainerAccess.PUBLIC_READ))
            {
                ret += ";au:rd";
            }
        }
        else
        {
            throw new IllegalArgumentException("blobAccess and containerAccess both are null");
        }
        return ret;
    }

    @Override
    public final void parse(String serialized)
    {
        // Tokens are "key:value" pairs split on ';'. An "au" token only counts after a "type"
        // token has set a field, and its value is not checked. An unknown type falls back to blob.
        StringTokenizer st = new StringTokenizer(serialized, ";");
        while (st.hasMoreTokens())
        {
            String next = st.nextToken();
            int index = next.indexOf(":");
            if (index < 0)
            {
                // Invalid permission item, simply skip it
                continue;
            }

            String permLetter = next.substring(0, index);
            String rightsList = next.substring(index + 1);
            if (permLetter.equals("type"))
            {
                if (rightsList.equals("b"))
                {
                    blobAccess = BlobAccess.PRIVATE;
                }
                else if (rightsList.equals("c"))
                {
                    containerAccess = ContainerAccess.PRIVATE;
                }
                else
                {
                    blobAccess = BlobAccess.PRIVATE;
                }
            }
            else if (permLetter.equals("au"))
            {
                if (blobAccess != null)
                {
                    blobAccess = BlobAccess.PUBLIC_READ;
                }
                else if (containerAccess != null)
                {
                    containerAccess = ContainerAccess.PUBLIC_READ;
                }
            }
        }
    }

    @Override
    public final Object clone() throws CloneNotSupportedException
    {
        // When both fields are set, blob access wins, as it does in the other methods.
        if (blobAccess != null)
        {
            return new BlobPermission(blobAccess);
        }
        else if (containerAccess != null)
        {
            return new BlobPermission(containerAccess);
        }
        else
        {
            throw new IllegalArgumentException("blobAccess and containerAccess both are null");
        }
    }
}
