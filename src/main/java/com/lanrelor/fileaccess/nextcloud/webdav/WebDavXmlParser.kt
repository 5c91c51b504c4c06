/*
 * Turns a WebDAV multistatus XML string into a list of DavMultistatusEntry values. It builds a
 * namespace-aware DOM with DOCTYPE declarations, external entities, external DTD loading, XInclude
 * and entity expansion requested off. It then visits every element whose local name is response,
 * in any namespace. From each one it takes the first href and reads the etag, content length, RFC
 * 1123 last-modified time and collection flag from the first prop. All lookups match by local name
 * and reach any depth, not just direct children.
 */
package com.lanrelor.fileaccess.nextcloud.webdav

import java.io.StringReader
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

import javax.xml.parsers.DocumentBuilderFactory

import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * Parses WebDAV multistatus payloads using DOM with hardened XML parsing features.
 */
class WebDavXmlParser {
    /**
     * Parses a WebDAV multistatus XML body into normalized DAV entries.
     */
    fun parseMultistatus(xmlBody: String): List<DavMultistatusEntry> {
        val builderFactory = createSecureDocumentBuilderFactory()
        val document = builderFactory
            .newDocumentBuilder()
            .parse(InputSource(StringReader(xmlBody)))

        val responseNodes = document.getElementsByTagNameNS("*", "response")
        val entries = mutableListOf<DavMultistatusEntry>()

        for (index in 0 until responseNodes.length) {
            // Non-element nodes are skipped, and a response without any href is dropped rather
            // than producing an entry.
            val responseElement = responseNodes.item(index) as? Element ?: continue
            val href = firstDescendantText(element = responseElement, localName = "href") ?: continue

            // Properties come from the first prop in document order; later propstat blocks in the
            // same response are ignored.
            val propElement = firstDescendant(element = responseElement, localName = "prop")
            val etag = propElement
                ?.let { firstDescendantText(element = it, localName = "getetag") }
                ?.trim()

            // Missing, non-numeric or out-of-Long-range lengths all become null.
            val size = propElement
                ?.let { firstDescendantText(element = it, localName = "getcontentlength") }
                ?.trim()
                ?.toLongOrNull()

            // A value that is not in RFC 1123 form yields null instead of throwing.
            val lastModified = propElement
                ?.let { firstDescendantText(element = it, localName = "getlastmodified") }
                ?.trim()
                ?.let(::parseRfc1123Instant)

            // True only when a collection element sits beneath resourcetype; a missing prop or
            // resourcetype gives false.
            val isDirectory = propElement
                ?.let { firstDescendant(element = it, localName = "resourcetype") }
                ?.let { firstDescendant(element = it, localName = "collection") } != null

            entries += DavMultistatusEntry(
                href = href.trim(),
                etag = etag,
                contentLength = size,
                lastModified = lastModified,
                isDirectory = isDirectory,
            )
        }

        return entries
    }

    private fun parseRfc1123Instant(rawValue: String): Instant? {
        return runCatching {
            ZonedDateTime.parse(rawValue, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()
        }.getOrNull()
    }

    private fun firstDescendant(
        element: Element,
        localName: String,
    ): Element? {
        // The "*" namespace matches the local name in any namespace at any depth in document
        // order, so the first item is the earliest in preorder, not necessarily a direct child.
        val nodes = element.getElementsByTagNameNS("*", localName)
        for (index in 0 until nodes.length) {
            val child = nodes.item(index) as? Element
            if (child != null) {
                return child
            }
        }
        return null
    }

    private fun firstDescendantText(
        element: Element,
        localName: String,
    ): String? {
        // textContent joins all descendant text, so an empty element gives an empty string rather
        // than null.
        return firstDescendant(
            element = element,
            localName = localName,
        )?.textContent
    }

    private fun createSecureDocumentBuilderFactory(): DocumentBuilderFactory {
        return DocumentBuilderFactory.newInstance().apply {
            // Namespace awareness is needed for the by-local-name lookups with "*" to match
            // anything.
            isNamespaceAware = true

            // Each setting goes through a wrapper that swallows failures, so a parser
            // implementation that rejects one still yields a working factory.
            setFeatureSafely("http://javax.xml.XMLConstants/feature/secure-processing", true)
            setFeatureSafely("http://apache.org/xml/features/disallow-doctype-decl", true)
            setFeatureSafely("http://xml.org/sax/features/external-general-entities", false)
            setFeatureSafely("http://xml.org/sax/features/external-parameter-entities", false)
            setFeatureSafely(
                "http://apache.org/xml/features/nonvalidating/load-external-dtd",
                false,
            )

            setXIncludeAwareSafely(false)
            setExpandEntityReferencesSafely(false)

            setAttributeSafely("http://javax.xml.XMLConstants/property/accessExternalDTD", "")
            setAttributeSafely("http://javax.xml.XMLConstants/property/accessExternalSchema", "")
        }
    }
}

internal fun DocumentBuilderFactory.setFeatureSafely(name: String, value: Boolean) {
    // Any failure, such as ParserConfigurationException for an unknown feature, is discarded and
    // the feature keeps its default.
    runCatching { setFeature(name, value) }
}

internal fun DocumentBuilderFactory.setAttributeSafely(name: String, value: String?) {
    // setAttribute throws IllegalArgumentException for attributes the implementation does not
    // know; that is ignored here.
    runCatching { setAttribute(name, value) }
}

internal fun DocumentBuilderFactory.setXIncludeAwareSafely(value: Boolean) {
    // An implementation that does not support this setter just keeps its default.
    runCatching { isXIncludeAware = value }
}

internal fun DocumentBuilderFactory.setExpandEntityReferencesSafely(value: Boolean) {
    runCatching { isExpandEntityReferences = value }
}
