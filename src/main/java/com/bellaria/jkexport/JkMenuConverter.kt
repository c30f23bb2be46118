/*
 * Converts a JSON array of website products into a nested import map of items, modifier groups
 * (one prompt each), optional default selections and extra linked "Other" options. convert sorts
 * products by ItemOrder, cleans their text, and files each non-empty sub-item group under a Sig so
 * that identical groups share one Variant and record every item that uses them. Once all products
 * are read, it gives each Variant a unique slug name, then builds the group, option and default
 * maps, and finally appends alternative options to existing prompts. Helpers treat values with
 * JavaScript-like truthiness and lenient number parsing.
 */
package com.bellaria.jkexport

import java.util.regex.Pattern
import kotlin.math.min

/**
 * Converts the website's product JSON array into a Jetkeeper import file
 * with modifier Groups -> Prompts -> Choices and exchange Alternatives.
 */
object JkMenuConverter {
    /**
     * Java's \s matches only ASCII whitespace by default, so no-break and other Unicode spaces are
     * listed explicitly. They are stripped only at the start and end.
     */
    private val TRIM = Regex("^[\\s\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]+|[\\s\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]+$")
    private val SPACES = Regex("[\\s\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]+")

    data class Option(val name: String, val price: Double)
    /**
     * As a data class, equality covers every field, including the option list's contents. Groups
     * that match in lowercased name, allow text, counts and options therefore hit the same map
     * entry.
     */
    data class Sig(val lowerName: String, val selectType: String, val itemCount: Int?,
                   val minCount: Int, val options: ArrayList<Option>)
    /**
     * skippedBlank counts products dropped because their cleaned ItemName was empty.
     */
    class Result(val file: LinkedHashMap<String, Any?>, val notes: ArrayList<String>, val skippedBlank: Int)
    /** How many options a group allows; the extras split changes it in place. */
    class Selection(var selectType: String, var itemCount: Int? = null, var minCount: Int? = null)

    /** Trims the website value and collapses inner whitespace runs to single spaces. */
    fun clean(v: Any?): String {
        // The empty string stands for "absent" throughout convert.
        if (v == null) return ""
        // Doubles and Floats are formatted by JsJson.number, while Ints, Longs and everything else
        // use toString.
        val s = if (v is Double || v is Float) JsJson.number((v as Number).toDouble()) else v.toString()
        return s.replace(TRIM, "").replace(SPACES, " ")
    }

    /** Truthiness of a parsed JSON value. */
    fun truthy(v: Any?): Boolean = when (v) {
        // Any other type, such as a list or map, counts as true even when empty.
        null -> false
        is Boolean -> v
        is Number -> !(v.toDouble() == 0.0 || v.toDouble().isNaN())
        is String -> v.isNotEmpty()
        else -> true
    }

    /** Numeric value of v, or null when it has none. */
    fun numOrNull(v: Any?): Double? = when (v) {
        // Strings are trimmed before parsing, so " 2.5 " gives 2.5, while "" or "abc" gives null.
        null -> null
        is Number -> v.toDouble()
        is Boolean -> if (v) 1.0 else 0.0
        is String -> v.trim().toDoubleOrNull()
        else -> null
    }

    /**
     * Missing or unparseable values count as 0.0, so products without an ItemOrder sort as 0.
     */
    fun num(v: Any?): Double = numOrNull(v) ?: 0.0

    /** Money value rounded half up to two decimals. */
    fun money(v: Any?): Double = if (truthy(v)) {
        // A truthy value with no numeric form, such as "abc", becomes NaN and stays NaN after
        // rounding.
        val n = numOrNull(v) ?: Double.NaN
        // Halves round toward positive infinity: 7.125 gives 713/100 = 7.13, and -7.125 gives
        // -712/100 = -7.12.
        Math.floor(n * 100 + 0.5) / 100
    } else 0.0

