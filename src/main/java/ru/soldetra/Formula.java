package ru.soldetra;

import java.util.Stack;

/**
 * <p>
 * This class models a symbolic formula.
 * </p>
 * 
 * <p>
 * An instance of Formula can be a fully numerical expression, or a function of
 * variables.
 * </p>
 * 
 * <p>
 * A fully numerical expression is, for example:
 * </p>
 * 
 * <ul>
 * <li>2 * sin(3.14)</li>
 * <li>10 / (2.0 + (15 - 3) * 4 ^ 2)</li>
 * </ul>
 * 
 * <p>
 * A function is, for example:
 * </p>
 * 
 * <ul>
 * <li>a + 2 * b</li>
 * <li>10 / ( 2.0 + (15 - 3) * a ^ 2)</li>
 * </ul>
 * 
 * <p>
 * Function evaluation:
 * </p>
 * 
 * <pre>
 * Formula formula = Formula.compile(&quot;f(a, b) = a + 2 * b&quot;);
 * double result = formula.evaluate(10, 20); // 10 + 2 * 20 = 50
 * </pre>
 * 
 * <p>
 * Arguments are passed to the evaluate method and substituted, in
 * the order they are declared, for the variables used in the formula.
 * </p>
 * 
 * <p>
 * To ensure your argument list is using the same ordering as the evaluate
 * method uses, you can use the getArguments() method.
 * </p>
 * 
 * <p>
 * Mathematical constants:
 * </p>
 * 
 * <ul>
 * <li>PI</li>
 * <li>E (Euler number)</li>
 * </ul>
 * 
 * <p>
 * Mathematical operators:
 * </p>
 * 
 * <ul>
 * <li>+</li>
 * <li>-</li>
 * <li>*</li>
 * <li>/</li>
 * <li>^ (power)</li>
 * </ul>
 * 
 * <p>
 * Mathematical functions:
 * </p>
 * 
 * <ul>
 * <li>sin</li>
 * <li>cos</li>
 * <li>tan</li>
 * <li>asin</li>
 * <li>acos</li>
 * <li>atan</li>
 * <li>exp</li>
 * <li>log</li>
 * <li>log10</li>
 * <li>sqrt</li>
 * <li>ceil</li>
 * <li>floor</li>
 * <li>abs</li>
 * <li>max</li>
 * <li>min</li>
 * <li>sinh</li>
 * <li>cosh</li>
 * <li>tanh</li>
 * <li>rnd (random number between 0 and 1)</li>
 * <li>% (modulo)</li>
 * </ul>
 * 
 * <p>
 * <b>Formula optimization:</b>
 * </p>
 * 
 * <p>
 * When you compile a formula, if you set useOptimization to true,
 * the formula will be simplified by precalculating the parts that
 * don't involve symbolic variables.
 * </p>
 * 
 * <p>
 * Thread safety note:
 * </p>
 * 
 * <p>
 * Instances of this class are safe for use by multiple threads.
 * </p>
 * 
 * @see ParseException
 */
public class Formula {

	/**
	 * code is the instruction stream; data holds one entry per PUSH or RSLV, in the order those
	 * instructions appear. That is why evaluate and optimize can both walk data with one running
	 * index.
	 */
	private String name;
	private String[] arguments;
	private int[] code;
	private double[] data;
	/**
	 * Upper bound on the evaluation stack depth, computed once from code.
	 */
	private int stackSize;

	/**
	 * Formula constructor.
	 * 
	 * @param name
	 *            name of the function
	 * @param arguments
	 *            list of arguments
	 * @param code
	 *            formula code
	 * @param data
	 *            constant pull
	 */
	Formula(String name, String[] arguments, int[] code, double[] data) {
		this.name = name;
		this.arguments = arguments;
		this.code = code;
		this.data = data;
		// optimize() later shrinks code without recomputing this. Folding only replaces several
		// pushes by one, or a push and an operator by one push, so the bound taken from the
		// unfolded code still covers the folded code.
		this.stackSize = getRuntimeStackSize(code);
	}

