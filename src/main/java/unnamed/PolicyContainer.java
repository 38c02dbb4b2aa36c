package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * The list of signing policies kept in policy.xml.
 */
public interface PolicyContainer {

	/** The policies, in file order. */
	List<PolicyElement> getPolicies();

	/**
	 * PolicyTableModel removes rows through the list getPolicies returns, so that list must be the
	 * container's own.
	 */
	void addPolicy(PolicyElement policy);

	/** Writes the policies as policy.xml to the stream and closes it. */
	void write(OutputStream out) throws IOException;
}
