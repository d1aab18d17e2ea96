/*
 * Writes a nested map through JsonPrinter into a StringWriter and compares the exact text.
 * LinkedHashMap fixes the key order, and the expected output shows four-space indents, " : "
 * between key and value, and null and true as JSON literals.
 */
package org.garvoro.json;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class JsonPrinterTest {

    @Test
    public void writesIndentedJson() {
        Map<String,Object> inner = new LinkedHashMap<String,Object>();
        inner.put("ok", Boolean.TRUE);
        Map<String,Object> root = new LinkedHashMap<String,Object>();
        root.put("name", "Ann");
        root.put("list", Arrays.asList(1, null, inner));
        StringWriter writer = new StringWriter();
        new JsonPrinter().write(root, writer);
        assertEquals("{\n    \"name\" : \"Ann\",\n    \"list\" : [\n        1,\n        null,\n"
                     + "        {\n            \"ok\" : true\n        }\n    ]\n}", writer.toString());
    }
}
