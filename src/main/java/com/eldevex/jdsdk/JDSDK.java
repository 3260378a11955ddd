/*
 * Static entry point that a game calls for login, payment, analytics reports and lifecycle events.
 * init sets up the analytics trackers and the SDK. Login's callback shows the floating window,
 * sends login or registration events, starts online-time tracking and then passes the JSON to the
 * game. A payment goes order, then openPay, then request: request creates the order over HTTP and,
 * on success, opens WebViewDialog, which is handed the PayCallback. All state is static and most
 * calls use mActivity, so init must run first; LoginDialog.isLogin decides whether paying and
 * reporting are allowed.
 */
package com.eldevex.jdsdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.alteto.reportsdk.sdk.HodoTrack;
import com.alteto.reportsdk.utils.LogUtils;
import com.eldevex.jdsdk.activity.CertificationActivity;
import com.eldevex.jdsdk.activity.CoolProgressBarDialog;
import com.eldevex.jdsdk.activity.Initialize;
import com.eldevex.jdsdk.activity.LoginDialog;
import com.eldevex.jdsdk.activity.TipsActivity;
import com.eldevex.jdsdk.activity.WebViewDialog;
import com.eldevex.jdsdk.app.JDApplication;
import com.eldevex.jdsdk.login.LoginManager;
import com.eldevex.jdsdk.login.RegisterStatus;
import com.eldevex.jdsdk.utils.MetaDataUtils;
import com.eldevex.jdsdk.utils.NetworkUtils;
import com.eldevex.jdsdk.utils.OnlineTimeManager;
import com.eldevex.jdsdk.utils.PreferenceHelper;
import com.eldevex.jdsdk.utils.RemoteRequest;
import com.eldevex.jdsdk.utils.ResponseHandler;
import com.eldevex.jdsdk.utils.ToastUtils;
import com.eldevex.jdsdk.listener.LoginCallback;
import com.eldevex.jdsdk.listener.PayCallback;
import com.eldevex.jdsdk.listener.SDKListener;
import com.eldevex.jdsdk.report.CreateRole;
import com.eldevex.jdsdk.widget.FloatWindow;
import com.qq.gdt.action.ActionUtils;
import com.qq.gdt.action.GDTAction;
import com.reyun.tracking.sdk.Tracking;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so one SDK state is shared by the whole process.
 */
public class JDSDK {

    /**
     * The game's Activity, set by init and kept for the process lifetime; it is the context for
     * dialogs, preferences, intents and tracker calls.
     */
    public static Activity mActivity;
    /**
     * Last login response, stored in the Login callback and reused by Resume to restart
     * online-time tracking; null until the first login.
     */
    private static JSONObject loginJson;
    /**
     * Chooses the SubmitData branch; in this class only init assigns it, always to 0.
     */
    private static int type;
    /**
     * Fixed in init and only written to the log.
     */
    private static String version;
    /**
     * Taken from result.gameuserid in loginAndRegReport and passed to the order and payment
     * reports; null before the first login.
     */
    private static String gameUserId;
    /**
     * Set by Stop only when a logged-in user is being timed, and read by Resume. Nothing here sets
     * it back to false, so once set, every later Resume while logged in restarts tracking.
     */
    private static boolean stoppedWhileLoggedIn = false;

    /**
     * @param activity 游戏的activity
     * @param listener 游戏的接口回调
     * @Title: init
     * @Description: 初始化方法
     */
    public static void init(Activity activity, SDKListener listener) {
        version = "3.0.0"; // SDK版本号
        LogUtils.logInfo(JDSDK.class, "JD_Version：" + version);
        // Resetting type to 0 makes both SubmitData overloads take their log-only branch.
        type = 0;
        // Stored before the init calls below; any other public method called before init
        // dereferences a null mActivity.
        mActivity = activity;

        // 统计初始化
        initReport(activity);
        // The trackers are initialised first, and the game's listener is handed to Initialize
        // last.
        Initialize.init(activity);

        Initialize.sdkInt(listener);
    }

