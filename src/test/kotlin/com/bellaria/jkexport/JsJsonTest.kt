/*
 * Writes values through JsJson in compact and indented form, parses them back, checks string
 * escaping and number text, and checks the file names safeName makes.
 */
package com.bellaria.jkexport

import org.junit.Assert.assertEquals
import org.junit.Test

/** The JSON writer and reader the saved files go through, and the file names. */
class JsJsonTest {
    /**
     * A null indent gives the compact form. An empty string still breaks lines, with two-space
     * steps, as the expected text shows.
     */
    private fun write(x: Any?, indent: String?) = buildString { JsJson.write(this, x, indent) }

    @Test
    fun writesCompactAndPrettyForms() {
        val value = linkedMapOf("a" to listOf(1, 2.5, null), "b" to emptyMap<String, Any>(), "c" to emptyList<Any>(), "d" to true)
        assertEquals("""{"a":[1,2.5,null],"b":{},"c":[],"d":true}""", write(value, null))
        assertEquals("{\n  \"a\": [\n    1,\n    2.5,\n    null\n  ],\n  \"b\": {},\n  \"c\": [],\n  \"d\": true\n}", write(value, ""))
        // Parsing yields every number as a Double, so the list numbers are converted before the
        // maps are compared.
        assertEquals(value.mapValues { (_, v) -> if (v is List<*>) v.map { (it as? Number)?.toDouble() } else v }, JsJson.parse(write(value, "")))
    }

    @Test
    fun escapesTextAndFormatsNumbers() {
        // Quote, backslash, newline and U+0001 are escaped. A valid surrogate pair passes through,
        // and a lone high surrogate becomes a lowercase escape.
        assertEquals("\"q\\\"b\\\\n\\n\\u0001 \uD83D\uDE00 \\ud800\"", write("q\"b\\n\n\u0001 \uD83D\uDE00 \uD800", null))
        // -0.0 prints as 0, 1e20 and 1e21 print as whole digits, and NaN prints as null.
        assertEquals(listOf("0", "100000000000000000000", "0.1", "-3", "null", "1000000000000000000000"),
            listOf(-0.0, 1e20, 0.1, -3.0, Double.NaN, 1e21).map { JsJson.number(it) })
        assertEquals("true", JsJson.parse("\"true\"").toString())
        // A whole double loses its .0.
        assertEquals(listOf("12", "x"), listOf(JsJson.str(12.0), JsJson.str("x")))
    }

    @Test
    fun safeFileNames() {
        // Each run of forbidden characters becomes one space. Input left with nothing usable falls
        // back to "menu".
        assertEquals("A B c", ExportViewModel.safeName("A/B:*c"))
        assertEquals("menu", ExportViewModel.safeName(" <>| "))
    }
}
