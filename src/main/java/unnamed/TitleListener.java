package unnamed;

/**
 * Viewer からのタイトル変更通知を受け取る <br>
 */
public interface TitleListener{

	/** タイトルが変わった */
	public void titleChanged(String aTitle);

}
