/*
 * QQ SDK stand-in (sign-in and share service): the constant the app reads. Not the real SDK.
 */
package com.tencent.connect.common

object Constants {
    /** Request code of a QQ login result (the value the app's own fallback toast names). */
    const val REQUEST_LOGIN = 11101
}
