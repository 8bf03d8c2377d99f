// Stands in for the QQ SDK's IUiListener: the callback the stand-in Tencent reports results to.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
