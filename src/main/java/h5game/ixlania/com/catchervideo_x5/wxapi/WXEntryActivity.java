/*
 * A short-lived activity that receives WeChat's callbacks. onCreate hands the incoming intent to
 * the SDK, which calls back onReq or onResp on this handler. A response is posted on the default
 * EventBus for whatever subscriber is registered. Both callbacks finish the activity.
 */
package h5game.ixlania.com.catchervideo_x5.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import h5game.ixlania.com.catchervideo_x5.Constacts;

import org.greenrobot.eventbus.EventBus;

//微信回调入口，把结果转发给X5Activity
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, Constacts.WX_APP_ID, false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        EventBus.getDefault().post(resp);
        finish();
    }
}
