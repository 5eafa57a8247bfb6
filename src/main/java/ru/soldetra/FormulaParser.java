package ru.soldetra;

import java.util.HashMap;
import java.util.Map;

import ru.soldetra.util.ArrayHelper;

/**
 * <p>
 * The formula parser.
 * </p>
 * 
 * <p>
 * Grammar:
 * </p>
 * 
 * <pre>
 * formula                   := identifier [ '(' arguments ')' ] '=' expression
 * expression                := additive_expression
 * additive_expression       := multiplicative_expression [ ( + | - ) multiplicative_expression ]*
 * multiplicative_expression := power_expression [ ( * | / | % ) power_expression ]*
 * power_expression          := expression_rest [ ^ expression_rest ]*
 * expression_rest           := '(' expression ')' | function '(' expression ')' | function2 '(' expression ',' expression ')'
 *                              | 'rnd' '(' ')' | ( + | - ) expression_rest | constant | operand
 * function                  := ('sin' | 'cos' | 'tan' | 'asin' | 'acos' | 'atan' | 'exp' | 'log' | 'log10' | 'sqrt'
 *                              | 'ceil' | 'floor' | 'abs' | 'sinh' | 'cosh' | 'tanh')
 * function2                 := ('max' | 'min')
 * constant                  := ('PI' | 'E')
 * </pre>
 * 
 * @see ru.soldetra.ParseException
 */
public class FormulaParser {

	/**
	 * Functions
	 */
	private final Map<String, Integer> functions = new HashMap<String, Integer>();

	/**
	 * Constants
	 */
	private final Map<String, Double> constants = new HashMap<String, Double>();

	/**
	 * Expected tokens during the arguments processing step
	 */
	private final String[] argumentFollow = new String[] { ")", "," };

	/**
	 * Expected tokens during the additive expression processing step
	 */
	private final String[] additiveFollow = new String[] { ")", ",", null };

	/**
	 * Expected tokens during the multiplicative expression processing step
	 */
	private final String[] multiplicativeFollow = new String[] { null, "+",
			"-", ")", "," };

	/**
	 * Expected tokens during the power expression processing step
	 */
	private final String[] powerFollow = new String[] { null, "+",
			"-", "*", "/", "%", ")", "," };

	/**
	 * Expected tokens during the expression rest processing step
	 */
	private final String[] restFollow = new String[] { null, "+",
			"-", "*", "/", "%", "^", ")", "," };

	/**
	 * Tokenizer
	 */
	private Tokenizer tokenizer;

	/**
	 * Last token parsed
	 */
	private String token = null;

	// symbols used during the parsing step
	// ------------------------------------------

	/**
	 * "Compiled" code
	 */
	private int[] codes = new int[5];

	/**
	 * Code index
	 */
	private int codeIndex = 0;

	/**
	 * Operand data
	 */
	private double[] data = new double[10];

	/**
	 * Operand index
	 */
	private int dataIndex = 0;

	/**
	 * Function name
	 */
	private String name;

	/**
	 * Argument list
	 */
	private String[] arguments = new String[1];

	/**
	 * Argument index
	 */
	private int argumentIndex = 0;

	/**
	 * Parser state
	 */
	private int state = 0;

	/**
	 * Expected tokens
	 */
	private String[] expected = new String[0];

	/**
	 * Constructor
	 * 
	 * @param formula
	 *            formula source code
	 */
	public FormulaParser(String formula) {
		// One parser holds the buffers of a single compilation. codeIndex, dataIndex and
		// argumentIndex are never reset, so a second parse() would append to the first.
		initFunctions();
		initConstants();
		tokenizer = new Tokenizer(formula);
	}

