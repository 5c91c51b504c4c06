package com.lanrelor.fileaccess.nextcloud.webdav

import com.lanrelor.fileaccess.RemoteAccountConfig
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WebDavRulesTest {
    private val builder = DavRequestBuilder()
    private val config = RemoteAccountConfig("https://cloud.example:8443/nextcloud/", "alice", "secret")

    @Test
    fun buildsAndReadsDavPathsUnderTheUsersRoot() {
        assertEquals(
            "https://cloud.example:8443/nextcloud/remote.php/dav/files/alice/My%20Novel.scriv/a%23b.txt",
            builder.buildDavUrl(config, "//My Novel.scriv//a#b.txt").toString(),
        )
        assertEquals("https://cloud.example/remote.php/dav/files/alice", builder.buildDavUrl(config.copy(serverUrl = "https://cloud.example:443"), "/").toString())
        assertEquals("/My Novel.scriv/a#b.txt", builder.hrefToAbsolutePath(config, "/nextcloud/remote.php/dav/files/alice/My%20Novel.scriv/a%23b.txt"))
        assertEquals("/a+b.txt", builder.hrefToAbsolutePath(config, "/nextcloud/remote.php/dav/files/alice/a+b.txt"))
        assertEquals("/", builder.hrefToAbsolutePath(config, "https://cloud.example:8443/nextcloud/remote.php/dav/files/alice/"))
        assertNull(builder.hrefToAbsolutePath(config, "/nextcloud/remote.php/dav/files/bob/x"))
    }

    @Test
    fun parsesMultistatusLeniently() {
        val xml = """
            <d:multistatus xmlns:d="DAV:"><d:response><d:href>/a/</d:href><d:propstat><d:prop>
              <d:resourcetype><d:collection/></d:resourcetype><d:getlastmodified>not a date</d:getlastmodified>
            </d:prop></d:propstat></d:response>
            <d:response><d:propstat><d:prop/></d:propstat></d:response>
            <x:response xmlns:x="DAV:"><x:href> /a/b.txt </x:href><x:propstat><x:prop><x:getetag> "e1" </x:getetag>
              <x:getcontentlength>12</x:getcontentlength><x:getlastmodified>Sun, 06 Nov 1994 08:49:37 GMT</x:getlastmodified>
            </x:prop></x:propstat></x:response></d:multistatus>
        """.trimIndent()
        assertEquals(
            listOf(
                DavMultistatusEntry("/a/", null, null, null, isDirectory = true),
                DavMultistatusEntry("/a/b.txt", "\"e1\"", 12L, Instant.parse("1994-11-06T08:49:37Z"), isDirectory = false),
            ),
            WebDavXmlParser().parseMultistatus(xml),
        )
    }
}
