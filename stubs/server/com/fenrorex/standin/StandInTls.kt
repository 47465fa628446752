// The stand-in servers' TLS context, from the key store the build makes (stubs/target/tls, read through the
// standin.keyStore system property). It takes the first provider's TLS: under Robolectric that is Conscrypt.
package com.fenrorex.standin

import java.io.FileInputStream
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

fun standInTls(): SSLContext {
    val password = "changeit".toCharArray()
    val keys = KeyStore.getInstance("PKCS12")
    FileInputStream(System.getProperty("standin.keyStore")).use { keys.load(it, password) }
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
    return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
}
