package com.bellaria.jkexport

import kotlin.math.abs
import kotlin.math.floor

/**
 * Checks a parsed menu-import file and reports what is wrong with it.
 *
 * - **Errors vs warnings.** Errors block import; warnings ("they'll be two separate
 *   categories", "is ignored because it has sizes…", a size cheaper than the default…) explain
 *   what *will* happen but never block it. [Result.ok] is `errors.isEmpty()`.
 * - **All errors at once.** Not first-error; capped at 50 so a huge wrong file can't make a
 *   wall of text.
 * - **Pure.** Takes the parsed file, returns a report. Touches no state.
 */
object MenuFileValidator {

    val SELECT_TYPES = listOf("single", "multiple", "limited", "oneRequired")

    data class Counts(
        val categories: Int,
        /** Number of items to import. */
        val items: Int,
        val sizedItems: Int,
        val modifierGroups: Int,
        /** Sum of group option counts. */
        val options: Int,
    )

    data class Result(
        val ok: Boolean,
        val errors: List<String>,
        val warnings: ArrayList<String>,
        /** `null` unless [ok]. */
        val counts: Counts?,
    )

    class Group(val name: String, val options: Int, @Suppress("UNUSED_PARAMETER") selectType: String) {
        var usedBy: Int = 0
    }

    // -- the three coercion helpers -----------------------------------------------------------

    /**
     * "Is this price an acceptable money amount?" — rejects null, "", NaN/Infinity, negatives
     * (unless [allowNegative]) and anything whose magnitude is 100 000 or more. A blank string
     * counts as 0 and a boolean as 1 or 0. The result is rounded to two decimals.
     */
    fun money(v: Any?, allowNegative: Boolean): Double? {
        if (v == null || v == "") return null
        val n: Double = when (v) {
            is Number -> v.toDouble()
            is Boolean -> if (v) 1.0 else 0.0
            is String -> {
                val s = v.trim()
                // Whitespace-only text becomes 0, while "" was already rejected above. "NaN" and
                // "Infinity" parse here and are caught on the next line.
                if (s.isEmpty()) 0.0 else s.toDoubleOrNull() ?: return null
            }
            else -> return null
        }
        if (n.isNaN() || n.isInfinite()) return null
        if (n < 0.0 && !allowNegative) return null
        if (abs(n) >= 100000.0) return null
        // Halves round toward positive infinity. For example, 2.125 becomes 2.13, but -2.125
        // becomes -2.12. Inputs like 2.345 have no exact binary form and can round down instead.
        return floor(n * 100.0 + 0.5) / 100.0 // halves go up
    }

    /**
     * Integer coercion without any fuzz: "2.5" is NOT trimmed to 2 — a selection of 2.5
     * options makes no sense. Only numbers and numeric strings whose value is a whole number
     * are accepted. A boolean is not 1.
     */
    fun isInt(v: Any?): Int? {
        // Booleans are neither Number nor String and so give null. "2.0" is accepted as 2.
        val n: Double = when (v) {
            is Number -> v.toDouble()
            is String -> v.trim().toDoubleOrNull() ?: return null
            else -> return null
        }
        if (n.isNaN() || n.isInfinite()) return null
        if (n != Math.rint(n)) return null
        // Double.toInt saturates, so "1e12" becomes 2147483647.
        return n.toInt()
    }

    /**
     * Text is cut to 200 characters, so two names that differ only after that are treated as
     * duplicates.
     */
    fun str(v: Any?): String =
        JkMenuConverter.clean(v).take(200)

