/*
 * Holds the settings for one stream channel, plus helpers that build the URL to open and extract
 * the host from the stored path. For unicast, getPath returns a local listening URL. Otherwise it
 * returns the stored path, adding the separate port only when the path has none.
 */
package com.zenbenia.InStreamPlayer;

public class Channel {
    public Channel() {
        useHW = false;
        isTalkbackEnabled = false;
        isFecEnabled = false;
        isTs = true;
        isStatistics = false;
        statisticsPath = "";
        statisticsPort = "";
        isRemote = false;
    }

    public int id;
    public int number;
    public boolean useHW = false;
    public String talkbackPath;
    public boolean isTalkbackEnabled;
    public boolean isFecEnabled;
    public boolean isTs = true;
    public boolean isStatistics = false;
    public String statisticsPath;
    public String statisticsPort;
    public boolean isRemote = false;
    public boolean isDefaultChannel = false;

    public String name = "";
    public String path = "udp://";
    public String port = "";
    public String passphrase = "";
    public boolean isUnicast = false;
    public boolean isSRT = false;
    public boolean isSRTEncrypted = false;

    public String getPath() {
        if (isUnicast) {
            if (isFecEnabled)
                return "vftp://:" + port;
            return "udp://:" + port;
        } else {
            if (pathGetPort(path).equals("") && !port.equals("")) {
                return path + ":" + port;
            } else {
                return path;
            }
        }
    }

    public static String pathGetPort(String path) {
        // start searching after the scheme prefix (e.g. "udp://")
        int index = path.indexOf(":", 6);
        if (index > 0)
            return path.substring(index + 1);
        return "";
    }

    public String getAddress() {
        String addr = path;

        // With no "//", pos is -1 and substring(1) drops only the first character.
        int pos = addr.indexOf("//");
        addr = addr.substring(pos + 2);

        // For example, "host:5000" is cut to "host"; a path without a port is kept whole.
        pos = addr.indexOf(":");
        if (pos >= 0) {
            addr = addr.substring(0, pos);
        }

        return addr;
    }
}
