/*
 * Renders nested maps and lists as indented JSON-style text. printValue dispatches on type,
 * recursing through printObject and printList with an indent that grows by four spaces per level.
 * Leaves and keys go to printString.
 */
package org.garvoro.json;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  Prints structures in JSon format.
 */
public class JsonPrinter {
    
    public JsonPrinter() {
    }

    /**
     * A writer that is not a PrintWriter is wrapped. The finally flush pushes out whatever was
     * printed, even if printing throws.
     */
    public void write( Object object, Writer writer ) {
        PrintWriter out;
        if( writer instanceof PrintWriter )
            out = (PrintWriter)writer;
        else
            out = new PrintWriter(writer);
        try {
            printValue( "", object, out );
        } finally {
            out.flush();
        }
    }

    protected void printValue( String indent, Object value, PrintWriter out ) {
        if( value instanceof Map ) {
            printObject( indent, (Map)value, out );
        } else if( value instanceof List ) {
            printList( indent, (List)value, out );
        } else {
            printString( value, out );
        }        
    }

    protected void printObject( String indent, Map object, PrintWriter out ) {
        out.println( "{" );
        // Entries print in the map's own iteration order, which a HashMap does not fix.
        for( Iterator i = object.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry)i.next();
            out.print( indent + "    " );
            printString( e.getKey(), out );
            out.print( " : " );
            printValue( indent + "    ", e.getValue(), out );
            // Commas go only between entries. An empty map prints "{", a line break, a blank line,
            // then "}".
            if( i.hasNext() )
                out.println(",");
        }
        out.println();
        out.print( indent + "}" );
    }    

    protected void printList( String indent, List list, PrintWriter out ) {
        out.println( "[" );
        for( Iterator i = list.iterator(); i.hasNext(); ) {
            out.print( indent + "    " );
            printValue( indent + "    ", i.next(), out );
            if( i.hasNext() )
                out.println(",");
        }
        out.println();
        out.print( indent + "]" );
    }

    /**
     *  Prints the string representing a key or a leaf value.
     */    
    protected void printString( Object object, PrintWriter out ) {
        // Keys pass through here too, so an Integer key prints unquoted.
        if( object instanceof Number || object instanceof Boolean || object == null ) {
            out.print( object );
        } else {
            // Everything is a string for us
            out.print( '"' );
            out.print( object );
            out.print( '"' );
        }
    }
}
