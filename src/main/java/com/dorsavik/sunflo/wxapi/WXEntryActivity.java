/*
 * Receives callbacks that the WeChat OpenSDK delivers to this activity and turns login
 * authorization responses into an app-level result intent. Both onCreate and onNewIntent pass the
 * incoming intent to the IWXAPI instance, which calls back onReq or onResp on this handler. Both
 * callbacks finish the activity. For a SendAuth response, handleAuthResult builds an intent with
 * action WX_LOGIN_RESULT. It carries either wx_code and wx_state or a wx_error string, and is
 * passed to IntentDispatcher.
 */
package com.dorsavik.sunflo.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import intents.IntentDispatcher;

import com.altavan.WeChatLoginModule;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";
    /**
     * Created once in onCreate and reused by onNewIntent when the running activity receives
     * another intent.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 创建微信API实例
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        try {
            Intent intent = getIntent();
            // handleIntent reads the SDK extras and calls back onReq or onResp. Any exception here
            // is logged rather than crashing activity creation.
            api.handleIntent(intent, this);
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    Log.i(TAG, "onCreate: " + extras.toString());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onCreate error", e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the latest intent, so later reads don't see the
        // one that started the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Log.i(TAG, "onNewIntent: " + extras.toString());
            }
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // 微信发送的请求，将回调到WXEntryActivity的onReq方法
        if (baseReq != null) {
            Log.i(TAG, "openId: " + baseReq.openId + ", type: " + baseReq.getType());
        }
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // 微信发送的响应，将回调到WXEntryActivity的onResp方法
        Log.i(TAG, "errCode: " + resp.errCode + ", type: " + resp.getType() + ", errStr: " + resp.errStr);
        
        // Only authorization responses produce a result intent. Other response types are only
        // logged before the activity finishes.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            // 授权回调
            if (resp instanceof SendAuth.Resp) {
                SendAuth.Resp authResp = (SendAuth.Resp) resp;
                handleAuthResult(authResp);
            }
        }
        
        // Runs after handleAuthResult has dispatched, so the result is handed off before the
        // activity closes.
        finish();
    }
    
    /**
     * 处理授权结果
     */
    private void handleAuthResult(SendAuth.Resp resp) {
        Intent intent = new Intent(WeChatLoginModule.ACTION_WX_LOGIN_RESULT);
        
        // Exactly one of the two forms is filled in: wx_code and wx_state, or wx_error. A receiver
        // can tell success by which keys are present.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // 授权成功，获取code
                Log.i(TAG, "WeChat authorization success");
                intent.putExtra("wx_code", resp.code);
                intent.putExtra("wx_state", resp.state);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                // 用户取消
                Log.i(TAG, "User cancelled WeChat authorization");
                // The error text is the numeric code followed directly by the message, with no
                // separator; ERR_USER_CANCEL (-2) yields "-2用户取消授权".
                intent.putExtra("wx_error", resp.errCode + "用户取消授权");
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                // 授权被拒绝
                Log.i(TAG, "WeChat authorization denied");
                intent.putExtra("wx_error", resp.errCode + "授权被拒绝");
                break;
            default:
                // 其他错误
                String errorMsg = resp.errCode + "";
                if (!TextUtils.isEmpty(resp.errStr)) {
                    errorMsg += "," + resp.errStr;
                }
                Log.i(TAG, "WeChat error: " + errorMsg);
                intent.putExtra("wx_error", errorMsg);
                break;
        }
        
        IntentDispatcher.dispatch(this, intent);
    }
}
