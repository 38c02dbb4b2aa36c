package unnamed;

/**
 * Thrown by {@link Asserts#failAssertion(boolean)} when an internal check fails.
 */
public class AssertFailedException extends RuntimeException {

	public AssertFailedException() {
		// A fixed message and no cause; unchecked, so callers need not declare it.
		super("Assertion failed");
	}
}
