/*
 * Provides a debug screen where a tester chooses between free and paid ride tunnels and can open
 * the server settings page. Each onResume reads the payment flag from the current territory
 * parameters into isPaymentEnable and then builds the views: titles, button labels, the tunnel
 * button selection and click listeners. A tunnel button opens a confirmation dialog. OK sets
 * isPaymentEnable, redraws the selection and asks for a restart through startOver. Cancel only
 * redraws the selection from the unchanged flag.
 */
package io.ralbetia.padamvx.debug_settings

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import io.ralbetia.managers.parameters.ParametersManager
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.navigation.navigateTo
import io.ralbetia.padamvx.navigation.nodes.ActivityNode
import io.ralbetia.padamvx.navigation.nodes.Nodes
import io.ralbetia.padamvx.navigation.startOver
import io.ralbetia.utils.setBoldText
import kotlinx.android.synthetic.main.activity_debug_settings.*

class DebugSettingsActivity : ActivityNode() {

    override val name: String = "Activity_DEBUG_SETTINGS"

    // true selects PAY RIDE and false selects FREE RIDE. It is overwritten from ParametersManager
    // on every onResume and changed only by the OK branch of a tunnel dialog.
    var isPaymentEnable: Boolean = false

    /** Override functions */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug_settings)
    }

    override fun onResume() {
        super.onResume()
        // Parameters must be read before initView, because manageTunnelTypeSwitch picks the
        // selected button from isPaymentEnable.
        initParam()
        initView()
    }

    /** Functions */

    private fun initParam() {
        isPaymentEnable = ParametersManager.currentTerritoryParams.paymentFeatures.isEnable
    }

    private fun initView() {
        initTunnelType()
        initServerSettings()
    }

    // Exactly one button ends up selected (for example, true selects paid and deselects free). The
    // listeners are then set again; setOnClickListener replaces the previous one, so repeated
    // calls leave one listener per button.
    fun manageTunnelTypeSwitch() {
        when (isPaymentEnable) {
            true -> {
                btn_free_tunnel.isSelected = false
                btn_paid_tunnel.isSelected = true
            }
            else -> {
                btn_free_tunnel.isSelected = true
                btn_paid_tunnel.isSelected = false
            }
        }

        manageOnClickSelectedTunnelType()
    }

    private fun initTunnelTypeButtonText() {
        initFreeRideButtonText()
        initPaidRideButtonText()
    }

    private fun initPaidRideButtonText() {
        btn_paid_tunnel.text = "PAY RIDE"
    }

    private fun initFreeRideButtonText() {
        btn_free_tunnel.text = "FREE RIDE"
    }

    private fun manageOnClickSelectedTunnelType() {
        manageOnClickFreeRideButton()
        manageOnClickPaidRideButton()
    }

    private fun manageOnClickPaidRideButton() {
        btn_paid_tunnel.setOnClickListener {
            // The dialog appears even when PAY RIDE is already selected. Cancel calls
            // manageTunnelTypeSwitch only to restore the selection from the unchanged flag.
            showDialog("Activer le type PAY RIDE ?", "Pour faire une réservation, n'oubliez pas d'activer le paiement côté serveur", {
                isPaymentEnable = true
                manageTunnelTypeSwitch()
                // The buttons are redrawn before the restart prompt, so the new choice is visible
                // while the prompt is open.
                showRebootDialog()
            }, {
                manageTunnelTypeSwitch()
            })
        }
    }

    private fun manageOnClickFreeRideButton() {
        btn_free_tunnel.setOnClickListener {
            showDialog("Activer le type FREE RIDE", "Pour faire une réservation, n'oubliez pas de désactiver le paiement côté serveur", {
                isPaymentEnable = false
                manageTunnelTypeSwitch()
                showRebootDialog()
            }, {
                manageTunnelTypeSwitch()
            })
        }
    }

    // The dialog has only a positive button, and its OK calls startOver with this activity.
    fun showRebootDialog() {
        AlertDialog.Builder(this)
            .setTitle("Redémarrage de l'app")
            .setMessage("Pour appliquer les changements, l'application va redémarrer")
            .setPositiveButton("OK") { _, _ -> startOver(this) }
            .show()
    }

    // OK runs validateDialog and ANNULER runs cancelDialog. Dismissing the dialog any other way
    // runs neither, so the selection stays as last drawn.
    fun showDialog(title: String, message: String, validateDialog: () -> Unit, cancelDialog: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("OK") { _, _ -> validateDialog() }
            .setNegativeButton("ANNULER") { _, _ -> cancelDialog() }
            .show()
    }

    private fun initTunnelTypeTitle() {
        tv_payment_feature_title.text = "Type de tunnel"
        tv_payment_feature_title.setBoldText()
        tv_payment_feature_title.setTextColor(ContextCompat.getColor(this, R.color.colorText))
    }

    private fun initTunnelType() {
        initTunnelTypeTitle()
        initTunnelTypeButtonText()
        manageTunnelTypeSwitch()
    }

    private fun initServerSettings() {
        initServerSettingsTitle()
        initServerSettingsButtonText()
        manageOnClickServerSettingsButton()
    }

    private fun initServerSettingsTitle() {
        tv_server_settings_title.text = "Server settings"
        tv_server_settings_title.setBoldText()
        tv_server_settings_title.setTextColor(ContextCompat.getColor(this, R.color.colorText))
    }

    private fun initServerSettingsButtonText() {
        btn_server_settings.text = "SERVER SETTINGS"
    }

    private fun manageOnClickServerSettingsButton() {
        // Opens the server settings node through the shared navigation helper.
        btn_server_settings.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                navigateTo(this@DebugSettingsActivity, Nodes.serverSettingsPage)
            }
        })
    }

}
