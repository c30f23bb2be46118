/*
 * Runs one of three blocking jobs picked by classId: writing a string to a document Uri, reading a
 * SQL Server database over JDBC into a JkDump, or downloading an update file and checking its
 * SHA-256. invoke builds a fresh copy through create and runs that copy's invokeSuspend, so first,
 * second and outer carry the job's inputs. For the dump, progress messages are launched as
 * separate coroutines on the view model's scope.
 */
package com.bellaria.jkexport

import android.app.Application
import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.bellaria.jkexport.update.AppUpdater
import com.bellaria.jkexport.update.AppUpdater.Manifest
import java.io.File
import java.time.Instant
import java.sql.DriverManager
import java.util.LinkedHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Coroutine bodies chosen by [classId]: 0 writes text to a document, 2 reads the database dump,
 * anything else downloads and verifies an update.
 */
class ExportViewModelWriteLambda(
    private val classId: Byte,
    private val first: Any?,
    private val second: Any?,
    private var outer: Any?
) : suspend (CoroutineScope) -> Any? {
    /**
     * Case 0 drops the write's result and returns Unit; other cases return what invokeSuspend
     * yields, a JkDump or a Result holding the file.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? = when (classId.toInt()) {
        0 -> { this.create(scope).invokeSuspend(Unit); Unit }
        else -> this.create(scope).invokeSuspend(Unit)
    }

    /**
     * Ids other than 0 and 2 become 3 and take the passed value as outer; for 0 and 2 the value is
     * ignored.
     */
    fun create(value: Any?): ExportViewModelWriteLambda = when (classId.toInt()) {
        0 -> ExportViewModelWriteLambda(0, first, second, outer)
        2 -> ExportViewModelWriteLambda(2, first, second, outer)
        else -> ExportViewModelWriteLambda(3, first, second, value)
    }

    fun invokeSuspend(result: Any?): Any? = when (classId.toInt()) {
        0 -> {
            val viewModel = outer as ExportViewModel
            val contents = second as String
            // Mode "wt" truncates, so shorter contents leave no old tail bytes in the document.
            val stream = viewModel.getApplication<Application>().contentResolver.openOutputStream(first as Uri, "wt")!!
            stream.use {
                it.write(contents.toByteArray(Charsets.UTF_8))
            }
        }
        2 -> {
            val cfg = first as DbConfig
            val vm = outer as ExportViewModel
            val onProgress = second as (String) -> Unit
            val url = "jdbc:jtds:sqlserver://" + cfg.server.trim() + ":" + cfg.port + "/" + cfg.database.trim() + ";loginTimeout=10;socketTimeout=120;appName=OCPOS JK Export"
            // launch returns at once, so the message may arrive after the connection attempt has
            // begun.
            vm.viewModelScope.launch { onProgress("Connecting to ${cfg.server.trim()}:${cfg.port}…") }
            val connection = DriverManager.getConnection(url, cfg.user.trim(), cfg.password)
            connection.use { conn ->
                conn.setReadOnly(true)
                val statement = conn.createStatement()
                // Only the first line of the version text is kept; an empty result set gives an
                // empty string.
                val version = statement.use { st ->
                    st.executeQuery("SELECT @@VERSION AS v").use { rs -> if (rs.next()) rs.getString(1) else "" }
                }.lineSequence().first().trim()
                // Insertion order keeps the tables in the order JkDump.QUERIES yields them.
                val tables = LinkedHashMap<String, List<Map<String, Any?>>>()
                for ((name, sql) in JkDump.QUERIES) {
                    vm.viewModelScope.launch { onProgress("Reading $name…") }
                    val st2 = conn.createStatement()
                    @Suppress("UNCHECKED_CAST")
                    tables[name] = st2.use { s -> s.executeQuery(sql).use { rs -> JkDumper.rows(rs) as List<Map<String, Any?>> } }
                }
                JkDump(cfg.database.trim(), Instant.now().toString(), version, tables)
            }
        }
        else -> {
            val m = first as Manifest
            val destFile = second as File
            // Any failure from the download or the check is caught and returned as a failed Result
            // instead of being thrown.
            runCatching {
                val url = m.apkUrl
                val expectedSha = m.sha256

                AppUpdater.httpDownload(url, destFile) { _, _ ->
                }

                // Sha check
                if (expectedSha.isNotBlank()) {
                    val actualSha = AppUpdater.sha256Of(destFile)
                    if (actualSha != expectedSha) {
                        // The mismatched file is deleted before failing, so destFile does not keep
                        // unverified bytes.
                        destFile.delete()
                        error("Downloaded file is corrupted (checksum mismatch).")
                    }
                }
                destFile
            }
        }
    }
}
