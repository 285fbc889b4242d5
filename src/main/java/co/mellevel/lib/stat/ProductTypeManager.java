/*
 * Reads an integer "app_type" from the application's manifest meta-data once, at init, and keeps
 * it as an AppType for the rest of the process. Until init runs, getAppType returns NotFound.
 * parseType maps each known code to its constant. Any other code, including the -1 used when
 * reading fails, becomes Master.
 */
package co.mellevel.lib.stat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ProductTypeManager {

    public static final int APP_TYPE_NOT_FOUND = 0;
    public static final int APP_TYPE_MASTER = 101;
    public static final int APP_TYPE_PRO = 102;
    public static final int APP_TYPE_SNAP = 103;
    public static final int APP_TYPE_TURBO = 104;
    public static final int APP_TYPE_ROBOT = 105;
    public static final int APP_TYPE_MONSTER = 107;

    public enum AppType {
        NotFound(APP_TYPE_NOT_FOUND), Master(APP_TYPE_MASTER), Pro(APP_TYPE_PRO), Snap(APP_TYPE_SNAP), Turbo(APP_TYPE_TURBO), Robot(APP_TYPE_ROBOT), Monster(APP_TYPE_MONSTER);

        /**
         * The -1 initializer is always overwritten by the constructor.
         */
        private int intValue = -1;

        AppType(int intValue) {
            this.intValue = intValue;
        }

        public int intValue() {
            return intValue;
        }

        /**
         * Some examples: 104 gives Turbo and 0 gives NotFound. Code 106, which has no constant,
         * falls to the default and gives Master, as does -1.
         */
        public static AppType parseType(int intValue) {
            AppType type;
            switch (intValue) {
                case APP_TYPE_NOT_FOUND:
                    type = AppType.NotFound;
                    break;
                case APP_TYPE_MASTER:
                    type = AppType.Master;
                    break;
                case APP_TYPE_PRO:
                    type = AppType.Pro;
                    break;
                case APP_TYPE_SNAP:
                    type = AppType.Snap;
                    break;
                case APP_TYPE_TURBO:
                    type = AppType.Turbo;
                    break;
                case APP_TYPE_ROBOT:
                    type = AppType.Robot;
                    break;
                case APP_TYPE_MONSTER:
                    type = AppType.Monster;
                    break;
                default:
                    type = AppType.Master;
                    break;
            }
            return type;
        }
    }

    /**
     * Stays NotFound until init has run.
     */
    private static AppType sAppType = AppType.NotFound;

    public static void init(Context context) {
        initAppType(context.getApplicationContext());
    }

    public static AppType getAppType() {
        return sAppType;
    }

    private static void initAppType(Context app) {
        sAppType = AppType.parseType(getAppType(app));
    }

    /**
     * The Throwable catch leaves -1 when the package lookup fails or when metaData is null.
     * Bundle.getInt returns 0 when "app_type" is absent or not an int. So a missing key ends as
     * NotFound, while a failed read ends as Master.
     */
    private static int getAppType(Context app) {
        int appType = -1;
        try {
            ApplicationInfo ai = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            appType = bundle.getInt("app_type");
        } catch (Throwable ignored) {
        }

        return appType;
    }
}