	/**
	 * Evaluates the formula or function result.
	 * 
	 * @param arguments
	 *            function argument list (if any)
	 * @return function evaluation
	 */
	public double evaluate(double... arguments) {
		// Each call gets its own stack and evaluate only reads the fields. That is what lets
		// several threads evaluate one instance at once.
		double[] stack = new double[stackSize];
		int stackIndex = -1;
		// The index is pre-incremented, so the first PUSH or RSLV reads data[0].
		int dataIndex = -1;

		for (int instruction : code)
			switch (instruction) {

				// operands
			case Instruction.PUSH:
				stack[++stackIndex] = data[++dataIndex];
				break;

			case Instruction.RSLV:
				// The argument position is stored as a double in the data pool. If a used argument
				// has no value passed for it, this index runs past the array and Java throws
				// ArrayIndexOutOfBoundsException.
				int argIndex = (int) data[++dataIndex];
				stack[++stackIndex] = arguments[argIndex];
				break;

			case Instruction.UNARY_PLUS:
				// Nothing to do here: the parser never emits this code, and optimize() drops it.
				break;

			case Instruction.UNARY_MINUS:
				stack[stackIndex] = -stack[stackIndex];
				break;

			// operators
			case Instruction.PLUS:
				// The index is decremented before the right-hand side is read, so stackIndex + 1
				// is the old top. With [2, 3] and index 1, this leaves stack[0] = 5 and index 0.
				stack[--stackIndex] += stack[stackIndex + 1];
				break;

			case Instruction.MINUS:
				// The left operand is the deeper slot: pushing 7 then 2 gives 7 - 2 = 5.
				stack[--stackIndex] -= stack[stackIndex + 1];
				break;

			case Instruction.MULT:
				stack[--stackIndex] *= stack[stackIndex + 1];
				break;

			case Instruction.DIV:
				// Double division never throws; dividing by zero yields Infinity or NaN.
				stack[--stackIndex] /= stack[stackIndex + 1];
				break;

			case Instruction.MOD:
				// On doubles, Java's % takes the sign of the dividend: -7 % 3 gives -1.0.
				stack[--stackIndex] %= stack[stackIndex + 1];
				break;

			case Instruction.POW:
				stack[--stackIndex] =
					Math.pow(stack[stackIndex], stack[stackIndex + 1]);
				break;

			// functions
			case Instruction.RND :
				// This pushes a new value instead of replacing the top, so getRuntimeStackSize
				// counts it as a push.
				stack[++stackIndex] = Math.random();		
				break;
		
			case Instruction.SIN:
				// One-argument functions replace the top value in place and leave the depth
				// unchanged.
				stack[stackIndex] = Math.sin(stack[stackIndex]);
				break;
				
			case Instruction.COS:
				stack[stackIndex] = Math.cos(stack[stackIndex]);
				break;
				
			case Instruction.TAN:
				stack[stackIndex] = Math.tan(stack[stackIndex]);
				break;
				
			case Instruction.ASIN:
				stack[stackIndex] = Math.asin(stack[stackIndex]);
				break;
				
			case Instruction.ACOS:
				stack[stackIndex] = Math.acos(stack[stackIndex]);
				break;
				
			case Instruction.ATAN:
				stack[stackIndex] = Math.atan(stack[stackIndex]);
				break;

			case Instruction.EXP:
				stack[stackIndex] = Math.exp(stack[stackIndex]);
				break;
				
			case Instruction.LOG:
				stack[stackIndex] = Math.log(stack[stackIndex]);
				break;
			
			case Instruction.LOG10:
				stack[stackIndex] = Math.log10(stack[stackIndex]);
				break;
				
			case Instruction.SQRT:
				stack[stackIndex] = Math.sqrt(stack[stackIndex]);
				break;
				
			case Instruction.CEIL:
				stack[stackIndex] = Math.ceil(stack[stackIndex]);
				break;
				
			case Instruction.FLOOR:
				stack[stackIndex] = Math.floor(stack[stackIndex]);
				break;
				
			case Instruction.ABS:
				stack[stackIndex] = Math.abs(stack[stackIndex]);
				break;

			case Instruction.MAX:
				stack[--stackIndex] =
					Math.max(stack[stackIndex], stack[stackIndex + 1]);
				break;

			case Instruction.MIN:
				stack[--stackIndex] =
					Math.min(stack[stackIndex], stack[stackIndex + 1]);
				break;

			case Instruction.SINH:
				stack[stackIndex] = Math.sinh(stack[stackIndex]);
				break;
				
			case Instruction.COSH:
				stack[stackIndex] = Math.cosh(stack[stackIndex]);
				break;
				
			case Instruction.TANH:
				stack[stackIndex] = Math.tanh(stack[stackIndex]);
				break;

			}

		// The result ends up in the bottom slot.
		return stack[0];
	}

