/*
 * Tests a lenient JSON parser through its parse method and its main entry point. Each test feeds
 * text to one shared parser and compares the result with expected maps, lists, strings and
 * numbers, or compares the JsonParseException message. errorOf turns a parse that should fail into
 * that message, so tests can match both the text and the line and column suffix.
 */
package org.garvoro.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class JsonParserTest {

    private final JsonParser parser = new JsonParser();

    /**
     * Returns the message of the expected failure; if parsing succeeds, fail throws, so the
     * trailing null is never returned.
     */
    private String errorOf( String json ) {
        try {
            parser.parse(json);
        } catch( JsonParseException e ) {
            return e.getMessage();
        }
        fail("No JsonParseException for: " + json);
        return null;
    }

    @Test
    public void mainPrintsResultAndFormattedForm() throws Exception {
        // The real streams are saved and restored in finally, so later tests still use the console
        // even if main throws.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream("{a: [1, 2]}".getBytes("UTF-8")));
            System.setOut(new PrintStream(captured, true, "UTF-8"));
            JsonParser.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        // The expected text shows main printing the map's toString after "Result:", then an
        // indented form with four spaces per nesting level.
        assertEquals("Result:{a=[1, 2]}\nFormatted:\n{\n    \"a\" : [\n        1,\n        2\n    ]\n}",
                     captured.toString("UTF-8"));
    }

    @Test
    public void parsesLenientDocument() {
        Map<String,Object> nested = new HashMap<String,Object>();
        nested.put("ok", Boolean.TRUE);
        Map<String,Object> expected = new HashMap<String,Object>();
        expected.put("name", "John Smith");
        expected.put("age", 42);
        expected.put("tags", Arrays.asList("a", "b"));
        expected.put("nested", nested);
        assertEquals(expected, parser.parse(
            "{name: John Smith, 'age' = 42; \"tags\" => ['a', b,],\n nested: {ok: TRUE,},}"));
        // Parentheses delimit a list like brackets do.
        assertEquals(Collections.singletonMap("k", Arrays.asList("a", 2)), parser.parse("{k: (a, 2 )}"));
    }

    @Test
    public void malformedInputNamesLineAndColumn() {
        assertEquals("Encountered invalid key/value separator:- at line 2, column 7",
                     errorOf("{\n \"a\" - 1}"));
    }

    @Test
    public void reducesNumbers() {
        // A 1 followed by 400 zeros exceeds the double range, so only a BigDecimal can hold it
        // exactly.
        String beyondDouble = "1" + String.join("", Collections.nCopies(400, "0")) + ".5";
        // Each number comes back as the smallest fitting type: Integer, then Long, Double for
        // fractions, and BigDecimal past long or double range.
        assertEquals(7, parser.parse("7"));
        assertEquals(3000000000L, parser.parse("3000000000"));
        assertEquals(1.5, parser.parse("1.50"));
        assertEquals(new BigDecimal("99999999999999999999"), parser.parse("99999999999999999999"));
        assertEquals(new BigDecimal(beyondDouble), parser.parse(beyondDouble));
        // A sign applies to hex, and a leading zero reads as octal, so 010 is 8.
        assertEquals(-31, parser.parse("-0x1F"));
        assertEquals(8, parser.parse("010"));
        assertEquals(100, parser.parse("1E2"));
    }

    @Test
    public void unescapesStrings() {
        assertEquals("\"'\\/\b\f\n\r\t", parser.parse("\"\\\"\\'\\\\\\/\\b\\f\\n\\r\\t\""));
        // Inside single quotes, a double quote needs no escape.
        assertEquals("it\"s", parser.parse("'it\"s'"));
        assertTrue(errorOf("\"\\q\"").startsWith("Invalid escape character:q"));
        assertEquals("caf\u00e9 AB", parser.parse("\"caf\\u00e9 \\u0041B\""));
        assertTrue(errorOf("\"\\u00g9\"").startsWith("Invalid unicode escape"));
    }

    @Test
    public void rejectsMalformedStructures() {
        // A raw newline inside quotes ends the string as unterminated.
        assertTrue(errorOf("\"a\nb\"").startsWith("Unterminated string"));
        assertTrue(errorOf("{1: 2}").startsWith("Encountered non-string value for key:1"));
        assertTrue(errorOf("[1,)").startsWith("Mismatched terminator ')', expected:']'"));
        assertTrue(errorOf("[\"a\" \"b\"]").startsWith("Missing ',' or ']' at:\""));
        assertTrue(errorOf("{a: \"b\" c: d}").startsWith("Missing ',' or '}' at:c"));
    }

    @Test
    public void endOfInputIsMissingValueAndLineEndsCountOnce() {
        assertEquals("Missing value at line 1, column 1", errorOf(""));
        assertTrue(errorOf("   ").startsWith("Missing value"));
        assertTrue(errorOf("[1\n2]").endsWith("at line 2, column 2"));
    }
}
