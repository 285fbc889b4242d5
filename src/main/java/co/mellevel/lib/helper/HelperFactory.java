/*
 * Keeps one AppHelper per process and replaces it only when ProductTypeManager reports a different
 * app type. All access goes through the synchronized public method, so the cached pair of helper
 * and type changes together.
 */
package co.mellevel.lib.helper;

import co.mellevel.lib.stat.ProductTypeManager;

public class HelperFactory {
    private static AppHelper sHelper;
    private static int sAppType;

    /**
     * Chooses the helper from the app type reported by ProductTypeManager, as VipFactory does. The
     * helper is kept until the app type changes.
     */
    public static synchronized AppHelper getAppHelper() throws AppTypeNotFoundException {
        int appType = ProductTypeManager.getAppType().intValue();
        // A null sHelper forces the first build even when the type equals the initial 0.
        if (sHelper == null || sAppType != appType) {
            sHelper = getAppHelper(appType);
            sAppType = appType;
        }
        return sHelper;
    }

    private static AppHelper getAppHelper(int appType) throws AppTypeNotFoundException {
        switch (appType) {
            case ProductTypeManager.APP_TYPE_SNAP:
                return new SnapHelper();
            case ProductTypeManager.APP_TYPE_ROBOT:
                return new RobotHelper();
            // Throws before touching the cache, so the previous helper and type stay as they were.
            case ProductTypeManager.APP_TYPE_NOT_FOUND:
                throw new AppTypeNotFoundException("Necessary meta-data config for 'app_type' is not found in app's Manifest.xml, please check");
            default:
                // Every type other than the two named ones gets the default helper.
                return new MasterHelper();
        }
    }
}
