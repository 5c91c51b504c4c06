/*
 * A JUnit rule that starts the server script before each test, on two ports the OS picks: one for
 * HTTPS and one for plain HTTP. On teardown it stops the server and deletes the temporary root
 * with its state and data folders. Tests lay files into data as the served tree and read them back
 * to check uploads. They also build a RemoteAccountConfig for either port and load the server's
 * certificate from the state folder to compute pins.
 */
package com.lanrelor.testing

import com.lanrelor.fileaccess.RemoteAccountConfig
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.junit.rules.ExternalResource

/** Runs stubs/nextcloud (apache2 with mod_dav) on free loopback ports over a temporary folder. */
class NextcloudStandIn : ExternalResource() {
    /**
     * Execute permission for all users on the root lets processes under other accounts pass
     * through it to state and data.
     */
    private val root: File = Files.createTempDirectory("nextcloud").toFile().apply { setExecutable(true, false) }
    private val state = File(root, "state")
    val data = File(root, "data")
    var httpsPort = 0
        private set
    var httpPort = 0
        private set

    override fun before() {
        httpsPort = freePort()
        httpPort = freePort()
        run("start", state.path, data.path, USER, PASSWORD, "$httpsPort", "$httpPort")
    }

    override fun after() {
        stop()
        root.deleteRecursively()
    }

    /**
     * A test can call this to take the server down mid-test, and after() runs it again on
     * teardown.
     */
    fun stop() = run("stop", state.path)

    fun config(https: Boolean = false) = RemoteAccountConfig(
        serverUrl = if (https) "https://127.0.0.1:$httpsPort" else "http://127.0.0.1:$httpPort",
        username = USER,
        appPassword = PASSWORD,
    )

    /** Lays a file in the data folder as the user's own: owned like the folder, so the server may change it. */
    fun lay(path: String, text: String = path) {
        val file = File(data, path)
        file.parentFile.mkdirs()
        file.writeText(text)
        val owner = Files.getOwner(data.toPath())
        var current = file.toPath()
        // Walks from the file up to, but not including, data, giving each file and folder on the
        // way data's owner. For lay("a/b.txt") that is a/b.txt, then a.
        while (current != data.toPath()) {
            Files.setOwner(current, owner)
            current = current.parent
        }
    }

    /** Lays `<name>.scriv` with its binder, version, styles and one document under Files/Data. */
    fun layProject(name: String) {
        // Each file's text is its own path under data, such as Novel.scriv/Files/version.txt,
        // because lay defaults text to path.
        listOf("$name.scrivx", "Files/version.txt", "Files/styles.xml", DOCUMENT).forEach { lay("$name.scriv/$it") }
    }

    fun file(path: String) = File(data, path)

    fun certificate(): X509Certificate = File(state, "server.crt").inputStream().use {
        CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
    }

    private fun run(script: String, vararg args: String) {
        val process = ProcessBuilder(listOf("stubs/nextcloud/$script") + args).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        // Output is read fully before waitFor, so the script cannot stall on a full pipe. A
        // nonzero exit fails the test with the script's combined stdout and stderr as the message.
        check(process.waitFor() == 0) { output }
    }

    companion object {
        const val USER = "alice"
        const val PASSWORD = "app-password"
        const val DOCUMENT = "Files/Data/A1/content.rtf"

        fun freePort(): Int = ServerSocket(0).use { it.localPort }
    }
}