    /**
     * @param listener 游戏的接口回调
     * @Title: Login
     * @Description: 登录方法
     */
    public static void Login(final SDKListener listener) {
        // The callback receives the login JSON; the game's listener is only told after the steps
        // below finish.
        LoginManager.login(mActivity, new LoginCallback() {

            @Override
            public void onLoginResult(JSONObject loginJsonObject) {
                // Stored before anything that can throw, so Resume can reuse it even if a later
                // step fails.
                loginJson = loginJsonObject;
                LogUtils.logInfo(JDSDK.class, "登录回调" + loginJsonObject.toString());
                try {
                    // Order: floating window, login or registration events, online-time tracking,
                    // periodic reporting, then the game. A JSONException from loginAndRegReport or
                    // startTime (for example, no "result" or "code" key) skips the rest, including
                    // listener.onComplete.
                    FloatWindow.show(mActivity);
                    // 登录和注册上报
                    loginAndRegReport(loginJsonObject);
                    // 统计登录时长
                    startTime(loginJsonObject);

                    OnlineTimeManager.getInstance().startReporting(mActivity, loginJsonObject);

                    listener.onComplete(loginJsonObject);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * @param listener 游戏的接口回调
     * @Title: LogoutListener
     * @Description: 注销方法
     */
    public static void LogoutListener(final SDKListener listener) {

        // 推出之后，正常的接口传递
        LoginDialog.isLogin = false;
        // The game receives {"message":"logout","isLogin":false}. isLogin is cleared first, so the
        // JSON says false and every method gated on it refuses until the next login.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("message", "logout");
            jsonObject.put("isLogin", LoginDialog.isLogin);

            // The floating window is hidden and the stored "methodType" preference dropped before
            // the game is notified.
            FloatWindow.hide(mActivity);
            PreferenceHelper.getInstance(mActivity).remove("methodType");

            listener.onComplete(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param listener 游戏的接口回调
     * @Title: ChangeAccount
     * @Description: 切换账号
     */
    public static void ChangeAccount(final SDKListener listener) {

        // Same effect as logout, but message is "success", and the game is notified before the
        // window is hidden and the preference is removed.
        LoginDialog.isLogin = false;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("message", "success");
            jsonObject.put("isLogin", LoginDialog.isLogin);
            listener.onComplete(jsonObject);

            FloatWindow.hide(mActivity);
            PreferenceHelper.getInstance(mActivity).remove("methodType");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by request to pass the new order number and session back to openPay; it is called on
     * the UI thread.
     */
    public interface OrderCallback {
        void onOrderCreated(String order, String session);
    }

    /**
     * @param amount      订单金额
     * @param name        商品名称
     * @param description 商品描述
     * @param code        商品参数值
     * @param notifyUrl   游戏服务器回调地址
     * @param server      服务器ID
     * @param player      角色ID
     * @param serialnumber 游戏商户自己的订单号
     * @param listener    游戏的接口回调
     * @Title: order
     * @Description: 支付方法
     */
    public static void order(final double amount, final String name, final String description, final String code, final String notifyUrl, final String server, final String player, final String serialnumber, final SDKListener listener) {
       // On failed validation only a log line is written and the listener is never called.
       // Example: amount 6.0 with an empty name logs the name error, and nothing else happens.
       if (!orderIsEmpty(amount, name, description, code, notifyUrl, server, player)) {
            openPay(server, amount, code, player, description, name, notifyUrl, serialnumber, new PayCallback() {
                @Override
                public void onPayResult(JSONObject payResult) {
                    LogUtils.logInfo(JDSDK.class, "支付完成回调：" + payResult.toString());

                    try {
                        // 1 means paid, 0 means cancelled, and any other value means failed. Every
                        // branch adds "amount" and calls the listener, but only code 1 sends
                        // payment events. This local code hides the product code parameter.
                        int code = payResult.getInt("code");
                        if (code == 1) {
                            // 支付完成上报
                            paymentReport(amount, payResult);
                            // 广点通上报支付

                            LogUtils.logInfo(JDSDK.class, "广点通上报支付开始");
                            // Converts yuan to cents, rounded to the nearest cent. For example, 6.0
                            // becomes 600 and 0.29 becomes 29.
                            Long priceInCents = Math.round(amount * 100);
                            // Purchase event with a count of 1 and the price as an int number of
                            // cents.
                            ActionUtils.onPurchase("元宝",name,description,1,"alipay","CNY",priceInCents.intValue(), true);
                            LogUtils.logInfo(JDSDK.class, "广点通上报支付结束");

                            // "amount" is added after the reports run, so paymentReport sees the
                            // result without it.
                            payResult.put("amount", amount);
                            listener.onComplete(payResult);

                            LogUtils.logInfo(JDSDK.class, "支付成功");
                        } else if (code == 0) {

                            payResult.put("amount", amount);
                            listener.onComplete(payResult);

                            LogUtils.logInfo(JDSDK.class, "取消支付");
                        } else {

                            payResult.put("amount", amount);
                            listener.onComplete(payResult);

                            LogUtils.logInfo(JDSDK.class, "支付失败");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
            );
        }

    }

    /**
     * @param amount      订单金额
     * @param name        商品名称
     * @param description 商品描述
     * @param code        商品参数值
     * @param notifyUrl   游戏服务器回调地址
     * @param server      服务器ID
     * @param player      角色ID
     * @return 有参数为空时返回true
     * @Title: orderIsEmpty
     */
    private static boolean orderIsEmpty(double amount, final String name, final String description, final String code, final String notifyUrl, final String server, final String player) {
        // Starts as true and only the final else clears it. Fields are checked in order and only
        // the first bad one is logged. amount is compared to exactly 0, so 0.01 or a negative
        // amount passes.
        boolean isEmpty = true;

        if (amount == 0) {

            Log.e("JDSDK", "orderError: amount=0");

        } else if (TextUtils.isEmpty(name)) {

            Log.e("JDSDK", "orderError: name为空");
        } else if (TextUtils.isEmpty(description)) {

            Log.e("JDSDK", "orderError: description为空");
        } else if (TextUtils.isEmpty(code)) {

            Log.e("JDSDK", "orderError: code为空");
        } else if (TextUtils.isEmpty(notifyUrl)) {

            Log.e("JDSDK", "orderError: notifyUrl为空");

        } else if (TextUtils.isEmpty(server)) {

            Log.e("JDSDK", "orderError: server为空");
        } else if (TextUtils.isEmpty(player)) {

            Log.e("JDSDK", "orderError: player为空");
        } else {

            isEmpty = false;
        }
        return isEmpty;
    }

    /**
     * @param server   服务器ID
     * @param amount   商品金额
     * @param code     商品编码
     * @param player   角色ID
     * @param describe 商品描述
     * @param name     商品名称
     * @param notifyurl 游戏服务器回调地址
     * @param sdkListener 游戏的接口回调
     * @Title: openPay
     * @Description:引入了游戏服务器回调地址
     */
    private static void openPay(final String server, double amount, final String code, final String player, final String describe, final String name, final String notifyurl, final String serialnumber, final PayCallback sdkListener) {

        // The PayCallback goes only into WebViewDialog's static field. It is stored before the
        // network and login checks, so it is overwritten even when the flow stops here.
        WebViewDialog.sdkListener = sdkListener;

        String ext;
        // A null serial number becomes an empty string because request URL-encodes it, and
        // URLEncoder.encode throws on null.
        if (serialnumber == null) {
            ext = "";
        } else {
            ext = serialnumber;
        }

        // Without a network or a login, the user sees a toast and the PayCallback is never called.
        if (NetworkUtils.isConnected(mActivity.getApplicationContext())) {

            if (LoginDialog.isLogin) {
                request(server, amount, code, player, describe, name, notifyurl, ext, new OrderCallback() {
                    @Override
                    public void onOrderCreated(String orderNo, String session) {
                        // 经典统计上报 和 热云统计上报
                        startReport(amount, orderNo);

                        // The checkout event is sent before the payment page opens.
                        ActionUtils.onCheckout("元宝",name,describe,1,false,"元宝","CNY", true);

                        Intent intent = new Intent(mActivity.getApplicationContext(), WebViewDialog.class);
                        // The page receives the server's order number and session as extras.
                        intent.putExtra("order", orderNo);
                        intent.putExtra("session", session);
                        // The activity is started from the application context rather than an
                        // Activity, and Android requires FLAG_ACTIVITY_NEW_TASK for that.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mActivity.getApplicationContext().startActivity(intent);
                    }
                });

            } else {
                ToastUtils.show(mActivity.getApplicationContext(), "请先登录");
            }
        } else {
            ToastUtils.show(mActivity.getApplicationContext(), "没有网络");
        }
    }

    /**
     * @param server   服务器ID
     * @param amount   商品金额
     * @param code     商品编码
     * @param player   角色ID
     * @param describe 商品描述
     * @param name     商品名称
     * @param notifyurl 游戏服务器回调地址
     * @param serialnumber CP 游戏自己的订单号
     * @param callback 下单成功回调
     * @Title: request
     * @Description:引入了游戏服务器回调地址
     */
    private static void request(final String server, final double amount, final String code, final String player, final String describe, final String name, final String notifyurl, final String serialnumber, final OrderCallback callback) {

        // The token comes from preferences; the game and channel IDs come from the manifest
        // meta-data keys JDAppId and JDChannelId.
        String token = PreferenceHelper.getInstance(mActivity).getString("token");
        String appkey = MetaDataUtils.getValue(mActivity, "JDAppId");
        String channelID = MetaDataUtils.getValue(mActivity, "JDChannelId");

        // 不在日志中输出令牌内容
        LogUtils.logInfo(WebViewDialog.class, "access_token:" + (TextUtils.isEmpty(token) ? token : "***"));

        try {
            // Each value is encoded as UTF-8 and amount goes through String.valueOf, so 6.0
            // becomes "6.0". access_token must stay before game_id, package_id and EXT, because
            // the log below cuts the URL at access_token. A null token, app ID or channel ID makes
            // encode throw.
            final String requestUrl = "https://api.paygate.example/index.php?r=order/orderCreate&Server=" + URLEncoder.encode(server, "utf-8") + "&Amount=" + URLEncoder.encode(String.valueOf(amount), "utf-8") + "&Code=" + URLEncoder.encode(code, "utf-8") + "&Player=" + URLEncoder.encode(player, "utf-8") + "&Description=" + URLEncoder.encode(describe, "utf-8") + "&NotifyUrl=" + URLEncoder.encode(notifyurl, "utf-8") + "&Name=" + URLEncoder.encode(name, "utf-8") + "&access_token=" + URLEncoder.encode(token, "utf-8") + "&game_id=" + URLEncoder.encode(appkey, "utf-8") + "&package_id=" + URLEncoder.encode(channelID, "utf-8") + "&EXT=" + URLEncoder.encode(serialnumber, "utf-8");

            // The progress dialog is created before the GET so it is shown while the request runs;
            // after 30 * 1000 ms, 30 seconds, it shows a timeout toast. Each handled code
            // dismisses it, directly or through ResponseHandler.
            final CoolProgressBarDialog coolProgressBarDialog = CoolProgressBarDialog.createProgressDialog(mActivity, 30 * 1000, new CoolProgressBarDialog.OnTimeOutListener() {
                @Override
                public void onTimeOut(CoolProgressBarDialog coolProgressBarDialog) {
                    ToastUtils.show(mActivity, "连接超时,请检查下网络!");
                }
            });

            // 日志只输出令牌之前的部分
            LogUtils.logInfo(WebViewDialog.class, "requestUrl：" + requestUrl.substring(0, requestUrl.indexOf("&access_token=")));

            RemoteRequest.get(requestUrl, new RemoteRequest.ResultCallback() {

                @Override
                public void onResult(String result) {

                    try {
                        // If the body is not JSON or has no "code", the exception is printed and
                        // no branch runs.
                        JSONObject object = new JSONObject(result);
                        LogUtils.logInfo(WebViewDialog.class, "startUpJsonObject：" + object.toString());
                        int code = object.getInt("code");

                        if (code == 1) {
                            // The order callback starts an activity, so it and the dialog
                            // dismissal are posted to the UI thread, with the dismissal after the
                            // callback.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Both values are read from the nested "result" object; if
                                        // either is missing, neither the callback nor the
                                        // dismissal runs.
                                        final String orderNo = object.getJSONObject("result").getString("order_no");
                                        final String session = object.getJSONObject("result").getString("session");

                                        callback.onOrderCreated(orderNo, session);

                                        coolProgressBarDialog.dismiss();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else if (code == 7000001) {
                            // 实名认证
                            Intent intent = new Intent(mActivity, CertificationActivity.class);
                            intent.putExtra("isDisplay", 2);
                            mActivity.startActivity(intent);
                            coolProgressBarDialog.dismiss();

                        } else if (code == 7000002) {
                            // 提示页

                            Intent intent = new Intent(mActivity, TipsActivity.class);
                            intent.putExtra("isDisplay", false);
                            mActivity.startActivity(intent);
                            coolProgressBarDialog.dismiss();

                        } else {
                            // Any other code goes to ResponseHandler together with the dialog, the
                            // activity and the full response.
                            ResponseHandler.handleError(coolProgressBarDialog, mActivity, object);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param roleID      角色id
     * @param roleName    角色名
     * @param roleLevel   角色等级
     * @param roleCTime   用户角色创建时间
     * @param serverID    服务器id
     * @param serverName  服务器名称
     * @param relationship    帮派ID也即游戏中的公会ID，如果没有则传0
     * @Title: SubmitData
     */
    public static void SubmitData(String roleID, String roleName, long roleLevel, long roleCTime, String serverID, String serverName, String relationship) {

        // Only formats role data for the log; nothing is sent. Types 1 and 2 build a string, any
        // other type leaves logInfo null, and it is logged either way.
        String logInfo = null;

        if (type == 0) {

            LogUtils.logInfo(JDSDK.class, "经典没有扩展数据接口");

        } else if (type == 1) {

            logInfo = "CP传递过来的数据 -- " + "roleId：" + roleID + "," + "roleName:" + roleName + "," + "roleLevel:" + roleLevel + "," + "roleCtime:" + roleCTime + "," + "zoneId:" + serverID + "," + "zoneName:" + serverName;

        } else if (type == 2) {

            logInfo = "CP传递过来的数据 -- " + "roleId：" + roleID + "," + "roleName:" + roleName + "," + "roleLevel:" + roleLevel + "," + "zoneId:" + serverID + "," + "zoneName:" + serverName + "," + "chapter" + relationship;

        } else {
            LogUtils.logInfo(JDSDK.class, "后续再添加");
        }

        LogUtils.logInfo(JDSDK.class, logInfo);

    }

    /**
     * @param roleID      角色id
     * @param roleName    角色名
     * @param roleLevel   角色等级
     * @param roleCTime   用户角色创建时间
     * @param serverID    服务器id
     * @param serverName  服务器名称
     * @Title: SubmitData
     */
    public static void SubmitData(String roleID, String roleName, long roleLevel, long roleCTime, String serverID, String serverName) {

        // Same as the overload above without relationship; here the type 2 branch is empty, so it
        // also logs a null logInfo.
        String logInfo = null;

        if (type == 0) {

            LogUtils.logInfo(JDSDK.class, "经典没有扩展数据接口");

        } else if (type == 1) {

            logInfo = "CP传递过来的数据 -- " + "roleId：" + roleID + "," + "roleName:" + roleName + "," + "roleLevel:" + roleLevel + "," + "roleCtime:" + roleCTime + "," + "zoneId:" + serverID + "," + "zoneName:" + serverName;

        } else if (type == 2) {

        } else {
            LogUtils.logInfo(JDSDK.class, "后续再添加");
        }

        LogUtils.logInfo(JDSDK.class, logInfo);

    }

    /**
     * @param listener 游戏的接口回调
     * @Title: exit
     * @Description: 退出方法
     */
    public static void exit(final SDKListener listener) {
        // The game receives {"message":"exit","bounced":"true"}, where bounced is the string
        // "true", not a boolean.
        JSONObject object = new JSONObject();
        try {
            object.put("message", "exit");
            object.put("bounced", "true");

            listener.onComplete(object);

            // Runs after the game is notified; since message is always "exit" here,
            // Tracking.exitSdk is always called.
            exitRelease(object);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param serverId   服务器id
     * @param serverName 服务器名称
     * @param roleId     角色id
     * @param roleLevel  角色等级
     * @param roleName   角色名称
     * @param vip        vip等级
     * @param regTime    用户注册时间
     * @param logTime    用户登录时间
     * @param power      角色战斗力
     * @Title: LoginReport
     * @Description: 登录统计
     */
    public static void LoginReport(final String serverId, final String serverName, final String roleId, final int roleLevel, final String roleName,
                                   final int vip, final long regTime, final long logTime, final int power) {

        // Each report method below works only while LoginDialog.isLogin is true; otherwise the
        // user sees a toast and nothing is sent.
        if (LoginDialog.isLogin) {
            com.eldevex.jdsdk.report.LoginReport.report(mActivity, serverId, serverName, roleId, roleLevel, roleName, vip, regTime, logTime, power);
        } else {
            // 没有登录不能发送统计信息
            ToastUtils.show(mActivity.getApplicationContext(), "请先登录！");
        }
    }

    /**
     * @param roleId     角色id
     * @param roleName   角色名称
     * @param serverId   服务器id
     * @param serverName 服务器名称
     * @Title: CreateRoleReport
     * @Description: 创建角色统计
     */
    public static void CreateRoleReport(final String roleId, final String roleName, final String serverId, final String serverName) {

        // Log lines bracket the report so the log shows whether it was reached.
        Log.i("JDSDK", "创建角色统计");
        if (LoginDialog.isLogin) {

            Log.i("JDSDK", "创建角色统计开始");
            CreateRole.report(mActivity, roleId, roleName, serverId, serverName);
            Log.i("JDSDK", "创建角色统计结束");
        } else {
            // 没有登录不能上报统计信息
            ToastUtils.show(mActivity.getApplicationContext(), "请先登录！");
        }

    }

    /**
     * @param roleId     角色id
     * @param roleName   角色名称
     * @param serverId   服务器id
     * @Title: UpGradeReport
     * @Description: 角色升级统计
     */
    public static void UpGradeReport(final String roleId, final String roleName, final String serverId) {
        if (LoginDialog.isLogin) {
            com.eldevex.jdsdk.report.UpGradeReport.report(mActivity, roleId, roleName, serverId);
        } else {
            // 没有登录不能上报统计信息
            ToastUtils.show(mActivity.getApplicationContext(), "请先登录！");
        }
    }

    /**
     * @param roleId     角色id
     * @param OldName    旧角色名
     * @param NewName    新角色名
     * @Title: ChangePlayerName
     * @Description: 角色改名
     */
    public static void ChangePlayerName(final String roleId, final String OldName, final String NewName) {

        if (LoginDialog.isLogin) {
            com.eldevex.jdsdk.report.ChangePlayerName.report(mActivity, roleId, OldName, NewName);
        } else {
            // 没有登录不能上报统计信息
            ToastUtils.show(mActivity.getApplicationContext(), "请先登录！");
        }
    }

    /**
     * Restart, Pause, Destroy and Start only write a log line.
     */
    public static void Restart() {

        LogUtils.logInfo(JDSDK.class, "Restart");
    }

    public static void Pause() {

        LogUtils.logInfo(JDSDK.class, "Pause");

    }

    public static void Resume() {

        // Tracking restarts only if Stop earlier paused it for a logged-in user and the user is
        // still logged in. The stored loginJson is replayed, and startTime acts only if its code
        // is 1.
        if (stoppedWhileLoggedIn) {
            if (LoginDialog.isLogin) {
                try {
                    // 统计登录时长
                    startTime(loginJson);
                    OnlineTimeManager.getInstance().startReporting(mActivity, loginJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Logged on every resume, whether or not anyone is logged in.
        GDTAction.logAction("START_APP");

        LogUtils.logInfo(JDSDK.class, "Resume");
    }

    public static void Destroy() {
        LogUtils.logInfo(JDSDK.class, "Destroy");

    }

    /**
     * When no one is logged in, Stop does nothing, not even log.
     */
    public static void Stop() {
        // Pairs with Resume. stoppedWhileLoggedIn is set only when timing actually stops for a
        // logged-in user.
        if (LoginDialog.isLogin) {
            stoppedWhileLoggedIn = true;
            // The timer is stopped before reporting; Resume later restarts both from loginJson.
            OnlineTimeManager.getInstance().stopTiming();
            OnlineTimeManager.getInstance().stopReporting();
            LogUtils.logInfo(JDSDK.class, "Stop");
        }
    }

    public static void Start() {
        LogUtils.logInfo(JDSDK.class, "Start");
    }

    /**
     * Only writes a log line, and that line says "Start"; the intent is ignored.
     */
    public static void NewInstance(Intent intent) {

        LogUtils.logInfo(JDSDK.class, "Start");

    }

    /**
     * Does nothing with activity results.
     */
    public static void ActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * @param activity
     * @Title: initReport
     * @Description: 经典统计和热云初始化
     */
    private static void initReport(Activity activity) {
        // All three values come from the app's manifest meta-data.
        String ryAppkey = MetaDataUtils.getValue(activity, "RYAppkey");
        String reportAppKey = MetaDataUtils.getValue(activity, "ReportAppKey");
        String channelID = MetaDataUtils.getValue(activity, "JDChannelId");
        // Both trackers start only when ReportAppKey is non-empty; RYAppkey itself is not checked.
        if (reportAppKey != null && !reportAppKey.equals("")) {

            LogUtils.logInfo(JDSDK.class, "经典统计初始化开始");
            HodoTrack.initReport(activity, reportAppKey, channelID);
            LogUtils.logInfo(JDSDK.class, "经典统计初始化结束");

            LogUtils.logInfo(JDSDK.class, "热云初始化开始");
            // 热云初始化
            Tracking.initWithKeyAndChannelId(JDApplication.appContext, ryAppkey, channelID);
            Tracking.setDebugMode(true);

            LogUtils.logInfo(JDSDK.class, "热云初始化结束");
        }

    }

    /**
     * @param object
     * @throws JSONException
     * @Title: loginAndRegReport
     * @Description: 登录和注册上报
     */
    private static void loginAndRegReport(JSONObject object) throws JSONException {
        // Throws if "result" or "gameuserid" is missing, which stops the rest of the Login
        // callback.
        final JSONObject resultObject = object.getJSONObject("result");

        // Updated on every login, before any check, so the payment reports use the latest user.
        gameUserId = resultObject.getString("gameuserid");


        LogUtils.logInfo(JDSDK.class, "注册是否已经上报：" + RegisterStatus.reported);
        // 判断注册是否已经上报
        if (RegisterStatus.reported) {

            LogUtils.logInfo(JDSDK.class, "注册已经上报：" + RegisterStatus.reported);

        } else { // 注册没有上报，并且重前置接口获取成功
            // Events are sent only when code is 1 and result has "is_new". Example: is_new 1 with
            // LoginDialog.isRegist false is counted as a login; with no is_new at all, nothing is
            // sent.
            if (object.getInt("code") == 1) {
                if (resultObject.has("is_new")) {
                    if (resultObject.getInt("is_new") == 1 && LoginDialog.isRegist) { // 新注册

                        LogUtils.logInfo(JDSDK.class, "是用户名注册用户，LoginDialog.isRegist ： " + LoginDialog.isRegist);

                        LogUtils.logInfo(JDSDK.class, "是用户名注册用户，gameUserId是 ： " + gameUserId);

                        // 热云上报注册
                        LogUtils.logInfo(JDSDK.class, "热云上报注册开始");

                        Tracking.setRegisterWithAccountID(gameUserId);

                        LogUtils.logInfo(JDSDK.class, "热云上报注册结束");

                        // 经典上报注册开始
                        LogUtils.logInfo(JDSDK.class, "经典统计上报注册开始");

                        HodoTrack.registerReport(mActivity, gameUserId);

                        LogUtils.logInfo(JDSDK.class, "经典统计上报注册结束");

                        // 广点通上报注册
                        LogUtils.logInfo(JDSDK.class, "广点通上报注册开始");
                        ActionUtils.onRegister("Mobile", true);
                        LogUtils.logInfo(JDSDK.class, "广点通上报注册结束");

                        // Both the registration and the login branch save gameUserId to
                        // preferences.
                        PreferenceHelper.getInstance(mActivity).putString("gameUserId", gameUserId);
                    } else { // 老用户
                        LogUtils.logInfo(JDSDK.class, "是登录用户，LoginDialog.isRegist ： " + LoginDialog.isRegist);

                        LogUtils.logInfo(JDSDK.class, "是登录用户");

                        // 热云上报登录
                        LogUtils.logInfo(JDSDK.class, "热云上报登录开始");

                        Tracking.setLoginSuccessBusiness(gameUserId);

                        LogUtils.logInfo(JDSDK.class, "热云上报登录结束");


                        // 经典上报登录开始
                        LogUtils.logInfo(JDSDK.class, "经典统计上报登录开始");

                        HodoTrack.loginReport(mActivity, gameUserId);

                        LogUtils.logInfo(JDSDK.class, "经典统计上报登录结束");

                        // 广点通上报登录
                        LogUtils.logInfo(JDSDK.class, "广点通上报登录开始");
                        ActionUtils.onLogin("Mobile", true);
                        LogUtils.logInfo(JDSDK.class, "广点通上报登录结束");

                        PreferenceHelper.getInstance(mActivity).putString("gameUserId", gameUserId);
                    }
                }
            }
        }
    }

    /**
     * @param amount
     * @param orderNo
     * @Title: startReport
     * @Description: 下单统计上报
     */
    private static void startReport(double amount, String orderNo) {


        // 经典上报下单
        LogUtils.logInfo(JDSDK.class, "经典统计上报下单开始");

        // amount is sent as text, so 6.0 becomes "6.0", and order_no is the server's order number
        // from request.
        HodoTrack.startpayReport(mActivity, String.valueOf(amount), orderNo, gameUserId);

        LogUtils.logInfo(JDSDK.class, "经典统计上报下单结束");

        // 热云统计
        LogUtils.logInfo(JDSDK.class, "热云上报下单开始");
        // This tracker gets the amount as a float, with currency "CNY".
        Tracking.setPaymentStart(orderNo, "alipay", "CNY", (float) amount);
        LogUtils.logInfo(JDSDK.class, "热云上报下单结束");
    }

    /**
     * @param amount
     * @param object
     * @throws JSONException
     * @Title: paymentReport
     * @Description: 支付完成上报
     */
    private static void paymentReport(double amount, JSONObject object) throws JSONException {
        // 支付支付回调
        LogUtils.logInfo(JDSDK.class, "paymentReportJson：" + object.toString());
        LogUtils.logInfo(JDSDK.class, "paymentReportJson：" + amount);

        // 经典统计上报
        LogUtils.logInfo(JDSDK.class, "经典统计上报payment开始经典统计上报payment开始");

        // order_no is read from the "result" object of the pay result; if it is missing, this
        // throws and order's success branch stops before the game is told.
        HodoTrack.paymentReport(mActivity, String.valueOf(amount), object.getJSONObject("result").getString("order_no"), gameUserId);

        LogUtils.logInfo(JDSDK.class, "经典统计上报payment结束");

        LogUtils.logInfo(JDSDK.class, "热云上报payment开始");
        // The double is turned into a float by parsing its decimal string; the currency here is
        // "RMB", not the "CNY" used in startReport.
        Tracking.setPayment(object.getJSONObject("result").getString("order_no"), "alipay", "RMB", Float.parseFloat(String.valueOf(amount)));
        LogUtils.logInfo(JDSDK.class, "热云上报payment结束");
    }

    /**
     * @param object
     * @throws JSONException
     * @Title: exitRelease
     * @Description: 退出热云统计
     */
    private static void exitRelease(JSONObject object) throws JSONException {
        // Runs the tracker's exit only for the "exit" message, which exit always sends.
        if (object.getString("message").equals("exit")) {
            Tracking.exitSdk();
        }
    }

    /**
     * @param object 返回的json
     * @Title: startTime
     * @Description:在线时长
     */
    private static void startTime(JSONObject object) throws JSONException {
        // Timing starts only for a successful response (code 1); it is called from both the Login
        // callback and Resume.
        if (object.getInt("code") == 1) {
            OnlineTimeManager.getInstance().startTiming(mActivity, object);
        }
    }


}
