/*
 * Carries the bonus bytes and seconds granted by the VIP service plus the remaining amounts. The
 * constructor fills only the bonus pair, and with no setters the remaining pair stays 0 unless
 * something fills the fields by name, such as a JSON mapper keyed on these snake-case names.
 */
package co.mellevel.lib.vip.module;

import co.mellevel.lib.stat.model.BaseModel;

/**
 * VIP/免费 赠送时长/流量
 */
public class VpnBonus extends BaseModel {

    /**
     * 赠送的流量
     */
    private long bonus_bytes;

    /**
     * 赠送的时长
     */
    private long bonus_time;

    /**
     * 剩余的流量
     */
    private long remain_bytes;

    /**
     * 剩余的时长
     */
    private long remain_time;

    public VpnBonus(long bonusBytes, long bonusSeconds) {
        bonus_bytes = bonusBytes;
        bonus_time = bonusSeconds;
    }

    public long getBonusBytes() {
        return bonus_bytes;
    }

    public void setBonusBytes(long bonusBytes) {
        bonus_bytes = bonusBytes;
    }

    public long getBonusSeconds() {
        return bonus_time;
    }

    public void setBonusSeconds(long bonusSeconds) {
        bonus_time = bonusSeconds;
    }

    public long getRemainBytes() {
        return remain_bytes;
    }

    public long getRemainTime() {
        return remain_time;
    }

    @Override
    public String toString() {
        // Only the bonus pair is printed; the remaining amounts never appear in output built from
        // this.
        return "VpnBonus{" +
                "bonusBytes=" + bonus_bytes +
                ", bonusSeconds=" + bonus_time +
                '}';
    }
}