	/**
	 * Formula optimization.
	 * 
	 * <p>
	 * The formula code is analyzed in search for a sequence of instructions to
	 * be simplified. The simplification consists in converting an operation
	 * between literal constants in a unique pulled constant ahead of
	 * performance time.
	 * </p>
	 */
	private void optimize() {

		// Replays the code on two stacks. Whenever an operator's operands are all literal PUSHes,
		// the operator is replaced by a single PUSH of the computed value. For 2 3 + 4 *, the PLUS
		// folds to PUSH 5, and the MULT then folds to PUSH 20.
		Stack<Integer> codeParts = new Stack<Integer>();
		Stack<Double> dataParts = new Stack<Double>();
		int dataIndex = 0;
		boolean optimized = false;

		// Only operator codes trigger a fold attempt. After a fold the top is a PUSH, which can
		// take part in another fold only when a later operator arrives.
		for (int instruction : code) {
			// UNARY_PLUS is dropped so that it cannot sit between an operator and its operands and
			// hide a fold.
			if (instruction != Instruction.UNARY_PLUS)
				codeParts.push(instruction);

			// both PUSH and RSLV take an entry from the data pool
			if (instruction == Instruction.PUSH || instruction == Instruction.RSLV)
				dataParts.push(data[dataIndex++]);
			else
				while (optimize(codeParts, dataParts)) {
					optimized = true;
				}

		}

		// With no fold at all, the original arrays are kept as they are.
		if (!optimized)
			return;

		// Stack indexes from the bottom, so get(0) is the first instruction and the original order
		// is kept.
		this.code = new int[codeParts.size()];
		for (int i = 0; i < codeParts.size(); i++)
			this.code[i] = codeParts.get(i);

		this.data = new double[dataParts.size()];
		for (int i = 0; i < dataParts.size(); i++)
			this.data[i] = dataParts.get(i);
	}

