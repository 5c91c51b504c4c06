package com.lanrelor.fileaccess.nextcloud.webdav

import javax.xml.parsers.DocumentBuilderFactory

internal fun DocumentBuilderFactory.setFeatureSafely(name: String, value: Boolean) {
    runCatching { this.setFeature(name, value) }
}

internal fun DocumentBuilderFactory.setAttributeSafely(name: String, value: String?) {
    runCatching { this.setAttribute(name, value) }
}

internal fun DocumentBuilderFactory.setXIncludeAwareSafely(value: Boolean) {
    runCatching { this.isXIncludeAware = value }
}

internal fun DocumentBuilderFactory.setExpandEntityReferencesSafely(value: Boolean) {
    runCatching { this.isExpandEntityReferences = value }
}
