/*
 * Holds a storage ACL as an editable list of grantee rows, each with permission flags at indexes 0
 * to 4: full control, read, write, read-ACP and write-ACP. load and copyFrom rebuild the list with
 * three fixed rows first (owner, all authenticated users, all users) and merge incoming grants
 * into them, appending rows for other grantees. The rows round-trip through a semicolon-delimited
 * header string via toHeaderString and parse, and become jets3t grants via getGrantSet. The inner
 * table model reads and edits the same grants list in place.
 */
package unnamed;

import com.google.common.base.Preconditions;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.jets3t.service.acl.GrantAndPermission;
import org.jets3t.service.acl.GranteeInterface;
import org.jets3t.service.acl.gs.AllAuthenticatedUsersGrantee;
import org.jets3t.service.acl.gs.AllUsersGrantee;
import org.jets3t.service.acl.gs.GroupByDomainGrantee;
import org.jets3t.service.acl.gs.GroupByEmailAddressGrantee;
import org.jets3t.service.acl.gs.GroupByIdGrantee;
import org.jets3t.service.acl.gs.UserByEmailAddressGrantee;
import org.jets3t.service.acl.gs.UserByIdGrantee;
import org.jets3t.service.model.StorageOwner;

public final class AclPermissions extends AccessControlList implements Permission {

	/**
	 * Two-character grantee type codes for the header string. parse takes exactly two characters
	 * as the type, so any new code must also be two characters and distinct from the others.
	 */
	public static final String GARANTEE_TYPE_USER_BY_ID = "ui";
	public static final String GARANTEE_TYPE_USER_BY_EMAIL = "ue";
	public static final String GARANTEE_TYPE_GROUP_BY_ID = "gi";
	public static final String GARANTEE_TYPE_GROUP_BY_EMAIL = "ge";
	public static final String GARANTEE_TYPE_GROUP_BY_DOMAIN = "gd";
	public static final String GARANTEE_TYPE_ALL_AUTHENTICATED_USER = "aa";
	public static final String GARANTEE_TYPE_ALL_USER = "au";

	/**
	 * Labels for table rows 0 to 2, in the same order as the fixed rows that load and copyFrom
	 * insert first.
	 */
	public static final String[] PERMISSION_GS_ROW_NAMES = {
		Translations.getMessage("Owner"),
		Translations.getMessage("Authenticated"),
		Translations.getMessage("Public")
	};

	/**
	 * Column 0 holds the grantee label. The table model maps column c to flags[c - 1], so column 1
	 * shows full control and column 2 shows read.
	 */
	public static final String[] PERMISSION_GS_COL_NAMES = {
		" ",
		Translations.getMessage("Full Control"),
		Translations.getMessage("Read")
	};

	private AclPermissions() {
		super();
	}

	/**
	 * Create a new instance of <code>AclPermissions</code>.
	 */
	public static AclPermissions create2() {
		return new AclPermissions();
	}

	/**
	 * Create an instance of <code>AclPermissions</code>.
	 */
	public AclPermissions(org.jets3t.service.acl.AccessControlList accessControlList) {
		load(accessControlList);
	}

	/**
	 * Clone this object.
	 */
	public final Object clone()
		throws CloneNotSupportedException
	{
		AclPermissions clonePermissions = new AclPermissions();
		clonePermissions.setOwner(getOwner());
		clonePermissions.grants.clear();
		for (int i = 0; i < grants.size(); i++) {
			clonePermissions.grants.add(((Grant) grants.get(i)).copy());
		}
		return clonePermissions;
	}

