/*
 * Swing table model that keeps every loaded CloudFront distribution in allItems and shows only
 * those passing the status, delivery-type and origin-text filters in visibleItems. addItems and
 * clearItems rerun applyFilters, which rebuilds the visible list and fires a data-changed event.
 * Setting the filter fields alone does not refresh the table, so applyFilters must be called
 * afterwards. Each row is one distribution object, returned whole for every column.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.DefaultTableModel;

import org.jets3t.service.model.cloudfront.Distribution;
import org.jets3t.service.model.cloudfront.Origin;
import org.jets3t.service.model.cloudfront.StreamingDistribution;

/**
 * A table model made specifically for managing Distributions.
 * 
 * @see Distribution
 * @see DistributionListDialog
 */
public final class DistributionTableModel extends DefaultTableModel {

    /**
     * Values for statusFilter; the DELIVERY_ constants below are values for deliveryFilter.
     */
    public static final int ANY_STATUS = 0;
    public static final int ENABLED_STATUS = 1;
    public static final int DISABLED_STATUS = 2;
    public static final int DELIVERY_ANY = 0;
    public static final int DELIVERY_STREAMING = 1;
    public static final int DELIVERY_DOWNLOAD = 2;

    List allItems = Collections.synchronizedList(new ArrayList());
    private List visibleItems = Collections.synchronizedList(new ArrayList());

    int statusFilter = ANY_STATUS;
    int deliveryFilter = DELIVERY_ANY;
    /**
     * Null turns text filtering off; otherwise an origin domain must contain this text.
     */
    String searchText = null;

    @Override
    public final int getRowCount() {
        // Field initializers run after the superclass constructor, so visibleItems can still be
        // null if this is called during construction.
        if (visibleItems == null) {
            return 0;
        }
        return visibleItems.size();
    }

    public final void applyFilters() {
        visibleItems.clear();

        for (int i = 0; i < allItems.size(); i++) {
            Distribution distro = (Distribution) allItems.get(i);

            // Filter by Status
            if (statusFilter == ENABLED_STATUS && !distro.isEnabled()) {
                continue;
            }
            if (statusFilter == DISABLED_STATUS && distro.isEnabled()) {
                continue;
            }

            // Filter by Delivery
            if (deliveryFilter == DELIVERY_DOWNLOAD
                    && distro instanceof StreamingDistribution) {
                continue;
            }
            if (deliveryFilter == DELIVERY_STREAMING
                    && !(distro instanceof StreamingDistribution)) {
                continue;
            }

            // Filter by Search Text
            Origin s3o = distro.getConfig().getOrigin();
            if (s3o == null) {
                // No origin to match against, so the item is always shown
                visibleItems.add(distro);
            } else {
                String origin = s3o.getDomainName();

                if (searchText != null) {
                    // indexOf is case-sensitive: with search text "img", an origin domain
                    // containing "img" is kept but one containing only "IMG" is hidden, as is an
                    // origin with a null domain.
                    if (origin != null && origin.indexOf(searchText) >= 0) {
                        visibleItems.add(distro);
                    }
                } else {
                    visibleItems.add(distro);
                }
            }
        }
        fireTableDataChanged();
    }

    public final void addItems(List distros) {
        // An empty list changes nothing and fires no event.
        if (distros.size() > 0) {
            allItems.addAll(distros);
            applyFilters();
        }
    }

    public final void clearItems() {
        allItems.clear();
        applyFilters();
    }

    @Override
    public final int getColumnCount() {
        return DistributionListDialog.DISTRIBUTION_TABLE_COLUMN_NAMES.length;
    }

    @Override
    public final String getColumnName(int col) {
        return DistributionListDialog.DISTRIBUTION_TABLE_COLUMN_NAMES[col];
    }

    @Override
    public final Class getColumnClass(int columnIndex) {
        // Every column reports Distribution, so a renderer registered for that class draws each
        // cell from the whole object.
        return Distribution.class;
    }

    @Override
    public final Object getValueAt(int row, int col) {
        // An out-of-range row gives null rather than throwing.
        if (row < 0 || row >= visibleItems.size()) {
            return null;
        }
        return visibleItems.get(row);
    }

    @Override
    public final boolean isCellEditable(int row, int col) {
        return false;
    }

} // DistributionTableModel
