package unnamed;

/**
 * A value kept under a name by a NamedHolder.
 */
public interface HeldValue {
}
