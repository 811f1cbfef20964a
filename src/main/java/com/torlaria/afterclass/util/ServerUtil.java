/*
 * Loads a cached server configuration list from server.txt under the app root and copies
 * recognised key/value entries into static ConfigInfo fields. Some values are also saved to user
 * preferences so they survive a restart. After applying the entries, it builds the APK download
 * URL from the resulting fields.
 */
package com.torlaria.afterclass.util;

import android.content.Context;

import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.model.ServerProfile;

import java.util.List;

public class ServerUtil {


    /**
     * 获取server配置表
     *
     * @param context
     */
    public static void getServerInfo(Context context) {
        String rootPath = GlobalPar.getRoot() + "server.txt";
        String response = FileCache.getFile(rootPath);
        if (response != null && !response.trim().equals("")) {
            // The parsed list is applied, then emptied; a blank or missing file leaves ConfigInfo
            // untouched.
            List<ServerProfile> serverProfiles = JsonUtils.createJsonToListBean(response.toString(), ServerProfile.class);
            if (serverProfiles != null) {
                handleConfigInfo(context, serverProfiles);
                serverProfiles.clear();
            }
        }

    }

    /**
     * replace config info
     *
     * @param context
     * @param serverProfiles
     */
    public static void handleConfigInfo(Context context, List<ServerProfile> serverProfiles) {
        if (serverProfiles != null) {
            for (ServerProfile item : serverProfiles) {
                // Entries with key "account_default_suffix" and any unrecognised keys are ignored.
                if (!item.getKey().equals("account_default_suffix")) {
                    if (item.getKey().equals("rest_url")) {
                        ConfigInfo.SERVER_URL = item.getValue();
                        APPUtil.setUserPreferences(context, "server_url", ConfigInfo.SERVER_URL);
                    } else if (item.getKey().equals("socket_environment")) {
                        if (item.getValue().equals("test")) {
                            ConfigInfo.minaTestEnvironment = true;
                        } else {
                            ConfigInfo.minaTestEnvironment = false;
                        }
                    } else if (item.getKey().equals("socket_addr")) {
                        ConfigInfo.minaFormalMsg = item.getValue();
                    } else if (item.getKey().equals("socket_addr_test")) {
                        ConfigInfo.minaTestMsg = item.getValue();
                    } else if (item.getKey().equals("demo")) {
                        ConfigInfo.DEMO = item.getValue();
                    } else if (item.getKey().equals("resource_base_url")) {
                        ConfigInfo.RESOURCE_BASE_URL = item.getValue();
                        APPUtil.setUserPreferences(context, "resUrl", ConfigInfo.RESOURCE_BASE_URL);
                    } else if (item.getKey().equals("kehou-phonehomework")) {
                        // The APK name is set to the key string itself, and the entry's value is
                        // taken as the version.
                        ConfigInfo.APK_NAME = item.getKey();
                        ConfigInfo.apk_version = item.getValue();
                        APPUtil.setUserPreferences(context, "version", ConfigInfo.apk_version);
                    } else if (item.getKey().equals("domain")) {
                        // Example: domain "x/" gives "x/process/upload.do"; it is also saved as
                        // "upload", which SCommitHelp reads back when the field is empty.
                        ConfigInfo.UPLOAD_ANSWER = item.getValue() + "process/upload.do";
                        APPUtil.setUserPreferences(context, "upload", ConfigInfo.UPLOAD_ANSWER);
                    }

                }
            }
            // Built after the loop from current field values, so entries in any order work.
            // Example: base "r/", version "3" gives "r/kehou-phonehomework-3.apk".
            ConfigInfo.DOWNLOAD_URL = ConfigInfo.RESOURCE_BASE_URL + ConfigInfo.APK_NAME + "-" + ConfigInfo.apk_version + ".apk";
        }
    }

    public static void getPreferenceInfo() {

    }

}
