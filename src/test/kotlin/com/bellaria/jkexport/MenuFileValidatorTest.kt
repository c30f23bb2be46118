/*
 * Checks MenuFileValidator.validate against hand-built menu maps, and checks the money and isInt
 * coercions directly. The two helpers supply a valid header and modifier groups, so each test
 * spells out only what it varies. The assertions pin the exact wording and order of errors and
 * warnings, so a reworded or reordered message breaks these tests.
 */
package com.bellaria.jkexport

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The portal's rules that MenuFileValidator checks. */
class MenuFileValidatorTest {
    /**
     * linkedMapOf keeps key order and puts the extra pairs after categories. An extra pair with a
     * key already present replaces that value in place rather than adding a key.
     */
    private fun file(groups: List<Any?>, categories: List<Any?>, vararg extra: Pair<String, Any?>) = linkedMapOf(
        "format" to "ocpos.menu-import", "version" to 1, "menu" to mapOf("name" to "Menu"),
        "modifierGroups" to groups, "categories" to categories, *extra,
    )

    /**
     * The group name is the key upper-cased, which is why messages quote "DIPS" and "B". Every
     * option is priced with the string "0.50", and extra is merged last, so it can add or override
     * keys such as minCount.
     */
    private fun group(key: String, selectType: String, vararg options: String, extra: Map<String, Any?> = emptyMap()) =
        mapOf("key" to key, "name" to key.uppercase(), "selectType" to selectType,
            "options" to options.map { mapOf("name" to it, "price" to "0.50") }) + extra

    @Test
    fun countsAGoodFileAndWarns() {
        val result = MenuFileValidator.validate(file(
            listOf(group("dips", "multiple", "Ranch", "ranch"), group("unused", "single", "A")),
            listOf(
                mapOf("name" to "Pizza", "items" to listOf(
                    mapOf("name" to "Cheese", "price" to 9, "modifierGroups" to listOf("dips", "dips"),
                        "sizes" to mapOf("options" to listOf(mapOf("name" to "S", "price" to 8), mapOf("name" to "L", "price" to 7.5)))),
                    mapOf("name" to "Bread", "price" to 0),
                )),
                mapOf("name" to "pizza", "items" to listOf(mapOf("name" to "Soda", "price" to "1.5"))),
                mapOf("name" to "Empty", "items" to emptyList<Any>()),
            ),
        ))
        assertEquals(emptyList<String>(), result.errors)
        // None of these quirks is an error: an unused group, "dips" listed twice on Cheese, a
        // price of 0, the string price "1.5", and "pizza" repeating "Pizza" in another case. Empty
        // is skipped, leaving two categories, three items and two groups. The five expected
        // figures are positional, so their order follows the Counts constructor.
        assertEquals(MenuFileValidator.Counts(2, 3, 1, 2, 3), result.counts)
        // Warnings come in walk order: groups, then each category with its items, with the
        // unused-group warning last. Option and category names clash ignoring case, and a repeated
        // group reference on one item gives no warning. With no size flagged as default, the first
        // size (S at 8) is the default, so L at 7.5 is cheaper.
        assertEquals(listOf(
            "Modifier group \"DIPS\" lists \"ranch\" twice",
            "Item \"Cheese\" (Pizza): a size is cheaper than the default \"S\" — the POS will show a negative adjustment",
            "Item \"Cheese\" (Pizza): \"price\" is ignored because it has sizes (default \"S\" is 8)",
            "Item \"Bread\" (Pizza) has a price of 0",
            "Category \"pizza\" appears twice — they'll be two separate categories",
            "Category \"Empty\" has no items and was skipped",
            "Modifier group \"UNUSED\" isn't used by any item — it will still be created",
        ), result.warnings)
    }

