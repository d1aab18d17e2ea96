package org.garvoro.json;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  Parser for JSON that allows for variances
 *  from the spec.
 */
public class JsonParser {

    private static final boolean debug = false;

    public JsonParser() {
    }
        
    public Object parse( Reader in ) throws IOException {
        return parseValue( new CharStream(in) );
    } 

    public Object parse( String json ) {
        try { 
            return parse(new StringReader(json));
        } catch( IOException e ) {
            throw new RuntimeException( "Unexpected IO exception reading from string." );
        }
    }
 
    protected boolean isWhitespace( int c ) {
        // Every control character counts as whitespace, including the end of input as -1, so
        // callers must check for -1 themselves.
        return c <= ' ';
    }

    /**
     *  Tests to see if the character represents a valid break
     *  for a JSON value and is not considered part of a "naked"
     *  string value (as allowed by the parse).  Note: this method
     *  is not used within a string.
     */
    protected boolean isValueBreak( int c ) {
        // Any control character, or any character that opens or closes a structure, separates
        // pairs, starts a string or a comment marker, ends an unquoted value. Spaces are kept, so
        // an unquoted value may hold inner spaces and is trimmed later.
        return c < ' ' || ",:]})/\\\"[{(;=#".indexOf(c) >= 0;
    }
                
    protected int nextNonWhitespace( CharStream in ) throws IOException {
        int c;
        while( (c = in.read()) >= 0 ) {
            if( !isWhitespace(c) )
                return c;
        }
        return -1;
    } 
        
    protected Object parseValue( CharStream in ) throws IOException {
        int  c = nextNonWhitespace(in);
        switch( c ) {
            case'{':
                return parseObject(in);
            case'[':
                return parseArray(in, ']');
            case'(':
                return parseArray(in, ')');
            case'\"':
            case '\'':
                return parseString(in, c);
        }
        
        // Whatever was read goes back, so the unquoted-value loop below sees it again. At end of
        // input this collects nothing and reports a missing value.
        in.pushBack(c);
        StringBuilder sb = new StringBuilder();
        while( (c = in.read()) >= 0 ) {
            if( isValueBreak(c) ) {
                in.pushBack(c);
                break;
            }
            sb.append( (char)c );
        }

        // Trimming drops trailing spaces kept by the break test, for example "abc  " before a
        // comma becomes "abc".
        String s = sb.toString().trim();
        if( s.length() != 0 )
            return toValue(s);
            
        throw createParseException("Missing value", in);
    } 

    protected char unescape( int c, CharStream in ) throws IOException {
        switch( c ) {
            case '\"':
            case '\'':
            case '\\':                
            case '/':
                return (char)c;
            case 'b':
                return '\b';
            case 'f':
                return '\f';
            case 'n':
                return '\n';
            case 'r':
                return '\r';
            case 't':
                return '\t';
            case 'u':
                // The four hex digits after the u give the character code.
                int u = 0;
                for( int i = 0; i < 4; i++ ) {
                    int d = Character.digit(in.read(), 16);
                    if( d < 0 )
                        throw createParseException("Invalid unicode escape", in);
                    u = u * 16 + d;
                }
                return (char)u;
        }
        throw createParseException("Invalid escape character:" + (char)c, in);
    }
    
