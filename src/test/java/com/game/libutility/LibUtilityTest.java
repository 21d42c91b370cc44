/*
 * Tests CPUInfo and MemInfo against host /proc files and shadowed ActivityManager state. A custom
 * shadow answers getProcessMemoryInfo so per-process PSS and graphics figures can be set. Each
 * test fills in figures, calls MemInfo.Init, and compares every getter with values worked out
 * independently; CPU and total-memory expectations come from the host's /proc files, so they need
 * a Linux host.
 */
package com.game.libutility;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Debug;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LibUtilityTest.ProcessMemoryShadow.class)
public class LibUtilityTest {
    /** Robolectric's ActivityManager answers getProcessMemoryInfo with null; this one answers {@link #info}. */
    @Implements(ActivityManager.class)
    public static class ProcessMemoryShadow extends ShadowActivityManager {
        /**
         * Static so a test can set it before MemInfo asks; every call returns this one object in a
         * one-element array, whatever pids are passed.
         */
        static Debug.MemoryInfo info;

        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            return new Debug.MemoryInfo[] {info};
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final ActivityManager am = context.getSystemService(ActivityManager.class);

    @Test
    public void cpuIsHostCpuinfoHardware() throws Exception {
        String want = "";
        // The expected value is the text after the first colon on the first line containing
        // "hardware" in any case, with its leading space kept, or empty when no such line exists.
        for (String line : Files.readAllLines(Paths.get("/proc/cpuinfo"))) {
            if (line.toLowerCase().contains("hardware")) {
                want = line.substring(line.indexOf(':') + 1);
                break;
            }
        }
        assertEquals(want, CPUInfo.GetCPU());
    }

    @Test
    public void memoryFigures() throws Exception {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 3 GiB total and 1 GiB available.
        mi.totalMem = 3L << 30;
        mi.availMem = 1L << 30;
        shadowOf(am).setMemoryInfo(mi);
        Debug.MemoryInfo d = new Debug.MemoryInfo();
        d.dalvikPss = 1000;
        d.nativePss = 2000;
        d.otherPss = 3000;
        // Filling every otherStats slot with 7 makes summary.graphics positive, so the GL figure
        // is checked against a non-zero value.
        Arrays.fill((int[]) ReflectionHelpers.getField(d, "otherStats"), 7);
        ProcessMemoryShadow.info = d;
        MemInfo.Init(context);
        MemInfo.lastCall = 0;

        // The first line of /proc/meminfo is MemTotal in kB; stripping non-digits and multiplying
        // by 1024 gives bytes.
        String memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).get(0).replaceAll("\\D", "");
        assertEquals(Long.parseLong(memTotal) * 1024, MemInfo.getSysMemoryTotal());
        assertEquals(mi.availMem, MemInfo.getMemoryInfo().availMem);
        assertEquals(mi.totalMem, MemInfo.getTotalMemoryByte());
        // getTotalPss is in kB, so the byte figure is that value times 1024.
        assertEquals(d.getTotalPss() * 1024L, MemInfo.getCurProcessUsedMemoryByte());
        long gl = Long.parseLong(d.getMemoryStat("summary.graphics"));
        assertTrue(gl > 0);
        assertEquals(gl * 1024, MemInfo.getCurProcessUsedGLMemoryByte());
    }

    @Test
    public void clearMemoryKillsOnlyBelowVisible() {
        // There is a cached process with two packages and a visible one with one; only the cached
        // process's packages should be killed, in order, ending with c.two.
        RunningAppProcessInfo cached = new RunningAppProcessInfo("c", 11, new String[] {"c.one", "c.two"});
        cached.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        RunningAppProcessInfo visible = new RunningAppProcessInfo("v", 12, new String[] {"v.one"});
        visible.importance = RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        shadowOf(am).setProcesses(List.of(cached, visible));
        MemInfo.Init(context);
        MemInfo.ClearMemory();
        // The shadow keeps only the last package asked for.
        assertEquals("c.two", shadowOf(am).getBackgroundPackage());
    }
}
