/*
 * Chooses a VipInterface implementation from the integer app type given by ProductTypeManager.
 * Each call builds a new instance, and any unlisted nonzero value falls back to VipSimpleImpl.
 */
package co.mellevel.lib.vip.engine;

import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.stat.ProductTypeManager;
import co.mellevel.lib.vip.impl.VipMasterHelper;
import co.mellevel.lib.vip.impl.VipProHelper;
import co.mellevel.lib.vip.impl.VipRobotHelper;
import co.mellevel.lib.vip.impl.VipSimpleImpl;
import co.mellevel.lib.vip.impl.VipSnapHelper;
import co.mellevel.lib.vip.interfaces.VipInterface;

public class VipFactory {

    public static VipInterface getVipHelper() throws AppTypeNotFoundException {
        return getVipHelper(ProductTypeManager.getAppType().intValue());
    }

    /**
     * Example: 103 returns a VipSnapHelper, and 104 falls to the default case.
     */
    private static VipInterface getVipHelper(int appType) throws AppTypeNotFoundException {
        switch (appType) {
            case 101:
                return new VipMasterHelper();
            case 102:
                return new VipProHelper();
            case 103:
                return new VipSnapHelper();
            case 105:
                return new VipRobotHelper();
            // Zero is treated as the missing-meta-data case and is the only value that throws.
            case 0:
                throw new AppTypeNotFoundException("Necessary meta-data config for 'app_type' is not found in app's Manifest.xml, please check");
            default:
                return new VipSimpleImpl();
        }
    }
}
