/*
 * Routes two local broadcast actions to UploadServices. BEGIN_UPLOAD passes the "name" extra to
 * scanAndUpload, and SET_DOMAIN passes the "domain" extra to the uploader. setServices must be
 * called before any broadcast arrives.
 */
package h5game.ixlania.com.catchervideo_x5.vedioplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UploadBroadcastReceiver extends BroadcastReceiver {
    public static final String BEGIN_UPLOAD = "being_upload";
    public static final String SET_DOMAIN = "set_domain";
    private UploadServices services;
    public void setServices(UploadServices services) {
        this.services = services;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BEGIN_UPLOAD.equals(intent.getAction())) {
            String name = intent.getStringExtra("name");
            services.scanAndUpload(name);
        } else if(SET_DOMAIN.equals(intent.getAction())){
            String domain = intent.getStringExtra("domain");
            services.cloudUploader.setDomain(domain);
        }
    }
}
