/*
 * QQ SDK stand-in (sign-in and share service): the listener that Tencent's login and share answer. Java, as the
 * app overrides it with nullable and non-null parameter types alike.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
