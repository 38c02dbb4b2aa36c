/*
 * Holds an access control list as an ordered list of Grant rows, each pairing a jets3t grantee
 * with five permission flags indexed by FULL_CONTROL through WRITE_ACP. load and copyFrom rebuild
 * the rows by adding fixed owner, authenticated-users, all-users and log-delivery rows first, then
 * merging jets3t grant entries into matching rows. getGrantSet and toGrantArray turn the rows back
 * into jets3t GrantAndPermission entries. toHeaderString and parse write and read a
 * semicolon-separated text form, and toPermissionString gives a nine-character summary of the
 * first three rows. PermissionTableModel edits the same grants list in place for a Swing table,
 * where column n maps to flag n-1.
 */
package unnamed;

import com.google.common.base.Preconditions;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.jets3t.service.acl.CanonicalGrantee;
import org.jets3t.service.acl.EmailAddressGrantee;
import org.jets3t.service.acl.GrantAndPermission;
import org.jets3t.service.acl.GranteeInterface;
import org.jets3t.service.acl.GroupGrantee;
import org.jets3t.service.model.StorageOwner;

/**
 * This object represents an access control list, editable as a permission table
 * with one row per grantee.
 *
 */
public class AccessControlList implements Permission {

	/**
	 * Labels for table rows 0 to 2; getValueAt appends the owner's display name to the first one
	 * when an owner is set.
	 */
	public static final String PERMISSION_S3_ROW_NAMES[] = new String[] { 
		Translations.getMessage( "Owner" ), 
		Translations.getMessage( "Authenticated" ), 
		Translations.getMessage( "Public" ) 
	};

	/**
	 * Column 0 holds the grantee label and columns 1 to 5 map to flag indices 0 to 4, so this
	 * order must match FULL_CONTROL through WRITE_ACP.
	 */
	public static final String PERMISSION_S3_COL_NAMES[] = new String[] { 
		" ", 
		Translations.getMessage( "Full Control" ), 
		Translations.getMessage( "Read" ), 
		Translations.getMessage( "Write" ), 
		Translations.getMessage( "Read ACP" ), 
		Translations.getMessage( "Write ACP" ) 
	};

	/**
	 * Owner is cached here.
	 */
	private StorageOwner owner;

	/**
	 * Main collection storing all grants/permissions.
	 */
	protected List<Grant> grants = new ArrayList();

	/**
	 * Used as the owner row's identifier, and as both fields of a placeholder owner in copyFrom,
	 * when no owner is known.
	 */
	public static final String MOCK_ACL_OWNER = "";

	/**
	 * Indices into each Grant's flags array; the table model also uses them as column number minus
	 * one.
	 */
	public static final int FULL_CONTROL=0;
	public static final int READ=1;
	public static final int WRITE=2;
	public static final int READ_ACP=3;
	public static final int WRITE_ACP=4;

	/**
	 * Single-character grantee type codes that toHeaderString writes and parse reads back.
	 */
	public static final String GARANTEE_TYPE_CANONICAL = "c";
	public static final String GARANTEE_TYPE_EMAIL = "e";
	public static final String GARANTEE_TYPE_GROUP = "g";

	/**
	 * Load from Amazon ACP (access control policy).
	 */
	public AccessControlList( final org.jets3t.service.acl.AccessControlList acp ) {
		load( acp );
	}

	/**
	 * Creates an empty list.
	 */
	protected AccessControlList() {}

	/**
	 * Creates an empty permissions object.
	 */
	public static AccessControlList create() {
		return new AccessControlList();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		final AccessControlList clone = new AccessControlList();
		final AccessControlList orig = this;

		// The owner reference is assigned directly, so both objects refer to the same
		// StorageOwner, while each grant goes through copy().
		clone.owner = orig.owner;
		clone.grants.clear();
		for ( final Grant g : orig.grants ) {
			clone.grants.add( g.copy() );
		}
		return clone;
	}

	public final StorageOwner getOwner() {
		return this.owner;
	}

	public final void setOwner( final StorageOwner owner ) {
		this.owner = owner;
	}

	@Override
	public boolean equals( Object o ) {
		// Compares the sets built by getGrantSet, so row order, owner and rows without any flags
		// do not affect equality.
		if ( o == null || !(o instanceof AccessControlList) )
			return false;

		final AccessControlList tmp = (AccessControlList) o;
		final Set g1 = tmp.getGrantSet();
		final Set g2 = getGrantSet();
		return g2.equals( g1 );
	}

