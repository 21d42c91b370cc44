/*
 * Reports device hardware names. One value is parsed from the kernel's /proc/cpuinfo, and the
 * others come straight from android.os.Build fields.
 */
package com.game.libutility;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;

public class CPUInfo
{
    private static final String UNKNOWN = "unknown";

    public static String GetCPU()
    {
        String cpuinfo = "";
        try
        {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader reader = new BufferedReader(fr, 8192);
            while (true)
            {
                String line = reader.readLine();
                if (line == null)
                {
                    break;
                }
                // Takes the first line containing "hardware" in any letter case and keeps
                // everything after its first colon. For example, "Hardware\t: XYZ" gives " XYZ",
                // with the leading space kept.
                if (line.toLowerCase().indexOf("hardware") != -1)
                {
                    int pos = line.indexOf(':');
                    cpuinfo = line.substring(pos + 1);
                    break;
                }
            }
            reader.close();
            return cpuinfo;
        } catch (Exception e)
        {
        }
        // Any read failure returns an empty string, the same result as when no line matches.
        return "";
    }

    public static String GetHandware(){
        return Build.HARDWARE;
    }

    public static String GetBoard(){
        return Build.BOARD;
    }

    public static String GetBrand(){
        return Build.BRAND;
    }

    public static String GetModel(){
        return Build.MODEL;
    }
}
