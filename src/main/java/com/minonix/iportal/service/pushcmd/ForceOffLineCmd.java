/*
 * Handles a pushed forced-logout command: it reads the "date" and "fromDeviceName" params, drops
 * the XMPP connection, then opens the forced-offline screen with those two values.
 */
package com.minonix.iportal.service.pushcmd;

import android.content.Context;
import android.util.Log;

import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.broadcast.CommandExecutor;
import com.minonix.iportal.lock.ForceOfflineActivity;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.SeuMobileUtil;

import java.util.Map;

public class ForceOffLineCmd implements CommandExecutor {

    @Override
    public void execute(Command cmd) {
        Log.e("XMPP","XMPP被踢"+cmd);
        Context context = SeuMobileUtil.getContext();
        Map<String, Object> map = cmd.getParams();
        // Both params must be present, because a missing key makes get return null and toString
        // then throws before the disconnect.
        String date = map.get("date").toString();
        String fromDeviceName = map.get("fromDeviceName").toString();
        //强制下线
        XMPPManager.getInstance().disconnect();
        ForceOfflineActivity.startSelfActivity(context, date, fromDeviceName);
    }
}