    /** Map key for a value — numbers collapse to Double so 100 and 100.0
     *  are the same key. */
    fun key(v: Any?): Any? = if (v is Number) v.toDouble() else v

    /**
     * Lowercases before filtering, so "Café Size!" becomes "caf-size". A name with no ASCII
     * letters or digits becomes "group".
     */
    fun slug(v: String): String =
        v.lowercase().replace(Regex("[^a-z0-9]+"), "-")
            .replace(Regex("^-|-$"), "")
            .ifEmpty { "group" }

    /**
     * Needs a word boundary after the prefix in any case, so "Extra cheese", "XTRA" and
     * "Extra-large" match but "Extras" does not.
     */
    private val EXTRA_NAME = Pattern.compile("^(extra|xtra)\\b", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
    fun isExtra(itemName: String): Boolean = EXTRA_NAME.matcher(itemName).find()

    /**
     * sortedWith is stable, so products with equal ItemOrder keep their input order.
     */
    fun byOrder(a: Map<String, Any?>, b: Map<String, Any?>): Int =
        num(a["ItemOrder"]).compareTo(num(b["ItemOrder"]))

    /** Group "shapes" keyed by their distinct configuration. */
    class Variant(
        val name: String, val selectType: String, val itemCount: Int?,
        val minCount: Int?, val options: ArrayList<Option>
    ) {
        // Item names using this group, each stored once, in first-use order.
        val users: MutableList<String> = mutableListOf()
        // finalName and key stay empty strings until the naming pass in convert sets them.
        var finalName: String = ""
        var key: String = ""
    }

    /** Converts the website JSON array into a Jetkeeper import file
     *  object (schemaVersion 2). Throws IllegalArgumentException on a JSON
     *  that isn't an array. */
    fun convert(rawJson: String): Result {
        // Only fields reaches the output; groupSigs records which signatures the item used.
        class OutItem(val fields: LinkedHashMap<String, Any?>, val groupSigs: List<Sig>)

        /** Registers one group usage by [itemName]; returns the group's signature. */
        fun register(
            seen: LinkedHashMap<Sig, Variant>, name: String, config: Triple<String, Int?, Int?>,
            options: ArrayList<Option>, itemName: String,
        ): Sig {
            /**
             * A missing min count is stored as 0, so a missing minimum and a minimum of 0 give the
             * same Sig. A different option price gives a new one.
             */
            val sigKey = Sig(name.lowercase(), config.first, config.second, config.third ?: 0, options)
            /**
             * The first usage fixes the Variant's display-name casing and its option list.
             */
            val variant = seen.getOrPut(sigKey) {
                Variant(name, config.first, config.second, config.third, options)
            }
            if (itemName !in variant.users) variant.users.add(itemName)
            return sigKey
        }

        val notes = arrayListOf<String>()
        val parsed = JsJson.parse(rawJson)
        @Suppress("UNCHECKED_CAST")
        val data = parsed as? List<Any?>
            ?: throw IllegalArgumentException(
                "The file should be the website's category JSON — an array of products.")
        // Elements are cast to maps unchecked. The sorted order decides item order, group
        // insertion order and naming suffixes.
        @Suppress("UNCHECKED_CAST")
        val products = (data as List<Map<String, Any?>>).sortedWith(::byOrder)

        val otPrices = linkedMapOf<Any?, Any?>() // OptionType -> TaxRateID (first wins)
        var skippedBlank = 0
        // OptionType values, normalized through key, that are reported in a note.
        val orphan = mutableSetOf<Any?>()
        val items = arrayListOf<OutItem>()
        val seenGroups = linkedMapOf<Sig, Variant>()

        for (p in products) {
            val itemName = clean(p["ItemName"])
            // A blank-named product adds no item and registers no groups.
            if (itemName == "") { skippedBlank++; continue }
            val ekName = clean(p["ExtraKitchenName"])
            val kitchenName = if (ekName != "") ekName else itemName
            val plu = clean(p["ItemAlternateID"])
            val finalPlu = if (plu != "") plu else itemName

            val rawPrice = numOrNull(p["Price"])
            var price = rawPrice ?: Double.NaN
            // An item keeps a normal price only if it is not a parent, isActive is not exactly
            // false, its price is not a zero parsed from a non-empty, non-0.0 value (a Price of
            // "0" counts), and its name passes isExtra.
            val notLeaf = truthy(p["IsParentItem"]) || p["isActive"] == false ||
                    (rawPrice == 0.0 && p["Price"] != "" && p["Price"] != 0.0) ||
                    !isExtra(itemName)
            val normalPrice = !notLeaf

            val groupSigs = arrayListOf<Sig>()
            for (g in (p["SubItems"] as? List<*> ?: emptyList<Any>())) {
                @Suppress("UNCHECKED_CAST")
                val sub = g as? Map<String, Any?> ?: continue
                val options = arrayListOf<Option>()
                for (oRaw in (sub["SubItems"] as? List<*> ?: emptyList<Any>())) {
                    @Suppress("UNCHECKED_CAST")
                    val o = oRaw as? Map<String, Any?> ?: continue
                    val oName = clean(o["ItemName"])
                    val oPrice = numOrNull(o["Price"])
                    // An option's price is used only for normal-priced items, and only when it is
                    // numeric and either nonzero or the product's own price is falsy. Otherwise
                    // the option is stored at 0.0.
                    val stemFromPrice = normalPrice && oPrice != null &&
                            (oPrice != 0.0 || !truthy(rawPrice))
                    // The item price falls to the cheapest qualifying option: a product at 10 with
                    // options 8 and 12 ends at 8.
                    if (stemFromPrice) price = min(price, oPrice!!)
                    options.add(Option(oName, if (stemFromPrice) oPrice!! else 0.0))
                }

                val gName = clean(sub["SubItemGroupName"])
                // Counts are truncated to Int, so "2.0" gives 2. The allow text is cleaned.
                val config = Triple(
                    clean(sub["SubItemsAllow"]),
                    numOrNull(sub["SubItemsDefaultSelected"])?.toInt(),
                    numOrNull(sub["SubItemsMinSelection"])?.toInt()
                )
                // Built from raw, uncleaned sub-item values plus each option's lowercased name and
                // formatted price.
                val gShapeKey = gName.lowercase() + "|" + sub["SubItemsAllow"] + "|" +
                        sub["SubItemsDefaultSelected"] + "|" + sub["SubItemsMinSelection"] +
                        "|" + options.joinToString("~") { o ->
                    o.name.lowercase() + "#" + JsJson.number(o.price)
                }
                // Groups with no options are never stored.
                if (options.size > 0 &&
                    seenGroups.values.none { it.key == gShapeKey }
                ) {
                    groupSigs.add(
                        register(seenGroups, gName, config, options, itemName)
                    )
                } else if (options.size > 0) {
                    val orphanKey = Sig(gName.lowercase(), config.first, config.second,
                        config.third ?: 0, options)
                    val v = seenGroups.values.find { it.key == gShapeKey } ?: seenGroups.getOrPut(orphanKey) {
                        Variant(gName, config.first, config.second, config.third, options)
                    }
                    if (itemName !in v.users) v.users.add(itemName)
                }
            }

            val ot = p["OptionType"]
            if (ot != null && ot != "") {
                if (seenGroups.values.any { it.key == ot }) {
                    // Only the first TaxRateID per OptionType is kept. key makes 1 and 1.0 the
                    // same entry.
                    if (!otPrices.containsKey(key(ot))) otPrices[key(ot)] = p["TaxRateID"]
                } else {
                    orphan.add(key(ot))
                }
            }

            val fields = linkedMapOf<String, Any?>(
                "name" to itemName,
                "PLU" to finalPlu,
                "KitchenName" to kitchenName,
                "Description" to clean(p["ItemDescription"]),
                "Price" to if (normalPrice) money(price) else 0.0,
                "TaxRateID" to p["TaxRateID"],
                "CategoryID" to p["CategoryID"],
            )
            if (p["ItemImageURL"] != null) fields["ItemImageURL"] = p["ItemImageURL"]
            items.add(OutItem(fields, groupSigs))
        }

        if (orphan.isNotEmpty()) {
            // Each orphan value is cast to Number for formatting.
            notes.add("Skipped " + orphan.size + " exchange group(s) with no modifier data: " +
                    orphan.joinToString(", ") { "#" + JsJson.number((it as Number).toDouble()) })
        }

        val usedBase = linkedSetOf<String>()
        for (v in seenGroups.values) {
            val base = slug(v.name)
            // A repeated slug first tries base-itemCount, then base-1, base-2 and so on. Three
            // "Size" variants with itemCount 1, 1 and 1 become "size", "size-1" and "size-2".
            var name = if (!usedBase.contains(base)) base else base + "-" + (v.itemCount ?: 0)
            var n = 1
            while (usedBase.contains(name)) name = base + "-" + n++
            usedBase.add(name)
            v.finalName = name
            v.key = name.lowercase()
        }

        // Each output item is the same map instance built in the product loop.
        val outItems = items.map { it.fields }.toCollection(arrayListOf())
        val outGroups = arrayListOf<LinkedHashMap<String, Any?>>()
        val defaultOpts = arrayListOf<LinkedHashMap<String, Any?>>()
        // Spans all groups: the first group to use a lowercased option name fixes its index.
        val optByName = linkedMapOf<String, Int?>() // option name (lowercased) -> assigned idx

        for (v in seenGroups.values) {
            val taxId = linkedSetOf<String>()
            val defaults = arrayListOf<Int>()
            val ids = linkedMapOf<String, Int>() // lowercased option name -> option idx
            val optionsArr = arrayListOf<LinkedHashMap<String, Any?>>()
            for (o in v.options) {
                val idx = optionsArr.size
                val slot = linkedMapOf<String, Any?>("name" to o.name, "price" to money(o.price))
                // The option at position 0 takes the tax rate recorded for OptionType 1, position
                // 1 takes the one for 2, and so on.
                val tr = otPrices[key(idx.toDouble() + 1)]
                if (tr != null) { slot["taxRateID"] = tr; taxId.add(JsJson.str(tr)) }
                optionsArr.add(slot)
                // First assignment wins.
                if (!optByName.containsKey(o.name.lowercase())) optByName[o.name.lowercase()] = idx
                ids[o.name.lowercase()] = idx
                // Matching is exact and case-sensitive against the cleaned selectType, and applies
                // only when Jetkeeper.itemCountIsOne accepts the count.
                if (Jetkeeper.itemCountIsOne(v.itemCount) && o.name == clean(v.selectType)) {
                    defaults.add(idx) // preselect the default
                }
            }

            // slug holds the Variant's display name, not the slugified finalName.
            val prompts = linkedMapOf<String, Any?>(
                "slug" to v.name,
                "selectionType" to Jetkeeper.selectionType(v.itemCount),
                "maxChoices" to Jetkeeper.prefer(v.itemCount, 1),
                "minChoices" to Jetkeeper.prefer(v.minCount, 0),
                "promptType" to "optional",
                "options" to optionsArr,
            )
            // A prompt-level tax rate is set only when all rated options share one value.
            if (taxId.size == 1) prompts["taxRateID"] = taxId.first()

            outGroups.add(
                linkedMapOf(
                    "name" to v.finalName,
                    "prompts" to arrayListOf<Any>(prompts),
                )
            )
            // A default entry points to its group by the lowercased finalName, with prompt index
            // 0.
            if (defaults.isNotEmpty()) {
                defaultOpts.add(
                    linkedMapOf<String, Any?>(
                        "key" to v.key,
                        "index" to 0,
                        "idx" to defaults,
                    )
                )
            }
        }

        // Exchange alternatives: "Normal X" -> "other X" across one group,
        // either direction; optionLink ties the two picks together.
        for (v in seenGroups.values) {
            // The Kotlin filter returns a LinkedHashMap, so the cast holds and entry order follows
            // optByName.
            @Suppress("UNCHECKED_CAST")
            val ids: LinkedHashMap<String, Int> = optByName.filter { it.value != null } as LinkedHashMap<String,Int>
            // Returns the index of the first entry that either equals the lowercased selectType
            // and contains name, or differs from it and equals or contains "normal " followed by
            // name.
            val findLinked: (String) -> Int? = first@{ name ->
                for ((m, idx) in ids) {
                    if (m == clean(v.selectType).lowercase() && name in m) return@first idx
                    if (m != clean(v.selectType).lowercase() &&
                        ("normal $name" == m || "normal $name" in m)) return@first idx
                }
                null
            }
            for (i in v.options.indices) {
                var name = clean(v.options[i].name)
                // "Normal Crust" becomes "crust", while "Thin normal" becomes "thin other ". Names
                // without "normal" in either position are skipped.
                val isNormal = name.lowercase().contains("normal ")
                if (name.lowercase().contains(" normal")) name = name.lowercase().replace("normal", "other ")
                else if (name.lowercase().contains("normal ")) name = name.lowercase().replace("normal", "").trim()
                else continue
                val idx = ids[name.lowercase()]
                val linked = findLinked(name)
                // Only names containing "normal " go on, and only when the rewritten name is a
                // known option and a link was found.
                if (!isNormal) continue
                if (!ids.containsKey(name.lowercase()) || idx == null || linked == null) continue
                // Picks the output group at the index that optByName holds for the selectType
                // text, or group 0.
                var pi: MutableMap<String, Any?> = outGroups[ids[clean(v.selectType).lowercase()] ?: 0]
                @Suppress("UNCHECKED_CAST")
                val prompts = pi["prompts"] as MutableList<Any?>
                if (prompts.size > 1 && v.options.size < 3) {
                    @Suppress("UNCHECKED_CAST")
                    val p = prompts[1] as? MutableMap<String, Any?>
                    if (p != null && p["name"] == v.name) pi = p
                }
                val diff = v.options.size - prompts.size
                var prompt: MutableMap<String, Any?>? = pi
                // When the option and prompt counts differ, a map with fewer than six keys is
                // marked optional and its options reset, and the new option goes to a detached
                // prompt. Otherwise a prompt is appended when exactly one is missing, or nothing
                // is added.
                if (diff != 0) {
                    if (pi.size < 6) {
                        pi["optional"] = true
                        prompt = linkedMapOf()
                        prompt["options"] = arrayListOf<Any?>()
                        pi["options"] = arrayListOf<Any?>()
                        pi["name"] = v.name
                    } else if (v.options.size == prompts.size + 1) {
                        prompt = linkedMapOf()
                        prompt["options"] = arrayListOf<Any?>()
                        prompts.add(prompt)
                    } else prompt = null
                }
                @Suppress("UNCHECKED_CAST")
                val promptOptions = prompt?.get("options") as? MutableList<Any?>
                prompt?.set("name", v.name)
                // "crust" becomes "Other crust". A name already containing "other " is kept as is.
                if (!name.lowercase().contains("other ")) name = "Other $name"
                promptOptions?.add(linkedMapOf("name" to name, "optionLink" to linked))
            }
        }

        val file = linkedMapOf<String, Any?>(
            "schemaVersion" to 2,
            "items" to outItems,
            "groups" to outGroups,
        )
        // defaultOpts appears only when at least one group preselected an option.
        if (defaultOpts.isNotEmpty()) file["defaultOpts"] = defaultOpts

        return Result(file, notes, skippedBlank)
    }
}
