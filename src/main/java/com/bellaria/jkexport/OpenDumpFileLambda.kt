@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.bellaria.jkexport

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

// Several coroutine bodies share this class; `$classId` selects which one runs.
class OpenDumpFileLambda(val `$classId`: Int, val `$text`: Any?) : suspend (CoroutineScope) -> Any? {

	override suspend fun invoke(scope: CoroutineScope): Any? {
		when (`$classId`) {
			0 -> {
				// A dump is a JSON object; every array value is a table whose rows are kept as maps.
				val text = `$text` as String
				val obj = JsJson.fromElement(Json.decodeFromString(JsonElement.serializer(), text))
				val fields = obj as? Map<*, *> ?: error("Not a dump file (expected a JSON object)")
				val db = LinkedHashMap<String, List<Map<String, Any?>>>()
				for ((k, v) in fields) {
					if (v is List<*>) {
						// Fields that are not arrays are dropped; rows that are not objects become
						// empty maps, so the row count is kept.
						@Suppress("UNCHECKED_CAST")
						db[k.toString()] = v.map { row -> row as? Map<String, Any?> ?: emptyMap() }
					}
				}

				// Only the first missing section, in this order, is reported.
				val missing = listOf("categories", "items", "groups", "modifiers").firstOrNull { it !in db }
				if (missing != null) {
					error("Not a JK POS dump file (\"$missing\" is missing)")
				}

				// Missing metadata becomes an empty string; non-string values keep their toString
				// form.
				return JkDump(
					database = fields["database"]?.toString() ?: "",
					dumpedAt = fields["dumpedAt"]?.toString() ?: "",
					serverVersion = fields["serverVersion"]?.toString() ?: "",
					tables = db,
				)
			}
		}
		return null
	}
}
