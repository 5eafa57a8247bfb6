/*
 * Steps a Tokenizer with hasNext and token, reading getTokenType after each token, and checks both
 * how the text is split and how each piece is classified.
 */
package ru.soldetra;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TokenizerTest {

    @Test
    public void splitsTokensWithTheirTypes() throws LexicalError {
        // Numbers may start or end with a point (".5", "2."), and most tokens here have no spaces
        // between them.
        Tokenizer tokenizer = new Tokenizer("x1 = .5*(y-2.)");
        List<String> tokens = new ArrayList<String>();
        List<Integer> types = new ArrayList<Integer>();
        while (tokenizer.hasNext()) {
            tokens.add(tokenizer.token());
            types.add(tokenizer.getTokenType());
        }
        assertEquals(java.util.Arrays.asList("x1", "=", ".5", "*", "(", "y", "-", "2.", ")"), tokens);
        int i = Tokenizer.IDENTIFIER, n = Tokenizer.NUMBER, o = Tokenizer.OPERATOR, s = Tokenizer.SEPARATOR;
        assertEquals(java.util.Arrays.asList(i, o, n, o, s, i, o, n, s), types);
    }

    @Test
    public void numbersSplitAtASecondPoint() throws LexicalError {
        // A second point ends a number, so "1.2.3" yields "1.2" then ".3".
        Tokenizer tokenizer = new Tokenizer("1.2.3 12.25");
        assertEquals("1.2", tokenizer.token());
        assertEquals(".3", tokenizer.token());
        assertEquals("12.25", tokenizer.token());
    }
}
