package ru.soldetra;

/**
 * Exception to be thrown when a scanning error occurs during the tokenizing
 * process.
 * 
 */
public class LexicalError extends ParseException {

	/**
	 * Class constructor.
	 * 
	 * @param errorState
	 *            error code
	 * @param formula
	 *            parsed formula
	 * @param errorOffset
	 *            error offset
	 */
	public LexicalError(int errorState, String formula, int errorOffset) {
		// Passes all three values unchanged to ParseException.
		super(errorState, formula, errorOffset);
	}

}
