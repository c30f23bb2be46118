/*
 * Runs ExportViewModel.convert on small hand-built dumps and checks the menu file it leaves in
 * model.result. Every dump holds one category named " Food ". The private helpers build rows with
 * the column names the converter reads. convert() checks the trimmed category name and the source
 * database, then hands back the category's items and the file-level modifier groups for each test
 * to inspect. A third test checks the messages explain() builds from exceptions.
 */
package com.bellaria.jkexport

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.sql.SQLException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The branches of ExportViewModel.convert and explain's hints. */
@RunWith(RobolectricTestRunner::class)
class ConvertTest {
    /**
     * Built directly from the Robolectric application rather than through an activity. JUnit
     * creates a new test class per test, so each test gets a fresh model.
     */
    private val model = ExportViewModel(ApplicationProvider.getApplicationContext<Application>())

    private fun row(vararg pairs: Pair<String, Any?>): Map<String, Any?> = mapOf(*pairs)
    /**
     * Items default to category 1 and active. Item ids are Ints while the groups' ItemIDN are
     * Doubles, so the converter has to match 1 with 1.0.
     */
    private fun item(id: Int, name: String?, price: Double, vararg more: Pair<String, Any?>) =
        row("ItemIDN" to id, "CategoryIDN" to 1.0, "Name" to name, "Price" to price, "IsActive" to true, *more)
    private fun group(id: Int, item: Int, name: String?, min: Int, max: Int, vararg more: Pair<String, Any?>) =
        row("UpchargeGroupIDN" to id.toDouble(), "ItemIDN" to item.toDouble(), "Name" to name, "IsActive" to true,
            "MinQty" to min, "MaxQty" to max, *more)
    /**
     * Options reference their group by an Int while groups carry Double ids. They mark IsActive
     * with 1 rather than true, so a number must also count as active.
     */
    private fun option(group: Int, name: String, price: Double, order: Int = 0) =
        row("UpchargeGroupIDN" to group, "Name" to name, "Price" to price, "IsActive" to 1, "ItemOrder" to order)

    @Suppress("UNCHECKED_CAST")
    private fun convert(items: List<Map<String, Any?>>, groups: List<Map<String, Any?>>, modifiers: List<Map<String, Any?>>):
        Pair<List<Map<String, Any?>>, List<Map<String, Any?>>> {
        // convert stores its output in model.result instead of returning it, so the file is read
        // from there.
        model.convert(JkDump("", "", "", linkedMapOf(
            "categories" to listOf(row("CategoryIDN" to 1, "Name" to " Food ", "IsActive" to true)),
            "items" to items, "groups" to groups, "modifiers" to modifiers)))
        val file = model.result!!.file
        assertEquals("JKRTDB", (file["source"] as Map<*, *>)["database"])
        val category = (file["categories"] as List<Map<String, Any?>>).single()
        assertEquals("Food", category["name"])
        // Groups sit once at file level, and items refer to them by key, so both lists are
        // returned.
        return category["items"] as List<Map<String, Any?>> to file["modifierGroups"] as List<Map<String, Any?>>
    }

    @Test
    fun groupsBecomeSelectionsSizesOrSharedVariants() {
        // Soup's group 10 is required 1..1 on a zero price, so it becomes Soup's sizes at the
        // options' own prices. Group 11 asks for min 5 over max 3 and comes out limited with
        // minCount capped at 3. Group 12 has no name but links to 13, so Salad reuses the key
        // dressing. Groups 14 (linked to the missing 99) and 15 (child of 10) add nothing to Wrap.
        // Group 16's single size stays an ordinary oneRequired group.
        val (items, groups) = convert(
            listOf(item(1, "Soup", 0.0, "IsTaxExempt" to true), item(2, "Salad", 5.0), item(3, "Wrap", 6.0)),
            listOf(
                group(10, 1, "Bowl", 1, 1),                                  // required on a zero price: sizes
                group(11, 2, "Dressing", 5, 3, "ItemOrder" to 1),            // limited, min capped at max
                group(12, 2, null, 0, 0, "IsLinked" to true, "LinkUpchargeGroupIDN" to 13, "ItemOrder" to 2),
                group(13, 3, "Dressing", 0, 0),                              // multiple, shared through the link
                group(14, 3, "Gone", 0, 0, "IsLinked" to true, "LinkUpchargeGroupIDN" to 99),
                group(15, 3, "Nested", 0, 0, "ParentUpchargeIDN" to 10),
                group(16, 3, "Size", 1, 1),                                  // only one size: an ordinary group
            ),
            listOf(
                option(10, "Cup", 3.0), option(10, "Bowl", 4.5), option(11, "Ranch", 0.0), option(11, "Caesar", 0.5),
                option(13, "Oil", 0.0), option(13, "oil", 1.0), option(15, "Deep", 1.0), option(16, "Regular", 0.0),
            ),
        )
        // The whole map is compared. Soup is tax exempt, so taxable is false, and it has no
        // modifierGroups key because its only group turned into sizes.
        assertEquals(mapOf("name" to "Soup", "sizes" to mapOf("label" to "Size", "options" to listOf(
            mapOf("name" to "Cup", "price" to 3.0, "default" to true), mapOf("name" to "Bowl", "price" to 4.5))), "taxable" to false),
            items[0])
        // Two different Dressing groups exist, so Salad's own one takes the key dressing-salad and
        // the name Dressing (Salad). The linked group follows, in ItemOrder 1 then 2.
        assertEquals(listOf("dressing-salad", "dressing"), items[1]["modifierGroups"])
        assertEquals(listOf("dressing", "size"), items[2]["modifierGroups"])
        // Oil and oil collapse into one option, keeping the first spelling and its price 0.0. Only
        // the limited group carries itemCount and minCount.
        assertEquals(listOf(
            mapOf("key" to "dressing", "name" to "Dressing", "selectType" to "multiple",
                "options" to listOf(mapOf("name" to "Oil", "price" to 0.0))),
            mapOf("key" to "dressing-salad", "name" to "Dressing (Salad)", "selectType" to "limited", "itemCount" to 3,
                "minCount" to 3, "options" to listOf(mapOf("name" to "Ranch", "price" to 0.0), mapOf("name" to "Caesar", "price" to 0.5))),
            mapOf("key" to "size", "name" to "Size", "selectType" to "oneRequired",
                "options" to listOf(mapOf("name" to "Regular", "price" to 0.0))),
        ), groups)
        // Only the missing link produces a note; the nested group 15 and the nameless group 12 add
        // none.
        assertEquals(listOf("\"Wrap\": linked group 99 not found — skipped"), model.result!!.notes)
    }