	/**
	 * Functions initialization to be used by the parser
	 */
	private void initFunctions() {
		functions.put("sin", Instruction.SIN);
		functions.put("cos", Instruction.COS);
		functions.put("tan", Instruction.TAN);
		functions.put("asin", Instruction.ASIN);
		functions.put("acos", Instruction.ACOS);
		functions.put("atan", Instruction.ATAN);
		functions.put("exp", Instruction.EXP);
		functions.put("log", Instruction.LOG);
		functions.put("log10", Instruction.LOG10);
		functions.put("sqrt", Instruction.SQRT);
		functions.put("ceil", Instruction.CEIL);
		functions.put("floor", Instruction.FLOOR);
		functions.put("abs", Instruction.ABS);
		functions.put("max", Instruction.MAX);
		functions.put("min", Instruction.MIN);
		functions.put("sinh", Instruction.SINH);
		functions.put("cosh", Instruction.COSH);
		functions.put("tanh", Instruction.TANH);
		functions.put("rnd", Instruction.RND);
	}

	/**
	 * Constants initialization to be used by the parser
	 */
	private void initConstants() {
		constants.put("PI", Math.PI);
		constants.put("E", Math.E);
	}

	/**
	 * Code to be evaluated
	 * 
	 * @return code
	 */
	private int[] getInstructions() {
		// Trims the buffer to codeIndex entries. Unused slots hold 0, which is Instruction.PUSH,
		// so an untrimmed buffer would make evaluate run extra pushes. When the buffer is exactly
		// full, it is handed over as is.
		if (codeIndex == codes.length)
			return codes;

		int[] cod = new int[codeIndex];
		System.arraycopy(codes, 0, cod, 0, codeIndex);
		return cod;
	}

	/**
	 * Code pull
	 * 
	 * @return code pull
	 */
	private double[] getOperands() {
		// Trimmed the same way, so the pool holds exactly one entry per PUSH or RSLV.
		if (dataIndex == data.length)
			return data;

		double[] dat = new double[dataIndex];
		System.arraycopy(data, 0, dat, 0, dataIndex);
		return dat;
	}

	/**
	 * Argument list
	 * 
	 * @return argument list
	 */
	private String[] getArguments() {
		// Trimmed so that unused null slots do not appear in the formula's argument list.
		if (argumentIndex == arguments.length)
			return arguments;

		String[] arg = new String[argumentIndex];
		System.arraycopy(arguments, 0, arg, 0, argumentIndex);
		return arg;
	}

	/**
	 * Main parser logic:
	 * 
	 * <pre>
	 * formula := identifier [ '(' arguments ')' ] '=' expression
	 * </pre>
	 * 
	 * @return the compiled formula
	 * @throws ParseException
	 *             if a syntax error is found
	 */
	public Formula parse() throws ParseException {

		/*
		 * FORMULA
		 */
		state = ParseException.EXPECTED_IDENTIFIER;
		// state and expected are set before every check, so a SyntaxError reports the point
		// reached and what would have been accepted there.
		expected = new String[0];
		token = tokenizer.identifier();
		name = token;

		/*
		 * OPTIONAL ARGUMENTS
		 */
		state = 40;
		expected = new String[] { "(", "=" };
		token = tokenizer.token();

		// Arguments are read before the expression, so every declared name is already in the list
		// when operands are turned into indexes.
		if ("(".equals(token)) {

			state = 34;
			expected = new String[] { ")" };
			// Advance first: arguments() examines the current token, which is ')' for an empty
			// list.
			token = tokenizer.token();

			arguments();

			state = ParseException.EXPECTED_TOKEN;
			expected = new String[] { ")" };
			// arguments() stops on the first token that is not ',', and that token must close the
			// list.
			checkToken();

			state = ParseException.EXPECTED_OPERATOR;
			expected = new String[] { "=" };
			token = tokenizer.token();
		} else {
			// The token after the name is already current and must be '='.
			state = ParseException.EXPECTED_OPERATOR;
			expected = new String[] { "=" };
		}

		checkToken();
		// Each parse step expects its first token to be current already.
		token = tokenizer.token();

		/*
		 * EXPRESSION
		 */
		expression();

		/*
		 * THE END
		 */
		state = ParseException.EXPECTED_NOTHING;
		// null marks the end of input. Anything left after the expression, including an unmatched
		// ')', is rejected here.
		expected = new String[] { null };
		checkToken();

		return new Formula(name, getArguments(), getInstructions(), getOperands());
	}

