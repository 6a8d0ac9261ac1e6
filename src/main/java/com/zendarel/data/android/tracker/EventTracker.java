/*
 * Public entry point of the tracker: initSdk keeps the application context, loads configuration,
 * records the init event and starts the network receiver, the server time sync and the repeating
 * log upload. Each track method then checks the initialized flag, fills fields keyed by an event
 * type code and node names, adds the account, visitor and channel held in userInfo, and hands the
 * map to payloadBuilder, which queues it for storage. First-time and first-of-day flags are kept
 * in Prefs. trackExit sends a last event, requests an upload, shuts the scheduler down and leaves
 * the tracker uninitialized.
 */
package com.zendarel.data.android.tracker;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.zendarel.data.android.config.SdkConfig;
import com.zendarel.data.android.device.DeviceInfo;
import com.zendarel.data.android.device.LevelTimer;
import com.zendarel.data.android.device.SessionInfo;
import com.zendarel.data.android.receiver.NetworkChangeReceiver;
import com.zendarel.data.android.task.TaskScheduler;
import com.zendarel.data.android.util.Logger;
import com.zendarel.data.android.util.StringFormatter;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 事件跟踪器
 *
 */
public class EventTracker
{

    /**
     * Set by initSdk and read statically by Prefs and EventPayload, which depend on it; it stays
     * null until init.
     */
    public static Context appContext;
    /**
     * Keeps the network receiver from being registered or unregistered twice.
     */
    private boolean receiverRegistered = false;
    /**
     * Reused by the synchronous track methods; EventPayload.send copies it into JSON before
     * returning, so clearing it for the next event does not touch queued records.
     */
    private final Map<String, String> eventParams = new HashMap<String, String>();

    /**
     * Set from the result of SdkConfig.init and cleared by trackExit; every track method refuses
     * to run while it is false.
     */
    private boolean initialized = false;
    /**
     * Holds the account, visitor, channel and level that later events copy; trackLogin and
     * startLevel are its only writers here.
     */
    private final SessionInfo userInfo = new SessionInfo();
    private final LevelTimer levelTimer = new LevelTimer();
    private final EventPayload payloadBuilder = new EventPayload();
    private final NetworkChangeReceiver networkReceiver = new NetworkChangeReceiver();
    private final LogUploader logUploader = new LogUploader();
    private final ServerTimeSync serverTimeSync = new ServerTimeSync();

    /**
     * Uses the default locale's NumberFormat with grouping off, which keeps at most three fraction
     * digits: 1234567.0 gives 1234567 and 0.12345 gives 0.123, with the locale's decimal mark.
     */
    private String formatDouble(double value)
    {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(false);
        return nf.format(value);

    }

    /**
     * Returns epoch milliseconds as a string, or an empty string when the text does not parse as
     * yyyy-MM-dd HH:mm:ss in the default time zone; callers treat empty as invalid input.
     */
    private String parseDateToMillis(String dateString)
    {
        String result = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try
        {
            Date parseDate = sdf.parse(dateString);
            result = String.valueOf(parseDate.getTime());
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A key never written reads as 0, so the first call stores 1 and returns 1, and every later
     * call finds 1 and returns 0.
     */
    private String recordFirstTag(String tag)
    {
        int recorded = Prefs.getInt(tag);
        String tagStr = "0";
        if (recorded != 1)
        {
            Prefs.putInt(tag, 1);
            tagStr = "1";
        }
        return tagStr;
    }

    /**
     * Reached from initSdk after the flag is set; node0 marks the first init ever and node1 the
     * first init of the calendar day.
     */
    private void sendInitEvent()
    {
        if (isInitialized())
        {
            Map<String, String> params = new HashMap<String, String>();
            params.put("eventType", "0002");
            params.put("node0", recordFirstTag("initTag"));
            params.put("node1", recordDailyDate("initDate"));
            payloadBuilder.send(params);
        }
        else
        {
            Logger.error("请先调用初始化方法");
        }
    }

    /**
     * Returns 1 on the first call of each local calendar day for this key and 0 on later calls
     * that day, by comparing the stored yyyy-MM-dd string with today's and overwriting it when
     * they differ.
     */
    private String recordDailyDate(String key)
    {
        String value = Prefs.getString(key);
        String date = currentDate();
        String val = "0";
        if (date != null && date.equals(value))
        {
            val = "0";
        }
        else
        {
            Prefs.putString(key, date);
            val = "1";
        }
        return val;
    }

    private boolean isInitialized()
    {
        return initialized;
    }

    private void uploadLogsRepeating()
    {

        this.logUploader.uploadLogsRepeating();
    }

    private void syncServerTime()
    {
        this.serverTimeSync.startSync();
    }

    /**
     * Unregisters only if this instance registered, since unregistering a receiver that was never
     * registered throws.
     */
    private void unregisterNetworkReceiver()
    {
        if (receiverRegistered)
        {
            appContext.unregisterReceiver(this.networkReceiver);
            receiverRegistered = false;
        }
    }

    private void registerNetworkReceiver()
    {
        if (!receiverRegistered)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            appContext.registerReceiver(networkReceiver, filter);
            receiverRegistered = true;
        }
    }

    /**
     * Today's date as yyyy-MM-dd in the default time zone, the value stored for daily flags.
     */
    private String currentDate()
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date today = new Date();
        return dateFormat.format(today);
    }

