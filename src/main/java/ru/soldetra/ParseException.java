package ru.soldetra;

/**
 * Базовое исключение при разборе выражения
 * Класс хранит код ошибки <code>errorCode</code>, анализируемую строку <code>parsedString</code>
 * то есть ту строку, разбор которой привел к исключению,
 * позицию <code>position</code>, на которой произошла ошибка,
 * и массив строк <code>expectedTokens</code>, который содержит
 * ожидаемые компилятором лексемы.
 * 
 */
public class ParseException
    extends Exception
{
	/**
	 * Успешно, ошибок нет.
	 */
    public static final int SUCCESSFUL           =  0;
    /**
	 * Встретился неожиданный символ, имеет смысл только при лексическом анализе.
	 */
    public static final int UNEXPECTED_TOKEN     =  1;
    /**
	 * Ожидался идентификатор.
	 */
    public static final int EXPECTED_IDENTIFIER  =  2;
    /**
	 * Ожидалось число.
	 */
    public static final int EXPECTED_NUMBER      =  4;
    /**
	 * Ожидался оператор.
	 */
    public static final int EXPECTED_OPERATOR    =  8;
    /**
	 * Ожидался разделитель.
	 */
    public static final int EXPECTED_SEPARATOR   = 16;
    /**
	 * Ожидалась любая лексема.
	 */
    public static final int EXPECTED_TOKEN       = 32;
    /**
	 * Ожидалось окончание выражения.
	 */
    public static final int EXPECTED_NOTHING     = 64;
    /**
	 * Какая ошибка случилась.
	 * @serial
	 */
    private int errorCode;
    /**
	 * Какие ожидались лексемы. Имеет смысл только для синтаксических ошибок.
	 * @serial
	 */
    private String[] expectedTokens;
    /**
	 * Строка, обработка которой вызвала ошибку.
	 * @serial
	 */
    private String parsedString;
    /**
	 *  Позиция, на которой произошла ошибка.
	 *  @serial
	 */
    private int position;
	/**
	 * <code>ParseException</code> создаёт исключение без указания ожидаемых кодом лексем.
	 * @param code - код ошибки.
	 * @param formula - обрабатываемая строка.
	 * @param pos - позиция, на которой возникла ошибка.
	 */
    // создание исключения без указания ожидаемых кодом лексем
    public ParseException(int code, String formula,  int pos) {
        // An empty array, not null, stands for "no expected tokens", so getExpectedTokens can
        // clone it without a null check.
        this(code, new String[0], formula, pos);
    }
	/**
	 * <code>ParseException</code> создаёт исключение с указанием ожидаемых кодом лексем.
	 * @param code - код ошибки.
	 * @param expectedTokens - массив ожидаемых кодом лексем.
	 * @param formula - обрабатываемая строка.
	 * @param pos - позиция, на которой возникла ошибка.
	 */
	public ParseException(int code, String[] expectedTokens, String formula, int pos) {
        errorCode = code;
        // The array is stored as passed; a null here would make getExpectedTokens throw
        // NullPointerException.
        this.expectedTokens = expectedTokens;
        this.parsedString = formula;
        // The tokenizer passes its zero-based current index, which points at the offending
        // character.
        position = pos;
    }
	/**
	 * <code>getErrorCode</code> возвращает код ошибки.
	 * @see #SUCCESSFUL
	 * @see #UNEXPECTED_TOKEN
	 * @see #EXPECTED_IDENTIFIER
	 * @see #EXPECTED_NUMBER
	 * @see #EXPECTED_OPERATOR
	 * @see #EXPECTED_SEPARATOR
	 * @see #EXPECTED_TOKEN
	 * @see #EXPECTED_NOTHING
	 * 
	 * @return errorCode
	 */
    public int getErrorCode() {
        // Returned as stored and not checked against the constants, which are distinct powers of
        // two apart from SUCCESSFUL = 0.
        return errorCode;
    }
	
	/**
	 * <code>getParsedString</code> возвращает анализируемую строку.
	 * 
	 * @return parsedString
	 */
    public String getParsedString() {
        return parsedString;
    }
	
	/**
	 * <code>getPosition</code> возвращает позицию, на которой случилась ошибка.
	 * 
	 * @return position
	 */
    public int getPosition() {
        return position;
    }
			
	/**
	 * <code>getExpectedTokens</code> возвращает копию массива ожидаемых лексем.
	 * 
	 * @return массив ожидаемых лексем.
	 */
    public String[] getExpectedTokens() {
        // Shallow copy: callers may change the returned array without affecting this exception,
        // while the immutable strings are shared.
        return expectedTokens.clone();
    }
   
}
