package unnamed;

/**
 * Sizes used when bytes are copied between streams.
 */
public final class TransferConstants {

	/**
	 * The size of the copy buffer.
	 */
	public static final int BLOCKSIZE = 64 * 1024;

	/**
	 * Holds constants only; no instance is ever made.
	 */
	private TransferConstants() {
	}
}