    /**
     * 初始化网络状态
     */
    private void initNetworkInfo()
    {
        try
        {
            ConnectivityManager connManager = (ConnectivityManager) appContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null)
            {
                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                Logger.verbose("network init");
                // With no active or available network, the DeviceInfo fields are reset to -1, -1
                // and an empty name instead of keeping earlier values.
                if (networkInfo != null && networkInfo.isAvailable())
                {
                    DeviceInfo.networkType = networkInfo.getType();
                    DeviceInfo.networkSubtype = networkInfo.getSubtype();
                    DeviceInfo.apnName = networkInfo.getExtraInfo();
                    Logger.verbose("activeNetworkInfo, extraInfo:" + DeviceInfo.apnName + ", subType:"
                            + DeviceInfo.networkSubtype + ", type:" + DeviceInfo.networkType);
                }
                else
                {
                    DeviceInfo.networkType = -1;
                    DeviceInfo.networkSubtype = -1;
                    DeviceInfo.apnName = "";
                    Logger.verbose("no network");
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.error(e.getLocalizedMessage());
        }
    }

    /**
     * @return 手机的基础信息
     */
    public Map<String, String> getDeviceParams()
    {
        // Returns null when not initialized; otherwise it returns the live base map, with its
        // network and time fields refreshed by this call.
        if (!isInitialized())
        {
            Logger.error("请先调用初始化方法");
            return null;
        }
        return this.payloadBuilder.getBaseParams();
    }

    /**
     * 跟踪支付
     *
     * @param longitude
     *            经度
     * @param latitude
     *            纬度
     * @param payType
     *            支付方式
     * @param orderId
     *            商户订单号
     * @param billId
     *            账单编号
     * @param paySerial
     *            支付流水号
     * @param payTime
     *            支付时间，格式 yyyy-MM-dd HH:mm:ss
     */
    public void trackPayment(double longitude, double latitude, String payType, String orderId, String billId, String paySerial, String payResult, double cost, double markedCost, String payTime, String extra)
    {
        if (!isInitialized())
        {
            Logger.error("请先调用初始化方法");
            return;
        }
        // 校验日期时间格式是否正确
        String millis = parseDateToMillis(payTime);
        // The time is checked before anything is written, so a bad payTime drops the whole event;
        // node37 carries the parsed milliseconds, not the text.
        if (TextUtils.isEmpty(millis))
        {
            Logger.error(StringFormatter.format("{0}日期时间格式不合法，合法格式:yyyy-MM-dd HH:mm:ss", payTime));
            return;
        }
        // Clearing first keeps fields of the previous event out of this one, since the map is
        // shared by the synchronous track methods.
        eventParams.clear();
        eventParams.put("eventType", "0010");
        eventParams.put("node20", orderId);
        eventParams.put("node21", payType);
        eventParams.put("node30", userInfo.getAccountId());
        eventParams.put("node31", userInfo.getVisitorId());
        eventParams.put("node34", billId);
        eventParams.put("node35", paySerial);
        eventParams.put("node36", payResult);
        eventParams.put("node37", millis);
        eventParams.put("node38", formatDouble(cost));
        eventParams.put("node39", formatDouble(markedCost));
        eventParams.put("node40", userInfo.getChannel());
        eventParams.put("node41", extra);
        // 经度
        eventParams.put("node42", formatDouble(longitude));
        // 纬度
        eventParams.put("node43", formatDouble(latitude));
        this.payloadBuilder.send(eventParams);
    }

    /**
     * 跟踪道具购买
     *
     * @param price
     *            道具价格
     * @param tradeSerial
     *            交易单据的唯一标识
     * @param itemId
     *            道具的ID
     * @param payType
     *            付费货币的类型
     * @param quantity
     *            道具数量
     * @param itemName
     *            道具名称或宝石名称
     * @param attributes
     *            道具属性
     * @param billId
     *            赠送账单编号
     */
    public void trackPurchase(double price, String tradeSerial, String itemId, String payType, double quantity,
                              String itemName, double attributes, String billId)
    {
        if (!isInitialized())
        {
            Logger.error("请先调用初始化方法");
            return;
        }
        eventParams.clear();
        eventParams.put("eventType", "0008");
        // 道具价格
        eventParams.put("node10", formatDouble(price));
        // 交易单据的唯一标识
        eventParams.put("node0", tradeSerial);
        // 道具的ID
        eventParams.put("node11", itemId);
        // 付费货币的类型
        eventParams.put("node20", payType);
        // 道具数量
        eventParams.put("node22", formatDouble(quantity));
        // 道具名称或宝石名称
        eventParams.put("node21", itemName);
        // 道具属性
        eventParams.put("node23", formatDouble(attributes));
        // 赠送账单编号
        eventParams.put("node34", billId);
        eventParams.put("node30", userInfo.getAccountId());
        eventParams.put("node31", userInfo.getVisitorId());
        eventParams.put("node40", userInfo.getChannel());
        this.payloadBuilder.send(eventParams);
    }

    /**
     * 跟踪账号充值
     *
     * @param price
     *            充值的金额
     * @param serialNum
     *            充值流水号
     * @param rechargeType
     *            充值类别
     * @param rechargeAccount
     *            充值账号
     * @param payType
     *            付费货币类型
     * @param quantity
     *            账号虚拟货币数量
     * @param balance
     *            充值账号余额
     * @param billId
     *            账单编号
     * @param firstpay
     *            是否首次充值
     */
    public void trackRecharge(double price, String serialNum, String rechargeType, String rechargeAccount,
                              double quantity, String payType, double balance, String billId, String firstpay)
    {
        if (!isInitialized())
        {
            Logger.error("请先调用初始化方法");
            return;
        }
        // Builds its own map on the scheduler thread, so the shared eventParams is not touched and
        // the Prefs reads and writes for first-recharge flags happen off the caller's thread.
        TaskScheduler.execute(new Runnable()
        {

            @Override
            public void run()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("eventType", "0009");
                // 充值的金额
                params.put("node10", formatDouble(price));
                // 充值流水号
                params.put("node0", serialNum);
                // 充值类别
                params.put("node1", rechargeType);
                // 充值账号
                params.put("node20", rechargeAccount);
                // 虚拟货币数量
                params.put("node22", formatDouble(quantity));
                // 付费货币类型
                params.put("node21", payType);
                params.put("node23", formatDouble(balance));
                params.put("node34", billId);
                params.put("node40", userInfo.getChannel());
                params.put("node30", userInfo.getAccountId());
                params.put("node31", userInfo.getVisitorId());
                // 是否首次充值
                params.put("node2", firstpay);
                // Only when the caller marks the recharge as first are per-account flags added:
                // node3 is 1 on the account's first such recharge, and node4 is 1 on the first of
                // the day.
                if ("1".equals(firstpay))
                {
                    params.put("node3", recordFirstTag("rechargeTag" + userInfo.getAccountId()));
                    params.put("node4", recordDailyDate("rechargeAccountDate" + userInfo.getAccountId()));
                }
                payloadBuilder.send(params);
            }
        });
    }

