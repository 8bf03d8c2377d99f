// Stands in for the HiPermission library. Instead of showing its own styled
// dialog it reports already granted permissions through the callback and asks
// the Activity for the missing ones with the plain system request.
package me.weyye.hipermission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class HiPermission {
    private static final int REQUEST_CODE = 0x4850;

    private final Context context;
    private List<PermissionItem> items = new ArrayList<>();

    private HiPermission(Context context) {
        this.context = context;
    }

    public static HiPermission create(Context context) {
        return new HiPermission(context);
    }

    public HiPermission permissions(List<PermissionItem> items) {
        this.items = items != null ? items : new ArrayList<PermissionItem>();
        return this;
    }

    /**
     * The style is ignored here; the library applies it to its permission dialog.
     */
    public HiPermission animStyle(int styleRes) {
        return this;
    }

    public void checkMutiPermission(PermissionCallback callback) {
        List<String> missing = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            String permission = items.get(i).permission;
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                if (callback != null) {
                    callback.onGuarantee(permission, i);
                }
            } else {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (callback != null) {
                callback.onFinish();
            }
        } else if (context instanceof Activity) {
            // Missing ones only get the system request, and the callback hears nothing more,
            // whereas the library reports deny, close or finish.
            ActivityCompat.requestPermissions((Activity) context, missing.toArray(new String[missing.size()]), REQUEST_CODE);
        }
    }
}
