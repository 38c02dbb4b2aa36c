/*
 * Shows a list of CloudFront cache behaviours plus one default behaviour as a read-only Swing
 * table. The default always occupies the extra last row, at index behaviors.size(), and every
 * lower row maps to the list entry with the same index. getValueAt turns each behaviour field into
 * a translated display string. The mutators change the list or the default and then fire table
 * events so views repaint, while getAllTrustedSigners merges the signer account numbers of every
 * behaviour without duplicates.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.table.DefaultTableModel;

import org.jets3t.service.model.cloudfront.CacheBehavior;

/**
 * A TableModel for displaying {@link CacheBehavior}s in a table.
 */
final class CacheBehaviorTableModel extends DefaultTableModel
{

    /**
     * Column indexes follow the order of COL_NAMES, and getValueAt switches on them, so reordering
     * one means reordering the other.
     */
    public static final int COL_PATH_PATTERN = 0;

    public static final int COL_TARGET_ORIGIN_ID = 1;

    public static final int COL_VIEWER_PROTOCOL_POLICY = 2;

    public static final int COL_FORWARD_QUERY_STRING = 3;

    public static final int COL_MIN_TTL = 4;

    public static final int COL_TRUSTED_SIGNERS = 5;

    /**
     * The headers are translated once, when the class is initialised, and are not re-read
     * afterwards.
     */
    public static final String[] COL_NAMES = new String[]{
            Translations.getMessage("Path Pattern"),
            Translations.getMessage("Origin"),
            Translations.getMessage("Viewer Protocol Policy"),
            Translations.getMessage("Forward Query String"),
            Translations.getMessage("Min TTL"),
            Translations.getMessage("Trusted Signers")};

    /**
     * Shown in the row just after the last list entry; it starts as an empty CacheBehavior until
     * setDefaultBehaviour or update replaces it.
     */
    CacheBehavior defaultBehavior = new CacheBehavior();
    /**
     * Row i shows behaviors.get(i) for every i below behaviors.size(); the default behaviour is
     * never stored here.
     */
    List<CacheBehavior> behaviors = new ArrayList<CacheBehavior>();

    /**
     * Every column reports String because getValueAt returns display strings, not the raw
     * behaviour fields.
     */
    @Override
    public final Class<?> getColumnClass(int column)
    {
        return String.class;
    }

    /**
     * With two behaviours, rows 0 and 1 return list entries, row 2 returns the default, and row 3
     * or -1 returns null.
     */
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

    /**
     * The count is one more than the list size to make room for the default row, so an empty list
     * still gives one row.
     */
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

    /**
     * A HashSet keeps a signer that appears in several behaviours only once, so the returned array
     * has no duplicates and no defined order; behaviours whose signer array is null add nothing.
     */
    public final String[] getAllTrustedSigners()
    {
        Set<String> trustedSigners = new HashSet<String>();

        for (int i = 0; i < behaviors.size(); i++)
        {
            CacheBehavior b = behaviors.get(i);
            if (b.getTrustedSignerAwsAccountNumbers() != null)
            {
                for (int j = 0; j < b.getTrustedSignerAwsAccountNumbers().length; j++)
                {
                    trustedSigners.add(b.getTrustedSignerAwsAccountNumbers()[j]);
                }
            }
        }

        if (defaultBehavior.getTrustedSignerAwsAccountNumbers() != null)
        {
            for (int i = 0; i < defaultBehavior.getTrustedSignerAwsAccountNumbers().length; i++)
            {
                trustedSigners.add(defaultBehavior.getTrustedSignerAwsAccountNumbers()[i]);
            }
        }

        return trustedSigners.toArray(new String[trustedSigners.size()]);
    }