    protected String parseString( CharStream in, int end ) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;        
        // The end quote is the one that opened the string, so a single-quoted string may hold an
        // unescaped double quote and the other way round. Running out of input returns what was
        // read so far.
        while( (c = in.read()) >= 0 && c != end ) {
            switch( c ) {
                case '\\':
                    // Unescape
                    sb.append( unescape(in.read(), in) );
                    continue;
                // A raw zero, carriage return or newline inside quotes is rejected. Read passes
                // zero through without moving the column.
                case 0:
                case '\r':
                case '\n':
                    throw createParseException("Unterminated string", in);
                default:
                    break;
            }
            sb.append( (char)c );
        }
        return sb.toString();
    }
        
    protected Map<String,Object> parseObject( CharStream in ) throws IOException {
 
        Map<String,Object> result = new HashMap<String,Object>();
 
        // Loop until we hit the closing '}'
        while(true) {

            // Move forward before checking for the end
            // so that we hork if the next token is a
            // bad token.
            int  c = nextNonWhitespace(in);
            if( c == '}' ) {
                // That's the end.
                break;
            }
            
            // Else we put back whatever we just read
            // and parse a full value.
            in.pushBack(c);
        
            // Keys go through the full value parser, so unquoted keys are allowed, but a key that
            // reads as a number, boolean or null is rejected.
            Object o = parseValue(in);
            if( !(o instanceof String) ) {
                throw createParseException("Encountered non-string value for key:" + o, in);
            }
            String key = (String)o;
 
            // Now make sure there is a key separator
            parseKeySeparator(in);                    
 
            o = parseValue(in);
            // A repeated key replaces the earlier value. Entry order is not kept, since the map is
            // a hash map.
            result.put( key, o );

            // A comma (or a semicolon) is required before
            // another entry.
            c = nextNonWhitespace(in);
            if( c == '}' )
                break;
                            
            // A semicolon is accepted in place of a comma. A trailing separator right before the
            // closing brace is also accepted, because the loop top checks for the brace again.
            if( c != ',' && c != ';' ) {            
                throw createParseException("Missing ',' or '}' at:" + (char)c, in);
            }
        }            
        return result;
    }

    protected void parseKeySeparator( CharStream in ) throws IOException {
        int c = nextNonWhitespace(in);
        if( c == ':' )
            return;
        
        // For some amusement, we'll allow equals or equals
        // gt compounds... because it can happen.
        if( c == '=' ) {
            // Both "=" and "=>" separate key and value. Any character other than '>' is pushed
            // back for the value parser.
            c = in.read();

            // Push back anything that isn't a > sign.
            if( c != '>' ) {
                in.pushBack(c);
            }
            return;        
        }           
        
        throw createParseException("Encountered invalid key/value separator:" + (char)c, in);
    }
    
    protected List<Object> parseArray( CharStream in, int end ) throws IOException {
        List<Object> result = new ArrayList<Object>();
            
        while(true) {            
            
            int  c = nextNonWhitespace(in);
            if( c == end ) {
                // That's the end
                break;
            }
 
            // If it was the other terminator then
            // we are mismatched
            if( c == ']' || c == ')' ) {
                throw createParseException("Mismatched terminator '" + (char)c + "', expected:'" + (char)end + "'", in);
            }
 
            // Push the character back
            in.pushBack(c);
 
            // Parse a value
            Object o = parseValue(in);
            result.add(o);
 
            // A comma (or a semicolon) is required before
            // another entry.
            c = nextNonWhitespace(in);
            if( c == end ) 
                break;
                            
            if( c != ',' && c != ';' ) {                
                throw createParseException("Missing ',' or '" + (char)end + "' at:" + (char)c, in);                
            }
        }
        return result;
    }

    /**
     *  Reduce our values into Double, Integer, Long, or BigDecimal when appropriate.
     */
    protected Number reduce( BigDecimal bd ) {
        // A positive scale means digits after the point, as in "1.50", which becomes a double. A
        // value that overflows to infinity stays a BigDecimal.
        if( bd.scale() > 0 ) {
            // It's a double of some kind
            double d = bd.doubleValue();
            if( d == Double.NEGATIVE_INFINITY 
                || d == Double.POSITIVE_INFINITY )
                return bd;
            return d;
        }
     
        try {
            // Whole numbers become int when they fit, otherwise long. Anything past long range, or
            // "1E2" with its negative scale, is tried exactly and falls back to BigDecimal when
            // that fails.
            long l = bd.longValueExact();
            if( l > Integer.MAX_VALUE || l < Integer.MIN_VALUE )
                return l;
            return (int)l;
        } catch( ArithmeticException e ) {
            return bd;
        }
    }
             
    protected Object toValue( String s ) {
        // Looks like a value
        if( "true".equalsIgnoreCase(s) ) {
            return Boolean.TRUE;
        } else if( "false".equalsIgnoreCase(s) ) {
            return Boolean.FALSE;
        } else if( "null".equalsIgnoreCase(s) ) {
            return null;
        }
        
        // See if it's a number
        boolean negative = false;
        String sub = s;
        // The sign is removed only for the hex and octal checks. The decimal parse below uses the
        // full string.
        if( s.charAt(0) == '-' ) {
            negative = true;
            sub = s.substring(1);
        } else if( s.charAt(0) == '+' ) {
            sub = s.substring(1);
        }
        
        try {
            if( sub.length() > 2 && (sub.startsWith("0x") || sub.startsWith("0X")) ) {
                sub = sub.substring(2);
                // For example "-0x1F" gives -31. Bad digits, or digits beyond int range, make
                // the value a string.
                return Integer.parseInt(sub, 16) * (negative? -1 : 1);
            } 
        
            // Octal, but not decimals like 0.5. A digit that is not octal, as in "08540", makes
            // the value a string.
            if( sub.length() > 1 && sub.startsWith("0") && sub.indexOf('.') < 0 ) {
                sub = sub.substring(1);
                return Integer.parseInt(sub, 8) * (negative? -1 : 1);
            } 
                                    
            BigDecimal bd = new BigDecimal(s);  
            return reduce(bd);
        } catch( NumberFormatException e ) {
            // Anything that is not a number is returned as an unquoted string, for example "hello
            // world".
            return s;
        }        
    }            
            
    /**
     *  Builds an appropriate exception for the cursor position
     *  in the stream.
     */
    protected JsonParseException createParseException( String message, CharStream in ) {
        return new JsonParseException(message, in.line, in.column);
    }
    
    /**
     *  Provides a character stream of pushback characters while
     *  remembering the position of the cursor for better error
     *  reporting.
     */
    protected class CharStream {
                
        private PushbackReader in;
        private int column = 1;
        private int line = 1;
         
        public CharStream( Reader in ) {            
            if( in instanceof PushbackReader )
                this.in = (PushbackReader)in;
            else
                this.in = new PushbackReader(in);
        }
            
        public void pushBack( int c ) throws IOException {            
            // End of input is not pushed back, so it is read again as end of input.
            if( c < 0 )
                return;
            in.unread(c);
            // A newline takes its line back off the count, since read counts it again. The
            // column goes back one.
            if( c == '\n' )
                line--;
            column--;
        }
         
        public int read() throws IOException {
            int c = in.read();
            // End of input and zero return without moving the position.
            if( c <= 0 )
                return c;
            if( c == '\n' ) {
                line++; 
                column = 1;
            } else {
                column++;
            }
            return c;
        }
    }
     
    public static void main( String[] args ) throws Exception {
        JsonParser parser = new JsonParser();
        Object o = parser.parse(new InputStreamReader(System.in));
        System.out.println("Result:" + o);
        System.out.println("Formatted:");
     
        JsonPrinter p = new JsonPrinter();
        // The writer is flushed by write, and System.out is never closed.
        p.write(o, new PrintWriter(System.out));
    }
}