	/**
	 * Load permissions.
	 */
	public final void load(org.jets3t.service.acl.AccessControlList accessControlList) {
		// Replaces all rows. The fixed rows are added before any grant is read, so they stay at
		// rows 0 to 2 even when the ACL has no grant for them; their flags are then all unset.
		setOwner(accessControlList.getOwner());
		grants.clear();

		// With no owner, the owner row gets an empty id, which removeEmptyEntries later drops.
		UserByIdGrantee owner = new UserByIdGrantee(
			accessControlList.getOwner() == null ? "" : accessControlList.getOwner().getId());
		grants.add(new Grant(owner));
		grants.add(new Grant(new AllAuthenticatedUsersGrantee()));
		grants.add(new Grant(new AllUsersGrantee()));

		GrantAndPermission[] grantArray = accessControlList.getGrantAndPermissions();

		// Each grant merges into the first row whose grantee equals it, so flags from several
		// grants for one grantee accumulate. For example, READ then WRITE for all users sets
		// flags[1] and flags[2] on row 2. An unmatched grantee gets a new row at the end.
		for (int i = 0; i < grantArray.length; i++) {
			GrantAndPermission grant = grantArray[i];
			GranteeInterface grantee = grant.getGrantee();
			boolean found = false;

			for (int j = 0; j < grants.size(); j++) {
				Grant grantToApply = (Grant) grants.get(j);

				if (grantee.equals(grantToApply.grantee)) {
					found = true;
					applyGrant(grant, grantToApply);
					break;
				}
			}
			if (!found) {
				Grant grantToApply = new Grant(grantee);
				grants.add(grantToApply);
				applyGrant(grant, grantToApply);
			}
		}
	}

	/**
	 * Copy permission from another object.
	 */
	public final void copyFrom(Permission permission) {
		// Any other type, null included, fails with IllegalArgumentException. The source's grants
		// are then rebuilt under the same row layout as load.
		Preconditions.checkArgument(permission instanceof AclPermissions,
			"Invalid permission type: " + permission
		);

		AclPermissions permissions = (AclPermissions) permission;

		if (permissions.getOwner() == null) {
			setOwner(new StorageOwner("", ""));
		} else {
			setOwner(permissions.getOwner());
		}

		grants.clear();

		if (getOwner() != null) {
			UserByIdGrantee owner = new UserByIdGrantee(getOwner().getId());
			grants.add(new Grant(owner));
		}
		grants.add(new Grant(new AllAuthenticatedUsersGrantee()));
		grants.add(new Grant(new AllUsersGrantee()));

		GrantAndPermission[] grantArray = permissions.toGrantArray();

		for (int i = 0; i < grantArray.length; i++) {
			GrantAndPermission grant = grantArray[i];
			GranteeInterface grantee = grant.getGrantee();
			boolean found = false;

			for (int j = 0; j < grants.size(); j++) {
				Grant grantToApply = (Grant) grants.get(j);

				if (grantee.equals(grantToApply.grantee)) {
					found = true;
					applyGrant(grant, grantToApply);
					break;
				}
			}
			if (!found) {
				Grant grantToApply = new Grant(grantee);
				grants.add(grantToApply);
				applyGrant(grant, grantToApply);
			}
		}
	}

	/**
	 * Remove all GS grantees with an empty identifier.
	 */
	public final void removeEmptyEntries() {
		// Drops every user-by-id row whose identifier is the empty string, such as the owner
		// placeholder. Other grantee kinds are kept even when their ids are empty.
		for (int i = 0; i < grants.size(); i++) {
			Grant grantToApply = (Grant) grants.get(i);

			if (grantToApply.grantee != null &&
				grantToApply.grantee instanceof UserByIdGrantee &&
				grantToApply.grantee.getIdentifier() != null &&
				grantToApply.grantee.getIdentifier().equals("")
			) {
				grants.remove(i);
				// Stepping back after the removal keeps the row that shifted into position i from
				// being skipped.
				i--;
				continue;
			}
		}
	}

	/**
	 * Get the grant set.
	 */
	public final Set<GrantAndPermission> getGrantSet() {
		// A row with flags[0] yields a single FULL_CONTROL entry. Otherwise flags[1] and flags[2]
		// yield READ and WRITE entries. flags[3] and flags[4] add no entry, so a row with only
		// read-ACP set contributes nothing.
		Set set = new HashSet();

		for (int i = 0; i < grants.size(); i++) {
			Grant grantToApply = (Grant) grants.get(i);
			if (grantToApply.flags[0]) {
				set.add(new GrantAndPermission(
					grantToApply.grantee, org.jets3t.service.acl.Permission.PERMISSION_FULL_CONTROL
				));
			}
			else {
				if (grantToApply.flags[1]) {
					set.add(new GrantAndPermission(
						grantToApply.grantee, org.jets3t.service.acl.Permission.PERMISSION_READ
					));
				}
				if (grantToApply.flags[2]) {
					set.add(new GrantAndPermission(
						grantToApply.grantee, org.jets3t.service.acl.Permission.PERMISSION_WRITE
					));
				}
			}
		}

		return set;
	}