    @Override
    public final Object getValueAt(int rowIndex, int columnIndex)
    {
        // Rows outside 0..size, where size is itself the default row, show an empty string instead
        // of throwing.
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
                // The default row shows a fixed translated label followed by " (*)" instead of its
                // path pattern.
                if (rowIndex == behaviors.size())
                {
                    return Translations.getMessage("Default") + " (*)";
                }
                else
                {
                    return b.getPathPattern();
                }
            case COL_TARGET_ORIGIN_ID:
                return b.getTargetOriginId();
            case COL_VIEWER_PROTOCOL_POLICY:
                // The policy is compared by enum identity; a null or any other policy shows an
                // empty cell.
                if (b.getViewerProtocolPolicy() == CacheBehavior.ViewerProtocolPolicy.ALLOW_ALL)
                {
                    return Translations.getMessage("Allow All");
                }
                else if (b.getViewerProtocolPolicy() == CacheBehavior.ViewerProtocolPolicy.HTTPS_ONLY)
                {
                    return Translations.getMessage("HTTPS Only");
                }
                else if (b.getViewerProtocolPolicy() == CacheBehavior.ViewerProtocolPolicy.REDIRECT_TO_HTTPS)
                {
                    return Translations.getMessage("Redirect to HTTPS");
                }
                else
                {
                    return "";
                }
            case COL_FORWARD_QUERY_STRING:
                if (b.isForwardQueryString())
                {
                    return Translations.getMessage("Yes");
                }
                else
                {
                    return Translations.getMessage("No");
                }
            case COL_MIN_TTL:
                // A null minimum TTL shows as an empty cell.
                if (b.getMinTTL() != null)
                {
                    return b.getMinTTL().toString();
                }
                else
                {
                    return "";
                }
            case COL_TRUSTED_SIGNERS:
                String trustedSignerStr = "";
                // The loop condition checks hasTrustedSignerAwsAccountNumbers on every pass, so a
                // behaviour without signers gives "". A comma is added after every entry except
                // the last, so {"a","b"} becomes "a,b".
                for (int i = 0; b.hasTrustedSignerAwsAccountNumbers() && i < b.getTrustedSignerAwsAccountNumbers().length; i++)
                {
                    trustedSignerStr += b.getTrustedSignerAwsAccountNumbers()[i];
                    if (i < b.getTrustedSignerAwsAccountNumbers().length - 1)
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
        // Cells are never edited in place; changes go through add, update, delete or the move
        // methods.
        return false;
    }

    /** The behaviours other than the default one, in table order. */
    public final List<CacheBehavior> getBehaviors()
    {
        return behaviors;
    }

    /** The default behaviour, always shown in the last row. */
    public final CacheBehavior getDefaultBehavior()
    {
        return defaultBehavior;
    }

    /** Replaces the default behaviour and the other behaviours. */
    public final void setDefaultBehaviour(CacheBehavior newDefault, CacheBehavior[] others)
    {
        // A null others array leaves the list empty. One full data-change event is fired after
        // both the default and the list are replaced.
        defaultBehavior = newDefault;
        behaviors.clear();
        for (int i = 0; others != null && i < others.length; i++)
        {
            behaviors.add(others[i]);
        }
        fireTableDataChanged();
    }

    /** Inserts a behaviour before the given row. */
    public final void add(int row, CacheBehavior b)
    {
        // The index is clamped into 0..size. With two behaviours, row -3 inserts at 0 and row 10
        // inserts at 2, so the default row stays last.
        behaviors.add(Math.max(0, Math.min(row, behaviors.size())), b);
        fireTableDataChanged();
    }

    /** Replaces the behaviour in the given row; the last row is the default behaviour. */
    public final void update(int row, CacheBehavior b)
    {
        // A row equal to the list size replaces the default behaviour; other rows outside the
        // range change nothing.
        if (row >= 0 && row < behaviors.size())
        {
            behaviors.set(row, b);
        }
        else if (row == behaviors.size())
        {
            defaultBehavior = b;
        }
        fireTableRowsUpdated(row, row);
    }

    /** Removes the behaviour in the given row; the default behaviour cannot be removed. */
    public final void delete(int row)
    {
        // The default row, at index size, fails this check, so the default behaviour can never be
        // deleted.
        if (row >= 0 && row < behaviors.size())
        {
            behaviors.remove(row);
            fireTableDataChanged();
        }
    }

    /** Moves a behaviour one row up; false if it cannot move. */
    public final boolean moveUp(int row)
    {
        // Row 0 is already at the top, and rows at or beyond size are the default row or lie past
        // it, so none of these can move up.
        if (row <= 0 || row >= behaviors.size())
        {
            return false;
        }
        // Removing first and then inserting at row-1 swaps two entries: with [A,B,C], moveUp(2)
        // removes C to leave [A,B], then inserts C at 1, giving [A,C,B].
        behaviors.add(row - 1, behaviors.remove(row));
        fireTableDataChanged();
        return true;
    }

    /** Moves a behaviour one row down, never below the default behaviour; false if it cannot move. */
    public final boolean moveDown(int row)
    {
        // The last list row, size-1, cannot move down because the default row lies below it. With
        // three behaviours, rows 0 and 1 can move and row 2 returns false.
        if (row < 0 || row >= behaviors.size() - 1)
        {
            return false;
        }
        // With [A,B,C], moveDown(0) removes A to leave [B,C], then inserts A at 1, giving [B,A,C].
        behaviors.add(row + 1, behaviors.remove(row));
        fireTableDataChanged();
        return true;
    }

}
