/*
 * Compiles formula sources of the form "name(arguments) = expression" with Formula.compile,
 * evaluates them with positional arguments, and checks results, names, argument lists and the
 * details of each ParseException. The helper both compiles every source twice, without and with
 * the optimize flag, and asserts that the two results agree, so most checks cover both paths. The
 * helper error requires compilation to fail and returns the exception so a test can inspect its
 * class, error code, position and expected tokens.
 */
package ru.soldetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class FormulaTest {

	/**
	 * Tolerance for every floating comparison, including the match between plain and optimized
	 * results.
	 */
	private static final double DELTA = 1e-12;

	/** Evaluates the source compiled both without and with optimization. */
	private static double both(String source, double... arguments) throws ParseException {
		double plain = Formula.compile(source).evaluate(arguments);
		// The optimized result must match the plain one within DELTA; the message tags the source
		// with " optimized" so a failure shows which path differs.
		assertEquals(source + " optimized", plain, Formula.compile(source, true).evaluate(arguments), DELTA);
		return plain;
	}

	/** Compiles the source and returns the ParseException it must throw. */
	private static ParseException error(String source) {
		try {
			Formula.compile(source);
		} catch (ParseException e) {
			return e;
		}
		fail(source + " compiled");
		// Never reached because fail throws an AssertionError; Java still needs a return after it.
		return null;
	}

	@Test
	public void compilesAndEvaluatesDeclaredArguments() throws ParseException {
		Formula formula = Formula.compile("f(a, b) = a + 2 * b");
		assertEquals("f", formula.getName());
		assertArrayEquals(new String[] { "a", "b" }, formula.getArguments());
		// Arguments bind by position: a = 10, b = 20, so 10 + 2 * 20 = 50.
		assertEquals(50, formula.evaluate(10, 20), DELTA);
		// An empty parameter list yields a zero-length array.
		assertEquals(0, Formula.compile("g() = 0").getArguments().length);
	}

	@Test
	public void operatorsFollowPrecedenceAndLeftAssociativity() throws ParseException {
		assertEquals(14, both("f = 2 + 3 * 4"), DELTA);
		assertEquals(20, both("f = (2 + 3) * 4"), DELTA);
		// Left associativity gives (1 - 2) - 3 = -4; right associativity would give 2.
		assertEquals(-4, both("f = 1 - 2 - 3"), DELTA);
		assertEquals(2, both("f = 12 / 3 / 2"), DELTA);
		// (10 % 4) % 3 = 2 % 3 = 2, where right association would give 10 % 1 = 0.
		assertEquals(2, both("f = 10 % 4 % 3"), DELTA);
		// The power operator is left associative too: (2 ^ 3) ^ 2 = 64, not 2 ^ 9 = 512.
		assertEquals(64, both("f = 2 ^ 3 ^ 2"), DELTA);
		// Unary minus binds tighter than ^, so this is (-2) ^ 2 = 4, not -4.
		assertEquals(4, both("f = -2 ^ 2"), DELTA);
		// 2 * ((-3) ^ 2) = 2 * 9 = 18.
		assertEquals(18, both("f = 2 * -3 ^ 2"), DELTA);
		assertEquals(3, both("f = +3"), DELTA);
		assertEquals(2, both("f = - -2"), DELTA);
		assertEquals(-6, both("f(x) = -x * 2", 3), DELTA);
	}

	@Test
	public void constantsAndFunctions() throws ParseException {
		assertEquals(Math.PI, both("f = PI"), DELTA);
		assertEquals(Math.E, both("f = E"), DELTA);
		double x = 0.5;
		String[] names = { "sin", "cos", "tan", "asin", "acos", "atan", "exp", "log", "log10", "sqrt",
				"ceil", "floor", "abs", "sinh", "cosh", "tanh" };
		double[] expected = { Math.sin(x), Math.cos(x), Math.tan(x), Math.asin(x), Math.acos(x),
				Math.atan(x), Math.exp(x), Math.log(x), Math.log10(x), Math.sqrt(x), Math.ceil(x),
				Math.floor(x), Math.abs(x), Math.sinh(x), Math.cosh(x), Math.tanh(x) };
		// The names and expected arrays pair up by index, so they must keep the same order and
		// length; each function is tried with a literal and with an argument.
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], expected[i], both("f = " + names[i] + "(0.5)"), DELTA);
			assertEquals(names[i], expected[i], both("f(x) = " + names[i] + "(x)", x), DELTA);
		}
		assertEquals(1, both("f = abs(-sin(PI / 2))"), DELTA);
	}

	@Test
	public void optimizationKeepsResultsAndArguments() throws ParseException {
		String source = "f(x, y) = 2 * 3 + x * (4 - 1) - y / (1 + 1)";
		// With x = 2, y = 4: 6 + 2 * 3 - 4 / 2 = 6 + 6 - 2 = 10.
		assertEquals(10, both(source, 2, 4), DELTA);
		assertEquals(-2, both(source, -1, 10), DELTA);
		// Folding (1 + 2) to a constant still keeps the declared argument list.
		Formula folded = Formula.compile("f(a) = (1 + 2) * a", true);
		assertEquals(30, folded.evaluate(10), DELTA);
		assertArrayEquals(new String[] { "a" }, folded.getArguments());
	}

	@Test
	public void errorsReportCodePositionAndExpectedTokens() {
		ParseException e = error("f = 2 #");
		assertEquals(LexicalError.class, e.getClass());
		assertEquals(ParseException.UNEXPECTED_TOKEN, e.getErrorCode());
		// Position is the zero-based index of the unknown character.
		assertEquals(6, e.getPosition());
		assertEquals("f = 2 #", e.getParsedString());

		e = error("f = (1");
		assertEquals(SyntaxError.class, e.getClass());
		assertArrayEquals(new String[] { ")" }, e.getExpectedTokens());

		e = error("f = 1)");
		assertEquals(SyntaxError.class, e.getClass());
		assertEquals(ParseException.EXPECTED_NOTHING, e.getErrorCode());
		// A single null expected token means only the end of input was allowed after the complete
		// expression.
		assertArrayEquals(new String[] { null }, e.getExpectedTokens());

		e = error("f(a b) = a");
		assertEquals(SyntaxError.class, e.getClass());
		// Index 5 is the b that follows "f(a ", where only a closing bracket or a comma may come.
		assertEquals(5, e.getPosition());
		assertArrayEquals(new String[] { ")", "," }, e.getExpectedTokens());

		assertEquals(SyntaxError.class, error("f a").getClass());
		assertEquals(SyntaxError.class, error("f = 2 +* 3").getClass());
		assertEquals(SyntaxError.class, error("f = sin 2").getClass());
		assertEquals(SyntaxError.class, error("f(a,) = a").getClass());
		// A digit run followed directly by a letter fails in the lexer.
		assertEquals(LexicalError.class, error("f = 2x").getClass());
	}

	@Test
	public void incompleteOrEmptyFormulaEndsInParseException() {
		String[] sources = { "f", "f =", "f(a) = a +", "f(a", "f = sin(", "f = (2 *" };
		for (String source : sources) {
			ParseException e = error(source);
			assertEquals(source, SyntaxError.class, e.getClass());
			// Every truncated source reports its error at its own length, that is, at the end of
			// input.
			assertEquals(source, source.length(), e.getPosition());
		}
		assertArrayEquals(new String[] { ")", "," }, error("f(a").getExpectedTokens());
		for (String source : new String[] { "", "   " }) {
			ParseException e = error(source);
			assertEquals(LexicalError.class, e.getClass());
			assertEquals(ParseException.EXPECTED_IDENTIFIER, e.getErrorCode());
			// Empty or blank input fails while looking for the name, at positions 0 and 3.
			assertEquals(source.length(), e.getPosition());
		}
		ParseException point = error("f = 1 + .");
		assertEquals(LexicalError.class, point.getClass());
		assertEquals(ParseException.EXPECTED_NUMBER, point.getErrorCode());
		// Position 9 is the end of the source, one past the lone point.
		assertEquals(9, point.getPosition());
	}

	@Test
	public void maxAndMinTakeTwoArgumentsAndRndNone() throws ParseException {
		assertEquals(5, both("f = max(3, 5)"), DELTA);
		assertEquals(3, both("f(a, b) = min(a, b)", 3, 4), DELTA);
		assertEquals(6, both("f = max(min(1, 2), 3) * 2"), DELTA);
		for (boolean optimize : new boolean[] { false, true }) {
			Formula rnd = Formula.compile("f = rnd() + 1", optimize);
			double first = rnd.evaluate();
			// rnd() + 1 falling in [1, 2) means rnd() returns a value in [0, 1).
			assertTrue(first >= 1 && first < 2);
			// Two evaluations must differ, with optimization on as well, so rnd() is not folded
			// into a constant.
			assertNotEquals(first, rnd.evaluate(), 0);
		}
		ParseException e = error("f = max(1)");
		assertEquals(SyntaxError.class, e.getClass());
		// max needs a second argument, so after its first one only a comma is expected.
		assertArrayEquals(new String[] { "," }, e.getExpectedTokens());
		assertEquals(SyntaxError.class, error("f = 1, 2").getClass());
	}
}
