/* QQ SDK stand-in (sign-in and share service): the error a login or share reports; the stand-in never fails. */
package com.tencent.tauth;

public class UiError {
}
