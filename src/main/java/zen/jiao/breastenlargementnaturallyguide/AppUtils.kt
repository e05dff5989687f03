/*
 * Reads the app's versionName from the package manager. It uses the PackageInfoFlags overload on
 * API 33 and later and the deprecated int-flags call before that. A missing package or a null
 * version yields an empty string.
 */
package zen.jiao.breastenlargementnaturallyguide

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object AppUtils {

    fun getAppVersionName(context: Context): String {
        var versionName: String? = ""
        try {
            val pm = context.packageManager
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(context.packageName, 0)
            }
            versionName = info.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return versionName ?: ""
    }
}