	/**
	 * Load the access permissions policy from an access control policy.
	 *
	 * @param acc Use Amazon ACP (Access Control Policy) object representation.
	 */
	public void load( final org.jets3t.service.acl.AccessControlList acc ) {
		this.owner = acc.getOwner();

		// Existing rows are discarded; the list is rebuilt in a fixed order before the policy's
		// entries are merged in.
		this.grants.clear();

		{
			final StorageOwner owner = acc.getOwner();
			// The owner row is always index 0, with MOCK_ACL_OWNER as its identifier when the
			// policy has no owner.
			this.grants.add( new Grant( new CanonicalGrantee( owner == null ? MOCK_ACL_OWNER : owner.getId() ) ) );
		}

		// These three group rows are added even without permissions, so indices 1 and 2 match
		// PERMISSION_S3_ROW_NAMES and removeGrant's protected range.
		this.grants.add( new Grant(GroupGrantee.AUTHENTICATED_USERS) );
		this.grants.add( new Grant(GroupGrantee.ALL_USERS) );
		this.grants.add( new Grant(GroupGrantee.LOG_DELIVERY) );

		final GrantAndPermission[] grants = acc.getGrantAndPermissions();

		// Each entry is matched to an existing row using the grantee's equals; a match has the
		// permission added to its flags, otherwise a new row is appended. Several entries for one
		// grantee therefore collapse into a single row.
		for ( int i=0; i < grants.length; i++ ) {
			final GrantAndPermission g = grants[i];
			final GranteeInterface grantee = g.getGrantee();

			boolean found = false;
			for( int j=0; j < this.grants.size(); j++ ) {
				final Grant grant = this.grants.get( j );
				if ( grantee.equals( grant.grantee ) ) {
					found = true;
					applyGrant( g, grant );
					break;
				}
			}

			if ( !found ){
				final Grant grant = new Grant( grantee );
				this.grants.add( grant );
				applyGrant(g, grant );
			}
		}
	}

	@Override
	public void copyFrom( final Permission perm ) {
        // Any other Permission implementation is rejected with IllegalArgumentException.
        Preconditions.checkArgument(perm instanceof AccessControlList, 
        				"Invalid permission type: " + perm );

        final AccessControlList acl = (AccessControlList) perm; 

		// A missing source owner becomes a placeholder StorageOwner, so this.owner is non-null
		// from here and an owner row is always added.
		if ( acl.owner == null ) {
			this.owner = new StorageOwner( MOCK_ACL_OWNER, MOCK_ACL_OWNER );
		}
		else
			this.owner = acl.owner;

		this.grants.clear();
		
		if ( this.owner != null ) {
			final CanonicalGrantee cg = new CanonicalGrantee( this.owner.getId() );
			this.grants.add( new Grant( cg ) );
		}

		this.grants.add( new Grant(GroupGrantee.AUTHENTICATED_USERS) );
		this.grants.add( new Grant(GroupGrantee.ALL_USERS) );
		this.grants.add( new Grant(GroupGrantee.LOG_DELIVERY) );

		// Entries come from the source's toGrantArray, so source rows without flags are not
		// carried over beyond the fixed rows. A full-control row arrives as a single entry that
		// applyGrant expands again.
		final GrantAndPermission[] grants = acl.toGrantArray();

		for ( int i=0; i < grants.length; i++ ) {
			final GrantAndPermission g = grants[i];
			final GranteeInterface grantee = g.getGrantee();

			boolean found = false;
			for( int j=0; j < this.grants.size(); j++ ) {
				final Grant grant = this.grants.get( j );
				if ( grantee.equals( grant.grantee ) ) {
					found = true;
					applyGrant( g, grant );
					break;
				}
			}

			if ( !found ){
				final Grant grant = new Grant( grantee );
				this.grants.add( grant );
				applyGrant(g, grant );
			}
		}
	}

        /**
         * Add grantee if not yet present.
         */
	public final boolean addGrantee( final GranteeInterface grantee ) {
		// Linear scan using the grantee's equals; returns true only when a new row with no flags
		// was appended.
		boolean found = false;
		for ( int i=0; i < this.grants.size(); i++ ) {
			final Grant g = this.grants.get(i);
			if ( grantee.equals( g.grantee ) ) {
				found = true;
				break;
			}
		}
		if ( !found ){
			final Grant grant = new Grant(grantee);
			this.grants.add( grant );
			return true;
		}
		return false;
	}