	/**
	 * Apply a grant.
	 */
	private static void applyGrant(GrantAndPermission grant, Grant grantToApply) {
		// Only ever sets flags, so repeated calls for one row accumulate. FULL_CONTROL sets all
		// five flags; a permission matching none of the five leaves the row unchanged.
		if (org.jets3t.service.acl.Permission.PERMISSION_READ.equals(grant.getPermission())) {
			grantToApply.flags[1] = true;
			return;
		}
        if (org.jets3t.service.acl.Permission.PERMISSION_WRITE.equals(grant.getPermission())) {
			grantToApply.flags[2] = true;
			return;
		}
		if (org.jets3t.service.acl.Permission.PERMISSION_READ_ACP.equals(grant.getPermission())) {
			grantToApply.flags[3] = true;
			return;
		}
		if (org.jets3t.service.acl.Permission.PERMISSION_WRITE_ACP.equals(grant.getPermission())) {
			grantToApply.flags[4] = true;
			return;
		}
		if (org.jets3t.service.acl.Permission.PERMISSION_FULL_CONTROL.equals(grant.getPermission())) {
			grantToApply.flags[0] = true;
			grantToApply.flags[1] = true;
			grantToApply.flags[2] = true;
			grantToApply.flags[3] = true;
			grantToApply.flags[4] = true;
			return;
		}
	}

	/**
	 * Build the semicolon delimited, encoded header string.
	 */
	public final String toHeaderString() {
		// Writes one id:type:perm entry per row, joined by ';'. The id is URL-encoded, so ':' or
		// ';' inside it cannot split an entry; it is empty for the two group-wide grantees. Codes
		// go in the order rd, wt, ra, wa, fc that parse expects. For example, user abc with full
		// control becomes abc:ui:rdwtrawafc, and all users with read becomes :au:rd.
		String target = "";

		for (int i = 0; i < grants.size(); i++) {
			Grant grant = (Grant) grants.get(i);
			String type = null;
			String id = "";

			if (grant.grantee instanceof AllAuthenticatedUsersGrantee) {
				type = AclPermissions.GARANTEE_TYPE_ALL_AUTHENTICATED_USER;
			} else if (grant.grantee instanceof AllUsersGrantee) {
				type = AclPermissions.GARANTEE_TYPE_ALL_USER;
			} else {
				id = grant.grantee.getIdentifier();
				try {
					id = URLEncoder.encode(id, "UTF-8");
				} catch (UnsupportedEncodingException uee) {
				}
				if (grant.grantee instanceof UserByIdGrantee) {
					type = AclPermissions.GARANTEE_TYPE_USER_BY_ID;
				} else if (grant.grantee instanceof UserByEmailAddressGrantee) {
					type = AclPermissions.GARANTEE_TYPE_USER_BY_EMAIL;
				} else if (grant.grantee instanceof GroupByIdGrantee) {
					type = AclPermissions.GARANTEE_TYPE_GROUP_BY_ID;
				} else if (grant.grantee instanceof GroupByEmailAddressGrantee) {
					type = AclPermissions.GARANTEE_TYPE_GROUP_BY_EMAIL;
				} else if (grant.grantee instanceof GroupByDomainGrantee) {
					type = AclPermissions.GARANTEE_TYPE_GROUP_BY_DOMAIN;
				}
			}

			String perm = "";

			if (grant.flags[1]) {
				perm += "rd";
			}
			if (grant.flags[2]) {
				perm += "wt";
			}
			if (grant.flags[3]) {
				perm += "ra";
			}
			if (grant.flags[4]) {
				perm += "wa";
			}
			if (grant.flags[0]) {
				perm += "fc";
			}

			// Rows of any other grantee kind keep a null type and are left out, so parse cannot
			// restore them.
			if (type != null) {
				if (target.length() > 0) {
					target += ";";
				}
				target += id + ":" + type + ":" + perm;
			}
		}

		return target;
	}

