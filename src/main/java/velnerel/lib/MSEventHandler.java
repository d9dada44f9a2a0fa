package velnerel.lib;

/**
 * Receives the index of the button chosen in a question dialog.
 */
public interface MSEventHandler {
	/**
	 * nResult is the chosen button's index, not its text.
	 */
	void onResult(int nResult);
}
