package ru.soldetra;

/**
 * Лексический анализатор.
 * Анализируемая строка может состоять из четырёх типов
 * данных: идентификаторы, числа, операторы и разделители;
 * пробельные символы обрабатываются, но игнорируются.
 * Константы <code>UNKNOWN</code>, <code>IDENTIFIER</code>,
 * <code>NUMBER</code>, <code>OPERATOR</code>, <code>SEPARATOR</code>
 * указывают на тип лексемы. Метод <code>getTokenType()</code>
 * возвращает тип текущей лексемы.
 * Метод <code>getParsedString()</code> возвращает обрабатываемую
 * строку; <code>getCurrentPosition()</code> возвращает позицию,
 * начиная с которой будет производиться обработка лексемы.
 * Metод <code>hasNext()</code> возвращает <code>true</code>,
 * если в анализируемой строке осталась ещё хотя бы одна лексема.
 * Для возвращения следующей лексемы необходимо вызвать метод
 * <code>token()</code>.
 * Метод <code>token()</code> генерирует исключение
 * <code>LexicalError</code>, если обнаруживает недопустимый символ.
 */
public class Tokenizer
{
    /** Неизвестная лексема. */
    public static final int UNKNOWN    = -1;
    /** Лексема представляет собой идентификатор. */
    public static final int IDENTIFIER =  0;
    /** Лексема представляет собой число. */
    public static final int NUMBER     =  1;
    /** Лексема представляет собой оператор. */
    public static final int OPERATOR   =  2;
    /** Лексема представляет собой разделитель. */
    public static final int SEPARATOR  =  3;
    
    /**
     * Every operator and separator is one character, so "**" is lexed as two "*" tokens and a sign
     * is never part of a number.
     */
    private final String operators = "+-*/^=%"; //операции
    private final String separator = ",()"; //разделитель
    private final char[] string; // строка для обработки
    private StringBuilder buffer; // буфер для построения лексемы
    private int curPos      = 0; // текущая позиция для обработки строки
    /**
     * Stays UNKNOWN until the first successful token and is left unchanged when a lexical error is
     * thrown.
     */
    private int tokenType   = UNKNOWN; // тип текущей лексемы
    
    /**
     * Конструктор использует в качестве параметра строку <code>str</code>.
     * 
     * @param str обрабатываемая строка.
     */
    public Tokenizer(String str) {
        string = str.toCharArray();//String->Characters
        buffer = new StringBuilder();
    }
    
    /**
     * Возвращает обрабатываемую строку.
     * 
     * @return обрабатываемая строка.
     */
    public String getParsedString() {
        return new String(string);
    }
    
    /**
     *  Возвращает текущую позицию для обработки строки.
     * 
     * @return <code>curPos</code> - текущая позиция.
     */
    public int getCurrentPosition() {
        return curPos;
    }
    
    /**
     * <code>hasNext</code> проверяет, есть ли следующая лексема.
     * 
     * @return <code>true</code>, если в обрабатываемой строке имеется
     * очередная лексема; <code>false</code> в противном
     * случае.
     */
    public boolean hasNext() {
        // Skipping whitespace here moves curPos, so after true getCurrentPosition points at the
        // next token's first character; trailing spaces count as no token.
        whiteSpaces();
        return (curPos < string.length);
    }
    
    /**
     * <code>getTokenType</code> получение типа текущей лексемы.
     * 
     * @return тип текущей лексемы.
     */
    public int getTokenType() {
        return tokenType;
    }
    
    /**
     * <code>token</code> извлечение из массива строки в <code>buffer</code>
     * очередной лексемы и возврат её в виде строки; в случае неизвестной
     * лексемы, как следствие ошибочной последовательности символов,
     * генерируется исключение <code>LexicalError</code>.
     * Переходит на следующую лексему.
     * 
     * @return очередная лексема или <code>null</code>, если лексем не осталось.
     * @throws LexicalError если встретился недопустимый символ.
     */
    public String token()
        throws LexicalError
    {
        // At the end of input there is no token left, and null is returned: the parser takes null
        // as the end of the text.
        whiteSpaces();
        buffer.setLength(0);
        if (curPos >= string.length)
            return null;
        // Order matters: '-' and '+' are tested as operators first, so "-5" gives "-" then "5";
        // digits are not identifier starts, so they fall through to number().
        if (operators.indexOf(string[curPos]) >= 0) { //если оператор
            return operator();//то инструкции, для операторов
        }
        if (separator.indexOf(string[curPos]) >= 0) //если запятая или скобка, то инструкции, для разделителей
            return separator();
        // Letters, '_' and '$' start an identifier, as in Java.
        if (Character.isJavaIdentifierStart(string[curPos])) { //если первый символ в идентс, то инструкции, для них
            return identifier();
        }
        if ((string[curPos] == '.') || Character.isDigit(string[curPos])) { //если началом лексемы является . или числа, то инструкции, для чисел
            return number();
        }
        // Any other character, such as '#', is reported at its own position with no expected-token
        // list.
        throw new LexicalError(ParseException.UNEXPECTED_TOKEN,
                new String(string), curPos);
    }
    