    /**
	 * Parse semicolon delimited, encoded header string.
	 */
	public final void parse(String aValue) {
		// Replaces all rows with the string's entries in their order; unlike load, it adds no
		// fixed rows. Tokens with no ':', fewer than two characters after it, or an unknown type
		// are skipped, and an empty string leaves no rows.
		StringTokenizer st = new StringTokenizer(aValue, ";");
		grants.clear();
		String token;
		int index;
		String id;

		while (st.hasMoreTokens()) {
			token = st.nextToken();
			index = token.indexOf(":");

			if (index >= 0) {
				id = token.substring(0, index);

				if (id.equalsIgnoreCase("http:") || id.equals("https:")) {
					// HTTP/S urls
					index = token.indexOf(":", index);
					id = token.substring(0, index);
				}

				try {
					id = URLDecoder.decode(id, "UTF-8");
				} catch (UnsupportedEncodingException uee) {
				}

				String perm = token.substring(index + 1);

				if (perm.length() < 2) {
					continue;
				}

				String type;

				if (perm.length() > 0) {
					// For abc:ui:rdwt, the id is abc (URL-decoded), the type is ui, and the codes
					// are taken after the next colon, leaving rdwt. If no further colon follows,
					// indexOf gives -1 and the whole rest, type included, is scanned.
					type = perm.substring(0, 2);
				} else {
					continue;
				}

				GranteeInterface grantee = null;

				// skip the grantee type to get the permission flags
				perm = perm.substring(perm.indexOf(":") + 1);

				if (type.equals(AclPermissions.GARANTEE_TYPE_USER_BY_ID)) {
					grantee = new UserByIdGrantee(id);
				} else if (type.equals(AclPermissions.GARANTEE_TYPE_USER_BY_EMAIL)) {
					grantee = new UserByEmailAddressGrantee(id);
				} else if (type.equals(AclPermissions.GARANTEE_TYPE_GROUP_BY_ID)) {
					grantee = new GroupByIdGrantee(id);
				} else if (type.equals(AclPermissions.GARANTEE_TYPE_GROUP_BY_EMAIL)) {
					grantee = new GroupByEmailAddressGrantee(id);
				} else if (type.equals(AclPermissions.GARANTEE_TYPE_GROUP_BY_DOMAIN)) {
					grantee = new GroupByDomainGrantee(id);
				} else if (type.equals(AclPermissions.GARANTEE_TYPE_ALL_AUTHENTICATED_USER)) {
					grantee = new AllAuthenticatedUsersGrantee();
				} else if (type.equals(AclPermissions.GARANTEE_TYPE_ALL_USER)) {
					grantee = new AllUsersGrantee();
				}

				if (grantee != null) {
					Grant grant = new Grant(grantee);
					index = 0;

					// Codes match at a moving position, each at most once and only in the order
					// rd, wt, ra, wa, fc. So rdwt sets flags[1] and flags[2], while wtrd sets only
					// flags[2].
					if (perm.startsWith("rd", index)) {
						grant.flags[1] = true;
						index += 2;
					}
					if (perm.startsWith("wt", index)) {
						grant.flags[2] = true;
						index += 2;
					}
					if (perm.startsWith("ra", index)) {
						grant.flags[3] = true;
						index += 2;
					}
					if (perm.startsWith("wa", index)) {
						grant.flags[4] = true;
						index += 2;
					}
					// As in applyGrant, fc sets every flag, so a bare fc gives the same row as
					// rdwtrawafc.
					if (perm.startsWith("fc", index)) {
						grant.flags[0] = true;
						grant.flags[1] = true;
						grant.flags[2] = true;
						grant.flags[3] = true;
						grant.flags[4] = true;
					}

					grants.add(grant);
				}
			}
		}
	}

