/*
 * Converts a small product array in the website's format and checks the file, notes and skipped
 * count it yields. It then pins the helper rules the converter rests on and the update manifest
 * parser. The products cover a single-choice group with a preselected option, a group of up to
 * three picks, a group with no options, a blank name, and two items carrying OptionType values
 * that end up in the notes.
 */
package com.bellaria.jkexport

import com.bellaria.jkexport.update.parse
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** Jobs 9 and 10: the two public calls, and the rules the converter rests on. */
class JkMenuConverterTest {
    /**
     * Latte's description has padding and a non-breaking space. Extra Shot's price is the string
     * 0.754, and its Empty group has no options. The third product's name is blank. Mocha reuses
     * the group name Milk with different options.
     */
    private val products = """[
      {"ItemName": "Latte", "ItemAlternateID": "L1", "ExtraKitchenName": "LATTE", "ItemDescription": "  Hot \u00A0 milk ",
       "Price": 3.5, "TaxRateID": 1, "CategoryID": 7, "ItemOrder": 2, "ItemImageURL": "http://img/latte.png", "OptionType": 1,
       "SubItems": [{"SubItemGroupName": "Milk", "SubItemsAllow": "Normal Milk", "SubItemsDefaultSelected": 1,
         "SubItemsMinSelection": 1,
         "SubItems": [{"ItemName": "Normal Milk", "Price": 0}, {"ItemName": "Oat Milk", "Price": 0.5}, {"ItemName": "Skim", "Price": 0.25}]}]},
      {"ItemName": "Extra Shot", "Price": "0.754", "TaxRateID": 2, "CategoryID": 7, "ItemOrder": 1,
       "SubItems": [{"SubItemGroupName": "Shots", "SubItemsAllow": "", "SubItemsDefaultSelected": 3,
         "SubItems": [{"ItemName": "Single", "Price": 0.5}, {"ItemName": "Double", "Price": 1}]}, {"SubItemGroupName": "Empty"}]},
      {"ItemName": "   ", "Price": 1},
      {"ItemName": "Mocha", "Price": 4, "CategoryID": 7, "OptionType": 9, "ItemOrder": 3,
       "SubItems": [{"SubItemGroupName": "Milk", "SubItemsAllow": "Normal Milk", "SubItemsDefaultSelected": 1,
         "SubItems": [{"ItemName": "Normal Milk", "Price": 0}, {"ItemName": "Soy Milk", "Price": 0.6}]}]}
    ]"""

    @Test
    fun convertsTheWebsitesProducts() {
        val result = JkMenuConverter.convert(products)
        val file = result.file
        assertEquals(2, file["schemaVersion"])
        @Suppress("UNCHECKED_CAST") val items = file["items"] as List<Map<String, Any?>>
        // sorted by ItemOrder; the nameless product is only counted
        assertEquals(listOf("Extra Shot", "Latte", "Mocha"), items.map { it["name"] })
        assertEquals(1, result.skippedBlank)
        // The whole map is compared, so any extra key fails. The description's inner whitespace,
        // including the non-breaking space, collapses to one space, and the ends are trimmed.
        assertEquals(
            mapOf("name" to "Latte", "PLU" to "L1", "KitchenName" to "LATTE", "Description" to "Hot milk", "Price" to 0.0,
                "TaxRateID" to 1.0, "CategoryID" to 7.0, "ItemImageURL" to "http://img/latte.png"),
            items[1],
        )
        // an "Extra" product keeps its price: the lowest of its own and its options' prices
        assertEquals(0.5, items[0]["Price"])
        // Without an ItemAlternateID, the PLU falls back to the item name.
        assertEquals("Extra Shot", items[0]["PLU"])
        @Suppress("UNCHECKED_CAST") val groups = file["groups"] as List<Map<String, Any?>>
        // slugs: the first "milk" keeps it, the next takes "-itemCount", then "-1"…
        assertEquals(listOf("shots", "milk", "milk-1"), groups.map { it["name"] })
        @Suppress("UNCHECKED_CAST") val shots = (groups[0]["prompts"] as List<Map<String, Any?>>)[0]
        // SubItemsDefaultSelected 3 makes Shots multiple with maxChoices 3. Without
        // SubItemsMinSelection, minChoices is 0.
        assertEquals("multiple", shots["selectionType"])
        assertEquals(3, shots["maxChoices"])
        assertEquals(0, shots["minChoices"])
        // The integer price 1 comes out as 1.0. The Empty group yields no entry in groups at all.
        assertEquals(listOf(mapOf("name" to "Single", "price" to 0.5), mapOf("name" to "Double", "price" to 1.0)), shots["options"])
        // the option named by SubItemsAllow is preselected in single-choice groups
        assertEquals(
            listOf(mapOf("key" to "milk", "index" to 0, "idx" to listOf(0)), mapOf("key" to "milk-1", "index" to 0, "idx" to listOf(0))),
            file["defaultOpts"],
        )
        // The two OptionType values, 1 and 9, are reported in one note.
        assertEquals(listOf("Skipped 2 exchange group(s) with no modifier data: #1, #9"), result.notes)
    }

