/*
 * Binds command names to executors in the shared command registry; init registers only
 * "forceOffLine", so pushed commands with that method reach ForceOffLineCmd.
 */
package com.minonix.iportal.service.pushcmd;

import android.util.Log;

import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.broadcast.CommandExecutor;
import com.minonix.iportal.broadcast.CommandFactory;

public class RegisterPushCmd {
    public static void init() {
        register("forceOffLine", new ForceOffLineCmd());//强制下线
    }

    private static void register(String cmd, CommandExecutor executor) {
        Log.e("XMPP","XMPP被踢"+cmd);
        // The registration key is a Command that carries only the method name, with params left
        // unset.
        Command command = new Command();
        command.setMethod(cmd);
        CommandFactory.getInstance().registerCommand(command, executor);
    }
}