    /**
     * 跟踪开始关卡
     *
     * @param level
     *            关卡名
     */
    public void startLevel(String level)
    {
        if (!isInitialized())
        {
            Logger.error("请先调用初始化方法");
            return;
        }
        if (TextUtils.isEmpty(level))
        {
            Logger.error("关卡名不能为空");
            return;
        }
        userInfo.setLevel(level);
        // The timer key is the level name prefixed with level; finishLevel must pass the same name
        // to find it.
        levelTimer.start("level" + level);
        eventParams.clear();
        eventParams.put("eventType", "0013");
        eventParams.put("node30", userInfo.getAccountId());
        eventParams.put("node31", userInfo.getVisitorId());
        eventParams.put("node34", userInfo.getLevel());
        eventParams.put("node40", userInfo.getChannel());
        this.payloadBuilder.send(eventParams);
    }

    /**
     * 跟踪计数器
     *
     * @param eventId
     *            事件ID
     * @param eventCount
     *            事件次数
     */
    public void trackCounter(String eventId, int eventCount)
    {
        if (!isInitialized())
        {
            Logger.error("请先调用初始化方法");
            return;
        }
        if (TextUtils.isEmpty(eventId))
        {
            Logger.error("");
            return;
        }
        // This event carries no account, visitor or channel fields; the int count is widened and
        // formatted, so 3 becomes 3.
        eventParams.clear();
        eventParams.put("eventType", "0015");
        // 事件ID
        eventParams.put("node20", eventId);
        // 事件次数
        eventParams.put("node21", formatDouble(eventCount));
        this.payloadBuilder.send(eventParams);
    }

