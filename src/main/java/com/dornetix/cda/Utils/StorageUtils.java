/*
 * Formats byte counts as locale-aware size labels and reports free space on the device's data
 * partition.
 */
package com.dornetix.cda.Utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda3.R;

public class StorageUtils
{
    /**
     * Picks the largest binary unit the size strictly exceeds and shows one decimal, so 1536 gives
     * "1.5" KB while exactly 1024 stays "1024" B. Unit labels come from string resources.
     */
    public static String formatSize(Context context, long size)
    {
        if (size > 1024 * 1024 * 1024 * 1024L)
        {
            float tb = size / 1024.0f / 1024 / 1024 / 1024;

            return String.format(LocaleManager.locale, "%.1f %s", tb, context.getString(R.string.label_TB));
        }
        else if (size > 1024 * 1024 * 1024L)
        {
            float gb = size / 1024.0f / 1024 / 1024;

            return String.format(LocaleManager.locale, "%.1f %s", gb, context.getString(R.string.label_GB));
        }
        else if (size > 1024 * 1024L)
        {
            float mb = size / 1024.0f / 1024;

            return String.format(LocaleManager.locale, "%.1f %s", mb, context.getString(R.string.label_MB));
        }
        else if (size > 1024L)
        {
            return String.format(LocaleManager.locale, "%.1f %s", size / 1024.f, context.getString(R.string.label_KB));
        }

        return String.format(LocaleManager.locale, "%d %s", (int)(size), context.getString(R.string.label_B));
    }

    public static long getAvailableStorage()
    {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());

        long blockSize = stat.getBlockSizeLong();

        // Blocks available to the app times block size; e.g. 1000 blocks of 4096 bytes gives
        // 4,096,000 bytes.
        return stat.getAvailableBlocksLong() * blockSize;
    }
}
