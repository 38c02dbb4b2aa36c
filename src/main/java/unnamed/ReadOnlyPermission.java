package unnamed;

public final class ReadOnlyPermission implements Permission
{
    public boolean hidden;
    public boolean readOnly;

    @Override
    public final void copyFrom(Permission perm)
    {
        com.google.common.base.Preconditions.checkArgument(perm instanceof ReadOnlyPermission,
                "Invalid permission type: " + perm);
        ReadOnlyPermission rop = (ReadOnlyPermission) perm;
        hidden = rop.hidden;
        readOnly = rop.readOnly;
    }

    @Override
    public final javax.swing.table.TableModel createTableModel()
    {
        // Table editing is not available for this permission type.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public final String toPermissionString()
    {
        if (readOnly)
        {
            return "r--------";
        }
        else
        {
            return "rw-------";
        }
    }

    @Override
    public final String toHeaderString()
    {
        // The header uses the same form as the permission string, so parse reads both.
        return toPermissionString();
    }

    @Override
    public final void parse(String serialized)
    {
        // Only the second character is checked: "r--------" is read-only, while null or input
        // shorter than two characters means writable. hidden is never parsed or written, only
        // copied.
        readOnly = serialized != null && serialized.length() > 1 && serialized.charAt(1) != 'w';
    }

    @Override
    public final Object clone() throws CloneNotSupportedException
    {
        ReadOnlyPermission copy = new ReadOnlyPermission();
        copy.copyFrom(this);
        return copy;
    }
}
