package unnamed;

import org.jets3t.service.acl.GranteeInterface;

/**
 * One row of an access control list as the permission table shows it: a
 * grantee and the rights given to it.
 */
public final class Grant {

	/** The user or group the rights are given to. */
	public final GranteeInterface grantee;

	/**
	 * The rights, indexed by AccessControlList.FULL_CONTROL, READ, WRITE,
	 * READ_ACP and WRITE_ACP.
	 */
	public final boolean[] flags = new boolean[5];

	public Grant(final GranteeInterface grantee) {
		this.grantee = grantee;
	}

	/** A grant to the same grantee with its own copy of the rights. */
	public Grant copy() {
		final Grant copy = new Grant(this.grantee);
		// The rights array is copied, so changing the copy's rights leaves this grant unchanged;
		// the grantee object is shared.
		System.arraycopy(this.flags, 0, copy.flags, 0, this.flags.length);
		return copy;
	}

	@Override
	public String toString() {
		return String.valueOf(this.grantee);
	}
}
