/*
 * Wraps the list of connections for one peer. The setter stores the given reference as is, and the
 * getter returns null until it is set.
 */
package com.gardario.android.anywhere.routerlite.Models;

import java.util.List;

public class ConnectionsBean {
    public List<ConnectionBean> connection;

    public List<ConnectionBean> getConnection() {
        return this.connection;
    }

    public void setConnection(List<ConnectionBean> connection) {
        this.connection = connection;
    }
}
