/*
 * Read-only holder for the update prompt settings; the shown code offers getters only, so nothing
 * here changes the values once they are set.
 */
package free.vpn.unblock.proxy.freenetvpn.model;

import co.mellevel.lib.stat.model.BaseModel;

/**
 * Remote config "update_check.json": the newest version code, whether to prompt, the prompt
 * interval in hours, and the dialog's title and message.
 */
public class CheckUpdateModel extends BaseModel {
    private int version;
    private boolean show;
    private long interval;
    private String title;
    private String message;

    public int getVersion() {
        return version;
    }

    public boolean isShow() {
        return show;
    }

    public long getInterval() {
        return interval;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
