package com.bellaria.jkexport

import java.sql.DriverManager
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tds.TdsServer

/**
 * JkDumper's type mapping, over jTDS against the SQL Server stand-in. It runs in Robolectric's
 * sandbox like the app, so that JDBC drivers are registered from one class loader.
 */
@RunWith(RobolectricTestRunner::class)
class JkDumperTest {
    @Test
    fun mapsEachColumnType() {
        TdsServer.start(0, "reader", "secret", "JKRTDB").use { server ->
            DriverManager.getConnection("jdbc:jtds:sqlserver://127.0.0.1:${server.port()}/JKRTDB", "reader", "secret").use { conn ->
                val rows = conn.createStatement().executeQuery(
                    "SELECT ItemIDN, Name, Price, IsActive, TaxRate, LastChanged FROM rItem WHERE ItemIDN IN (10, 12) ORDER BY ItemIDN"
                ).use { JkDumper.rows(it) }
                // numbers become doubles, bits booleans, datetimes UTC instants, SQL NULL null
                assertEquals(
                    listOf(
                        mapOf("ItemIDN" to 10.0, "Name" to "Cheese Pizza", "Price" to 8.0, "IsActive" to true,
                            "TaxRate" to null, "LastChanged" to LocalDateTime.of(2026, 1, 15, 10, 30).atZone(ZoneId.systemDefault()).toInstant().toString()),
                        mapOf("ItemIDN" to 12.0, "Name" to null, "Price" to 1.0, "IsActive" to true,
                            "TaxRate" to null, "LastChanged" to null),
                    ),
                    rows,
                )
                // a BIT NULL stays null although getBoolean gives false
                val flags = conn.createStatement().executeQuery("SELECT CAST(NULL AS bit) AS n, CAST(0 AS bit) AS f, CAST(1.5 AS float) AS d, CAST(7 AS bigint) AS b")
                    .use { JkDumper.rows(it) }
                assertEquals(listOf(mapOf("n" to null, "f" to false, "d" to 1.5, "b" to 7.0)), flags)
            }
        }
    }
}
