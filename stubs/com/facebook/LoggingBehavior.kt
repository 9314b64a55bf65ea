// Stand-in for the Facebook SDK: the kinds of its debug logging that the service switches on.
package com.facebook

enum class LoggingBehavior {
    DEVELOPER_ERRORS,
    APP_EVENTS,
    REQUESTS
}
