/*
 * Provides a small blocking HTTP client built on HttpURLConnection. get and post wrap a URL and
 * parameters in FluceHttpRequest, which joins the parameters into a key=value&... string. For GET
 * that string is appended to the URL as a query, and for POST it is sent as the form body.
 * handleRequest opens the connection, writes any body and wraps the connection in
 * FluceHttpResponse, whose constructor reads the status code. The body is read once by asString,
 * cached and exposed through asJSONObject or asJSONArray; reading it closes the streams and
 * disconnects, after which asStream throws.
 */
package pridaza.fluce.http

import org.json.simple.JSONArray
import org.json.simple.JSONObject
import org.json.simple.parser.JSONParser
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

object FluceHttpClient {

    enum class FluceRequestMethod {
        POST,
        GET
    }

    class FluceParameter(val key: String, val value: String)

    /**
     * A null parameter array is replaced by an empty one, so the null check in encodeParameters is
     * not reached through this constructor.
     */
    class FluceHttpRequest(val fluceRequestMethod: FluceRequestMethod, val url: String, parameters: Array<FluceParameter>? = null) {
        private var parameters: Array<FluceParameter>? = null

        init {
            this.parameters = parameters ?: arrayOf()
        }

        fun urlWithParamters(): String {
            if (fluceRequestMethod == FluceRequestMethod.POST) {
                return url
            }

            val encodedParamters = encodeParameters()
            return url + if (encodedParamters.isNotEmpty()) {
                "?$encodedParamters"
            } else {
                encodedParamters
            }
        }

        /**
         * Keys and values are not URL-encoded here, so reserved characters reach the query or body
         * exactly as given.
         */
        fun encodeParameters(): String {
            val parameters = this.parameters ?: return ""
            var encodedParameters = ""
            parameters.forEachIndexed { index, flucePraram ->
                encodedParameters += "${flucePraram.key}=${flucePraram.value}"

                // The separator goes only between entries, so three parameters give "a=1&b=2&c=3"
                // with no trailing &.
                if (index + 1 < parameters.size) {
                    encodedParameters += "&"
                }
            }
            return encodedParameters
        }
    }


    fun get(url: String, parameters: Array<FluceParameter>? = null): FluceHttpResponse {
        return handleRequest(FluceHttpRequest(FluceRequestMethod.GET, url, parameters))
    }

    fun post(url: String, parameters: Array<FluceParameter>? = null): FluceHttpResponse {
        return handleRequest(FluceHttpRequest(FluceRequestMethod.POST, url, parameters))
    }


    private fun getConnection(url: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        // Redirects are not followed, so a 3xx status and its body come back as the response.
        connection.instanceFollowRedirects = false
        return connection
    }

    private fun handleRequest(fluceHttpRequest: FluceHttpRequest): FluceHttpResponse {
        var postOutputStream: OutputStream? = null

        return try {
            val fluceHttpResponse: FluceHttpResponse
            try {
                val connection = getConnection(fluceHttpRequest.urlWithParamters())
                connection.doInput = true
                connection.requestMethod = fluceHttpRequest.fluceRequestMethod.name

                if (fluceHttpRequest.fluceRequestMethod == FluceRequestMethod.POST) {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                    // Content-Length is the byte count of the UTF-8 encoding, not the character
                    // count: "é" counts as 2.
                    val postData = fluceHttpRequest.encodeParameters().toByteArray()
                    connection.setRequestProperty("Content-Length", postData.size.toString())
                    connection.doOutput = true

                    // The stream is closed straight after writing; the finally block closes it
                    // again and ignores any error.
                    postOutputStream = connection.outputStream
                    postOutputStream!!.write(postData)
                    postOutputStream!!.flush()
                    postOutputStream!!.close()
                }

                fluceHttpResponse = FluceHttpResponse(connection)
            } catch (e: Exception) {
                // The exception is rethrown as a plain Exception that carries only the message;
                // the original type and cause are not attached.
                throw Exception(e.message)
            }
            fluceHttpResponse
        } finally {
            if (postOutputStream != null) {
                try {
                    postOutputStream!!.close()
                } catch (e: Exception) {

                }

            }
        }
    }


