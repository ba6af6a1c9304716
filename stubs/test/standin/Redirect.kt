// Stands in for the network route to the microblogging service and the other web services: sends every https://HOST/PATH (and http:// to hosts other than 127.0.0.1) to the local stand-in at http://127.0.0.1:PORT/HOST/PATH.
package standin

import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.security.cert.Certificate
import javax.net.ssl.HttpsURLConnection

object Redirect {
    /** The port lives in a system property: each Robolectric sandbox loads these classes anew, the JVM has one factory. */
    val port get() = System.getProperty("standin.port", "0").toInt()
    private var base: URL? = null

    /** Installs the factory once per JVM; a later call only moves the target port. */
    @Synchronized fun install(port: Int) {
        System.setProperty("standin.port", "$port")
        if (base != null) return
        base = URL("http://127.0.0.1/") // made before the factory: keeps the JDK's own http handler
        if (System.getProperty("standin.factory") != null) return
        URL.setURLStreamHandlerFactory { p -> if (p == "http" || p == "https") Handler(p == "https") else null }
        System.setProperty("standin.factory", "installed")
    }

    /** The stand-in address a service URL is sent to. */
    fun target(u: URL): URL {
        val local = u.protocol == "http" && (u.host == "127.0.0.1" || u.host == "localhost")
        return URL(base, if (local) u.toString() else "http://127.0.0.1:$port/${u.host.lowercase()}${if (u.file.startsWith("/")) u.file else "/" + u.file}")
    }

    private class Handler(val tls: Boolean) : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection = openConnection(u, null)
        override fun openConnection(u: URL, p: Proxy?): URLConnection {
            val c = target(u).openConnection() as HttpURLConnection
            return if (tls) Tls(u, c) else c
        }
        override fun getDefaultPort() = if (tls) 443 else 80
    }

    /** An https connection as callers expect it (they may cast), carried over plain http to the stand-in. */
    private class Tls(u: URL, val c: HttpURLConnection) : HttpsURLConnection(u) {
        override fun connect() { c.connect(); connected = true }
        override fun disconnect() = c.disconnect()
        override fun usingProxy() = false
        override fun getCipherSuite() = "TLS_AES_128_GCM_SHA256"
        override fun getLocalCertificates(): Array<Certificate>? = null
        override fun getServerCertificates(): Array<Certificate> = arrayOf()
        override fun setRequestMethod(m: String) { c.requestMethod = m }
        override fun getRequestMethod(): String = c.requestMethod
        override fun setRequestProperty(k: String, v: String?) = c.setRequestProperty(k, v)
        override fun addRequestProperty(k: String, v: String?) = c.addRequestProperty(k, v)
        override fun getRequestProperty(k: String): String? = c.getRequestProperty(k)
        override fun getRequestProperties(): Map<String, List<String>> = c.requestProperties
        override fun setDoOutput(b: Boolean) { super.setDoOutput(b); c.doOutput = b }
        override fun setDoInput(b: Boolean) { super.setDoInput(b); c.doInput = b }
        override fun setUseCaches(b: Boolean) { super.setUseCaches(b); c.useCaches = b }
        override fun setConnectTimeout(t: Int) { super.setConnectTimeout(t); c.connectTimeout = t }
        override fun setReadTimeout(t: Int) { super.setReadTimeout(t); c.readTimeout = t }
        override fun setInstanceFollowRedirects(b: Boolean) { super.setInstanceFollowRedirects(b); c.instanceFollowRedirects = b }
        override fun setIfModifiedSince(t: Long) { super.setIfModifiedSince(t); c.ifModifiedSince = t }
        override fun setFixedLengthStreamingMode(n: Int) = c.setFixedLengthStreamingMode(n)
        override fun setFixedLengthStreamingMode(n: Long) = c.setFixedLengthStreamingMode(n)
        override fun setChunkedStreamingMode(n: Int) = c.setChunkedStreamingMode(n)
        override fun getInputStream(): InputStream = c.inputStream
        override fun getOutputStream(): OutputStream = c.outputStream
        override fun getErrorStream(): InputStream? = c.errorStream
        override fun getResponseCode() = c.responseCode
        override fun getResponseMessage(): String? = c.responseMessage
        override fun getHeaderField(k: String?): String? = c.getHeaderField(k)
        override fun getHeaderField(n: Int): String? = c.getHeaderField(n)
        override fun getHeaderFieldKey(n: Int): String? = c.getHeaderFieldKey(n)
        override fun getHeaderFields(): Map<String?, List<String>> = c.headerFields
        override fun getContentLength() = c.contentLength
        override fun getContentLengthLong() = c.contentLengthLong
        override fun getContentType(): String? = c.contentType
        override fun getContentEncoding(): String? = c.contentEncoding
    }
}
