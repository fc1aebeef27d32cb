/*
 * A plain mutable holder for three strings: an ID server, a relay server and a key, named for
 * RustDesk connection settings. It does no checks, so each field stays null until it is set.
 */
package com.selvero.xyxpos.dms.bean;

public class RustDeskServerConfigBean {

    private String idServer;
    private String relayServer;
    private String key;

    public String getIdServer() {
        return idServer;
    }

    public void setIdServer(String idServer) {
        this.idServer = idServer;
    }

    public String getRelayServer() {
        return relayServer;
    }

    public void setRelayServer(String relayServer) {
        this.relayServer = relayServer;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
