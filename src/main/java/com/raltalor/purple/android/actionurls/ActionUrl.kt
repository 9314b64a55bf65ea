/*
 * Wraps the parsed URI that ActionUrlManager hands to the matching handler.
 */
package com.raltalor.purple.android.actionurls

import android.net.Uri

class ActionUrl(val actionUri: Uri)