    /**
     * 任务与成就的完成情况
     */
    public void trackTaskEvent(String taskID, String taskType, double taskOperation, double taskProgress, String billID)
    {
        if (!isInitialized())
        {
            Logger.error("请先调用初始化方法");
            return;
        }
        eventParams.clear();
        eventParams.put("eventType", "0011");
        eventParams.put("node20", taskID);
        eventParams.put("node21", taskType);
        eventParams.put("node22", formatDouble(taskOperation));
        eventParams.put("node23", formatDouble(taskProgress));
        eventParams.put("node30", userInfo.getAccountId());
        eventParams.put("node31", userInfo.getVisitorId());
        eventParams.put("node40", userInfo.getChannel());
        eventParams.put("node41", billID);
        this.payloadBuilder.send(eventParams);

    }

    /**
     * 用户关联事件
     *
     * @param userId
     *            用户ID
     */
    public void trackUserId(String userId)
    {
        if (!isInitialized())
        {
            Logger.error("请先调用初始化方法");
            return;
        }
        if (TextUtils.isEmpty(userId))
        {
            Logger.error("");
            return;
        }
        // Sends only the event type and the id; unlike trackLogin, it leaves userInfo unchanged.
        eventParams.clear();
        eventParams.put("eventType", "0016");
        // 用户ID
        eventParams.put("node20", userId);
        payloadBuilder.send(eventParams);
    }

    /**
     * 跟踪结束关卡
     */
    public void finishLevel(String level, String levelResult, String serialNum)
    {
        if (!isInitialized())
        {
            Logger.error("请先调用初始化方法");
            return;
        }
        if (TextUtils.isEmpty(level))
        {
            Logger.error("关卡名不能为空");
            return;
        }
        // Finishing a level that startLevel did not start is rejected without sending anything.
        if (!levelTimer.isStarted("level" + level))
        {
            Logger.error("请先调用开始关卡接口");
            return;
        }
        eventParams.clear();
        eventParams.put("eventType", "0014");
        // node10 is the timer's elapsed value divided by 1000, then formatted; the level name
        // itself goes in node34.
        eventParams.put("node10", formatDouble(levelTimer.getElapsedMillis("level" + level) / 1000));
        eventParams.put("node11", levelResult);
        eventParams.put("node20", serialNum);
        eventParams.put("node30", userInfo.getAccountId());
        eventParams.put("node31", userInfo.getVisitorId());
        eventParams.put("node34", level);
        eventParams.put("node40", userInfo.getChannel());
        this.payloadBuilder.send(eventParams);
    }

