/*
 * Holds CloudFront origins in a list and shows them as a read-only table, one origin per row in
 * list order. getValueAt switches on the COL_ constants and shows S3 and custom origins
 * differently, with fields that do not apply to an origin's type left empty. The mutators change
 * the list and fire table events. getS3Origin returns the first S3 origin in list order, and
 * setOriginAccessIdentity replaces that same origin through update.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;

import org.jets3t.service.model.cloudfront.CustomOrigin;
import org.jets3t.service.model.cloudfront.Origin;
import org.jets3t.service.model.cloudfront.S3Origin;

/**
 * A TableModel for displaying {@link Origin}s in a table.
 */
final class OriginTableModel extends DefaultTableModel
{
    /**
     * Column indexes follow the order of COL_NAMES, and getValueAt switches on them, so the two
     * must change together.
     */
    public static final int COL_DOMAIN_NAME = 0;

    public static final int COL_ORIGIN_ID = 1;

    public static final int COL_ORIGIN_TYPE = 2;

    public static final int COL_ORIGIN_ACCESS_IDENTITY = 3;

    public static final int COL_ORIGIN_PROTOCOL_POLICY = 4;

    public static final int COL_HTTPS_PORT = 5;

    public static final int COL_HTTP_PORT = 6;

    /**
     * The headers are translated once, when the class is initialised.
     */
    public static final String[] COL_NAMES = new String[]{
            Translations.getMessage("Domain Name"),
            Translations.getMessage("Origin ID"),
            Translations.getMessage("Origin Type"),
            Translations.getMessage("Origin Access Identity"),
            Translations.getMessage("Origin Protocol Policy"),
            Translations.getMessage("HTTPS port"),
            Translations.getMessage("HTTP port")};

    /**
     * Row i shows origins.get(i); the methods below keep the list order as the table order.
     */
    List<Origin> origins = new ArrayList<Origin>();

    @Override
    public final String getColumnName(int column)
    {
        return COL_NAMES[column];
    }

    @Override
    public final Class<?> getColumnClass(int column)
    {
        return String.class;
    }

    @Override
    public final int getColumnCount()
    {
        return COL_NAMES.length;
    }

    @Override
    public final int getRowCount()
    {
        if (origins == null)
        {
            return 0;
        }
        else
        {
            return origins.size();
        }
    }

    /**
     * Later S3 origins are ignored, and null is returned when there is none.
     */
    public final S3Origin getS3Origin()
    {
        if (origins == null)
        {
            return null;
        }
        else
        {
            for (int i = 0; i < origins.size(); i++)
            {
                Origin o = origins.get(i);
                if (o instanceof S3Origin)
                {
                    return (S3Origin) o;
                }
            }
            return null;
        }
    }

    @Override
    public final Object getValueAt(int rowIndex, int columnIndex)
    {
        // Rows out of range give null, not the empty string that the other cases return.
        if (rowIndex < 0 || rowIndex >= origins.size())
        {
            return null;
        }

        Origin o = origins.get(rowIndex);
        switch (columnIndex)
        {
            case COL_DOMAIN_NAME:
                return o.getDomainName();
            case COL_ORIGIN_ID:
                // An origin without an id shows an empty cell instead of null.
                if (o.getId() == null)
                {
                    return "";
                }
                else
                {
                    return o.getId();
                }
            case COL_ORIGIN_TYPE:
                if (o instanceof S3Origin)
                {
                    return Translations.getMessage("S3 Origin");
                }
                else if (o instanceof CustomOrigin)
                {
                    return Translations.getMessage("Custom Origin");
                }
                else
                {
                    return "";
                }

            case COL_ORIGIN_ACCESS_IDENTITY:
                if (o instanceof S3Origin)
                {
                    S3Origin s = (S3Origin) o;
                    if (s.getOriginAccessIdentity() != null)
                    {
                        String id = s.getOriginAccessIdentity();
                        // 34 is the length of the prefix being tested, so
                        // "origin-access-identity/cloudfront/ABC" becomes "ABC"; an identity
                        // without the prefix is shown whole.
                        if (id.startsWith("origin-access-identity/cloudfront/"))
                        {
                            id = id.substring(34);
                        }
                        return id;
                    }
                    else
                    {
                        return "";
                    }
                }
                else
                {
                    return "";
                }
            case COL_ORIGIN_PROTOCOL_POLICY:
                if (o instanceof CustomOrigin)
                {
                    CustomOrigin custom = (CustomOrigin) o;
                    if (custom.getOriginProtocolPolicy() != null)
                    {
                        // Only HTTP_ONLY and MATCH_VIEWER have labels; a null or any other policy
                        // falls through to an empty cell.
                        if (custom.getOriginProtocolPolicy().equals(CustomOrigin.OriginProtocolPolicy.HTTP_ONLY))
                        {
                            return Translations.getMessage("HTTP only");
                        }
                        else if (custom.getOriginProtocolPolicy().equals(CustomOrigin.OriginProtocolPolicy.MATCH_VIEWER))
                        {
                            return Translations.getMessage("Match viewer");
                        }
                    }
                    return "";
                }
                else
                {
                    return "";
                }
            case COL_HTTPS_PORT:
                if (o instanceof CustomOrigin)
                {
                    CustomOrigin co = (CustomOrigin) o;
                    // Ports are shown only for custom origins; S3 origins leave both port columns
                    // empty.
                    return Integer.toString(co.getHttpsPort());
                }
                else
                {
                    return "";
                }
            case COL_HTTP_PORT:
                if (o instanceof CustomOrigin)
                {
                    CustomOrigin co = (CustomOrigin) o;
                    return Integer.toString(co.getHttpPort());
                }
                else
                {
                    return "";
                }
            default:
                return "";
        }
    }

    public final void addOrigin(Origin o)
    {
        // New origins are always appended, so they appear in the last row.
        origins.add(o);
        fireTableDataChanged();
    }

    /** The origins shown, in table order. */
    public final List<Origin> getOrigins()
    {
        return origins;
    }

    /** Replaces the shown origins. */
    public final void setOrigins(Origin[] newOrigins)
    {
        // newOrigins must be non-null; the list is cleared and refilled, then a single event is
        // fired.
        origins.clear();
        for (int i = 0; i < newOrigins.length; i++)
        {
            origins.add(newOrigins[i]);
        }
        fireTableDataChanged();
    }

    /** Replaces the origin in the given row. */
    public final void update(int row, Origin o)
    {
        // Rows out of range are ignored, and no event is fired for them.
        if (row >= 0 && row < origins.size())
        {
            origins.set(row, o);
            fireTableRowsUpdated(row, row);
        }
    }

    /** Removes the origin in the given row. */
    public final void delete(int row)
    {
        // Rows out of range are ignored, and the table is left unchanged.
        if (row >= 0 && row < origins.size())
        {
            origins.remove(row);
            fireTableDataChanged();
        }
    }

    /**
     * Gives the first S3 origin the origin access identity (jets3t's S3Origin cannot be changed,
     * so the origin is replaced by a copy).
     */
    public final void setOriginAccessIdentity(String identity)
    {
        for (int i = 0; i < origins.size(); i++)
        {
            Origin o = origins.get(i);
            if (o instanceof S3Origin)
            {
                // The new origin keeps the old id and domain name, and update fires the row event.
                // The early return means only the first S3 origin changes.
                update(i, new S3Origin(o.getId(), o.getDomainName(), identity));
                return;
            }
        }
    }


    @Override
    public final boolean isCellEditable(int rowIndex, int mColIndex)
    {
        // Cells are never edited in place; changes go through addOrigin, update, delete or
        // setOrigins.
        return false;
    }
}
