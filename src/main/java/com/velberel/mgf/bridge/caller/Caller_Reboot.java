/*
 * Restarts the app. It schedules the app's launch intent to fire one second later through
 * AlarmManager, then finishes the activity and kills its own process.
 */
package com.velberel.mgf.bridge.caller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.velberel.mgf.GameActivity;
import com.velberel.mgf.bridge.interfaces.BridgeComponent;
import com.velberel.mgf.bridge.interfaces.IBridgeCaller;

import org.json.JSONObject;

public class Caller_Reboot extends BridgeComponent implements IBridgeCaller {
    @Override
    public void execute(JSONObject data) {
        GameActivity activity = getActivity();
        PackageManager pm = activity.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(activity.getPackageName());
        // 重启整个APP
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The clear-task and new-task flags make the relaunch start in a fresh task instead of on
        // top of the old activity stack.
        PendingIntent restartIntent = PendingIntent.getActivity(activity, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // 退出程序
        AlarmManager mgr = (AlarmManager) activity.getSystemService(activity.ALARM_SERVICE);
        // 1秒钟后重启应用
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
        // The alarm has to be set before the process is killed, because nothing else relaunches
        // the app afterwards.
        activity.finish();

        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }
}