	/**
	 * Single formula optimization routine.
	 * 
	 * @param codeParts
	 *            formula code parts
	 * @param dataParts
	 *            pulled data parts
	 * @return true if the optimization was calculated
	 */
	private boolean optimize(Stack<Integer> codeParts,
			Stack<Double> dataParts) {
		// Folds the instruction on top of codeParts if all its operands are literal PUSHes.
		// Well-formed code always has at least two instructions below a binary operator and one
		// below a unary one, so the size - 2 and size - 3 lookups stay in range. The top data
		// entries belong to those PUSHes because operators carry no data entry.
		double op1;
		double op2;

		switch (codeParts.peek()) {

		case Instruction.PLUS:
			if (codeParts.get(codeParts.size() - 2) == Instruction.PUSH &&
					codeParts.get(codeParts.size() - 3) == Instruction.PUSH) {
				// The second operand is on top, so it is popped first.
				op2 = dataParts.pop();
				op1 = dataParts.pop();
				// The two data entries become one, and popping the operator and one PUSH leaves a
				// single PUSH that carries the result.
				dataParts.push(op1 + op2);
				codeParts.pop();
				codeParts.pop();
				return true;
			}

			break;

		case Instruction.MINUS:
			if (codeParts.get(codeParts.size() - 2) == Instruction.PUSH &&
					codeParts.get(codeParts.size() - 3) == Instruction.PUSH) {
				op2 = dataParts.pop();
				op1 = dataParts.pop();
				dataParts.push(op1 - op2);
				codeParts.pop();
				codeParts.pop();
				return true;
			}

			break;

		case Instruction.MULT:
			if (codeParts.get(codeParts.size() - 2) == Instruction.PUSH &&
					codeParts.get(codeParts.size() - 3) == Instruction.PUSH) {
				op2 = dataParts.pop();
				op1 = dataParts.pop();
				dataParts.push(op1 * op2);
				codeParts.pop();
				codeParts.pop();
				return true;
			}

			break;

		case Instruction.DIV:
			if (codeParts.get(codeParts.size() - 2) == Instruction.PUSH &&
					codeParts.get(codeParts.size() - 3) == Instruction.PUSH) {
				op2 = dataParts.pop();
				op1 = dataParts.pop();
				dataParts.push(op1 / op2);
				codeParts.pop();
				codeParts.pop();
				return true;
			}

			break;

		case Instruction.POW:
			if (codeParts.get(codeParts.size() - 2) == Instruction.PUSH &&
					codeParts.get(codeParts.size() - 3) == Instruction.PUSH) {
				op2 = dataParts.pop();
				op1 = dataParts.pop();
				dataParts.push(Math.pow(op1, op2));
				codeParts.pop();
				codeParts.pop();
				return true;
			}

			break;

		case Instruction.MOD:
			if (codeParts.get(codeParts.size() - 2) == Instruction.PUSH &&
					codeParts.get(codeParts.size() - 3) == Instruction.PUSH) {
				op2 = dataParts.pop();
				op1 = dataParts.pop();
				dataParts.push(op1 % op2);
				codeParts.pop();
				codeParts.pop();
				return true;
			}

			break;

		case Instruction.UNARY_MINUS:
			// A unary fold pops only the operator; the PUSH below it stays and now carries the
			// result.
			if (codeParts.get(codeParts.size() - 2) == Instruction.PUSH) {
				op1 = dataParts.pop();
				dataParts.push(-op1);
				codeParts.pop();
				return true;
			}

			break;

		case Instruction.SIN:
			if (codeParts.get(codeParts.size() - 2) == Instruction.PUSH) {
				op1 = dataParts.pop();
				dataParts.push(Math.sin(op1));
				codeParts.pop();
				return true;
			}

			break;
			
		case Instruction.COS:
			if (codeParts.get(codeParts.size() - 2) == Instruction.PUSH) {
				op1 = dataParts.pop();
				dataParts.push(Math.cos(op1));
				codeParts.pop();
				return true;
			}

			break;
			
		case Instruction.TAN:
			if (codeParts.get(codeParts.size() - 2) == Instruction.PUSH) {
				op1 = dataParts.pop();
				dataParts.push(Math.tan(op1));
				codeParts.pop();
				return true;
			}

			break;
			
		case Instruction.ASIN:
			if (codeParts.get(codeParts.size() - 2) == Instruction.PUSH) {
				op1 = dataParts.pop();
				dataParts.push(Math.asin(op1));
				codeParts.pop();
				return true;
			}

			break;
			
		case Instruction.ACOS:
			if (codeParts.get(codeParts.size() - 2) == Instruction.PUSH) {
				op1 = dataParts.pop();
				dataParts.push(Math.acos(op1));
				codeParts.pop();
				return true;
			}

			break;
			
		case Instruction.ATAN:
			if (codeParts.get(codeParts.size() - 2) == Instruction.PUSH) {
				op1 = dataParts.pop();
				dataParts.push(Math.atan(op1));
				codeParts.pop();
				return true;
			}

			break;
			
		case Instruction.EXP:
			if (codeParts.get(codeParts.size() - 2) == Instruction.PUSH) {
				op1 = dataParts.pop();
				dataParts.push(Math.exp(op1));
				codeParts.pop();
				return true;
			}

			break;
			
		case Instruction.LOG:
			if (codeParts.get(codeParts.size() - 2) == Instruction.PUSH) {
				op1 = dataParts.pop();
				dataParts.push(Math.log(op1));
				codeParts.pop();
				return true;
			}

			break;
			
		case Instruction.LOG10:
			if (codeParts.get(codeParts.size() - 2) == Instruction.PUSH) {
				op1 = dataParts.pop();
				dataParts.push(Math.log10(op1));
				codeParts.pop();
				return true;
			}

			break;
			
		case Instruction.SQRT:
			if (codeParts.get(codeParts.size() - 2) == Instruction.PUSH) {
				op1 = dataParts.pop();
				dataParts.push(Math.sqrt(op1));
				codeParts.pop();
				return true;
			}

			break;
			
		case Instruction.CEIL:
			if (codeParts.get(codeParts.size() - 2) == Instruction.PUSH) {
				op1 = dataParts.pop();
				dataParts.push(Math.ceil(op1));
				codeParts.pop();
				return true;
			}

			break;
			
		case Instruction.FLOOR:
			if (codeParts.get(codeParts.size() - 2) == Instruction.PUSH) {
				op1 = dataParts.pop();
				dataParts.push(Math.floor(op1));
				codeParts.pop();
				return true;
			}

			break;
			
		case Instruction.ABS:
			if (codeParts.get(codeParts.size() - 2) == Instruction.PUSH) {
				op1 = dataParts.pop();
				dataParts.push(Math.abs(op1));
				codeParts.pop();
				return true;
			}

			break;
			
		case Instruction.MAX:
			if (codeParts.get(codeParts.size() - 2) == Instruction.PUSH &&
					codeParts.get(codeParts.size() - 3) == Instruction.PUSH) {
				op2 = dataParts.pop();
				op1 = dataParts.pop();
				dataParts.push(Math.max(op1, op2));
				codeParts.pop();
				codeParts.pop();
				return true;
			}

			break;
			
		case Instruction.MIN:
			if (codeParts.get(codeParts.size() - 2) == Instruction.PUSH &&
					codeParts.get(codeParts.size() - 3) == Instruction.PUSH) {
				op2 = dataParts.pop();
				op1 = dataParts.pop();
				dataParts.push(Math.min(op1, op2));
				codeParts.pop();
				codeParts.pop();
				return true;
			}

			break;
			
		case Instruction.SINH:
			if (codeParts.get(codeParts.size() - 2) == Instruction.PUSH) {
				op1 = dataParts.pop();
				dataParts.push(Math.sinh(op1));
				codeParts.pop();
				return true;
			}
			
			break;
			
		case Instruction.COSH:
			if (codeParts.get(codeParts.size() - 2) == Instruction.PUSH) {
				op1 = dataParts.pop();
				dataParts.push(Math.cosh(op1));
				codeParts.pop();
				return true;
			}
			
			break;
			
		case Instruction.TANH:
			if (codeParts.get(codeParts.size() - 2) == Instruction.PUSH) {
				op1 = dataParts.pop();
				dataParts.push(Math.tanh(op1));
				codeParts.pop();
				return true;
			}
			
			break;

		// PUSH, RSLV and RND land here. An RSLV value exists only at evaluate time, and RND must
		// give a new value on each call, so neither is ever folded.
		default:
			return false;
		}
		
		return false;
	}