	/**
	 * Parser logic:
	 * 
	 * <pre>
	 * arguments := identifier [ , identifier ]*
	 * </pre>
	 * 
	 * @throws LexicalError
	 *             if an invalid token is found
	 * @see {@link ParseException}
	 */
	private void arguments() throws LexicalError, SyntaxError {

		if (")".equals(token)) // no arguments
			return;

		state = ParseException.EXPECTED_IDENTIFIER;
		expected = new String[0];
		check(Tokenizer.IDENTIFIER);
		// The list is grown before the write.
		arguments = ArrayHelper.ensureCapacity(arguments, argumentIndex + 1);
		arguments[argumentIndex++] = token;

		state = 48;
		expected = argumentFollow;
		token = tokenizer.token();
		checkToken();

		while (",".equals(token)) {

			state = ParseException.EXPECTED_IDENTIFIER;
			expected = new String[0];
			token = tokenizer.token();
			check(Tokenizer.IDENTIFIER);
			arguments = ArrayHelper.ensureCapacity(arguments, argumentIndex + 1);
			arguments[argumentIndex++] = token;

			state = 48;
			expected = argumentFollow;
			token = tokenizer.token();
			checkToken();
		}
	}

	/**
	 * Parser logic:
	 * 
	 * <pre>
	 * expression -> additive_expression
	 * </pre>
	 * 
	 * @throws LexicalError
	 *             if an invalid token is found
	 * @see {@link ParseException}
	 */
	private void expression() throws LexicalError, SyntaxError {
		additiveExpression();

		state = 96;
		expected = additiveFollow;
		// ')' and ',' are accepted so that a nested expression can return to its opening bracket or
		// to the ',' between max's or min's arguments; at top level, parse() then rejects them.
		checkToken();
	}

	/**
	 * Parser logic:
	 * 
	 * <pre>
	 * additive_expression -> multiplicative_expression [ [+|-] multiplicative_expression ]*
	 * </pre>
	 * 
	 * @throws LexicalError
	 *             if an invalid token is found
	 * @see {@link ParseException}
	 */
	private void additiveExpression() throws LexicalError, SyntaxError {
		multiplicativeExpression();

		state = 104;
		expected = multiplicativeFollow;
		checkToken();

		// Operators are emitted after both operands, which gives postfix code. The loop makes them
		// left-associative: a - b - c becomes a b - c -.
		while (token != null && isAdditiveOperator(token)) {
			int operator = binaryOperator(token);
			token = tokenizer.token();
			multiplicativeExpression();

			state = 104;
			expected = multiplicativeFollow;
			checkToken();

			codes = ArrayHelper.ensureCapacity(codes, codeIndex + 1);
			codes[codeIndex++] = operator;
		}
	}

	/**
	 * Parser logic:
	 * 
	 * <pre>
	 * multiplicative_expression -> power_expression [ [*|/|%] power_expression ]*
	 * </pre>
	 * 
	 * @throws LexicalError
	 *             if an invalid token is found
	 * @see {@link ParseException}
	 */
	private void multiplicativeExpression() throws LexicalError, SyntaxError {
		powerExpression();

		state = 104;
		expected = powerFollow;
		checkToken();

		while (token != null && isMultiplicativeOperator(token)) {
			int operator = binaryOperator(token);
			token = tokenizer.token();
			powerExpression();

			state = 104;
			expected = powerFollow;
			checkToken();

			codes = ArrayHelper.ensureCapacity(codes, codeIndex + 1);
			codes[codeIndex++] = operator;
		}
	}

