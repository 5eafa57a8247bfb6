/*
 * Integer opcodes of the formula stack machine: the parser writes them in postfix order,
 * Formula.evaluate runs them over a value stack, and optimization folds them where the operands
 * are constants.
 */
package ru.soldetra;

/**
 * Formula instructions.
 */
interface Instruction {

	/**
	 * Pushes the next data-pool entry; PUSH and RSLV each consume one entry in code order.
	 */
	public static final int PUSH = 0;

	/**
	 * Uses the next data entry as an index into evaluate's arguments.
	 */
	public static final int RSLV = 1;

	public static final int PLUS = 3;

	public static final int MINUS = 4;

	public static final int MULT = 5;

	public static final int DIV = 6;

	public static final int POW = 7;

	public static final int UNARY_PLUS = 8;

	public static final int UNARY_MINUS = 9;

	public static final int RND = 10;

	public static final int MOD = 11;

	public static final int FUNC = 12;

	public static final int SIN = 100;

	public static final int COS = 101;

	public static final int TAN = 102;

	public static final int ASIN = 103;

	public static final int ACOS = 104;

	public static final int ATAN = 105;

	public static final int EXP = 106;

	public static final int LOG = 107;

	public static final int LOG10 = 108;

	public static final int SQRT = 109;

	public static final int CEIL = 110;

	public static final int FLOOR = 111;

	public static final int ABS = 112;

	public static final int MAX = 113;

	public static final int MIN = 114;

	public static final int SINH = 115;

	public static final int COSH = 116;

	public static final int TANH = 117;

}
