package unnamed;

/**
 * 名前と値の組を保持する器 <br>
 */
public final class NamedHolder{
	
	/** name：管理用 */
	protected final String key;
	
	/** 保持する値：null は許さない */
	protected final HeldValue value;
	
	/**
	 * NamedHolder インスタンスを初期化します
	 * 
	 * @param name  管理用名称
	 * @param value 値
	 */
	protected NamedHolder(final String name, final HeldValue value){
		this.key   = name;
		// The non-null rule is only checked when assertions are enabled.
		assert value != null;
		this.value = value;
	}
	
}