	/**
	 * Create a table model for this object.
	 */
	public final TableModel createTableModel() {
		return new PermissionTableModel();
	}

	/**
	 * <code>PermissionTableModel</code> is repsonsible for displaying GS permission.
	 */
	final class PermissionTableModel extends DefaultTableModel {

		/**
		 * A reference to the <code>AclPermissions</code> instance.
		 */
		private AclPermissions owner = null;
		
		/**
		 * Create an instance of <code>PermissionTableModel</code>.
		 */
		PermissionTableModel() {
			super();
			owner = AclPermissions.this;
		}

		public final Class getColumnClass(int columnIndex) {
			if (columnIndex == 0) {
				return String.class;
			} else {
				return Boolean.class;
			}
		}
		
		public final int getColumnCount() {
			return AclPermissions.PERMISSION_GS_COL_NAMES.length;
		}

		/**
		 * Reading owner here would throw NullPointerException, since it is still null at that
		 * point.
		 */
		public final int getRowCount() {
			// also called by the DefaultTableModel constructor, before owner is set
			return AclPermissions.this.grants.size();
		}
		
		public final String getColumnName(int column) {
			return AclPermissions.PERMISSION_GS_COL_NAMES[column];
		}

		/**
		 * Rows 0 to 2 get fixed labels, and the owner label gets the display name in parentheses
		 * when one is set. Later rows show the grantee identifier. Flag columns show flags[column
		 * - 1], and rows past the end give null.
		 */
		public final Object getValueAt(int row, int column) {
			if (column == 0) {
				if (row == 0) {
					//owner
					String name = "";

					if (owner.getOwner() != null &&
						owner.getOwner().getDisplayName() != null
					) {
						name = "(" + owner.getOwner().getDisplayName() + ")";
					}
					return AclPermissions.PERMISSION_GS_ROW_NAMES[0] + name;
				} else if (row <= 2) {
					return AclPermissions.PERMISSION_GS_ROW_NAMES[row];
				} else if (row < owner.grants.size()) {
					Grant grant = (Grant) owner.grants.get(row);
					if (grant.grantee instanceof UserByIdGrantee) {
						return ((UserByIdGrantee) grant.grantee).getIdentifier();
					} else if (grant.grantee instanceof GroupByIdGrantee) {
						return ((GroupByIdGrantee) grant.grantee).getIdentifier();
					} else if (grant.grantee instanceof UserByEmailAddressGrantee) {
						return ((UserByEmailAddressGrantee) grant.grantee).getIdentifier();
					} else if (grant.grantee instanceof GroupByEmailAddressGrantee) {
						return ((GroupByEmailAddressGrantee) grant.grantee).getIdentifier();
					} else {
						return grant.grantee.getIdentifier();
					}
				} else {
					return null;
				}
			} else {
				if (row < owner.grants.size()) {
					Grant grant = (Grant) owner.grants.get(row);
					if (grant != null) {
						return new Boolean(grant.flags[column - 1]);
					} else {
						return null;
					}
				} else {
					return null;
				}
			}
		}

		public final boolean isCellEditable(int row, int column) {
			return (column != 0) ? true : false;
		}

		public final void setValueAt(Object value, int row, int column) {
			boolean xValue = ((Boolean) value).booleanValue();
			if (row < owner.grants.size()) {
				Grant grant = (Grant) owner.grants.get(row);
				// Checking full control sets every flag; unchecking it clears only flags[0].
				// Unchecking any other flag also clears full control. For example, unchecking read
				// on a full-control row leaves flags[0] and flags[1] false and the rest true.
				switch (column - 1) {
					case 0://full control
						grant.flags[0] = xValue;
						if (xValue) {
							grant.flags[1] = true;
							grant.flags[2] = true;
							grant.flags[3] = true;
							grant.flags[4] = true;
						}
						break;
					case 1://read
					case 2://write
					case 3:
					case 4:
						grant.flags[column - 1] = xValue;
						if (!xValue) {
							grant.flags[0] = false;
						}
						break;
					default:
						grant.flags[column - 1] = xValue;
				}
				fireTableChanged(null);
			}
		}
	}
}