	/**
	 * Parser logic:
	 * 
	 * <pre>
	 * power_expression -> expression_rest [ ^ expression_rest ]*
	 * </pre>
	 * 
	 * @throws LexicalError
	 *             if an invalid token is found
	 * @see {@link ParseException}
	 */
	private void powerExpression() throws LexicalError, SyntaxError {
		expressionRest();

		state = 104;
		expected = restFollow;
		checkToken();

		// Power is left-associative too: 2 ^ 3 ^ 2 compiles to 2 3 ^ 2 ^ and evaluates to 64.
		while (token != null && "^".equals(token)) {
			int operator = binaryOperator(token);
			token = tokenizer.token();
			expressionRest();

			state = 104;
			expected = restFollow;
			checkToken();

			codes = ArrayHelper.ensureCapacity(codes, codeIndex + 1);
			codes[codeIndex++] = operator;
		}
	}

	/**
	 * Parser logic:
	 * 
	 * <pre>
	 * expression_rest ->  '(' expression ')' | function '(' expression ')' | function2 '(' expression ',' expression ')'
	 *                     | 'rnd' '(' ')' | ( + | - ) expression_rest | operand | constant
	 * </pre>
	 * 
	 * @throws LexicalError
	 *             if an invalid token is found
	 * @see {@link ParseException}
	 */
	private void expressionRest() throws LexicalError, SyntaxError {
		if ("(".equals(token)) {

			token = tokenizer.token();
			expression();
			state = ParseException.EXPECTED_TOKEN;
			expected = new String[] { ")" };
			checkToken();

			// At the end of input the token becomes null, which every follow set accepts as the
			// end.
			if (tokenizer.hasNext()) // group is over, return to parent
				token = tokenizer.token();
			else
				token = null;

		} else if (isFunction(token)) {

			// The opcode is taken before the token moves on, and it is emitted after the arguments.
			// Inside the parentheses rnd takes no expression, max and min take two separated by ',',
			// and every other function takes exactly one.
			int operator = functions.get(token);

			state = ParseException.EXPECTED_TOKEN;
			expected = new String[] { "(" };
			token = tokenizer.token();
			checkToken();

			token = tokenizer.token();
			if (operator != Instruction.RND)
				expression();

			if (operator == Instruction.MAX || operator == Instruction.MIN) {
				state = ParseException.EXPECTED_SEPARATOR;
				expected = new String[] { "," };
				checkToken();

				token = tokenizer.token();
				expression();
			}

			state = ParseException.EXPECTED_TOKEN;
			expected = new String[] { ")" };
			checkToken();

			codes = ArrayHelper.ensureCapacity(codes, codeIndex + 1);
			codes[codeIndex++] = operator;

			if (tokenizer.hasNext()) // group is over, return to parent
				token = tokenizer.token();
			else
				token = null;
		} else if ("+".equals(token) || "-".equals(token)) {
			// A sign applies only to the next expression_rest, so it binds tighter than ^. For
			// example, -2 ^ 2 compiles to PUSH 2, UNARY_MINUS, PUSH 2, POW and gives 4.
			int operator = unaryOperator(token);
			token = tokenizer.token();
			expressionRest();

			// Unary plus emits nothing.
			if (operator != Instruction.UNARY_PLUS) {
				codes = ArrayHelper.ensureCapacity(codes, codeIndex + 1);
				codes[codeIndex++] = operator;
			}
		} else {
			
			state = 6;
			expected = new String[0];
			check(Tokenizer.IDENTIFIER, Tokenizer.NUMBER);

			switch (tokenizer.getTokenType()) {
			case Tokenizer.IDENTIFIER:
				// Constants are checked first, so an argument named PI or E is never resolved; the
				// constant's value is used instead.
				if (isConstant(token)) {
					codes = ArrayHelper.ensureCapacity(codes, codeIndex + 1);
					codes[codeIndex++] = Instruction.PUSH;

					data = ArrayHelper.ensureCapacity(data, dataIndex + 1);
					data[dataIndex++] = constants.get(token);
				} else {
					codes = ArrayHelper.ensureCapacity(codes, codeIndex + 1);
					codes[codeIndex++] = Instruction.RSLV;
					data = ArrayHelper.ensureCapacity(data, dataIndex + 1);
					// The argument position is stored as a double; evaluate casts it back to an
					// index.
					data[dataIndex++] = ArrayHelper.indexOf(token, arguments);
				}
				break;

			case Tokenizer.NUMBER:
				codes = ArrayHelper.ensureCapacity(codes, codeIndex + 1);
				codes[codeIndex++] = Instruction.PUSH;

				data = ArrayHelper.ensureCapacity(data, dataIndex + 1);
				data[dataIndex++] = Double.parseDouble(token);
				break;
			}

			if (tokenizer.hasNext()) // operand is over, return to parent
				token = tokenizer.token();
			else
				token = null;
		}
	}

