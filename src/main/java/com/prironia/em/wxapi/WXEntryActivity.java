/*
 * Entry activity that the WX open SDK opens to deliver requests and responses to the app. onCreate
 * and onNewIntent hand the current intent to the API, which calls back onReq or onResp. onReq
 * passes extInfo from an incoming app message to the UzWx.miniToApp callback. onResp turns any
 * response into a broadcast kept inside this package, adding the auth code or the mini program's
 * extMsg when the response type calls for it. Both handlers finish the activity, so it never stays
 * on screen.
 */
package com.prironia.em.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;
import com.uzmap.pkg.uzmodules.uzWx.utils.Util;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;
    private static final String TAG = "WXEntryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app id comes from the module's Util and must match the one registered with the SDK,
        // or handleIntent cannot dispatch.
        String appId = Util.getAppId(getApplicationContext());
        api = WXAPIFactory.createWXAPI(this, appId, false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A reused instance receives later callbacks here, and setIntent keeps getIntent in step
        // with them.
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        if(req!=null){
            try{
                // Any request that is not a ShowMessageFromWX.Req, or whose media is not a
                // WXAppExtendObject, throws a ClassCastException. The empty catch swallows it and
                // the activity still finishes.
                ShowMessageFromWX.Req r = (ShowMessageFromWX.Req)req;
                if(r != null) {
                    WXMediaMessage wxMsg = r.message;
                    WXAppExtendObject obj = (WXAppExtendObject)wxMsg.mediaObject;
                    String extInfo = obj.extInfo;
                    JSONObject result = new JSONObject();
                    result.put("app_params",extInfo);
                    // Forwards only when the script side has registered the callback. Passing
                    // false keeps that callback open for later messages.
                    if(UzWx.miniToApp != null){
                        UzWx.miniToApp.success(result,false);
                    }

                }

            }catch (Exception e){
            }
        }
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Intent intent = new Intent();
        // Every response carries errCode, type and msg. The auth and mini-program branches below
        // add one more extra each.
        intent.putExtra("errCode", resp.errCode);
        intent.putExtra("type",resp.getType());
        intent.putExtra("msg",resp.errStr);


//        判断是否授权认证的Response
        if(resp.getType()==ConstantsAPI.COMMAND_SENDAUTH)
        {
            //向广播中传输code
            SendAuth.Resp sendAuthResp = (SendAuth.Resp)resp;
            // This is reached only for an auth response. The cast above depends on that check.
            String code = sendAuthResp.code;
            intent.putExtra("code",code);
        } else if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) { //处理拉起小程序的回调
            // extMsg carries the data the mini program returned.
            WXLaunchMiniProgram.Resp launchMiniProResp = (WXLaunchMiniProgram.Resp) resp;
            String extraData =launchMiniProResp.extMsg;
            intent.putExtra("extMsg",extraData);
        }

        // The action is the package name plus ".weixinshare", and setPackage keeps the broadcast
        // inside this app.
        intent.setAction(getPackageName() + ".weixinshare");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        // Only logs the outcome; receivers of the broadcast act on errCode themselves.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                //成功
                Log.v(TAG, "发送成功");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                //取消
                Log.v(TAG, "发送取消");
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                //拒绝了授权
                Log.v(TAG, "发送被拒绝");
                break;
            default:
                //未知错误
                Log.v(TAG, "发送返回");
                break;
        }

        finish();
    }
}
