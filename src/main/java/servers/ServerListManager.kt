/*
 * Keeps the stored servers in one in-memory LinkedHashMap from guid to config, whose insertion
 * order is the list order, together with an optional selected guid and a map of test delays. Every
 * public method is synchronized on the object and calls load first; load reads the JSON from
 * preferences once. Each change then rewrites the whole list and the selection through save, while
 * test delays are never written. The selection always points at a stored guid: loading, selecting
 * and pruning all drop a selection whose guid is not in the map.
 */
package servers

import android.content.Context
import android.util.Log
import appcontext.AppContext
import com.google.gson.Gson
import java.util.UUID

/** The test state of one stored server: its last measured delay in ms, 0 while untested. */
data class ServerInfo(val testDelayMillis: Long = 0L)

/**
 * The stored servers: each has a guid and the V2Ray config it connects with, in an order, and one
 * of them may be selected (the one the VPN service connects to). Servers, order and selection are
 * kept in memory and saved as JSON in the "server_list" preferences; test delays live in memory.
 */
object ServerListManager {
    /**
     * This is the same file that ServerCatalog uses, under its own key.
     */
    private const val PREFS_NAME = "server_list"
    private const val PREFS_KEY = "servers"

    /**
     * Every parameter has a default, so Kotlin gives these classes a no-argument constructor,
     * which Gson uses when parsing.
     */
    private class Entry(val guid: String = "", val config: String = "")
    private class Stored(val servers: List<Entry> = emptyList(), val selected: String? = null)

    /** guid to config, in the servers' order */
    private val configs = LinkedHashMap<String, String>()
    /**
     * Only setTestDelay adds entries, and only for stored guids. A missing entry reads as
     * untested.
     */
    private val infos = HashMap<String, ServerInfo>()
    private var selectedGuid: String? = null
    /**
     * This is set once a load gets past reading preferences, and from then on load returns at
     * once.
     */
    private var loaded = false

    /** Removes every server, its test result and the selection. */
    @Synchronized
    fun reset() {
        load()
        configs.clear()
        infos.clear()
        selectedGuid = null
        save()
    }

    /** A copy of the guids in their order; changing it changes nothing stored. */
    @Synchronized
    fun getServerGuids(): MutableList<String> {
        load()
        return ArrayList(configs.keys)
    }

    /** The test state of a stored server, null for an unknown guid. */
    @Synchronized
    fun getServerInfo(guid: String): ServerInfo? {
        load()
        if (guid !in configs) return null
        // A stored server with no recorded test gets a fresh ServerInfo, whose delay is 0.
        return infos[guid] ?: ServerInfo()
    }

    /** Forgets the test results of these servers. */
    @Synchronized
    fun resetServerInfo(guids: List<String>) {
        // This neither loads nor saves, since test results live only in memory. Guids that have no
        // entry are ignored.
        guids.forEach { infos.remove(it) }
    }

    /** Records a server's measured delay (-1 or 0 for a failed test). */
    @Synchronized
    fun setTestDelay(guid: String, delayMillis: Long) {
        load()
        if (guid in configs) infos[guid] = ServerInfo(delayMillis)
    }

    /** Keeps only the servers whose guid is in [guids]. */
    @Synchronized
    fun updateGuids(guids: Set<String>) {
        load()
        // Retaining on the keys view removes the dropped entries from the map itself and keeps the
        // order of the rest.
        configs.keys.retainAll(guids)
        infos.keys.retainAll(guids)
        // A selected server that was pruned is deselected, so the selection never points at a
        // missing config.
        if (selectedGuid !in configs) selectedGuid = null
        save()
    }

    /** Puts the servers in the order of [guids]; servers not listed follow in their old order. */
    @Synchronized
    fun updateServerOrder(guids: List<String>) {
        load()
        val reordered = LinkedHashMap<String, String>()
        // With stored a, b, c and guids c, x, a, the result is c, a, b: x is not stored and is
        // skipped, and b follows the listed servers.
        guids.forEach { guid -> configs[guid]?.let { reordered[guid] = it } }
        configs.forEach { (guid, config) -> reordered.putIfAbsent(guid, config) }
        // The map is cleared and refilled because a LinkedHashMap keeps insertion order, and
        // putting a key that is already present would not move it.
        configs.clear()
        configs.putAll(reordered)
        save()
    }

    /** Stores a config (once: a config already stored keeps its guid) and returns its guid. */
    @Synchronized
    fun addServer(config: String): String {
        load()
        // Duplicates are found by exact string equality over all entries, so configs that differ
        // in any character get separate guids.
        configs.entries.firstOrNull { it.value == config }?.let { return it.key }
        // The guid is a random UUID with its dashes removed, leaving 32 hex characters.
        val guid = UUID.randomUUID().toString().replace("-", "")
        configs[guid] = config
        save()
        return guid
    }

    /** Stores [config] and selects it; a blank config clears the selection and returns null. */
    @Synchronized
    fun importConfig(config: String): String? {
        // Whitespace around the config is trimmed before storing, so configs that differ only in
        // that whitespace share one guid.
        val guid = if (config.isBlank()) null else addServer(config.trim())
        selectServer(guid)
        return guid
    }

    /** Selects a stored server, or clears the selection with null or an unknown guid. */
    @Synchronized
    fun selectServer(guid: String?) {
        load()
        // An unknown guid is treated like null: the selection is cleared, not left as it was.
        selectedGuid = guid?.takeIf { it in configs }
        save()
    }

    @Synchronized
    fun getSelectedGuid(): String? {
        load()
        return selectedGuid
    }

    @Synchronized
    fun getConfig(guid: String): String? {
        load()
        return configs[guid]
    }

    /** The config of the selected server, null when none is selected. */
    @Synchronized
    fun getSelectedConfig(): String? = getSelectedGuid()?.let { configs[it] }

    private fun load() {
        if (loaded) return
        try {
            val json = prefs().getString(PREFS_KEY, null)
            // Without the application context (before App.onCreate) the next access tries again.
            loaded = true
            // With nothing saved yet the lists stay empty, and loaded is already true, so the
            // empty read is not repeated.
            if (json == null) return
            val stored = Gson().fromJson(json, Stored::class.java)
            stored.servers.forEach { configs[it.guid] = it.config }
            // A saved selection whose guid is not among the loaded servers is dropped.
            selectedGuid = stored.selected?.takeIf { it in configs }
        } catch (e: Exception) {
            Log.e("ServerListManager", "load", e)
        }
    }

    private fun save() {
        try {
            // The whole list and the selection are rewritten every time, and apply writes them to
            // disk asynchronously.
            val stored = Stored(configs.map { Entry(it.key, it.value) }, selectedGuid)
            prefs().edit().putString(PREFS_KEY, Gson().toJson(stored)).apply()
        } catch (e: Exception) {
            Log.e("ServerListManager", "save", e)
        }
    }

    private fun prefs() = AppContext.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
