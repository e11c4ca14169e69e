package net.rentarex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RequestTest {

    @Test
    fun builderRejectsAMissingUrl() {
        assertThrows(IllegalStateException::class.java) { Request.Builder().addHeader("A", "1").build() }
        assertThrows(IllegalArgumentException::class.java) { Request.Builder().setUrl(null) }
    }

    @Test
    fun headersReachTheRequestButNotItsText() {
        val request = Request.Builder().setUrl(RequestUrl("https://api.example/a"))
            .addHeader("Accept", "text/plain").addHeader("X-Id", "7").build()
        assertEquals("text/plain", request.headers.get("Accept"))
        assertEquals("7", request.headers.get("X-Id"))
        assertEquals("Request{url=https://api.example/a}", request.toString())
    }
}
