/*
 * Answers memory queries for the current process and the device using a Context stored by Init, so
 * every method that reaches ActivityManager needs Init to have run first. Per-process figures come
 * from ActivityManager.getProcessMemoryInfo and are cached in static fields for about half a
 * second, so back-to-back byte getters share one snapshot. Device totals come from /proc/meminfo
 * or from ActivityManager. ClearMemory asks the system to kill the background processes of
 * packages ranked less important than visible.
 */
package com.game.libutility;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class MemInfo {
    static Context m_context;
    static Debug.MemoryInfo lastMemInfo = null;
    static long lastCall = 0;

    public static void Init(Context context) {
        m_context = context;
    }
    
    public static ActivityManager getActivityManager() {
        ActivityManager manager = (ActivityManager) m_context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            // Turns a missing system service into an explicit exception instead of a null
            // dereference in the callers.
            throw new UnsupportedOperationException("Could not retrieve ActivityManager.");
        }
        return manager;
    }
    
    /**
     * @return total memory of the system in bytes
     */
    public static long getSysMemoryTotal() {
        long totalMem = 0;

        String meminfo = "/proc/meminfo";
        FileReader fr;
        try {
            fr = new FileReader(meminfo);
            BufferedReader reader = new BufferedReader(fr, 8192);
            // Only the first line is read, and it is taken to be MemTotal in kB. For example,
            // "MemTotal:  3812345 kB" splits into three fields, and fields[1] times 1024 gives
            // 3903841280 bytes.
            String line = reader.readLine(); /* MemTotal: */
            String[] fields = line.split("\\s+");
            int length = fields.length;
            for (int i = 0; i < length; i++) {
                String str = fields[i];
                Log.i(line, str + "\t");
            }
            // The value is widened to long before multiplying, so the kB-to-byte step cannot
            // overflow int.
            totalMem = (long) Integer.parseInt(fields[1]) * 1024;
            reader.close();
            fr.close();
        } catch (IOException | NullPointerException e) {
        }
        return totalMem;
    }

    public static ActivityManager.MemoryInfo getMemoryInfo()
    {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager am = getActivityManager();
        am.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }
    
    public static Debug.MemoryInfo getCurProcessMemoryInfo() {
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }
    
    /**
     * Cache result from ActivityManager for 500ms at least
     */
    public static void GetMemoryInfo() {
        long now = System.currentTimeMillis();
        // Refreshes only when more than 500 ms have passed since the last refresh. lastCall starts
        // at 0, so the first call refreshes.
        if (now - lastCall > 500) {
            int[] pids = new int[1];
            pids[0] = android.os.Process.myPid();
            ActivityManager am = getActivityManager();
            Debug.MemoryInfo[] processMemInfoList = am.getProcessMemoryInfo(pids);
            // Only this process's pid was requested, so index 0 is its entry.
            lastMemInfo = processMemInfoList[0];
            lastCall = now;
        }
    }
    
    public static long getCurProcessUsedMemoryByte()
    {
        GetMemoryInfo();
        // getTotalPss reports kilobytes; for example, 150000 kB becomes 153600000 bytes.
        return (long)lastMemInfo.getTotalPss() * 1024;
    }

    public static long getCurProcessUsedGLMemoryByte()
    {
           GetMemoryInfo();
           // The graphics summary stat is in kB; when the stat is absent, the method returns 0.
           String value = lastMemInfo.getMemoryStat("summary.graphics");
        if (null != value){

            Log.d("Graphic:", value);
            return (long)Integer.parseInt(value) * 1024;
        }else{
            return 0;
        }
    }
    
    public static long getTotalMemoryByte() {
        final ActivityManager activityManager = (ActivityManager) m_context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        Log.d("test", "totalMem="+memoryInfo.totalMem+", availMem="+memoryInfo.availMem);
        return memoryInfo.totalMem;
    }

    public static void ClearMemory() {
        final ActivityManager activityManager = (ActivityManager) m_context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
        if (processList == null) {
            return;
        }
        int size = processList.size();
        for (int i = 0; i < size; i++) {
            ActivityManager.RunningAppProcessInfo process = processList.get(i);
            Log.d("test", "pid            "+process.pid);
            Log.d("test", "processName    "+process.processName);
            Log.d("test", "importance     "+process.importance);

            String[] pkgList = process.pkgList;
            // Importance numbers grow as a process becomes less important, so only processes
            // ranked below visible, such as service or cached ones, are targeted.
            if (process.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                for (int j = 0; j < pkgList.length; j++) {
                    try {
                        activityManager.killBackgroundProcesses(pkgList[j]);
                    } catch (SecurityException e) {
                        // A SecurityException stops the remaining packages of this process, but
                        // the outer loop goes on to the next process.
                        break;
                    }
                }
            }
        }
    }
}
