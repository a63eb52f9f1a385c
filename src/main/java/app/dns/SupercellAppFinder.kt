/*
 * Reports which packages from a fixed list are installed, by asking the package manager for each
 * one's application info and keeping only the names whose lookup did not throw.
 */
package app.dns

import android.content.pm.PackageManager

object SupercellAppFinder {

    val SUPERCELL_PACKAGES = listOf(
        "com.supercell.brawlstars",
        "com.supercell.clashofclans",
        "com.supercell.clashroyale",
        "com.supercell.hayday",
        "com.supercell.boombeach",
        "com.supercell.squad",
        "com.supercell.moco"
    )

    fun findInstalledSupercellApps(packageManager: PackageManager): List<String> {
        return SUPERCELL_PACKAGES.filter { pkg ->
            runCatching { packageManager.getApplicationInfo(pkg, 0) }.isSuccess
        }
    }
}