	/**
	 * Gets the maximum stack size required by the formula evaluation.
	 * 
	 * @param code
	 *            stack
	 * @return maximum stack size
	 */
	private static int getRuntimeStackSize(int[] code) {
		// Counts only the instructions that change the depth. PUSH, RSLV and RND add one, binary
		// operators remove one, and one-argument functions leave it as is. For a + 2 * b (RSLV
		// PUSH RSLV MULT PLUS) the depth goes 1, 2, 3, 2, 1, so the result is 3.
		int max = 0;
		int current = 0;

		for (int instruction : code)
			switch (instruction) {
			case Instruction.PUSH:
			case Instruction.RSLV:
			case Instruction.RND:
				current++;
				max = Math.max(max, current);
				break;

			case Instruction.PLUS:
			case Instruction.MINUS:
			case Instruction.MULT:
			case Instruction.DIV:
			case Instruction.MOD:
			case Instruction.POW:
				current--;
				break;
			}

		return max;
	}

	/**
	 * Get function (or formula) name.
	 * 
	 * @return function name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get function argument list.
	 * 
	 * @return function argument list
	 */
	public String[] getArguments() {
		// Returns a copy, so callers cannot reorder the names whose order evaluate relies on.
		return arguments.clone();
	}

	/**
	 * Formula compiler.
	 * 
	 * @param source
	 *            formula source code
	 * @return a Formula instance
	 * @throws ParseException
	 *             if a syntax error is found
	 */
	public static Formula compile(String source)
			throws ParseException {
		return compile(source, false);
	}
	
	/**
	 * Formula compiler with optimization.
	 * 
	 * @param source
	 *            formula source code
	 * @param useOptimization
	 *            whether the compiled formula is optimized
	 * @return a Formula instance
	 * @throws ParseException
	 *             if a syntax error is found
	 */
	public static Formula compile(String source, boolean useOptimization)
			throws ParseException {
		// optimize() rewrites code and data, so it runs before the instance is returned. After
		// that, nothing writes those fields again.
		Formula formula = new FormulaParser(source).parse();
		
		if (useOptimization)
			formula.optimize();
		
		return formula;
	}
	
}