    /**
     * Wraps one connection: the status is read at construction, the body can be read at most once
     * as text, and the text is cached for the JSON accessors.
     */
    class FluceHttpResponse @Throws(Exception::class)
    constructor(private val httpURLConnection: HttpURLConnection) {
        private var responseAsString: String? = null
        private var statusCode: Int = -1
        private var inputStream: InputStream? = null
        private var jsonObject: JSONObject? = null
        private var jsonArray: JSONArray? = null
        private var streamConsumed = false

        init {
            try {
                // Reading responseCode sends the request and waits for the reply, so a network
                // failure leaves the constructor as an exception.
                statusCode = httpURLConnection.responseCode
            } catch (ioe: Exception) {
                statusCode = -1
                throw ioe
            }

            // HttpURLConnection returns a non-null errorStream for an error status that has a
            // body; reading that stream instead of inputStream gives the error body.
            inputStream = if (httpURLConnection.errorStream == null) {
                httpURLConnection.inputStream
            } else {
                httpURLConnection.errorStream
            }
        }

        /**
         * Reads the body line by line and appends "\n" after each line, so "a\r\nb" becomes
         * "a\nb\n". Later calls return the cached text. With no stream it disconnects and returns
         * null.
         */
        private fun asString(): String? {
            if (responseAsString != null) {
                return responseAsString
            }

            var inputStream: InputStream? = null
            var inputStreamReader: BufferedReader? = null
            try {
                inputStream = asStream()
                if (inputStream == null) {
                    disconnect()
                    return null
                }
                inputStreamReader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                val responseStringBuffer = StringBuilder()
                var line: String?
                while (true) {
                    line = inputStreamReader.readLine()
                    if (line == null) {
                        break
                    }
                    responseStringBuffer.append(line)
                    responseStringBuffer.append("\n")
                }
                responseAsString = responseStringBuffer.toString()
                inputStream.close()
                // After this flag is set asStream throws, but asString keeps working through the
                // cached text.
                streamConsumed = true
            } catch (e: Throwable) {
                try {
                    inputStream?.close()
                } catch (ignore: IOException) {
                }

                try {
                    inputStreamReader?.close()
                } catch (ignore: IOException) {
                }

                disconnect()
                // An IOException is rethrown as a plain Exception with the same message; any other
                // Throwable is rethrown unchanged.
                throw if (e is IOException) {
                    Exception(e.message)
                } else {
                    e
                }
            }

            try {
                inputStream?.close()
            } catch (ignore: IOException) {
            }

            try {
                inputStreamReader?.close()
            } catch (ignore: IOException) {
            }

            // The connection is released once the body has been read successfully.
            disconnect()
            return responseAsString
        }

        fun asJSONObject(): JSONObject {
            if (jsonObject != null) {
                return jsonObject as JSONObject
            }
            return try {
                // A body that parses to an array fails the cast, and that failure is rethrown as a
                // plain Exception; asJSONArray handles the reverse case.
                jsonObject = JSONParser().parse(this.asString()) as JSONObject
                jsonObject as JSONObject
            } catch (e: Exception) {
                throw Exception(e.message)
            }
        }

        fun asJSONArray(): JSONArray {
            if (jsonArray != null) {
                return jsonArray as JSONArray
            }
            return try {
                jsonArray = JSONParser().parse(this.asString()) as JSONArray
                jsonArray as JSONArray
            } catch (e: Exception) {
                throw Exception(e.message)
            }
        }

        /**
         * Errors raised while disconnecting are ignored, so the cleanup paths in asString cannot
         * throw from here.
         */
        private fun disconnect() {
            try {
                this.httpURLConnection.disconnect()
            } catch (ignore: Exception) {
            }
        }

        /**
         * Guards only against reuse after asString has read the body; reading the returned stream
         * directly does not set the flag.
         */
        fun asStream(): InputStream? {
            if (streamConsumed) {
                throw Exception("Stream has already been consumed.")
            }
            return inputStream
        }
    }
}
