package com.raltalor.purple.android.config

/**
 * How the app was built; RELEASE selects the services' production setups.
 */
enum class ReleaseMode {
    /**
     * Under DEBUG the tests see Adjust start in its sandbox.
     */
    DEBUG,
    RELEASE
}
