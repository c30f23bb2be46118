/*
 * Holds the export screen's fields as Compose state and turns a JK POS menu dump, read from a
 * database or from a file, into a nested map in the "ocpos.menu-import" layout, then validates it.
 * extract and openDumpFile both go through run, which allows one job at a time, shows its label in
 * busy and turns any failure into error text. Each job stores the dump and a source label, then
 * calls convert. convert builds categories, items and shared modifier groups keyed by signature,
 * names and slugs the groups, and writes result and validation. Connection fields other than the
 * password are kept in the "connection" preferences.
 */
package com.bellaria.jkexport

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.icu.text.Collator
import android.icu.util.ULocale
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.sql.SQLException
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The connection fields the model holds, as one read of the database takes them. */
data class DbConfig(val server: String, val port: Int, val database: String, val user: String, val password: String)

class ExportViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Private preferences file; the fields below start from the values saved here, with fixed
     * defaults for port and database.
     */
    val prefs: SharedPreferences = application.getSharedPreferences("connection", Context.MODE_PRIVATE)

    var server by mutableStateOf(prefs.getString("server", "") ?: "")
    /**
     * Port is kept as text; exportFromServer parses it with toInt, so non-numeric text throws
     * inside run and ends up in error.
     */
    var port by mutableStateOf(prefs.getString("port", "1433") ?: "1433")
    var database by mutableStateOf(prefs.getString("database", "JKRTDB") ?: "JKRTDB")
    var user by mutableStateOf(prefs.getString("user", "") ?: "")
    /**
     * The password always starts empty, because rememberFields never stores it.
     */
    var password by mutableStateOf("")
    var menuName by mutableStateOf(prefs.getString("menuName", "") ?: "")
    /**
     * Non-null while a job runs; its text is the progress label, and run refuses to start another
     * job until it is cleared.
     */
    var busy by mutableStateOf<String?>(null)
    var error by mutableStateOf<String?>(null)
    /**
     * Kept after a read so that reconvert can rebuild the menu without reading the source again.
     */
    var dump by mutableStateOf<JkDump?>(null)
    var dumpSource by mutableStateOf("")
    var result by mutableStateOf<JkMenuConverter.Result?>(null)
    var validation by mutableStateOf<MenuFileValidator.Result?>(null)
    var message by mutableStateOf<String?>(null)

    /**
     * A blank or whitespace-only name falls back to "JK POS Menu".
     */
    val effectiveMenuName: String
        get() = menuName.trim().ifEmpty { "JK POS Menu" }

    /**
     * The other fields are trimmed before saving, but menuName is stored as typed;
     * effectiveMenuName trims it when it is used.
     */
    fun rememberFields() {
        prefs.edit()
            .putString("server", server.trim())
            .putString("port", port.trim())
            .putString("database", database.trim())
            .putString("user", user.trim())
            .putString("menuName", menuName)
            .apply()
    }

    /** Runs [block] in the background unless another job is already running. */
    fun run(label: String, block: suspend CoroutineScope.() -> Unit) {
        // A second call while a job is running is dropped silently, not queued.
        if (busy != null) return
        busy = label
        // Clears the previous job's error and message so they don't show beside the new job.
        error = null
        message = null
        viewModelScope.launch {
            try {
                block()
            } catch (e: Throwable) {
                // Any Throwable from block becomes the error text through explain instead of
                // leaving the coroutine.
                error = explain(e)
            } finally {
                // busy is cleared on success or failure, so the next run can start.
                busy = null
            }
        }
    }

    /** Remembers the fields, then reads the menu from the database. */
    fun extract() {
        // The fields are saved before the job starts, so they are kept even if the connection then
        // fails.
        rememberFields()
        run("Connecting…") { exportFromServer() }
    }

    /** Reads the dump over jTDS off the main thread, showing its progress in [busy], then converts it. */
    suspend fun exportFromServer() {
        // Only the port is trimmed here; server and database are passed as typed and trimmed only
        // for the source label below.
        val cfg = DbConfig(server, port.trim().toInt(), database, user, password)
        // The callback overwrites busy, so the reader's progress messages replace the
        // "Connecting…" label while the job runs.
        val reader = ExportViewModelWriteLambda(2, cfg, { msg: String -> busy = msg }, this)
        // A result that is not a JkDump fails this cast, and run reports the exception.
        val read = withContext(Dispatchers.IO) { reader(this) } as JkDump
        dump = read
        // For example, server " host", port 1433 and database "JKRTDB" give the label
        // "host:1433/JKRTDB".
        dumpSource = "${cfg.server.trim()}:${cfg.port}/${cfg.database.trim()}"
        // convert runs after withContext returns, back on the context the job was launched on, not
        // on the IO dispatcher.
        convert(read)
    }

    /** Reads and parses a dump file off the main thread, then converts it. */
    fun openDumpFile(uri: Uri) = run("Reading file…") {
        val read = withContext(Dispatchers.IO) {
            OpenDumpFileLambda(0, ExportViewModelExtractLambda(3, this@ExportViewModel, uri)(this))(this)
        } as JkDump
        dump = read
        // Falls back to the whole URI text when the URI has no path segment.
        dumpSource = uri.lastPathSegment ?: uri.toString()
        convert(read)
    }

    /** Converts the dump already read again, with the menu name now typed. */
    fun reconvert() {
        // Does nothing if no dump has been read yet. It calls convert directly rather than through
        // run, so busy is not set.
        dump?.let { convert(it) }
    }

    /**
     * Walks active categories and items in byOrder order, turns each item's attached groups into
     * sizes or shared modifier variants, then names the variants and builds the final map.
     * Warnings and the count of unnamed items go into result.
     */
    fun convert(dump: JkDump) {
        // Pairs an item's output fields with the signatures of its groups; the signatures become
        // group keys only after naming is finished.
        class OutItem(val fields: MutableMap<String, Any?>, val groupSigs: List<JkMenuConverter.Sig>)

        // One shared variant per distinct group signature; each item that uses it is recorded as a user.
        fun register(
            variants: LinkedHashMap<JkMenuConverter.Sig, JkMenuConverter.Variant>,
            groupName: String,
            selection: JkMenuConverter.Selection,
            options: List<JkMenuConverter.Option>,
            itemName: String,
        ): JkMenuConverter.Sig {
            /**
             * The first field is always empty here, so the group name plays no part in the key,
             * and a null minCount counts as 0.
             */
            val sig = JkMenuConverter.Sig("", selection.selectType, selection.itemCount, selection.minCount ?: 0, ArrayList(options))
            /**
             * The first group with a given signature supplies the variant's name and settings;
             * later groups only add users.
             */
            val variant = variants.getOrPut(sig) {
                JkMenuConverter.Variant(
                    groupName, selection.selectType, selection.itemCount, selection.minCount, ArrayList(options),
                )
            }
            /**
             * Each item is listed once, in first-seen order; the number of users later decides
             * which variant keeps the plain name.
             */
            if (!variant.users.contains(itemName)) variant.users.add(itemName)
            return sig
        }

        val tables = dump.tables
        val menuTitle = effectiveMenuName
        // A blank database name in the dump falls back to "JKRTDB".
        val databaseName = dump.database.ifBlank { "JKRTDB" }
        // Today's date in UTC, written by LocalDate.toString as yyyy-MM-dd.
        val capturedAt = LocalDate.now(ZoneOffset.UTC).toString()
        // Root-locale collator, used only to sort the final group names.
        val collator = Collator.getInstance(ULocale.ROOT)
        val nameOrder = Comparator<String> { a, b -> collator.compare(a, b) }
        val byOrder = Comparator<Map<String, Any?>> { a, b -> JkMenuConverter.byOrder(a, b) }
        // Same ordering as byOrder, applied to modifier rows.
        val modifierOrder = Comparator<Map<String, Any?>> { a, b -> JkMenuConverter.byOrder(a, b) }

        val warnings = ArrayList<String>()
        val groupsById = HashMap<Any?, Map<String, Any?>>()
        for (group in tables["groups"] ?: emptyList()) {
            // A later row with the same id replaces an earlier one.
            groupsById[JkMenuConverter.key(group["UpchargeGroupIDN"])] = group
        }
        val modifiersByGroup = LinkedHashMap<Any?, MutableList<Map<String, Any?>>>()
        for (modifier in tables["modifiers"] ?: emptyList()) {
            // Inactive or unnamed modifiers are dropped here, so a group that has only those ends
            // up with no options and is skipped below.
            if (JkMenuConverter.truthy(modifier["IsActive"]) && JkMenuConverter.clean(modifier["Name"]).isNotEmpty()) {
                modifiersByGroup.getOrPut(JkMenuConverter.key(modifier["UpchargeGroupIDN"])) { ArrayList() }.add(modifier)
            }
        }
        val variants = LinkedHashMap<JkMenuConverter.Sig, JkMenuConverter.Variant>()
        val categories = ArrayList<Pair<String, List<OutItem>>>()
        var unnamedSkipped = 0

        // Items are filtered again from the whole items table for each category, so each category
        // scans every item.
        val activeCategories = (tables["categories"] ?: emptyList()).filter { JkMenuConverter.truthy(it["IsActive"]) }
        for (category in activeCategories.sortedWith(byOrder)) {
            val categoryName = JkMenuConverter.clean(category["Name"])
            val outItems = ArrayList<OutItem>()
            val categoryId = JkMenuConverter.key(category["CategoryIDN"])
            val categoryItems = (tables["items"] ?: emptyList()).filter {
                JkMenuConverter.key(it["CategoryIDN"]) == categoryId && JkMenuConverter.truthy(it["IsActive"])
            }
            for (item in categoryItems.sortedWith(byOrder)) {
                val itemName = JkMenuConverter.clean(item["Name"])
                // Unnamed items are only counted; they produce no warning.
                if (itemName.isEmpty()) {
                    unnamedSkipped++
                    continue
                }
                // Either gift flag excludes the item, with a warning.
                if (JkMenuConverter.truthy(item["IsGiftcard"]) || JkMenuConverter.truthy(item["IsGiftCertificate"])) {
                    warnings.add("\"$itemName\": gift card item \u2014 skipped")
                    continue
                }
                val fields = LinkedHashMap<String, Any?>()
                fields["name"] = itemName
                val description = JkMenuConverter.clean(item["Description"])
                if (description.isNotEmpty()) fields["description"] = description
                // Base price, also added to each size's price when a size group is found.
                val price = JkMenuConverter.money(item["Price"])
                val sigs = ArrayList<JkMenuConverter.Sig>()
                val itemId = JkMenuConverter.key(item["ItemIDN"])
                // Only top-level groups attached to this item; nested groups hang off a parent.
                val itemGroups = (tables["groups"] ?: emptyList()).filter {
                    if (JkMenuConverter.key(it["ItemIDN"]) == itemId && JkMenuConverter.truthy(it["IsActive"])) {
                        val parent = JkMenuConverter.numOrNull(it["ParentUpchargeIDN"])
                        // A missing, zero or negative parent marks a top-level group.
                        parent == null || !(parent.toDouble() > 0.0)
                    } else {
                        false
                    }
                }
                for (link in itemGroups.sortedWith(byOrder)) {
                    // A linked row borrows another group's name and modifiers by
                    // LinkUpchargeGroupIDN, while min and max quantities still come from the link
                    // row.
                    val group = if (JkMenuConverter.truthy(link["IsLinked"])) {
                        groupsById[JkMenuConverter.key(link["LinkUpchargeGroupIDN"])]
                    } else {
                        link
                    }
                    // A link to a missing group is reported with its id through JsJson.number and
                    // skipped.
                    if (group == null) {
                        warnings.add(
                            "\"" + itemName + "\": linked group " +
                                JsJson.number(JkMenuConverter.num(link["LinkUpchargeGroupIDN"])) +
                                " not found \u2014 skipped",
                        )
                        continue
                    }
                    val seen = HashSet<String>()
                    val options = ArrayList<JkMenuConverter.Option>()
                    val groupModifiers = modifiersByGroup[JkMenuConverter.key(group["UpchargeGroupIDN"])] ?: emptyList()
                    for (modifier in groupModifiers.sortedWith(modifierOrder)) {
                        val optionName = JkMenuConverter.clean(modifier["Name"])
                        // Duplicates are compared in lowercase, so with "Cheese" then "cheese"
                        // only the first, with its price, is kept.
                        if (seen.add(optionName.lowercase(Locale.ROOT))) {
                            options.add(JkMenuConverter.Option(optionName, JkMenuConverter.money(modifier["Price"])))
                        }
                    }
                    // A group with no usable options adds nothing to the item.
                    if (options.isEmpty()) continue

                    var groupName = JkMenuConverter.clean(group["Name"])
                    // The link row's name is used when the target group has none.
                    if (groupName.isEmpty()) groupName = JkMenuConverter.clean(link["Name"])
                    // Negative quantities become 0.
                    val minQty = max(0, JkMenuConverter.num(link["MinQty"]).toInt())
                    val maxQty = max(0, JkMenuConverter.num(link["MaxQty"]).toInt())
                    // For example, max 1 and min 1 give oneRequired; max 1 and min 0 give single;
                    // max 0 gives multiple with min only if above 0; max 3 and min 5 give limited
                    // with itemCount 3 and minCount 3.
                    val selection = when (maxQty) {
                        1 -> JkMenuConverter.Selection(if (minQty >= 1) "oneRequired" else "single")
                        0 -> JkMenuConverter.Selection("multiple", minCount = if (minQty == 0) null else minQty)
                        else -> {
                            val limitedMin = min(minQty, maxQty)
                            JkMenuConverter.Selection(
                                "limited", itemCount = maxQty, minCount = if (limitedMin == 0) null else limitedMin,
                            )
                        }
                    }

                    // A required "Size" group (or any required group on a zero-priced item) becomes the item's sizes.
                    if (selection.selectType == "oneRequired" &&
                        (groupName.regionMatches(0, "size", 0, 4, ignoreCase = true) || price == 0.0) &&
                        !fields.containsKey("sizes")
                    ) {
                        // Only the first qualifying group becomes sizes, because the condition
                        // also needs the item to have no sizes yet. Options that isExtra flags are
                        // split off.
                        val extras = options.filter { JkMenuConverter.isExtra(it.name) }
                        val sizes = options.filter { !JkMenuConverter.isExtra(it.name) }
                        // With fewer than two sizes the group falls through and is registered as a
                        // normal group, extras included.
                        if (sizes.size >= 2) {
                            // At most 20 sizes are kept, each priced as the item price plus the
                            // option price, e.g. 5.0 + 2.0 gives 7.0.
                            val sizeOptions = sizes.take(20).map {
                                linkedMapOf<String, Any?>("name" to it.name, "price" to JkMenuConverter.money(price + it.price))
                            }
                            // The first option wins ties, so with prices 7.0, 6.0, 6.0 the second
                            // is marked default.
                            var cheapest = sizeOptions[0]
                            for (option in sizeOptions) {
                                if ((option["price"] as Double) < (cheapest["price"] as Double)) cheapest = option
                            }
                            cheapest["default"] = true
                            fields["sizes"] = linkedMapOf("label" to "Size", "options" to sizeOptions)
                            if (extras.isNotEmpty()) {
                                // This selection was built for this group alone, so changing it to
                                // unlimited multiple affects only the extras variant.
                                selection.selectType = "multiple"
                                selection.itemCount = null
                                selection.minCount = null
                                sigs.add(register(variants, "$itemName Extras", selection, extras, itemName))
                                warnings.add(
                                    "\"" + itemName + "\": " + extras.joinToString(", ") { it.name } +
                                        " mixed into the size group \u2192 split into \"" + itemName + " Extras\"",
                                )
                            }
                            // Skips the normal register below, so the size options never also
                            // become a modifier group.
                            continue
                        }
                    }
                    // Fallback name for a group that is unnamed on both the group and the link.
                    if (groupName.isEmpty()) groupName = "$itemName Options"
                    sigs.add(register(variants, groupName, selection, options, itemName))
                }
                // Items with sizes get no top-level price; their prices live in the size options.
                if (!fields.containsKey("sizes")) fields["price"] = price
                if (JkMenuConverter.truthy(item["IsTaxExempt"])) fields["taxable"] = false
                // Removes repeated signatures while keeping order, so an item lists a shared group
                // once.
                outItems.add(OutItem(fields, LinkedHashSet(sigs).toList()))
            }
            // Categories whose items were all skipped are left out.
            if (outItems.isNotEmpty()) categories.add(categoryName to outItems)
        }

        // Variants sharing a name get the first user's name appended, then unique slugs.
        val byName = LinkedHashMap<String, MutableList<JkMenuConverter.Variant>>()
        // Variants are grouped by lowercase name, so "Dressing" and "dressing" count as the same
        // name.
        for (variant in variants.values) {
            byName.getOrPut(variant.name.lowercase(Locale.ROOT)) { ArrayList() }.add(variant)
        }
        val usedNames = HashSet<String>()
        val usedKeys = HashSet<String>()
        for (sameName in byName.values) {
            // Most users first; the sort is stable, so ties keep registration order.
            sameName.sortWith(compareByDescending { it.users.size })
            sameName.forEachIndexed { index, variant ->
                var finalName = if (index == 0) variant.name else "${variant.name} (${variant.users[0]})"
                var n = 2
                while (usedNames.contains(finalName.lowercase(Locale.ROOT))) {
                    finalName = "${variant.name} (${variant.users[0]} $n)"
                    n++
                }
                usedNames.add(finalName.lowercase(Locale.ROOT))
                // Keys are deduplicated separately because different names can give the same slug;
                // repeats get -2, -3 and so on.
                var key = JkMenuConverter.slug(finalName)
                var k = 2
                while (usedKeys.contains(key)) {
                    key = "${JkMenuConverter.slug(finalName)}-$k"
                    k++
                }
                usedKeys.add(key)
                variant.finalName = finalName
                variant.key = key
            }
        }

        // Output groups are sorted by final name with the root collator, not in registration
        // order.
        val modifierGroups = variants.values.sortedWith(compareBy(nameOrder) { it.finalName }).map { variant ->
            val group = LinkedHashMap<String, Any?>()
            group["key"] = variant.key
            group["name"] = variant.finalName
            group["selectType"] = variant.selectType
            // itemCount is written only for limited groups, and minCount only when set and
            // non-zero.
            if (variant.selectType == "limited") group["itemCount"] = variant.itemCount
            if ((variant.minCount ?: 0) != 0) group["minCount"] = variant.minCount
            group["options"] = variant.options.map { linkedMapOf<String, Any?>("name" to it.name, "price" to it.price) }
            group
        }
        val categoryList = categories.map { (categoryName, items) ->
            linkedMapOf(
                "name" to categoryName,
                "items" to items.map { item ->
                    if (item.groupSigs.isNotEmpty()) {
                        // getValue cannot miss, because every signature in groupSigs was inserted
                        // by register. This writes into the item's field map.
                        item.fields["modifierGroups"] = item.groupSigs.map { variants.getValue(it).key }
                    }
                    item.fields
                },
            )
        }
        val source = linkedMapOf<String, Any?>("provider" to "jkpos", "database" to databaseName)
        source["capturedAt"] = capturedAt
        source["priceBasis"] = "in-store"
        val menu = linkedMapOf<String, Any?>(
            "format" to "ocpos.menu-import",
            "version" to 1,
            "menu" to linkedMapOf(
                "name" to menuTitle,
                "description" to "Imported from JK POS ($databaseName) \u2014 in-store prices",
            ),
            "source" to source,
            "modifierGroups" to modifierGroups,
            "categories" to categoryList,
        )
        // Each conversion replaces the previous result and validation.
        result = JkMenuConverter.Result(menu, warnings, unnamedSkipped)
        validation = MenuFileValidator.validate(menu)
    }

    companion object {
        /** Joins the distinct messages of the cause chain and prepends a hint for common failures. */
        fun explain(e: Throwable): String {
            val parts = ArrayList<String>()
            // Walks the cause chain until it ends and keeps a trimmed message unless an earlier
            // kept part already contains it, e.g. "Connection reset" under "I/O Error: Connection
            // reset" is dropped.
            generateSequence(e) { it.cause }
                .mapNotNull { it.message }
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .forEach { part -> if (parts.none { it.contains(part) }) parts.add(part) }
            var text = parts.joinToString(" \u2014 ")
            // With no messages at all, the exception's simple class name is shown.
            if (text.isEmpty()) text = e.javaClass.simpleName
            val hint = when {
                // The network hint applies only to an SQLException, matched by SQLState 08S01 or
                // by message text.
                e is SQLException && (e.sqlState == "08S01" ||
                    text.contains("Network error", ignoreCase = true) ||
                    text.contains("timed out", ignoreCase = true) ||
                    text.contains("Unknown server host", ignoreCase = true)) ->
                    "Can't reach the database. Check the server IP and port, and that this tablet is on the store Wi-Fi."
                // SQL Server ends the wrong-database message with "The login failed.", so this
                // check comes before the login one.
                text.contains("Cannot open database", ignoreCase = true) ->
                    "The database name is wrong or this user can't open it."
                // Reached only when the text does not mention "Cannot open database".
                text.contains("Login failed", ignoreCase = true) ->
                    "Login failed. Check the user name and password."
                text.contains("Invalid object name", ignoreCase = true) ||
                    text.contains("Invalid column name", ignoreCase = true) ->
                    "This database doesn't look like a JK POS menu database (tables or columns are different)."
                else -> null
            }
            // The hint comes first, then a blank line, then the joined messages.
            return if (hint != null) "$hint\n\n$text" else text
        }

        fun safeName(name: String): String {
            // Each run of the characters \ / : * ? " < > | becomes one space, then the ends are
            // trimmed, e.g. "Lunch/Dinner" becomes "Lunch Dinner".
            val cleaned = Pattern.compile("[\\\\/:*?\"<>|]+").matcher(name).replaceAll(" ").trim()
            // A name made only of such characters or spaces becomes "menu".
            return cleaned.ifEmpty { "menu" }
        }
    }
}