    @Test
    fun listsEveryError() {
        val result = MenuFileValidator.validate(linkedMapOf(
            "format" to "other", "version" to "1", "menu" to mapOf("name" to " "),
            "modifierGroups" to listOf(
                mapOf("name" to "No key"),
                group("a", "limited", "X", extra = mapOf("minCount" to 2)),
                group("a", "single", "Y"),
                group("b", "any"),
                group("c", "multiple", "P", "Q", extra = mapOf("minCount" to 3)),
            ),
            "categories" to listOf(mapOf("name" to "", "items" to listOf(
                mapOf("name" to "One", "sizes" to mapOf("options" to listOf(mapOf("name" to "S", "price" to 1)))),
                mapOf("name" to "Two", "sizes" to mapOf("options" to listOf(
                    mapOf("name" to "S", "price" to 1, "default" to true), mapOf("name" to "L", "price" to 2, "default" to true)))),
                mapOf("name" to "Three", "price" to -1),
                mapOf("name" to "Four", "price" to 1, "modifierGroups" to listOf("zzz")),
                mapOf("price" to 1),
            ))),
        ))
        assertNull(result.counts)
        // Errors follow file order with their indexes, and counts stays null. The string "1" fails
        // version, and a blank menu name counts as missing. A keyless group reports only that. A
        // limited group without itemCount is checked for minCount as if itemCount were 1. The
        // later of two "a" groups is blamed. A price of -1 is reported as missing, and "()" shows
        // the empty category name.
        assertEquals(listOf(
            "\"format\" must be \"ocpos.menu-import\"",
            "\"version\" must be 1",
            "menu.name is required",
            "modifierGroups[0].key is required",
            "modifierGroups[1]: selectType \"limited\" needs itemCount (1 or more)",
            "modifierGroups[1]: minCount 2 is more than itemCount 1",
            "modifierGroups[2]: duplicate key \"a\"",
            "modifierGroups[3].selectType must be one of single, multiple, limited, oneRequired",
            "modifierGroups[3] \"B\" has no options",
            "modifierGroups[4]: minCount 3 is more than its 2 options",
            "categories[0].name is required",
            "categories[0].items[0] \"One\" (): sizes.options needs 2 to 20 rows",
            "categories[0].items[1] \"Two\" (): only one size can be the default",
            "categories[0].items[2] \"Three\" (): price is required (or give sizes)",
            "categories[0].items[3] \"Four\" (): unknown modifier group \"zzz\"",
            "categories[0].items[4].name is required",
        ), result.errors)
    }

    @Test
    fun noItemsIsAnErrorOnlyAloneAndErrorsStopAtFifty() {
        // A file whose only category is empty gives the single no-items error. When its one item
        // fails, only that item's error is listed.
        assertEquals(listOf("There are no items to import"),
            MenuFileValidator.validate(file(emptyList(), listOf(mapOf("name" to "A", "items" to emptyList<Any>())))).errors)
        assertEquals(listOf("categories[0].items[0].name is required"),
            MenuFileValidator.validate(file(emptyList(), listOf(mapOf("name" to "A", "items" to listOf(mapOf("price" to 1)))))).errors)
        // Sixty keyless groups would give sixty errors, but the list stops at 50.
        assertEquals(50, MenuFileValidator.validate(file(List(60) { mapOf("name" to "g$it") }, emptyList())).errors.size)
    }

    @Test
    fun coercions() {
        // Cents round half up: 2.125 becomes 2.13 and -2.125 becomes -2.12. The negative value is
        // accepted only because the second argument is true.
        assertEquals(2.13, MenuFileValidator.money(2.125, false)!!, 0.0)
        assertEquals(-2.12, MenuFileValidator.money(-2.125, true)!!, 0.0)
        // A blank string reads as 0.0, while the empty string gives null. So do -1 when negatives
        // are not allowed, 100000, and "NaN".
        assertEquals(0.0, MenuFileValidator.money("  ", false)!!, 0.0)
        assertEquals(listOf(null, null, null, null), listOf(
            MenuFileValidator.money("", false), MenuFileValidator.money(-1, false),
            MenuFileValidator.money(100000, false), MenuFileValidator.money("NaN", false)))
        // isInt takes "2.0" as 2, rejects "2.5" and a boolean, and clamps "1e12" to Int.MAX_VALUE.
        assertEquals(listOf(2, null, null, Int.MAX_VALUE), listOf(
            MenuFileValidator.isInt("2.0"), MenuFileValidator.isInt("2.5"), MenuFileValidator.isInt(true), MenuFileValidator.isInt("1e12")))
    }
}
