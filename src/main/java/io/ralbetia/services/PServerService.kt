/*
 * Keeps the list of selectable servers and the current one. The list is the built-in defaults
 * followed by the custom servers that PServerStorage keeps as JSON in SharedPreferences. The
 * custom list and the remembered current server are read from storage on each access to `servers`
 * and when the service is built. `set` writes the new server both in memory and to storage, while
 * `setDefaultClient` changes memory only. With null storage, only the defaults are listed and
 * nothing persists.
 */
package io.ralbetia.services

import android.content.SharedPreferences
import io.ralbetia.models.frontend.server.PCustomServer
import io.ralbetia.models.frontend.server.PServer
import org.json.JSONArray
import org.json.JSONObject

/** The servers the app may talk to: [defaults] then the custom ones kept by [storage]. */
class PServerService(private val defaults: List<PServer>, val storage: PServerStorage?) {
    /**
     * Recomputed on every read, so each access parses the stored JSON again.
     */
    val servers: List<PServer> get() = defaults + (storage?.customServers() ?: emptyList())

    /** The server every request goes to. */
    var currentServer: PServer = getStoredServer() ?: defaults.first()

    /**
     * Matches by name only, across the defaults and the custom servers.
     */
    fun isExisting(server: PCustomServer) = servers.any { it.name == server.name }

    /** Makes [server] current, now and on relaunch. */
    fun set(server: PServer) {
        currentServer = server
        // With null storage, only the in-memory choice changes.
        storage?.current = server
    }

    fun getStoredServer(): PServer? = storage?.current

    fun loadStoredServer() {
        getStoredServer()?.let { currentServer = it }
    }

    fun setDefaultClient() {
        // Storage is left as it was, so a later loadStoredServer brings the stored server back.
        currentServer = defaults.first()
    }
}

/** Custom servers and the chosen one, as JSON in SharedPreferences. */
class PServerStorage(private val prefs: SharedPreferences) {
    /**
     * Setting null passes a null string to putString, which SharedPreferences treats as removing
     * the key.
     */
    internal var current: PServer?
        get() = prefs.getString(CURRENT, null)?.let { server(JSONObject(it)) }
        set(value) = prefs.edit().putString(CURRENT, value?.let { json(it).toString() }).apply()

    internal fun customServers(): List<PCustomServer> =
        JSONArray(prefs.getString(CUSTOM, "[]")).let { a -> (0 until a.length()).map { server(a.getJSONObject(it)) as PCustomServer } }

    /**
     * A server with the same name is replaced and moved to the end, so storing B over [A, B, C]
     * gives [A, C, B].
     */
    fun store(server: PCustomServer) = save(customServers().filter { it.name != server.name } + server)

    fun remove(server: PCustomServer) = save(customServers().filter { it.name != server.name })

    fun removeCurrentServer() {
        current = null
    }

    private fun save(servers: List<PCustomServer>) =
        prefs.edit().putString(CUSTOM, JSONArray(servers.map(::json)).toString()).apply()

    /**
     * The "custom" flag is what `server` reads back to choose the type.
     */
    private fun json(server: PServer) = JSONObject().put("name", server.name).put("url", server.url).put("custom", server is PCustomServer)

    /**
     * When "custom" is missing, optBoolean gives false, so a plain PServer is built.
     */
    private fun server(json: JSONObject) = json.getString("name").let { name ->
        if (json.optBoolean("custom")) PCustomServer(name, json.getString("url")) else PServer(name, json.getString("url"))
    }

    private companion object {
        const val CURRENT = "current_server"
        const val CUSTOM = "custom_servers"
    }
}
