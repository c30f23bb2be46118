/*
 * Holds one database dump: its name, dump time and server version, plus tables in insertion order,
 * where each table is a list of rows mapping column names to nullable values. The companion's
 * QUERIES pairs a key with the SELECT that reads each source table.
 */
package com.bellaria.jkexport

import java.util.LinkedHashMap

import kotlin.collections.linkedMapOf

/**
 * Row values may be null: a SQL NULL, or a JSON null in a dump file.
 */
data class JkDump(
    val database: String,
    val dumpedAt: String,
    val serverVersion: String,
    val tables: LinkedHashMap<String, List<Map<String, Any?>>>,
) {
    companion object {
        /**
         * linkedMapOf keeps insertion order, so iteration yields menuGroups, categories, items,
         * groups, then modifiers. ActiveCategories is cast to nvarchar(max), so that column comes
         * back as text.
         */
        val QUERIES = linkedMapOf(
            "menuGroups" to
                "SELECT MenuGroupIDN, Name, IsActive, IsOn, CAST(ActiveCategories AS nvarchar(max)) AS ActiveCategories FROM rMenuGroup",
            "categories" to
                "SELECT CategoryIDN, Name, IsActive, IsHide, IsEnabled, IsSystem, ItemOrder, TaxRate, PriceGroupIDN FROM rCategory",
            "items" to
                """SELECT ItemIDN, CategoryIDN, Name, NameButton, NameInvoice, NameKiosk, Description, Price, PriceLunch, ItemOrder,
                IsActive, IsInActive, IsHide, IsEnabled, IsSystem, IsGiftcard, IsGiftCertificate, IsTaxExempt, TaxRate,
                IsOpenPrice, IsWeightedItem, IsSoldOut FROM rItem""",
            "groups" to
                """SELECT UpchargeGroupIDN, ItemIDN, Name, NameKiosk, IsActive, ItemOrder, MinQty, MaxQty, FreeQty,
                IsLinked, LinkUpchargeGroupIDN, IsOptional, ParentUpchargeIDN FROM rUpchargeGroup""",
            "modifiers" to
                """SELECT UpchargeIDN, UpchargeGroupIDN, ItemIDN, Name, NameButton, NameInvoice, Price, ItemOrder,
                IsActive, IsOpenPrice, IsSubModifier, MinQty, MaxQty FROM rUpcharge""",
        )
    }
}