        /**
         * Remove grant. Owner, authenticated users and public cannot be removed.
         */
	public final boolean removeGrant( final int i ) {
		// Indices 0 to 2 are kept, and an out-of-range index returns false instead of throwing;
		// index 3 (log delivery after load) can be removed.
		if ( i <= 2 || i >= this.grants.size() )
			return false;
		this.grants.remove( i );
		return true;
	}

        /**
         * Returns the grants as jets3t GrantAndPermission entries.
         */
	public final GrantAndPermission[] toGrantArray() {
		final Set grants = getGrantSet();
		return (GrantAndPermission[])grants.toArray( new GrantAndPermission[grants.size()] );
	}

	public Set<GrantAndPermission> getGrantSet(){
		// A row with FULL_CONTROL yields one full-control entry and suppresses the others. For
		// example, flags {false, true, false, true, false} yield READ and READ_ACP entries, and a
		// row with no flags yields nothing.
		final Set grants = new HashSet();
		for ( int i=0; i < this.grants.size(); i++ ) {
			final Grant grant = this.grants.get(i);
			if ( grant.flags[FULL_CONTROL]) {
				grants.add( new GrantAndPermission(grant.grantee, org.jets3t.service.acl.Permission.PERMISSION_FULL_CONTROL) );
			}
			else{
				if ( grant.flags[READ])
					grants.add( new GrantAndPermission(grant.grantee, org.jets3t.service.acl.Permission.PERMISSION_READ) );
				if ( grant.flags[WRITE])
					grants.add( new GrantAndPermission(grant.grantee, org.jets3t.service.acl.Permission.PERMISSION_WRITE) );
				if ( grant.flags[READ_ACP])
					grants.add( new GrantAndPermission(grant.grantee, org.jets3t.service.acl.Permission.PERMISSION_READ_ACP) );
				if ( grant.flags[WRITE_ACP])
					grants.add( new GrantAndPermission(grant.grantee, org.jets3t.service.acl.Permission.PERMISSION_WRITE_ACP) );
			}
		}
		return grants;
	}

	/**
	 * Applies an ACL entry to the GUI Grant object.
	 */
	private static void applyGrant( final GrantAndPermission g, final Grant grant ) {
		// Flags are only ever set here, never cleared, so repeated entries for one row accumulate.
		// Full control also sets the four individual flags, and unrecognised permissions leave the
		// row unchanged.
		if (org.jets3t.service.acl.Permission.PERMISSION_READ.equals(g.getPermission())) {
			grant.flags[READ] = true;
		}
		else if (org.jets3t.service.acl.Permission.PERMISSION_WRITE.equals(g.getPermission())) {
			grant.flags[WRITE] = true;
		}
		else if (org.jets3t.service.acl.Permission.PERMISSION_READ_ACP.equals(g.getPermission())) {
			grant.flags[READ_ACP] = true;
		}
		else if (org.jets3t.service.acl.Permission.PERMISSION_WRITE_ACP.equals(g.getPermission())) {
			grant.flags[WRITE_ACP] = true;
		}
		else if (org.jets3t.service.acl.Permission.PERMISSION_FULL_CONTROL.equals(g.getPermission())) {
			grant.flags[FULL_CONTROL] = true;
			grant.flags[READ] = true;
			grant.flags[WRITE] = true;
			grant.flags[READ_ACP] = true;
			grant.flags[WRITE_ACP] = true;
		}
	}

	/**
	 * Returns a nine character permission string like rw-r--r--, padded with '-'.
	 */
	@Override
	public final String toPermissionString() {
		// Each of the first three rows contributes read, write and a constant '-'. For example,
		// owner {read, write}, authenticated {read} and public with no flags give "rw-r-----".
		String permstr = "";
		for ( int i=0; i < this.grants.size(); i++ ) {
			if ( i >= 3 )
				break; //only owner, authenticated users and public are included.

			final Grant grant = this.grants.get(i);
			if ( grant != null ) {
				permstr += grant.flags[READ] ? "r" : "-";
				permstr += grant.flags[WRITE] ? "w" : "-";
				permstr += "-";
			}
			else{
				permstr += "---";
			}
		}

		// Pads when fewer than three rows exist; an empty list gives "---------".
		if ( permstr.length() < 9 ) {
			for( int i= 9-permstr.length() ; i > 0; i-- ) {
				permstr += "-";
			}
		}
		return permstr;
	}

