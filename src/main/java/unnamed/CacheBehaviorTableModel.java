package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.table.DefaultTableModel;

/**
 * A TableModel for displaying {@link CacheBehavior}s in a table.
 */
final class CacheBehaviorTableModel extends DefaultTableModel
{

    public static final int COL_PATH_PATTERN = 0;

    public static final int COL_TARGET_ORIGIN_ID = 1;

    public static final int COL_VIEWER_PROTOCOL_POLICY = 2;

    public static final int COL_FORWARD_QUERY_STRING = 3;

    public static final int COL_MIN_TTL = 4;

    public static final int COL_TRUSTED_SIGNERS = 5;

    public static final String[] COL_NAMES = new String[]{
            Translations.getMessage("Path Pattern"),
            Translations.getMessage("Origin"),
            Translations.getMessage("Viewer Protocol Policy"),
            Translations.getMessage("Forward Query String"),
            Translations.getMessage("Min TTL"),
            Translations.getMessage("Trusted Signers")};

    CacheBehavior defaultBehavior = new CacheBehavior();
    List<CacheBehavior> behaviors = new ArrayList<CacheBehavior>();

    @Override
    public final Class<?> getColumnClass(int column)
    {
        return String.class;
    }

    public final CacheBehavior getBehavior(int row)
    {
        if (row >= 0 && row < behaviors.size())
        {
            return behaviors.get(row);
        }
        else if (row == behaviors.size())
        {
            return defaultBehavior;
        }
        return null;
    }

    @Override
    public final int getColumnCount()
    {
        return COL_NAMES.length;
    }

    @Override
    public final String getColumnName(int column)
    {
        return COL_NAMES[column];
    }

    @Override
    public final int getRowCount()
    {
        if (behaviors == null)
        {
            return 0;
        }
        else
        {
            return behaviors.size() + 1;
        }
    }

    public final String[] getAllTrustedSigners()
    {
        Set<String> trustedSigners = new HashSet<String>();

        for (int i = 0; i < behaviors.size(); i++)
        {
            CacheBehavior b = behaviors.get(i);
            if (b.trustedSigners != null)
            {
                for (int j = 0; j < b.trustedSigners.length; j++)
                {
                    trustedSigners.add(b.trustedSigners[j]);
                }
            }
        }

        if (defaultBehavior.trustedSigners != null)
        {
            for (int i = 0; i < defaultBehavior.trustedSigners.length; i++)
            {
                trustedSigners.add(defaultBehavior.trustedSigners[i]);
            }
        }

        return trustedSigners.toArray(new String[trustedSigners.size()]);
    }

    @Override
    public final Object getValueAt(int rowIndex, int columnIndex)
    {
        if (rowIndex < 0 || rowIndex >= behaviors.size() + 1)
        {
            return "";
        }

        CacheBehavior b = null;
        if (rowIndex < behaviors.size())
        {
            b = behaviors.get(rowIndex);
        }
        else
        {
            b = defaultBehavior;
        }

        switch (columnIndex)
        {
            case COL_PATH_PATTERN:
                if (rowIndex == behaviors.size())
                {
                    return Translations.getMessage("Default") + " (*)";
                }
                else
                {
                    return b.pathPattern;
                }
            case COL_TARGET_ORIGIN_ID:
                return b.targetOriginId;
            case COL_VIEWER_PROTOCOL_POLICY:
                if (b.viewerProtocolPolicy == CacheBehavior.ViewerProtocolPolicy.ALLOW_ALL)
                {
                    return Translations.getMessage("Allow All");
                }
                else if (b.viewerProtocolPolicy == CacheBehavior.ViewerProtocolPolicy.HTTPS_ONLY)
                {
                    return Translations.getMessage("HTTPS Only");
                }
                else if (b.viewerProtocolPolicy == CacheBehavior.ViewerProtocolPolicy.REDIRECT_TO_HTTPS)
                {
                    return Translations.getMessage("Redirect to HTTPS");
                }
                else
                {
                    return "";
                }
            case COL_FORWARD_QUERY_STRING:
                if (b.forwardQueryString)
                {
                    return Translations.getMessage("Yes");
                }
                else
                {
                    return Translations.getMessage("No");
                }
            case COL_MIN_TTL:
                if (b.minTtl != null)
                {
                    return b.minTtl.toString();
                }
                else
                {
                    return "";
                }
            case COL_TRUSTED_SIGNERS:
                String trustedSignerStr = "";
                for (int i = 0; b.isTrustedSignersEnabled() && i < b.trustedSigners.length; i++)
                {
                    trustedSignerStr += b.trustedSigners[i];
                    if (i < b.trustedSigners.length - 1)
                    {
                        trustedSignerStr += ",";
                    }
                }
                return trustedSignerStr;
            default:
                return "";
        }
    }

    @Override
    public final boolean isCellEditable(int rowIndex, int mColIndex)
    {
        return false;
    }
}
