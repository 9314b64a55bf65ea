package com.raltalor.purple.android.tracking

/**
 * A service's setup for one user attribute.
 */
data class AttributeConfig(
    val properties: Map<String, String> = emptyMap(),
    val parameters: Map<String, String> = emptyMap()
)