    /**
     * <code>separator</code> разбор очередной лексемы-разделителя.
     * Переходит на следующую лексему.
     * 
     * @return разделитель <= <code>buffer</code>
     * @throws LexicalError если очередной символ не разделитель.
     */
    public String separator()
        throws LexicalError
    {
        whiteSpaces();
        buffer.setLength(0);
        // A parser may call this directly to require a separator; on mismatch curPos stays on the
        // offending character.
        if (separator.indexOf(string[curPos]) < 0) //очередной символ не запятая или скобка, бросаем исключение, иначе добавляем в буфер
           throw new LexicalError(ParseException.EXPECTED_SEPARATOR,
                new String(string), curPos);
        buffer.append(string[curPos]);
        curPos++;
        tokenType = SEPARATOR;
        return buffer.toString();
    }
    
    /**
     * <code>operator</code> разбор очередной лексемы-операции.
     * Переходит на следующую лексему.
     * 
     * @return оператор <= <code>buffer</code>
     * @throws LexicalError если очередной символ не оператор.
     */
    public String operator()
        throws LexicalError
    {
        whiteSpaces();
        buffer.setLength(0);
        // On mismatch curPos stays on the offending character, so the error position is exact.
        if (operators.indexOf(string[curPos]) < 0) //очередной символ не оператор, бросаем исключение, иначе добавляем в буфер
           throw new LexicalError(ParseException.EXPECTED_OPERATOR,
                new String(string), curPos);
        buffer.append(string[curPos]);
        curPos++;
        tokenType = OPERATOR;
        return buffer.toString();
    }
    
    /**
     * <code>identifier</code> разбор очередной лексемы-идентификатора.
     * Переходит на следующую лексему.
     * 
     * @return идентификатор <= <code>buffer</code>
     * @throws LexicalError если очередная лексема не идентификатор.
     */
    public String identifier()
        throws LexicalError
    {
        buffer.setLength(0);
        whiteSpaces();
        if ((curPos >= string.length) || //если строка кончилась или первый символ не идентификатор
            !Character.isJavaIdentifierStart(string[curPos]))
           throw new LexicalError(ParseException.EXPECTED_IDENTIFIER,
                new String(string), curPos);
        buffer.append(string[curPos]);
        curPos++;
        while ((curPos < string.length) &&
               Character.isJavaIdentifierPart(string[curPos])) { //в буфер собираем весь идентификатор
            buffer.append(string[curPos]);
            curPos++;
        }
        if ((curPos < string.length) &&
             Character.isLetterOrDigit(string[curPos])) //если после идентификатора буква или цифра, то ошибка
           throw new LexicalError(ParseException.EXPECTED_IDENTIFIER,
                new String(string), curPos);
        tokenType = IDENTIFIER;
        return buffer.toString();
    }
    
    /**
     * <code>number</code> разбор очередной лексемы-число.
     * Переходит на следующую лексему.
     * Грамматика:
     * number = '.' intNumber | intNumber [ '.' [intNumber] ]
     * intNumber = дигит+
     * 
	 * @return число <= <code>buffer</code>
     * @throws LexicalError если очередная лексема не число.
     */
    public String number()
        throws LexicalError
    {
        buffer.setLength(0);
        whiteSpaces();
        if ((string[curPos] != '.') && !Character.isDigit(string[curPos])) //если первый символ не точка и не цифра, то ошибка
           throw new LexicalError(ParseException.EXPECTED_NUMBER,
                new String(string), curPos);
        // Examples: ".5" gives ".5", "12." gives "12.", "12.25" gives "12.25"; "1.2.3" yields
        // "1.2" and then ".3" on the next call.
        if (string[curPos] == '.') { //если первый символ точка, то
            buffer.append('.');
            curPos++;
            intNumber(); //собираем число после точки
        }
        else {
            intNumber();//или просто число
            if ((curPos < string.length) && // после цифр может идти точка,
                (string[curPos] == '.')) {  // за которой, если есть, собираем дробную часть
                buffer.append('.');
                curPos++;
                // Digits after the point are optional; without this check "5." at the end or "5.)"
                // would fail inside intNumber.
                if ((curPos < string.length) &&
                    Character.isDigit(string[curPos])) {
                    intNumber();
                }
            }
        }
        tokenType = NUMBER;
        return buffer.toString();
    }
    
    // пропускаем все пробельные символы
    private void whiteSpaces() {
        // Character.isWhitespace also skips tabs and line breaks.
        while ((curPos < string.length) &&
               Character.isWhitespace(string[curPos])) {
            curPos++;
        }
    }
    
    /**
     * <code>intNumber</code> вспомогательная процедура для
     * разбора целочисленной составляющей числа.
     * Метод начинает свое выполнение со считывания цифр из строки <code>string</code>.
     * Если после прочитанных цифр идет буква, это считается
     * ошибкой и генерируется исключение <code>LexicalError</code>.
     * 
     * @throws LexicalError если нет цифры или после цифр идет буква.
     */
    private void intNumber()
        throws LexicalError
    {
        if ((curPos >= string.length) || //если строка кончилась или нет цифры, то ошибка
            !Character.isDigit(string[curPos])) {
           throw new LexicalError(ParseException.EXPECTED_NUMBER,
                new String(string), curPos);
        }
        buffer.append(string[curPos]);
        curPos++;
        while ((curPos < string.length) &&
               Character.isDigit(string[curPos])) {
            buffer.append(string[curPos]);
            curPos++;
        }
        // Rejects "2x" and "3e5", so exponent notation and implicit multiplication are errors
        // reported at the letter; '_' is not a letter and simply ends the number.
        if ((curPos < string.length) && //если после всех цифр буква, то ошибка
             (Character.isLetter(string[curPos]))) {
           throw new LexicalError(ParseException.EXPECTED_NUMBER,
                new String(string), curPos);
        }
    }
}
// Tokenizer