	/**
	 * Entries are written as "id:[ceg]:[rd][wt][ra][wa][fc]" and joined by ";".
	 * No entries are included for grantees without permissions.
	 */
	@Override
	public String toHeaderString() {
		// For example, a canonical owner "abc" with full control plus an email grantee "x@y" with
		// read gives "abc:c:rdwtrawafc;x%40y:e:rd".
		String s = "";

		for ( int i=0; i < this.grants.size(); i++ ) {
			final Grant grant = this.grants.get( i );
			String userId = grant.grantee.getIdentifier();

			try{
				// URL-encoding turns ':' and ';' inside identifiers into %3A and %3B, so parse
				// does not read them as separators.
				userId = URLEncoder.encode( userId, "UTF-8" );
			} catch ( final UnsupportedEncodingException e ) {
				//ignore this unlikely event.
			}

			final String type;
			if ( grant.grantee instanceof EmailAddressGrantee )
				type = GARANTEE_TYPE_EMAIL;
			else if ( grant.grantee instanceof GroupGrantee )
				type = GARANTEE_TYPE_GROUP;
			else
				type = GARANTEE_TYPE_CANONICAL;

			String permissions = "";

			// Codes are appended in the order parse checks them. Full-control rows also carry the
			// four individual flags, so they come out as "rdwtrawafc".
			if ( grant.flags[READ] )
				permissions += "rd";
			if ( grant.flags[WRITE] )
				permissions += "wt";
			if ( grant.flags[READ_ACP] )
				permissions += "ra";
			if ( grant.flags[WRITE_ACP] )
				permissions += "wa";
			if ( grant.flags[FULL_CONTROL] )
				permissions += "fc";

			if ( !permissions.equals( "" ) ) {
				if ( s.length() > 0 ){
					s += ";";
				}

				s += userId + ":" + type + ":" + permissions;
			}
		}
		return s;
	}

	@Override
	public void parse( final String permissionStr ) {
		// All rows are replaced by those in the string, and no fixed owner or group rows are
		// added, so row order follows the string.
		final StringTokenizer st = new StringTokenizer( permissionStr, ";" );
		this.grants.clear();
		while ( st.hasMoreTokens() ) {
			final String token = st.nextToken();
			int i = token.indexOf(":");
			if ( i >= 0 ) {
				String granteeId = token.substring( 0, i );
				if ( granteeId.equalsIgnoreCase( "http:" ) || granteeId.equals( "https:" ) ) {
					i = token.indexOf( ":", i );
					granteeId = token.substring( 0, i );
				}

				try{
					// Reverses the URL-encoding applied by toHeaderString.
					granteeId = URLDecoder.decode( granteeId, "UTF-8" );
				} catch ( final UnsupportedEncodingException e ) {
					//ignore this unlikely event.
				}

				// The part after the identifier, e.g. "c:rdwt"; anything shorter than two
				// characters is skipped.
				String s = token.substring( i + 1 );

				if (s.length()<2){
					continue;
				}
				final String type = s.substring(0,1);

				if ( s.length() <= 0 )
					continue;

				// Drops the type code and its colon, turning "c:rdwt" into "rdwt". If no colon
				// follows, indexOf gives -1 and s is left whole.
				s = s.substring( s.indexOf(":") + 1 );

				final GranteeInterface g;
				if ( type.equals( GARANTEE_TYPE_CANONICAL ) ) {
					g = new CanonicalGrantee( granteeId );
				}
				else if ( type.equals( GARANTEE_TYPE_EMAIL ) ) {
					g = new EmailAddressGrantee( granteeId );
				}
				else if ( type.equals( GARANTEE_TYPE_GROUP ) ) {
					g = new GroupGrantee( granteeId );
				}
				else{
					// Unknown type codes fall back to a canonical grantee.
					g = new CanonicalGrantee( granteeId );
				}

				final Grant  grant = new Grant(g);

				// The cursor advances only on a match, so codes must appear in the order rd, wt,
				// ra, wa, fc. "rdra" sets READ and READ_ACP, while "wtrd" sets only WRITE.
				int cursor = 0;

				if (s.startsWith( "rd", cursor) ) {
					grant.flags[READ] = true;
					cursor += 2;
				}

				if ( s.startsWith("wt", cursor) ) {
					grant.flags[WRITE] = true;
					cursor += 2;
				}

				if ( s.startsWith( "ra", cursor ) ) {
					grant.flags[READ_ACP] = true;
					cursor += 2;
				}

				if ( s.startsWith( "wa", cursor ) ) {
					grant.flags[WRITE_ACP] = true;
					cursor += 2;
				}

				// fc sets all five flags, matching applyGrant.
				if (s.startsWith( "fc", cursor) ) {
					grant.flags[FULL_CONTROL] = true;
					grant.flags[READ] = true;
					grant.flags[WRITE] = true;
					grant.flags[READ_ACP] = true;
					grant.flags[WRITE_ACP] = true;
				}

				this.grants.add( grant );
			}
		}
	}

