/*
 * On every broadcast it receives, creates a WeChat API object for the given context and registers
 * it under the WeChat app ID from Constacts.
 */
package h5game.ixlania.com.catchervideo_x5;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

//register wechat app
public class AppRegister extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final IWXAPI api = WXAPIFactory.createWXAPI(context, null);
		api.registerApp(Constacts.WX_APP_ID);
	}
}
