/*
 * Moves a set of app state values between App.getInstance().state and stored SysConfig name/value
 * rows. persistSysConfigCache copies state into a static map under fixed names and writes every
 * entry, and applySysConfigToApp reads the same names back into the same state fields. The
 * name-to-field pairs in cacheAppSettings and applySysConfigToApp must therefore stay in step.
 * getSysConfigValue and saveSysConfig read or write a single row by name.
 */
package com.dornetix.cda.Helpers;

import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.SysConfigDataSource;
import com.dornetix.cda.Models.SysConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SysConfigSync {

    /**
     * Filled by cacheAppSettings; its entries are overwritten on each call and never removed.
     */
    private static Map<String, Object> sysConfigValues = new HashMap<String, Object>();
    private static App app;

    //Get sysconfig value by name
    public static String getSysConfigValue(String sys_name) {

        // Returns the stored value, or an empty string when no row exists or its value is empty,
        // so callers cannot tell those two cases apart.
        SysConfig config = SysConfigDataSource.getSysConfigByName(sys_name);
        if (config != null) {
            //Get value from config
            if (!config.sys_value.isEmpty()) {
                return String.valueOf(config.sys_value);
            }
        }

        return "";
    }

    /**
     * Each key here pairs with the state field that applySysConfigToApp sets from the row of the
     * same name; for example, speakersActive holds showNotifications in both places.
     */
    private static void cacheAppSettings() {
        app = App.getInstance();
        sysConfigValues.put("apiVersion", app.state.apiVersion);
        sysConfigValues.put("newsActive", app.state.newsActive);
        sysConfigValues.put("speakersActive", app.state.showNotifications);
        sysConfigValues.put("speakersTimeActive", app.state.allowCache);
        sysConfigValues.put("chatActive", app.state.isDarkMode);
        sysConfigValues.put("uploadActive", app.state.isAnimated);
        sysConfigValues.put("surveyActive", app.state.showTutorial);
        sysConfigValues.put("mediaActive", app.state.isPinned);
        sysConfigValues.put("discussionActive", app.state.isRecording);
        sysConfigValues.put("speechToTextActive", app.state.isOnline);
        sysConfigValues.put("licenseId", app.state.pendingSearchUrl);
        sysConfigValues.put("widgetPosition", app.state.lastSearchTerm);
    }

    public static void applySysConfigToApp() {
        app = App.getInstance();

        SysConfig apiVers = SysConfigDataSource.getSysConfigByName("apiVersion");
        // A missing row, an empty value and the text "null" all give a null apiVersion, which is
        // how a null written by persistSysConfigCache comes back.
        app.state.apiVersion = apiVers != null && !apiVers.sys_value.isEmpty() && !"null".equals(apiVers.sys_value) ? apiVers.sys_value : null;

        SysConfig newsActive = SysConfigDataSource.getSysConfigByName("newsActive");
        // Boolean.parseBoolean is true only for "true" in any letter case, so a missing row or any
        // other text sets the flag to false.
        app.state.newsActive = newsActive != null ? Boolean.parseBoolean(newsActive.sys_value) : false;

        SysConfig speakersActive = SysConfigDataSource.getSysConfigByName("speakersActive");
        app.state.showNotifications = speakersActive != null ? Boolean.parseBoolean(speakersActive.sys_value) : false;

        SysConfig speakersTimeActive = SysConfigDataSource.getSysConfigByName("speakersTimeActive");
        app.state.allowCache = speakersTimeActive != null ? Boolean.parseBoolean(speakersTimeActive.sys_value) : false;

        SysConfig chatActive = SysConfigDataSource.getSysConfigByName("chatActive");
        app.state.isDarkMode = chatActive != null ? Boolean.parseBoolean(chatActive.sys_value) : false;

        SysConfig uploadActive = SysConfigDataSource.getSysConfigByName("uploadActive");
        app.state.isAnimated = uploadActive != null ? Boolean.parseBoolean(uploadActive.sys_value) : false;

        SysConfig surveyActive = SysConfigDataSource.getSysConfigByName("surveyActive");
        app.state.showTutorial = surveyActive != null ? Boolean.parseBoolean(surveyActive.sys_value) : false;

        SysConfig widgetActive = SysConfigDataSource.getSysConfigByName("mediaActive");
        app.state.isPinned = widgetActive != null ? Boolean.parseBoolean(widgetActive.sys_value) : false;

        SysConfig discussionActive = SysConfigDataSource.getSysConfigByName("discussionActive");
        app.state.isRecording = discussionActive != null ? Boolean.parseBoolean(discussionActive.sys_value) : false;

        SysConfig speechToTextActive = SysConfigDataSource.getSysConfigByName("speechToTextActive");
        app.state.isOnline = speechToTextActive != null ? Boolean.parseBoolean(speechToTextActive.sys_value) : false;

        SysConfig licenseActive = SysConfigDataSource.getSysConfigByName("licenseId");
        // String fields fall back to an empty string when the row is missing or its value is
        // empty.
        app.state.pendingSearchUrl = licenseActive != null && !licenseActive.sys_value.isEmpty() ? licenseActive.sys_value : "";

        SysConfig widgetPositionActive = SysConfigDataSource.getSysConfigByName("widgetPosition");
        app.state.lastSearchTerm = widgetPositionActive != null && !widgetPositionActive.sys_value.isEmpty() ? widgetPositionActive.sys_value : "";

    }

    /**
     * Builds one row and hands it to insertOrUpdateSysConfig. String.valueOf turns a null value
     * into the text "null", which getSysConfigValue then returns as it is.
     */
    public static void saveSysConfig(String sys_name, String sys_value) {

        SysConfig config = new SysConfig();
        config.sys_name = sys_name;
        try {
            config.sys_value = String.valueOf(sys_value);
        } catch (Exception e) {
            config.sys_value = "";
        }

        SysConfigDataSource.insertOrUpdateSysConfig(config);

    }

    /**
     * Writes the current state under every key in the cache. Flags are stored as "true" or "false"
     * and parse back to the same value. A null apiVersion is stored as "null" and comes back
     * as null.
     */
    public static void persistSysConfigCache() {

        //Get current sysconfig settings
        cacheAppSettings();

        // Rows are built in HashMap iteration order, which is not fixed, and are all saved in a
        // single insertOrUpdateSysConfigList call.
        List<SysConfig> configList = new ArrayList<>();
        for (Map.Entry<String, Object> item : sysConfigValues.entrySet()) {
            //Create Config
            SysConfig config = new SysConfig();
            config.sys_name = item.getKey();
            try {
                config.sys_value = String.valueOf(item.getValue());
            } catch (Exception e) {
                config.sys_value = "";
            }

            configList.add(config);
        }


        //Save config list
        SysConfigDataSource.insertOrUpdateSysConfigList(configList);
    }

}
