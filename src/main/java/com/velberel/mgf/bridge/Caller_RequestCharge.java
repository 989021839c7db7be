/*
 * Starts a payment from a Unity request. It reads each field under a snake_case or camelCase name,
 * fills defaults and aborts with ret -1 when the product id is empty. It then fills a JuHePayInfo
 * and starts the SDK payment, first pinning landscape on the UI thread when a GameActivity exists.
 * The success and failure callbacks write ret, code and errmsg into the request and send it back.
 */
package com.velberel.mgf.bridge;

import android.util.Log;

import com.sjjh.callback.OnPayCallBack;
import com.sjjh.juhesdk.JuHeSdk;
import com.sjjh.utils.JuHePayInfo;
import com.velberel.mgf.GameActivity;
import com.velberel.mgf.bridge.interfaces.BridgeComponent;
import com.velberel.mgf.bridge.interfaces.IBridgeCaller;

import org.json.JSONException;
import org.json.JSONObject;

public class Caller_RequestCharge extends BridgeComponent implements IBridgeCaller {

    private static final String TAG = "banshu_charge";

    @Override
    public void execute(JSONObject o) {
        // o is the incoming request; the pay callbacks write ret, code and errmsg into it and send
        // it back, so Unity gets its own fields plus the result.
        final JuHePayInfo payInfo = new JuHePayInfo();
        try {
            // 兼容 snake_case 与 camelCase 字段名
            String productName = pick(o, "product_name", "productName");
            String productId   = pick(o, "product_id",   "productId");
            String cpOrderId   = pick(o, "game_pay_sn",  "cpOrderId");  // CP 订单号
            String productDesc = pick(o, "product_desc", "productDesc");
            // The price and the role and server fields get no default, so pick's "" goes to the
            // SDK as is.
            String productPrice= pick(o, "amount",       "productPrice");
            String productNumber = pick(o, "product_num","productNumber");
            String extra       = pick(o, "ext",          "extra");
            String roleId      = pick(o, "player_id",    "roleId");
            String roleName    = pick(o, "player_name",  "roleName");
            String roleLevel   = pick(o, "player_level", "roleLevel");
            String serverId    = pick(o, "server_id",    "serverId");
            String serverName  = pick(o, "server_name",  "serverName");

            // 没传 desc 时回落到 product name
            if (productDesc == null || productDesc.length() == 0) productDesc = productName;
            // 数量默认 1
            if (productNumber == null || productNumber.length() == 0) productNumber = "1";
            // ext 没值时用 "0"
            if (extra == null || extra.length() == 0) extra = "0";
            // 没有订单号时用时间戳兜底，避免空字符串
            if (cpOrderId == null || cpOrderId.length() == 0) {
                // The fallback id is the current time in milliseconds as digits, so two charges in
                // the same millisecond get the same id.
                cpOrderId = String.valueOf(System.currentTimeMillis());
            }

            // The raw request is logged before validation, so rejected requests appear too.
            Log.d(TAG, "charge raw=" + o.toString());
            // product_id 为空时直接失败返回，不调 SDK
            if (productId == null || productId.length() == 0) {
                Log.e(TAG, "empty product_id, abort pay");
                o.put("ret", -1);
                o.put("errmsg", "empty product_id");
                notifyUnity(o);
                return;
            }

            payInfo.setProductName(productName);
            payInfo.setProductId(productId);
            payInfo.setCpOrderId(cpOrderId);
            payInfo.setProductDesc(productDesc);
            payInfo.setProductPrice(productPrice);
            payInfo.setProductNumber(productNumber);
            payInfo.setExtra(extra);
            payInfo.setRoleId(roleId);
            payInfo.setRoleName(roleName);
            payInfo.setRoleLevel(roleLevel);
            payInfo.setServerId(serverId);
            payInfo.setServerName(serverName);

            Log.d(TAG, "doJuHePay packageHint=21354 productId=" + productId
                    + " price=" + productPrice
                    + " name=" + productName
                    + " cpOrderId=" + cpOrderId
                    + " roleId=" + roleId
                    + " serverId=" + serverId);
        } catch (Exception e) {
            // A failure here sends ret -1 with the exception message, and no payment is started.
            e.printStackTrace();
            try {
                o.put("ret", -1);
                o.put("errmsg", e.getMessage());
                notifyUnity(o);
            } catch (JSONException ignore) { }
            return;
        }

        OnPayCallBack cb = new OnPayCallBack() {
            @Override
            public void onPaySuccess(String msg) {
                Log.d(TAG, "pay success, msg = " + msg);
                try {
                    o.put("ret", 0);
                    o.put("code", 0);
                    // On success ret and code are both 0, and errmsg is never null.
                    o.put("errmsg", msg == null ? "" : msg);
                    notifyUnity(o);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPayFailed(String msg_code, String msg_msg, String msg_ext) {
                Log.d(TAG, "pay failed, code=" + msg_code + ", msg=" + msg_msg);
                try {
                    int code = -1;
                    // A numeric SDK code is passed through, so "6001" becomes ret 6001. A
                    // non-numeric code such as "abc" keeps -1.
                    try { code = Integer.parseInt(msg_code); } catch (Exception ignore) { }
                    o.put("ret", code);
                    o.put("code", code);
                    o.put("errmsg", msg_msg);
                    notifyUnity(o);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // getInstance may return null, and then the payment starts on the current thread without
        // the landscape pin.
        final GameActivity act = GameActivity.getInstance();
        // 拉起支付前在 UI 线程把 Activity 锁定为横屏，再调 doJuHePay
        final Runnable startPay = () -> JuHeSdk.getInstance().doJuHePay(payInfo, cb);
        if (act != null) {
            act.runOnUiThread(() -> { act.pinLandscapeForPay(); startPay.run(); });
        } else {
            startPay.run();
        }
    }

    // 先取 snake_case 字段，再取 camelCase 字段；都没有时返回 ""，而不是 null。
    private static String pick(JSONObject o, String snake, String camel) {
        // The snake_case name wins when both are present: {"product_id":"a","productId":"b"} gives
        // "a". An explicit JSON null falls through to the camelCase name, and numbers become
        // strings through String.valueOf, so 6 becomes "6".
        if (o.has(snake) && !o.isNull(snake)) {
            return String.valueOf(o.opt(snake));
        }
        if (o.has(camel) && !o.isNull(camel)) {
            return String.valueOf(o.opt(camel));
        }
        return "";
    }
}