    @Test
    fun extrasInASizeGroupBecomeTheirOwnGroup() {
        // Pie's Size group mixes three sizes with Extra Cheese. The sizes come out at 8.0 + 0.0,
        // 8.0 + 2.5 and 8.0 + 0.0, and Extra Cheese moves to a new multiple group keyed
        // pie-extras. The nameless item only adds to skippedBlank, and the gift card is dropped
        // with a note.
        val (items, groups) = convert(
            listOf(item(1, "Pie", 8.0), item(2, null, 1.0), item(3, "Card", 25.0, "IsGiftcard" to true)),
            listOf(group(10, 1, "Size", 1, 1)),
            listOf(option(10, "Small", 0.0, 1), option(10, "Large", 2.5, 2), option(10, "Medium", 0.0, 3), option(10, "Extra Cheese", 1.5, 4)),
        )
        @Suppress("UNCHECKED_CAST") val sizes = (items[0]["sizes"] as Map<String, Any?>)["options"] as List<Map<String, Any?>>
        // base price plus option price; on a tie the first size is the default
        assertEquals(listOf(8.0, 10.5, 8.0), sizes.map { it["price"] })
        // Small and Medium tie at 8.0. Sizes that are not the default omit the key entirely, which
        // map access reads as null.
        assertEquals(listOf(true, null, null), sizes.map { it["default"] })
        assertEquals(listOf("pie-extras"), items[0]["modifierGroups"])
        assertEquals("multiple", groups.single()["selectType"])
        assertEquals(1, model.result!!.skippedBlank)
        // Notes follow item order: Pie's split note comes before Card's skip note.
        assertEquals(listOf(
            "\"Pie\": Extra Cheese mixed into the size group → split into \"Pie Extras\"",
            "\"Card\": gift card item — skipped",
        ), model.result!!.notes)
    }

    @Test
    fun explainGivesAHintForCommonFailures() {
        // explain puts the hint, then a blank line, then the raw message. This keeps only the
        // hint.
        fun hint(e: Throwable) = ExportViewModel.explain(e).substringBefore("\n\n")
        assertEquals("Can't reach the database. Check the server IP and port, and that this tablet is on the store Wi-Fi.",
            hint(SQLException("Network error IOException: Connection refused", "08S01")))
        assertEquals("Login failed. Check the user name and password.", hint(SQLException("Login failed for user 'x'.")))
        assertEquals("The database name is wrong or this user can't open it.",
            hint(SQLException("Cannot open database \"X\" requested by the login. The login failed.")))
        assertEquals("This database doesn't look like a JK POS menu database (tables or columns are different).",
            hint(SQLException("Invalid column name 'IsSoldOut'.")))
        // no hint: the distinct messages of the cause chain, or the class name
        assertEquals("outer — inner", ExportViewModel.explain(RuntimeException("outer", IllegalStateException("inner"))))
        // The cause's "timed out" is dropped because the outer message already contains it.
        assertEquals("Connect failed: timed out", ExportViewModel.explain(RuntimeException("Connect failed: timed out", Exception("timed out"))))
        // With no message anywhere in the chain, the simple class name is shown.
        assertEquals("IllegalStateException", ExportViewModel.explain(IllegalStateException()))
        // This message gets a hint that is not pinned here; the original text still follows after
        // the blank line.
        assertTrue(ExportViewModel.explain(SQLException("Invalid object name 'rItem'.")).endsWith("\n\nInvalid object name 'rItem'."))
    }
}
