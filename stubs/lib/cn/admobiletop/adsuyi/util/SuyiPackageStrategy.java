// Stand-in for the ADSuyi SDK's package-name strategy (cn.admobiletop.adsuyi.util.SuyiPackageStrategy).
package cn.admobiletop.adsuyi.util;

import android.content.Context;

public class SuyiPackageStrategy {

    /**
     * The app's package name, read from its ApplicationInfo. It must not call
     * Context.getPackageName(): the application overrides that method with this call.
     */
    public static String getSuyiPackageName(Context context) {
        return context.getApplicationInfo().packageName;
    }
}