    @Suppress("UNCHECKED_CAST")
    fun validate(rawInput: LinkedHashMap<String, Any?>): Result {
        val errors = ArrayList<String>()
        val warnings = ArrayList<String>()

        // Errors are capped at 50; anything beyond that is dropped.
        fun err(msg: String) {
            if (errors.size < 50) errors.add(msg)
        }

        val data: Map<String, Any?> = rawInput

        if (data["format"] != "ocpos.menu-import") err("\"format\" must be \"ocpos.menu-import\"")
        val version = data["version"]
        // Int 1, Long 1 and Double 1.0 all pass. The string "1" fails.
        if (version !is Number || version.toDouble() != 1.0) err("\"version\" must be 1")

        val menuInfo = data["menu"] as? Map<String, Any?>
        if (str(menuInfo?.get("name")).isEmpty()) err("menu.name is required")

        val rawGroups = data["modifierGroups"] as? List<Any?> ?: emptyList()
        if (data["modifierGroups"] != null && data["modifierGroups"] !is List<Any?>) {
            err("modifierGroups must be an array")
        }
        if (rawGroups.size > 300) err("Too many modifier groups (max 300)")

        // key → group, so items can be checked against the groups they reference.
        val groups = ArrayList<Group>()
        val groupByKey = HashMap<String, Group>()
        // Groups past 300 are never checked. Only the cap error reports them.
        for ((gi, gv) in rawGroups.take(300).withIndex()) {
            val g = gv as? Map<String, Any?>
            val ctx = "modifierGroups[$gi]"
            val key = str(g?.get("key"))
            val name = str(g?.get("name"))
            if (key.isEmpty()) {
                err("$ctx.key is required")
                // Skipped groups never enter groupByKey, so items that reference them also get
                // "unknown modifier group". On duplicate keys the first one wins.
                continue
            }
            if (groupByKey.containsKey(key)) {
                err("$ctx: duplicate key \"$key\"")
                continue
            }
            if (name.isEmpty()) err("$ctx.name is required")
            // A missing selectType becomes "multiple". An invalid one is reported, but the group
            // is still registered.
            val selectType = (g?.get("selectType") ?: "multiple").toString()
            if (selectType !in SELECT_TYPES) {
                err("$ctx.selectType must be one of ${SELECT_TYPES.joinToString(", ")}")
            }
            val rawOpts = g?.get("options") as? List<Any?> ?: emptyList()
            if (rawOpts.isEmpty()) err("$ctx \"${if (name.isNotEmpty()) name else key}\" has no options")
            if (rawOpts.size > 100) err("$ctx has too many options (max 100)")

            val seen = HashSet<String>()
            var goodOptions = 0
            for ((oi, ov) in rawOpts.take(100).withIndex()) {
                val o = ov as? Map<String, Any?>
                val optName = str(o?.get("name"))
                if (optName.isEmpty()) {
                    err("$ctx.options[$oi].name is required")
                    continue
                }
                // price is optional but, when present, must be a real money amount.
                val po = o?.get("price")
                // Here a missing or "" price means 0. money() itself would reject "". Negative
                // prices are allowed for options, so "-0.50" gives -0.5.
                val price = if (po == null || po == "") 0.0 else money(po, allowNegative = true)
                if (price == null) {
                    err("$ctx.options[$oi] \"$optName\": price is invalid")
                    // Rejected options are left out of goodOptions, which feeds itemCount,
                    // minCount and Counts.options.
                    continue
                }
                // The same option name twice in one group (ignoring case) is only a warning.
                val norm = optName.lowercase()
                if (seen.contains(norm)) warnings.add("Modifier group \"$name\" lists \"$optName\" twice")
                seen.add(norm)
                goodOptions++
            }

            // How many options the customer may pick; minCount is checked against it.
            val itemCount: Int
            // For limited, itemCount comes from the file and falls back to 1 after an error so the
            // minCount checks can still run. For multiple, it is the number of valid options (4
            // options give 4). Other types use 1.
            if (selectType == "limited") {
                val ic = isInt(g?.get("itemCount"))
                if (ic == null || ic < 1) {
                    err("$ctx: selectType \"limited\" needs itemCount (1 or more)")
                    itemCount = 1
                } else {
                    itemCount = ic
                    // A group with zero valid options already has an error, so no warning is added
                    // here.
                    if (itemCount > goodOptions && goodOptions > 0)
                        warnings.add("Modifier group \"$name\": itemCount $itemCount is more than its $goodOptions options")
                }
            } else {
                itemCount = if (selectType == "multiple") goodOptions else 1
            }
            val minCountRaw = g?.get("minCount")
            // An empty string is treated the same as an absent minCount.
            if (minCountRaw != null && minCountRaw != "") {
                val mc = isInt(minCountRaw)
                if (mc == null || mc < 0) {
                    err("$ctx: minCount must be 0 or more")
                } else if (mc > 0 && selectType != "limited" && selectType != "multiple") {
                    warnings.add("Modifier group \"$name\": minCount is only used with limited or multiple — ignored")
                } else if (selectType == "limited" && mc > itemCount) {
                    err("$ctx: minCount $mc is more than itemCount $itemCount")
                } else if (goodOptions < mc && goodOptions > 0 && mc > 0) {
                    err("$ctx: minCount $mc is more than its $goodOptions options")
                }
            }

            val group = Group(name, goodOptions, selectType)
            groups.add(group)
            groupByKey[key] = group
        }

        // -- categories & items ---------------------------------------------------------------
        val cats = data["categories"]
        if (cats !is List<*> || cats.isEmpty()) err("categories must be a non-empty array")
        val catList = cats as? List<Any?> ?: emptyList()
        if (catList.size > 300) err("Too many categories (max 300)")

        data class SizeRow(val name: String, val price: Double, var isDefault: Boolean)

        var totalItems = 0
        var totalCats = 0
        var sized = 0
        var categoryUsed = HashSet<String>()
        for ((ci, cv) in catList.take(300).withIndex()) {
            val c = cv as? Map<String, Any?>
            val ctx = "categories[$ci]"
            val catName = str(c?.get("name"))
            if (catName.isEmpty()) err("$ctx.name is required")
            if (catName.isNotEmpty() && categoryUsed.contains(catName.lowercase()))
                warnings.add("Category \"$catName\" appears twice — they'll be two separate categories")
            categoryUsed.add(catName.lowercase())

            val rawItems = c?.get("items") as? List<Any?> ?: emptyList()
            // An empty category is a warning, not an error, and it is left out of
            // Counts.categories.
            if (rawItems.isEmpty()) {
                warnings.add("Category \"${if (catName.isNotEmpty()) catName else ci}\" has no items and was skipped")
                continue
            }
            val itemNames = HashSet<String>()
            var importable = 0
            for ((ii, iv) in rawItems.withIndex()) {
                val it = iv as? Map<String, Any?>
                val iCtx = "$ctx.items[$ii]"
                val itemName = str(it?.get("name"))
                if (itemName.isEmpty()) {
                    err("$iCtx.name is required"); continue
                }
                val label = "\"$itemName\" ($catName)"
                if (itemNames.contains(itemName.lowercase())) warnings.add("Item $label appears twice in the same category")
                itemNames.add(itemName.lowercase())

                // An item is priced either by its sizes or by its own price.
                var sizedItem = false
                val defaultPrice: Double?
                if (it?.get("sizes") != null) {
                    val sizesObj = it?.get("sizes") as? Map<String, Any?>
                    val rawSizes = sizesObj?.get("options") as? List<Any?> ?: emptyList()
                    // This counts the raw rows. Rows later rejected for a name or price still
                    // count toward the 2 to 20.
                    if (rawSizes.size < 2 || rawSizes.size > 20) {
                        err("$iCtx $label: sizes.options needs 2 to 20 rows")
                        defaultPrice = null
                    } else {
                        val sizes = ArrayList<SizeRow>()
                        for (sv in rawSizes.withIndex()) {
                            val s = sv.value as? Map<String, Any?>
                            val name = str(s?.get("name"))
                            val price = money(s?.get("price"), allowNegative = false)
                            if (name.isEmpty()) err("$iCtx.sizes.options[${sv.index}].name is required")
                            else if (price == null) err("$iCtx $label: size \"$name\" has an invalid price")
                            else sizes.add(SizeRow(name, price, s?.get("default") == true))
                        }
                        val defaults = sizes.count { it.isDefault }
                        if (defaults > 1) err("$iCtx $label: only one size can be the default")
                        // If no row says "default": true, the first valid row becomes the default.
                        // For S 3.00 and L 4.00, S is the default. Only the boolean true counts,
                        // not the string "true".
                        if (defaults == 0 && sizes.isNotEmpty()) sizes[0].isDefault = true
                        val def = sizes.firstOrNull { it.isDefault }
                        // def is null only when sizes is empty. Size prices are never negative, so
                        // any() is then false and the def!! below is never reached with null.
                        if (sizes.any { it.price < (def?.price ?: 0.0) })
                            warnings.add("Item $label: a size is cheaper than the default \"${def!!.name}\" — the POS will show a negative adjustment")
                        if (it?.get("price") != null && def != null) {
                            val base = money(it?.get("price"), allowNegative = false)
                            if (base == null || base != def.price)
                                warnings.add("Item $label: \"price\" is ignored because it has sizes (default \"${def.name}\" is ${JsJson.number(def.price)})")
                        }
                        defaultPrice = def?.price ?: 0.0
                        sizedItem = true
                        sized++
                    }
                } else {
                    defaultPrice = money(it?.get("price"), allowNegative = false)
                    if (defaultPrice == null) {
                        err("$iCtx $label: price is required (or give sizes)")
                        continue
                    }
                }
                // Sized items are skipped here, even if every size costs 0.
                if (defaultPrice != null && defaultPrice == 0.0 && !sizedItem)
                    warnings.add("Item $label has a price of 0")

                // Each referenced group must exist; a repeated reference counts once.
                val refs = (it?.get("modifierGroups") as? List<*>)?.map { r -> r.toString() } ?: emptyList()

                val used = ArrayList<String>()
                for (ref in refs) {
                    val g = groupByKey[ref]
                    if (g == null) {
                        err("$iCtx $label: unknown modifier group \"$ref\"")
                        continue
                    }
                    // Unknown refs are reported each time they appear. A known group is counted at
                    // most once per item.
                    if (used.contains(ref)) continue
                    used.add(ref); g.usedBy++
                }

                // A sized item with size errors still reaches here. Only a missing name or a bad
                // unsized price skips the count.
                importable++
            }
            if (importable == 0) {
                // Only categories with at least one counted item are counted.
                continue
            }
            totalItems += importable
            totalCats++
        }
        if (totalItems > 2000) err("Too many items (max 2000)")
        // This error is added only when nothing else failed, so it doesn't repeat an earlier
        // cause.
        if (totalItems == 0 && errors.isEmpty()) err("There are no items to import")

        for (g in groups) if (g.usedBy == 0)
            warnings.add("Modifier group \"${g.name}\" isn't used by any item — it will still be created")

        // Warnings are returned even when the file is rejected.
        if (errors.isNotEmpty()) return Result(false, errors, warnings, null)
        val totalOptions = groups.sumOf { it.options }
        return Result(
            true, emptyList(), warnings,
            Counts(totalCats, totalItems, sized, groups.size, totalOptions),
        )
    }
}
