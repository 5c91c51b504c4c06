package com.lanrelor.ui.debug

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.lanrelor.R
import com.lanrelor.di.FileAccessServiceFactory
import com.lanrelor.fileaccess.RemoteAccountConfig
import com.lanrelor.trust.CertificateFingerprintHelper
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The launcher: edits the Nextcloud account, runs a DebugAction against it, and offers to trust
 * the certificate of a server that refused the connection.
 */
class DebugActivity : Activity() {

    private val scope = MainScope()
    private var pendingTrust: PendingTrust? = null

    private lateinit var serverUrl: EditText
    private lateinit var username: EditText
    private lateinit var appPassword: EditText
    private lateinit var trustLine: View
    private lateinit var trustFingerprint: TextView
    private lateinit var result: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug)
        serverUrl = view(R.id.server_url)
        username = view(R.id.username)
        appPassword = view(R.id.app_password)
        trustLine = view(R.id.trust_line)
        trustFingerprint = view(R.id.trust_fingerprint)
        result = view(R.id.result)

        val account = FileAccessServiceFactory.accountRepository().loadOrEmpty()
        serverUrl.setText(account.serverUrl)
        username.setText(account.username)
        appPassword.setText(account.appPassword)

        view<Button>(R.id.test_connection).setOnClickListener { run(DebugAction.TEST_CONNECTION) }
        view<Button>(R.id.list_root_folders).setOnClickListener { run(DebugAction.LIST_ROOT_FOLDERS) }
        view<Button>(R.id.trust).setOnClickListener { trustPendingServer() }
    }

    private fun <T : View> view(id: Int): T = checkNotNull(findViewById(id))

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun run(action: DebugAction) {
        val config = RemoteAccountConfig(
            serverUrl = serverUrl.text.toString(),
            username = username.text.toString(),
            appPassword = appPassword.text.toString(),
        )
        showPendingTrust(null)
        result.text = getString(R.string.working)
        scope.launch {
            FileAccessServiceFactory.accountRepository().save(config)
            result.text = try {
                perform(action, config)
            } catch (error: Exception) {
                offerTrust(config.serverUrl, action)
                getString(R.string.action_failed, error.message)
            }
        }
    }

    private suspend fun perform(action: DebugAction, config: RemoteAccountConfig): String {
        val service = FileAccessServiceFactory.fileAccessService()
        return when (action) {
            DebugAction.TEST_CONNECTION -> {
                service.testConnection(config)
                getString(R.string.connection_ok)
            }
            DebugAction.LIST_ROOT_FOLDERS -> service.listRemoteEntries(config, "/")
                .joinToString("\n") { entry ->
                    when {
                        entry.isScrivProject -> getString(R.string.entry_project, entry.name)
                        entry.isDirectory -> getString(R.string.entry_folder, entry.name)
                        else -> entry.name
                    }
                }
                .ifEmpty { getString(R.string.no_entries) }
        }
    }

    /** Offers the server's certificate when it shows a pin other than the one already trusted. */
    private suspend fun offerTrust(serverUrl: String, action: DebugAction) {
        val pin = CertificateFingerprintHelper.fetchSpkiPin(serverUrl) ?: return
        if (pin != FileAccessServiceFactory.serverTrustRepository().getPinnedSha256(serverUrl)) {
            showPendingTrust(PendingTrust(serverUrl, pin, action))
        }
    }

    private fun trustPendingServer() {
        val trust = pendingTrust ?: return
        FileAccessServiceFactory.serverTrustRepository().savePin(trust.serverUrl, trust.fingerprint)
        run(trust.retryAction)
    }

    private fun showPendingTrust(trust: PendingTrust?) {
        pendingTrust = trust
        trustLine.visibility = if (trust == null) View.GONE else View.VISIBLE
        trustFingerprint.text = trust?.let { getString(R.string.trust_fingerprint, it.fingerprint) }
    }
}
