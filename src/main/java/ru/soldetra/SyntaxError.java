package ru.soldetra;

/**
 * <code>SyntaxError</code> является базовым исключением при распознавании синтаксической конструкции.
 * 
 */
public class SyntaxError
    extends ParseException
{
	/**
	 * Создание <code>SyntaxError</code> без указания ожидаемых лексем.
	 * @param code - код ошибки.
	 * @param formula - обрабатываемая строка.
	 * @param pos - позиция, на которой возникла ошибка.
	 */
	// создание исключения без указания ожидаемых лексем
	public SyntaxError(int code, String formula,  int pos) {
        // The expected-token list becomes an empty array, so getExpectedTokens returns a
        // zero-length array rather than null.
        super(code, formula, pos);
    }
	/**
	 * Создаётся <code>SyntaxError</code> с указанием ожидаемых лексем.
	 * @param code - код ошибки.
	 * @param expectedTokens - массив ожидаемых кодом лексем.
	 * @param formula - обрабатываемая строка.
	 * @param pos - позиция, на которой возникла ошибка.
	 */
	public SyntaxError(int code, String[] expectedTokens, String formula, int pos) {
        // Passes the array through unchanged; the superclass stores it.
        super(code, expectedTokens, formula, pos);
    }
    
}