	/**
	 * Checks if the current token matches one of the expected ones.
	 * 
	 * @throws SyntaxError
	 *             if a syntax error is found
	 */
	private void checkToken() throws SyntaxError
	{
		// Reference equality covers null, which stands for the end of input.
		for (String expectedToken : expected)
			if (token == expectedToken || (token != null && token.equals(expectedToken)))
				return;

		error();
	}

	/**
	 * Checks if the current token type matches one of the expected ones.
	 * 
	 * @param types
	 *            accepted token types
	 * @throws SyntaxError
	 *             if a syntax error is found
	 */
	private void check(int... types) throws SyntaxError {

		int tokenType = tokenizer.getTokenType();

		for (int expectedType : types)
			if (expectedType == tokenType)
				return;

		error();
	}

	/**
	 * Error handling.
	 * 
	 * @throws SyntaxError
	 *             always
	 */
	private void error() throws SyntaxError {
		throw new SyntaxError(state, expected, tokenizer.getParsedString(), tokenizer.getCurrentPosition());
	}

	/**
	 * Checks if the string is a formula function.
	 * 
	 * @param identifier
	 *            identifier
	 * @return true if it is a formula function; false, otherwise.
	 */
	private boolean isFunction(String identifier) {
		return functions.containsKey(identifier);
	}

	/**
	 * Checks if the string is a formula constant.
	 * 
	 * @param identifier
	 *            identifier
	 * @return true if it is a formula constant; false, otherwise.
	 */
	private boolean isConstant(String identifier) {
		return constants.containsKey(identifier);
	}

	/**
	 * Checks if the string is an additive operator.
	 * 
	 * @param operator
	 *            additive operator
	 * @return true if it is an additive operator; false, otherwise.
	 */
	private boolean isAdditiveOperator(String operator) {
		return "+".equals(operator) || "-".equals(operator);
	}

	/**
	 * Checks if the string is a multiplicative operator.
	 * 
	 * @param operator
	 *            multiplicative operator
	 * @return true if it is a multiplicative operator; false, otherwise.
	 */
	private boolean isMultiplicativeOperator(String operator) {
		return "*".equals(operator) || "/".equals(operator) || "%".equals(operator);
	}

	/**
	 * Converts a binary operator (a token with two operands) into the
	 * corresponding integer code.
	 * 
	 * @param operator
	 *            binary operator as a token
	 * @return an integer code corresponding to the binary operator
	 * @throws SyntaxError
	 *             if the operator is invalid
	 */
	private int binaryOperator(String operator) throws SyntaxError {
		if ("+".equals(operator))
			return Instruction.PLUS;

		if ("-".equals(operator))
			return Instruction.MINUS;

		if ("*".equals(operator))
			return Instruction.MULT;

		if ("/".equals(operator))
			return Instruction.DIV;

		if ("^".equals(operator))
			return Instruction.POW;

		if ("%".equals(operator))
			return Instruction.MOD;

		error();
		// This line is never reached, but the compiler cannot see that error() always throws, so a
		// return is still required.
		return -1;
	}

	/**
	 * Converts a unary operator (a token with one operand) into the
	 * corresponding integer code.
	 * 
	 * @param operator
	 *            unary operator as a token
	 * @return an integer code corresponding to the unary operator
	 * @throws SyntaxError
	 *             if the operator is invalid
	 */
	private int unaryOperator(String operator) throws SyntaxError {
		if ("+".equals(operator))
			return Instruction.UNARY_PLUS;

		if ("-".equals(operator))
			return Instruction.UNARY_MINUS;

		error();
		return -1;
	}

}
