package unnamed;

/**
 * テキストモード用のノード <br>
 */
public final class TextModeNode extends TextModeNodeBase{

	/**
	 * 初期化
	 *
	 * @param parent 親ノード
	 * @param path せいぜい name
	 * @param mode 使用しない
	 */
	public TextModeNode(final ParentNode parent, final String path, final int mode){
		// The mode argument is ignored; only parent and path reach the base class.
		super(parent, path);
	}

}
