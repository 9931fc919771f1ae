package com.welvalix.smarthome.core.classes;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.tasks.MessageTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds the shared state of the app. onCreate reads the server addresses from the settings, and
 * every activity created is added to mActivities (BaseActivity.onDestroy removes it).
 */
public class MyApplication extends Application {
    public static CtrlBox mCtrlBox;
    public static CtrlBoxList mCtrlBoxList;
    public static Terminal mTerminal;
    public static TerminalGroupList mTerminalGroupList;
    public static Timer mTimer;
    public static Monitor mMonitor;
    public static MonitorRule mMonitorRule;
    public static Activity mTopActivity;
    public static List<Activity> mActivities = new ArrayList<>();
    public static String mLoginName = "";
    public static String mPassword = "";
    public static int mCustomerId;
    public static int mDeviceType;
    public static int defaultLanguage;
    public static boolean showMoreService;

    private static Context mContext;
    private static Member member;
    private static String messageHost;
    private static int messagePort;
    private static MessageTask messageTask;
    private static final SimpleObjList timeZones = new SimpleObjList();
    private static final SimpleObjList terminalClass433 = new SimpleObjList();
    private static final SimpleObjList terminalClass868 = new SimpleObjList();

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        HttpClient.serviceUrl = getString(R.string.service_url);
        messageHost = getString(R.string.message_host);
        messagePort = Integer.parseInt(getString(R.string.message_port));
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                mActivities.add(activity);
            }
            @Override
            public void onActivityStarted(Activity activity) {
            }
            @Override
            public void onActivityResumed(Activity activity) {
            }
            @Override
            public void onActivityPaused(Activity activity) {
            }
            @Override
            public void onActivityStopped(Activity activity) {
            }
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }
            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static SimpleObjList timeZones() {
        return timeZones;
    }

    public static SimpleObjList terminalClass433() {
        return terminalClass433;
    }

    public static SimpleObjList terminalClass868() {
        return terminalClass868;
    }

    /**
     * Null before login.
     */
    public static Member getMember() {
        return member;
    }

    /**
     * Keeps the plain password that was typed, not the "Password" of the login reply.
     */
    public static void setMember(JSONObject data, String password) {
        member = new Member(data);
        member.setPassword(password);
    }

    /**
     * After registration; the login name and password are kept for a later re-login.
     */
    public static void setMember(Member m) {
        member = m;
        mLoginName = m.getLoginName();
        mPassword = m.getPassword();
    }

    /**
     * Notifies the user of an alarm push, with the terminal's name and time and the default
     * sound. One notification per terminal id.
     */
    public static void PlayAlarm(int id, JSONObject json) {
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.app)
                .setContentTitle(json.optString("Name"))
                .setContentText(mContext.getString(R.string.triggerat) + "  " + json.optString("OccurTime"))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true)
                .build();
        nm.notify("alarm", id, n);
    }

    /**
     * Starts the push channel once. It runs on the thread pool because it loops until cancelled
     * and would otherwise hold up every later AsyncTask.
     */
    public static void initMessageTask() {
        if (messageTask == null) {
            messageTask = new MessageTask(messageHost, messagePort);
            messageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public static void stopMessageTask() {
        if (messageTask != null) {
            messageTask.cancel(true);
            messageTask.closeSocket();
            messageTask = null;
        }
    }
}
