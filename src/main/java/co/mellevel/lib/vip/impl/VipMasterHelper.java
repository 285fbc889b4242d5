package co.mellevel.lib.vip.impl;

/**
 * Master VIP 地址配置
 */
public class VipMasterHelper extends VipSimpleImpl {
}
