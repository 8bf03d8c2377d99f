// Stands in for the QQ SDK's Tencent entry point. Instead of talking to the QQ
// service it starts a plain ACTION_SEND intent for the QQ app (package
// "com.tencent.mobileqq") carrying the share Bundle as extras plus the app id,
// then reports onComplete, or onError when no such activity exists.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final String EXTRA_APP_ID = "appId";
    private static final String EXTRA_TARGET = "shareTarget";

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener, "qq");
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener, "qzone");
    }

    private void share(Activity activity, Bundle params, IUiListener listener, String target) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(QQ_PACKAGE);
        intent.setType(params != null && params.containsKey("imageLocalUrl") ? "image/*" : "text/plain");
        if (params != null) {
            intent.putExtras(params);
        }
        intent.putExtra(EXTRA_APP_ID, appId);
        intent.putExtra(EXTRA_TARGET, target);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (listener != null) {
                listener.onError(new UiError(-1, "QQ is not installed", String.valueOf(e.getMessage())));
            }
            return;
        }
        if (listener != null) {
            listener.onComplete(target);
        }
    }
}
