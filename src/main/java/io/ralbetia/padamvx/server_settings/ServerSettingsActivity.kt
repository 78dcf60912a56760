/*
 * Shows the server settings screen: a subtitle with the server count, a search field that filters
 * the list, the current server's URL, and a list whose rows call back into this activity through
 * ServerActionsDelegate. initView must run after setContentView, because every step looks its
 * views up by id. serverAdapter is created in initServersRecyclerView, and the search listener,
 * the add dialog and the delete action all use it. Adding or deleting a server goes through
 * Ralbetia.serverService.storage, then gives the adapter the service's servers list again and
 * rewrites the subtitle. Switching server sets it on the service and then reloads the app.
 */
package io.ralbetia.padamvx.server_settings

import android.graphics.Color
import android.os.Bundle
import android.util.Patterns
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import io.ralbetia.Ralbetia
import io.ralbetia.models.frontend.server.PCustomServer
import io.ralbetia.models.frontend.server.PServer
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.navigation.nodes.ActivityNode
import io.ralbetia.padamvx.navigation.reloadAppWithNewServer
import io.ralbetia.utils.Toolbox

class ServerSettingsActivity : ActivityNode(), ServerActionsDelegate {
    override val name = "Activity_SERVER_SETTINGS"

    /**
     * Assigned only in initServersRecyclerView; the query listener, the add button and the delete
     * callback all read it, so they must not fire before initView has run.
     */
    private lateinit var serverAdapter: ServerSettingsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_server_settings)
        initView()
    }

    private fun initView()
    {
        initServersNumberSubtitle()
        initSearchView()
        initCurrentServerTitle()
        initServersRecyclerView()
        manageOnClickAddButton()
    }

    /**
     * Public so it can be rerun after the list changes: zero servers gives the fixed sentence,
     * while 3 servers gives "3 servers". The !! throws if the activity has no action bar.
     */
    fun initServersNumberSubtitle()
    {
        if (Ralbetia.serverService.servers.isEmpty()) {
            supportActionBar!!.subtitle = "There is no servers"
        } else {
            supportActionBar!!.subtitle = "${Ralbetia.serverService.servers.size} servers"
        }
    }

    private fun initSearchView()
    {
        initSearchViewIcons()
        findViewById<SearchView>(R.id.servers_searchview).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            // Every keystroke, including clearing the field to empty, passes the text to the
            // adapter's filter; returning false leaves the SearchView's default handling in place.
            override fun onQueryTextChange(newText: String?): Boolean {
                serverAdapter.filter.filter(newText)
                return false
            }
        })
    }

    /**
     * Looks up the magnifier icon, the close button and the text field inside the SearchView by
     * id, and turns each of them white.
     */
    private fun initSearchViewIcons()
    {
        findViewById<SearchView>(R.id.servers_searchview)
                .findViewById<ImageView>(R.id.search_mag_icon)
                .setColorFilter(Color.WHITE)

        findViewById<SearchView>(R.id.servers_searchview)
                .findViewById<ImageView>(R.id.search_close_btn)
                .setColorFilter(Color.WHITE)

        findViewById<SearchView>(R.id.servers_searchview)
                .findViewById<TextView>(R.id.search_src_text)
                .setTextColor(Color.WHITE)
    }

    private fun initCurrentServerTitle()
    {
        val currentServerOutputTextView = findViewById<TextView>(R.id.tv_current_server)
        currentServerOutputTextView.text = "Current server : ${Ralbetia.serverService.currentServer.url}"
    }

    private fun initServersRecyclerView()
    {
        // The activity is passed for two parameters; as it is also a ServerActionsDelegate, rows
        // can reach onClickSwitchOnServer and onClickDeleteServer.
        serverAdapter = ServerSettingsAdapter(this, this, Ralbetia.serverService.servers)
        findViewById<RecyclerView>(R.id.recycler_server_settings).removeAllViews()
        findViewById<RecyclerView>(R.id.recycler_server_settings).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_server_settings).adapter = serverAdapter
    }
    /**
     * The floating button to add a new server
     * - if the user click on it, he is redirected to a dialog box to add a new server
     */
    private fun manageOnClickAddButton()
    {
        findViewById<FloatingActionButton>(R.id.fab_server_settings_add).setOnClickListener{
            // The positive button gets a null listener here and a real one after show(). That way
            // a failed check leaves the dialog open, since a builder listener would dismiss it;
            // getButton also needs the dialog to be shown first.
            val dialog: AlertDialog = AlertDialog.Builder(this)
                .setView(R.layout.dialog_add_server)
                .setPositiveButton("Add", null)
                .setNegativeButton("Cancel", null)
                .show()

            // Initialisation of the dialog :
            val btnAddServer = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // These lookups only find the views once show() has inflated the dialog layout, which
            // is why each result is unwrapped with !! below.
            val tvInputServerName = dialog.findViewById<TextView>(R.id.tv_server_name_title)
            val tvInputServerUrl = dialog.findViewById<TextView>(R.id.tv_server_url_title)
            val inputServerName = dialog.findViewById<EditText>(R.id.editText_server_name)
            val inputServerUrl = dialog.findViewById<EditText>(R.id.editText_server_url)
            // Setting of the two titles and the two EditText
            tvInputServerName!!.text = "Server name"
            tvInputServerUrl!!.text = "Server URL"
            inputServerName!!.hint = "ex : Toto"
            inputServerUrl!!.setText("https://")

            btnAddServer.setOnClickListener {
                val serverName = inputServerName.text.toString()
                val serverUrl = inputServerUrl.text.toString()
                // Checks run in order and stop at the first failure: empty name, then a URL not
                // matching Patterns.WEB_URL, then a server that isExisting reports. An empty name
                // is rejected whatever the URL, and the dialog stays open.
                if (serverName.isEmpty()) {
                    inputServerName.error = "You need to enter a server name !"
                } else if (!Patterns.WEB_URL.matcher(serverUrl).matches()) {
                    inputServerUrl.error = "This is not a valid web URL"
                } else {
                    val customServer = PCustomServer(serverName, serverUrl)
                    if (!Ralbetia.serverService.isExisting(customServer)) {
                        // storage is nullable; when it is null nothing is stored, yet the list
                        // refresh, the subtitle and the dismiss still run.
                        Ralbetia.serverService.storage?.store(customServer)
                        serverAdapter.updateServerList(Ralbetia.serverService.servers)
                        initServersNumberSubtitle()
                        dialog.dismiss()
                    } else {
                        inputServerName.error = "A server named $serverName already exist."
                    }
                }
            }
        }
    }

    /**
     * The confirmation text shows the target URL; the lambda sets the server on the service before
     * reloadAppWithNewServer, so the reload happens after the switch.
     */
    override fun onClickSwitchOnServer(serverToSet: PServer) {
        Toolbox.showSimpleCustomDialog(this, "Switch on ${serverToSet.url} ?", getString(R.string.ACTION_YES), getString(R.string.ACTION_NO))
        {
            Ralbetia.serverService.set(serverToSet)
            reloadAppWithNewServer(this@ServerSettingsActivity)
        }
    }
    /**
     * Takes only PCustomServer, so only custom servers reach this path; it mirrors adding: remove
     * through storage (skipped when null), refresh the adapter, recount the subtitle.
     */
    override fun onClickDeleteServer(serverToDelete: PCustomServer) {
        Toolbox.showSimpleCustomDialog(this, "Are you sure you want to delete ${serverToDelete.name} ?", getString(R.string.ACTION_YES), getString(R.string.ACTION_NO))
        {
            Ralbetia.serverService.storage?.remove(serverToDelete)
            serverAdapter.updateServerList(Ralbetia.serverService.servers)
            initServersNumberSubtitle()
        }
    }
}