    /**
     * 跟踪登陆事件
     *
     * @param accountId
     *            账号
     * @param visitorId
     *            游客ID
     * @param channel
     *            渠道
     */
    public void trackLogin(final String accountId, final String visitorId, final String channel)
    {
        if (!isInitialized())
        {
            Logger.error("请先调用初始化方法");
            return;
        }
        // At least one of account and visitor must be non-empty; channel may be empty.
        if (TextUtils.isEmpty(accountId) && TextUtils.isEmpty(visitorId))
        {
            Logger.error("登录接口中，账号和游客不能同时为空");
            return;
        }
        // userInfo is updated on the caller's thread before the event is queued, so events tracked
        // right after login already carry the new account.
        userInfo.setAccountId(accountId);
        userInfo.setVisitorId(visitorId);
        userInfo.setChannel(channel);
        TaskScheduler.execute(new Runnable()
        {

            @Override
            public void run()
            {
                Map<String, String> params = new HashMap<String, String>();
                // Flags are keyed by the account string, so each account gets its own first-login
                // and first-login-of-day values.
                params.put("node0", recordFirstTag("loginTag" + accountId));
                params.put("node1", recordDailyDate("loginDate" + accountId));
                params.put("eventType", "0004");
                params.put("node30", accountId);
                params.put("node31", visitorId);
                params.put("node40", channel);
                payloadBuilder.send(params);
            }
        });
    }

    /**
     * 初始化方法
     */
    public boolean init(Context context)
    {
        // Passes null channel and app id, leaving SdkConfig.init to decide whether setup succeeds
        // without them.
        return initSdk(context, null, null);
    }

    /**
     * 第三方接入统计的初始化方法
     *
     * @param channelID
     *            渠道ID
     * @param appID
     *            应用ID
     */
    public boolean initSdk(Context context, String channelID, String appID)
    {
        // A second call while initialized returns false and changes nothing; after trackExit the
        // flag is false, so init can run again.
        if (this.isInitialized())
        {
            Logger.error("重复调用初始化接口，此次调用无效");
            return false;
        }
        // Must be set before the steps below, which reach the context statically through Prefs and
        // EventPayload.
        appContext = context.getApplicationContext();
        this.initialized = SdkConfig.init(appContext, channelID, appID);
        if (initialized)
        {
            // sendInitEvent checks the flag, so these steps must come after it is assigned;
            // network state is read before the first event is queued.
            this.initNetworkInfo();
            this.sendInitEvent();
            this.registerNetworkReceiver();
            this.syncServerTime();
            this.uploadLogsRepeating();
        }
        else
        {
            Logger.error("初始化失败，请确保appID或channelID不为空");
        }
        return initialized;
    }

    /**
     * @return 是否已记录过初始化事件
     */
    public boolean isInitRecorded()
    {
        if (!isInitialized())
        {
            Logger.error("请先调用初始化方法");
            return false;
        }
        // True once an init has run recordFirstTag on the init tag.
        return Prefs.getInt("initTag") == 1;
    }

    /**
     * 跟踪退出事件
     */
    public void trackExit()
    {
        if (!isInitialized())
        {
            Logger.error("请先调用初始化方法");
            return;
        }
        this.eventParams.clear();
        this.eventParams.put("eventType", "0017");
        this.eventParams.put("node40", this.userInfo.getChannel());
        this.eventParams.put("node30", this.userInfo.getAccountId());
        this.eventParams.put("node31", this.userInfo.getVisitorId());
        // node10 is the session length reported by userInfo, formatted as a number.
        this.eventParams.put("node10", formatDouble(this.userInfo.getElapsedSeconds()));
        this.payloadBuilder.send(eventParams);
        // The final upload is queued before the scheduler shuts down, and clearing the flag makes
        // later track calls fail until init runs again.
        this.logUploader.uploadLogs();
        this.initialized = false;
        this.unregisterNetworkReceiver();
        TaskScheduler.shutdown();

    }

}
