// Stand-in for the scan kit's result (not served).
package com.huawei.hms.ml.scan

/**
 * Keeps only the text and the type; the kit's HmsScan also carries corner points and parsed
 * content.
 */
class HmsScan(@JvmField val originalValue: String, @JvmField val scanType: Int)