    @Test
    fun refusesJsonThatIsNotAnArray() {
        // Even a valid JSON object is refused, because the input must be an array.
        val e = assertThrows(IllegalArgumentException::class.java) { JkMenuConverter.convert("""{"ItemName": "Latte"}""") }
        assertEquals("The file should be the website's category JSON — an array of products.", e.message)
    }

    @Test
    fun valueRules() {
        // Runs of other characters become one hyphen and the ends are trimmed. An empty input
        // gives "group".
        assertEquals("size-crust", JkMenuConverter.slug("Size & Crust!"))
        assertEquals("group", JkMenuConverter.slug("Café".drop(10)))
        // money rounds to two places, so 3.455 becomes 3.46. It reads an empty string as 0 and
        // unparseable text as NaN.
        assertEquals(3.46, JkMenuConverter.money("3.455"), 0.0)
        assertEquals(0.0, JkMenuConverter.money(""), 0.0)
        assertEquals(true, JkMenuConverter.money("abc").isNaN())
        // truthy treats NaN as false but an empty list as true.
        assertEquals(false, JkMenuConverter.truthy(Double.NaN))
        assertEquals(true, JkMenuConverter.truthy(emptyList<Any>()))
        assertEquals(true, JkMenuConverter.isExtra("xtra shot"))
        assertEquals(false, JkMenuConverter.isExtra("Extras"))
        // A missing count falls back to 1, so it means a single choice.
        assertEquals("single", Jetkeeper.selectionType(null))
        assertEquals("multiple", Jetkeeper.selectionType(2))
        // Int 1 and Double 1.0 give the same key, so ids match across number types.
        assertEquals(listOf(1.0, 1.0), listOf(JkMenuConverter.key(1), JkMenuConverter.key(1.0)))
    }

    @Test
    fun anExchangeAlternativeMakesItsGroupOptional() {
        // "Normal Crust" beside a plain "Crust" option
        val file = JkMenuConverter.convert("""[{"ItemName": "Pie", "SubItems": [{"SubItemGroupName": "Crust",
            "SubItemsAllow": "Normal Crust", "SubItemsDefaultSelected": 1,
            "SubItems": [{"ItemName": "Normal Crust"}, {"ItemName": "Crust"}]}]}]""").file
        @Suppress("UNCHECKED_CAST") val groups = file["groups"] as List<Map<String, Any?>>
        // A plain Crust option beside Normal Crust makes the group optional, yet Normal Crust is
        // still preselected at index 0.
        assertEquals(true, groups[0]["optional"])
        assertEquals(listOf(mapOf("key" to "crust", "index" to 0, "idx" to listOf(0))), file["defaultOpts"])
    }

    @Test
    fun readsAnUpdateManifest() {
        val full = parse("""{"versionCode": 7, "versionName": "1.7", "apkUrl": "http://h/a.apk", "sha256": "ABCDEF",
            "sizeBytes": 1234, "minVersionCode": 3, "notes": "Faster"}""")
        assertEquals(7, full.versionCode)
        // The hash is lowercased.
        assertEquals("abcdef", full.sha256)
        assertEquals(1234L, full.sizeBytes)
        assertEquals("Faster", full.notes)
        val minimal = parse("""{"versionCode": 2, "apkUrl": "http://h/b.apk"}""")
        // Optional fields take defaults: an empty versionName and sha256, sizeBytes -1 and
        // minVersionCode 0.
        assertEquals(listOf("", -1L, 0, ""), listOf(minimal.versionName, minimal.sizeBytes, minimal.minVersionCode, minimal.sha256))
        // versionCode and apkUrl are required, and a missing one throws JSONException.
        assertThrows(JSONException::class.java) { parse("""{"versionCode": 2}""") }
        assertThrows(JSONException::class.java) { parse("""{"apkUrl": "http://h/b.apk"}""") }
    }
}
