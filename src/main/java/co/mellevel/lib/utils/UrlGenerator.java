/*
 * Keeps two host lists, normal and VIP, each with its own rotating index. A URL is the current
 * host joined to a path that the app helper chooses per Method. The setters replace a list only
 * when its content differs and then reset that list's index to 0, while moveNextServer and
 * moveNextVip advance an index with wrap-around. Every public method is synchronized on the class,
 * so a reader never sees a list swap or index move half done.
 */
package co.mellevel.lib.utils;

import android.content.Context;

import co.mellevel.lib.helper.AppHelper;
import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.helper.HelperFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * API URLs: a host base from the normal or the VIP host list (remote config
 * "api_backup_servers.json") plus the path the app helper gives for the method. A failed host is
 * left with moveNextServer/moveNextVip.
 */
public class UrlGenerator {
    public enum Method {
        ACTIVATE, REMAIN, SERVERS_LIST_OPT, PING, CONN
    }

    /**
     * The setters store a copy, so later changes to the caller's list do not reach here.
     */
    private static List<String> sApiServers = new ArrayList<>();
    private static List<String> sVipApiServers = new ArrayList<>();
    private static int sServerIndex;
    private static int sVipIndex;

    public static void init(Context context) {
        // The context is not used; filling the lists is left to VpnUtils.setupApiServer.
        VpnUtils.setupApiServer();
    }

    public static synchronized void setApiServer(String apiServer) {
        List<String> servers = new ArrayList<>();
        servers.add(apiServer);
        setApiServers(servers);
    }

    /**
     * The same list given again keeps the current host, so a host left by moveNextServer stays
     * left.
     */
    public static synchronized void setApiServers(List<String> servers) {
        // List.equals compares elements in order, so the same hosts in another order count as a
        // new list and restart at index 0.
        if (!servers.equals(sApiServers)) {
            sApiServers = new ArrayList<>(servers);
            sServerIndex = 0;
        }
    }

    public static synchronized void setVipApiServers(List<String> servers) {
        if (!servers.equals(sVipApiServers)) {
            sVipApiServers = new ArrayList<>(servers);
            sVipIndex = 0;
        }
    }

    /**
     * The current normal host without a trailing slash; "" when no host is known.
     */
    public static synchronized String getApiServer() {
        // With hosts [a, b, c] and index 2 this gives c. The modulo keeps the index inside the
        // list whatever its value.
        return sApiServers.isEmpty() ? "" : trim(sApiServers.get(sServerIndex % sApiServers.size()));
    }

    public static synchronized String getUrl(Method method) {
        return getApiServer() + getPath(method);
    }

    /**
     * Without VIP hosts the normal host is used.
     */
    public static synchronized String getVipUrl(Method method) {
        if (sVipApiServers.isEmpty()) {
            return getUrl(method);
        }
        return trim(sVipApiServers.get(sVipIndex % sVipApiServers.size())) + getPath(method);
    }

    public static synchronized int getNorServerSize() {
        return sApiServers.size();
    }

    public static synchronized int getVipServerSize() {
        return sVipApiServers.size();
    }

    public static synchronized void moveNextServer() {
        if (!sApiServers.isEmpty()) {
            // With 3 hosts the index goes 0, 1, 2, 0, wrapping to the first host after the last;
            // an empty list leaves the index as it is.
            sServerIndex = (sServerIndex + 1) % sApiServers.size();
        }
    }

    public static synchronized void moveNextVip() {
        if (!sVipApiServers.isEmpty()) {
            sVipIndex = (sVipIndex + 1) % sVipApiServers.size();
        }
    }

    private static String trim(String host) {
        // Only one trailing slash is removed, so "h//" becomes "h/".
        return host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
    }

    private static String getPath(Method method) {
        AppHelper helper;
        try {
            // Without an app helper the path is empty and the URL is the bare host.
            helper = HelperFactory.getAppHelper();
        } catch (AppTypeNotFoundException e) {
            e.printStackTrace();
            return "";
        }
        switch (method) {
            case ACTIVATE:
                return helper.getActivateUrl();
            case REMAIN:
                return helper.getRemainUrl();
            case SERVERS_LIST_OPT:
                return helper.getRequestServersMethod();
            case PING:
                return helper.getPingServerMethod();
            // default covers CONN, the only constant left.
            default:
                return helper.getConnectRecordMethod();
        }
    }
}
