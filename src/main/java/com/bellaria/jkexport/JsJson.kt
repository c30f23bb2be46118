/*
 * Converts JSON text to plain Kotlin values and writes such values back out as JSON in a
 * JavaScript-like form. parse passes the kotlinx tree to fromElement, which yields null, mutable
 * maps, lists, strings, booleans and doubles. write walks the same kinds of value recursively,
 * sending strings and keys through quote and every number through number, which str also uses. The
 * object keeps no state.
 */
package com.bellaria.jkexport

import java.math.BigDecimal
import java.math.BigInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** Minimalny JSON encoder/decoder. */
object JsJson {
    /**
     * Objects become mutable maps whose values are converted recursively, arrays become lists, and
     * JSON null becomes Kotlin null.
     */
    fun fromElement(el: JsonElement): Any? = when (el) {
        is JsonNull -> null
        is JsonObject -> el.mapValues { fromElement(it.value) }.toMutableMap()
        is JsonArray  -> el.map { fromElement(it) }
        is JsonPrimitive -> when {
            el.isString -> el.content
            // Any unquoted primitive that is not true or false is read as a number, so every JSON
            // number comes back as a Double: 42 becomes 42.0.
            el.booleanOrNull != null -> el.booleanOrNull
            else -> el.content.toDouble()
        }
    }

    /** Parses JSON [text] into the same values [fromElement] gives. */
    fun parse(text: String): Any? = fromElement(Json.parseToJsonElement(text))

    /** A value as JavaScript's String() writes it: numbers in [number]'s form. */
    fun str(v: Any?): String = if (v is Number) number(v.toDouble()) else v.toString()

    /**
     * Serialize [x] into [out]. When [indent] is non-null we emit human-friendly
     * pretty output (one entry per line, two-space indentation, ": " after keys).
     */
    fun write(out: StringBuilder, x: Any?, indent: String?) {
        // Anything that is not null, a string, boolean, number, map or list is written as the
        // quoted text of its toString(). Map keys are quoted the same way.
        when (x) {
            null -> out.append("null")
            is String -> quote(out, x)
            is Boolean -> out.append(x)
            is Number -> out.append(number(x.toDouble()))
            is Map<*, *> -> {
                // Empty containers print as {} even in pretty mode, with no line break inside.
                if (x.isEmpty()) { out.append("{}"); return }
                // A null indent means compact output and stays null at every depth. Otherwise each
                // level adds two spaces, so with indent "" the map a→[1] prints "a" two spaces in,
                // 1 four spaces in, and the closing ] two spaces in.
                val nextIndent = indent?.let { it + "  " }
                out.append('{')
                var first = true
                for ((k, v) in x) {
                    if (!first) out.append(',')
                    if (nextIndent != null) { out.append('\n'); out.append(nextIndent) }
                    quote(out, k.toString())
                    out.append(if (nextIndent != null) ": " else ":")
                    write(out, v, nextIndent)
                    first = false
                }
                if (indent != null) { out.append('\n'); out.append(indent) }
                out.append('}')
            }
            is List<*> -> {
                if (x.isEmpty()) { out.append("[]"); return }
                val nextIndent = indent?.let { it + "  " }
                out.append('[')
                for ((i, v) in x.withIndex()) {
                    if (i > 0) out.append(',')
                    if (nextIndent != null) { out.append('\n'); out.append(nextIndent) }
                    write(out, v, nextIndent)
                }
                if (indent != null) { out.append('\n'); out.append(indent) }
                out.append(']')
            }
            else -> quote(out, x.toString())
        }
    }

    fun quote(out: StringBuilder, s: String) {
        out.append('"')
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                c == '"' -> out.append("\\\"")
                c == '\\' -> out.append("\\\\")
                c == '\b' -> out.append("\\b")
                c == '\u000C' -> out.append("\\f")
                c == '\n' -> out.append("\\n")
                c == '\r' -> out.append("\\r")
                c == '\t' -> out.append("\\t")
                c < ' ' -> out.append("\\u").append("%04x".format(c.code))
                c.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate() -> {
                    // Valid surrogate pair → emit raw UTF-16 pair.
                    out.append(c).append(s[i + 1])
                    // Both halves have been written, so skip past them here instead of taking the
                    // shared i++ at the end of the loop.
                    i += 2
                    continue
                }
                c in '\uD800'..'\uDFFF' -> {
                    // Lone surrogate — escape so the document stays valid.
                    out.append("\\u").append("%04x".format(c.code))
                }
                else -> out.append(c)
            }
            i++
        }
        out.append('"')
    }

    /**
     * Format a Double for JSON — short form without trailing zeros,
     * integer-like values printed without a fractional part, NaN and
     * infinities as null.
     */
    fun number(d: Double): String {
        if (d.isNaN() || d.isInfinite()) return "null"
        // This also covers -0.0, which prints as 0.
        if (d == 0.0) return "0"
        // Whole numbers under 1e21 in magnitude print exactly, with no exponent or fraction: 1e20
        // gives 100000000000000000000 and 3.0 gives 3.
        if (d == Math.rint(d) && kotlin.math.abs(d) < 1e21) {
            return BigDecimal(d).toPlainString()
        }
        // Other values start from Double's shortest decimal text. Stripping zeros and printing
        // plainly turns 1.0E-7 into 0.0000001.
        return BigDecimal.valueOf(d).let {
            if (it.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else it.stripTrailingZeros()
        }.toPlainString()
    }
}
