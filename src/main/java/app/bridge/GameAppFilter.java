/*
 * Keeps a fixed list of application package names and reports which of them the given
 * PackageManager can resolve, preserving list order.
 */
package app.bridge;

import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;

public abstract class GameAppFilter {
    public static final List gameApps = CollectionsKt.listOf(new String[]{"com.axlebolt.standoff2", "com.axlebolt.standoff2.xiaomi", "com.tencent.ig", "com.activision.callofduty.shooter", "com.dts.freefireth", "com.dts.freefiremax", "com.mobile.legends", "com.roblox.client", "net.wargaming.wot.blitz", "com.mojang.minecraftpe", "com.proximabeta.mf.uamo", "com.proximabeta.mf.miuamo.mi", "com.netease.newspike", "com.riotgames.league.wildrift", "com.levelinfinite.sgameGlobal", "com.levelinfinite.sgameGlobal.xiaomi", "com.ea.gp.fifamobile", "jp.konami.pesam", "com.miHoYo.GenshinImpact", "com.kurogame.wutheringwaves.global", "com.supercell.brawlstars", "com.supercell.clashofclans", "com.supercell.clashroyale", "com.supercell.hayday", "com.supercell.boombeach", "com.supercell.squad", "com.supercell.moco"});

    // Returns the game packages that are installed on the device.
    public static ArrayList<String> getInstalledGamePackages(PackageManager pm) {
        ArrayList<String> installed = new ArrayList<>();
        for (Object element : gameApps) {
            String packageName = (String) element;
            Object result;
            try {
                // getApplicationInfo throws PackageManager.NameNotFoundException for a package
                // that is not installed; any Throwable is caught and passed to createFailure so the loop
                // continues.
                result = pm.getApplicationInfo(packageName, 0);
            } catch (Throwable th) {
                result = ResultKt.createFailure(th);
            }
            // A package is kept only when the result is not a Result.Failure; each call builds a
            // new list, empty when none match.
            if (!(result instanceof Result.Failure)) {
                installed.add(packageName);
            }
        }
        return installed;
    }
}