	@Override
	public TableModel createTableModel() {
        // Each call returns a new model backed by this list, so table edits change this ACL
        // directly.
        return new PermissionTableModel();
	}

    final class PermissionTableModel extends DefaultTableModel {

    	private AccessControlList acl;

		PermissionTableModel() {
			super();
			// Just the enclosing instance; getRowCount avoids it because it can run before this
			// assignment.
			this.acl = AccessControlList.this;
		}

		@Override
		public final Class getColumnClass( final int col ) {
			// Boolean columns let a JTable render the flags as checkboxes.
			if ( col == 0 ) return String.class;

			return Boolean.class;
		}

		@Override
		public final int getColumnCount() {
			return PERMISSION_S3_COL_NAMES.length;
		}

		@Override
		public final int getRowCount() {
			// also called by the DefaultTableModel constructor, before acl is set
			return AccessControlList.this.grants.size();
		}

		@Override
		public final String getColumnName( final int col ) {
			return PERMISSION_S3_COL_NAMES[col];
		}

		@Override
		public final Object getValueAt( final int row, final int col ) {

			if ( col==0 ) {
				if ( row==0 ) {
					return PERMISSION_S3_ROW_NAMES[0] +
											( acl.getOwner() == null ? "" : "(" + acl.getOwner().getDisplayName() + ")" );
				}
				else if ( row <= 2 ) {
					return PERMISSION_S3_ROW_NAMES[row];
				}
				else if ( row < acl.grants.size() ) {
					final Grant g = acl.grants.get(row);
					if ( GroupGrantee.LOG_DELIVERY.equals( g.grantee ) ) {
						return Translations.getMessage( "Log Delivery" );
					}
					else if ( g.grantee instanceof EmailAddressGrantee ) {
						return ( (EmailAddressGrantee)g.grantee ).getIdentifier();
					}
					else if ( g.grantee instanceof CanonicalGrantee ) {
						return ( (CanonicalGrantee)g.grantee ).getDisplayName();
					}
					else {
						return g.grantee.getIdentifier();
					}
				}
			}
			else if ( row < acl.grants.size() ) {
				final Grant g = acl.grants.get(row);
					if ( g != null )
						return new Boolean( g.flags[col-1] );
			}
			return null;
		}

		@Override
		public final boolean isCellEditable( final int row, final int col ) {
			// Only the label column is read-only.
			return col != 0;
		}

		@Override
		public final void setValueAt( final Object val, final int row, final int col ) {

			// Assumes a Boolean value, as the checkbox editor supplies; anything else throws
			// ClassCastException.
			final boolean newSet = ( (Boolean) val ).booleanValue();

			if ( row < acl.grants.size() ) {
				final Grant grant = acl.grants.get(row);

				// Clearing an individual flag also clears full control, and setting full control
				// sets all four individual flags. Clearing full control leaves the four as they
				// were, so unchecking Write on a full-control row leaves {false, true, false,
				// true, true}.
				switch( col-1 ) {
					case READ:
					case WRITE:
					case READ_ACP:
					case WRITE_ACP:
						grant.flags[col-1] = newSet;
						if(!newSet){
							grant.flags[FULL_CONTROL] = false;
						}
						break;

					case FULL_CONTROL:
						grant.flags[FULL_CONTROL] = newSet;
						if ( newSet ) {
						    grant.flags[READ] = true;
						    grant.flags[WRITE] = true;
						    grant.flags[READ_ACP] = true;
						    grant.flags[WRITE_ACP] = true;
						}
						break;

					default:
						grant.flags[col-1] = newSet;
				}
				// Listeners are notified after every edit because one click can change several
				// flags in the row.
				fireTableChanged( null );
			}
		}
	}
}
