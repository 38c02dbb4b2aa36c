package unnamed;

public final class ReadOnlyPermission implements Permission
{
    public boolean shared;
    public boolean readOnly;

    @Override
    public final void copyFrom(Permission perm)
    {
        com.google.common.base.Preconditions.checkArgument(perm instanceof ReadOnlyPermission,
                "Invalid permission type: " + perm);
        ReadOnlyPermission rop = (ReadOnlyPermission) perm;
        shared = rop.shared;
        readOnly = rop.readOnly;
    }

    @Override
    public final javax.swing.table.TableModel createTableModel()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public final String getPermissionString()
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
    public final String serialize()
    {
        return getPermissionString();
    }

    @Override
    public final void parse(String serialized)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public final Object clone() throws CloneNotSupportedException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
