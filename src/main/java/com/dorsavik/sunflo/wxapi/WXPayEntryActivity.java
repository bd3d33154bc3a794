/*
 * Receives WeChat payment callbacks and converts payment responses into a WX_PAY_RESULT intent
 * handed to IntentDispatcher. onCreate and onNewIntent pass the intent to the IWXAPI, which calls
 * back onResp or onReq. onResp always finishes the activity, while onReq does nothing.
 */
package com.dorsavik.sunflo.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import intents.IntentDispatcher;

import com.altavan.PaymentModule;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付回调Activity
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    /**
     * Requests from WeChat are ignored and, unlike onResp, do not finish the activity.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        android.util.Log.i("WXPayEntryActivity", "微信支付回调: type=" + resp.getType() + ", errCode=" + resp.errCode);
        // Responses of any other type build no intent and only reach finish().
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // resp.errCode 为0表示支付成功, -1表示支付失败, -2表示用户取消
            int errCode = resp.errCode;
            String errStr = null;

            // 准备结果 Intent
            Intent intent = new Intent(PaymentModule.ACTION_WX_PAY_RESULT);
            // The raw errCode is always attached, so a receiver reads the outcome from
            // wx_pay_result and uses wx_pay_error only for detail.
            intent.putExtra(PaymentModule.EXTRA_WX_PAY_RESULT, errCode);

            switch (errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    errStr = null;
                    android.util.Log.i("WXPayEntryActivity", "微信支付成功");
                    break;
                case BaseResp.ErrCode.ERR_COMM:
                    errStr = resp.errStr != null ? resp.errStr : "支付失败";
                    android.util.Log.e("WXPayEntryActivity", "微信支付失败: " + errStr);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    errStr = null;
                    android.util.Log.i("WXPayEntryActivity", "用户取消微信支付");
                    break;
                default:
                    errStr = "未知错误";
                    break;
            }

            // wx_pay_error is present only for -1 and for unrecognised codes. For -1 it holds the
            // SDK's errStr or a fallback message. Success (0) and cancel (-2) carry the code
            // alone.
            if (errStr != null) {
                intent.putExtra(PaymentModule.EXTRA_WX_PAY_ERROR, errStr);
            }

            IntentDispatcher.dispatch(this, intent);
        }
        finish();
    }
}
