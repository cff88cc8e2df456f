/*
 * Process start-up: initialises RomUtils, creates the output folder, then creates and registers
 * the shared IWXAPI that getWXapi returns.
 */
package com.sytatec.videocompress.app;

import android.app.Application;

import com.sytatec.videocompress.util.FileUtil2;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.xinqidian.adcommon.util.RomUtils;

import java.io.File;

public class AdApplcation extends Application {

    //微信开放平台的 AppID：占位值，真实的 id 未知
    private static final String WX_APP_ID = "wx0000000000000000";

    /**
     * Static so any screen can reach it without a context; it stays null until onCreate has run.
     */
    private static IWXAPI wxApi;

    @Override
    public void onCreate() {
        super.onCreate();
        RomUtils.init(this);
        //每个任务都直接写入输出目录，先保证它存在
        new File(FileUtil2.OUTPUT_DIR).mkdirs();
        wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
        wxApi.registerApp(WX_APP_ID);
    }

    public static IWXAPI getWXapi() {
        return wxApi;
    }
}
