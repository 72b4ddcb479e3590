/*
 * Holds one connection's link details and traffic figures, all as strings, with plain accessors.
 * ConnectionsBean keeps a list of these, and PeerBean nests that list. No field is parsed, checked
 * or defaulted, so a reader sees exactly the text that was set, or null if nothing was. The public
 * fields and the accessors reach the same storage, so a write through either is visible through
 * both.
 */
package com.gardario.android.anywhere.routerlite.Models;

public class ConnectionBean {
    /**
     * Text, not a boolean: the value is kept as given, so callers must decide how to read it.
     */
    public String connected;
    public String enabled;
    /**
     * Also text rather than a boolean, so it follows the same rule as connected.
     */
    public String isWeak;
    /**
     * The local and remote addresses are stored as given, with no format check.
     */
    public String localAddress;
    /**
     * Slot ids are text and are not tied to each other or to the addresses by any code in this
     * class.
     */
    public String localSlotId;
    /**
     * Each rate, byte count and round-trip figure in this class is a string. A caller doing
     * arithmetic must parse it and handle null or non-numeric text itself.
     */
    public String maxAllowedBitsPerSecond;
    public String priority;
    public String receivedBitsPerSecond;
    public String receivedBytesInSession;
    public String remoteAddress;
    public String remoteSlotId;
    public String rttInMsec;
    public String sentBitsPerSecond;
    public String sentBytesInSession;

    /**
     * Each getter returns its field unchanged, so a field that was never set comes back as null.
     */
    public String getConnected() {
        return this.connected;
    }

    public String getEnabled() {
        return this.enabled;
    }

    public String getIsWeak() {
        return this.isWeak;
    }

    public String getLocalAddress() {
        return this.localAddress;
    }

    public String getLocalSlotId() {
        return this.localSlotId;
    }

    public String getMaxAllowedBitsPerSecond() {
        return this.maxAllowedBitsPerSecond;
    }

    public String getPriority() {
        return this.priority;
    }

    public String getReceivedBitsPerSecond() {
        return this.receivedBitsPerSecond;
    }

    public String getReceivedBytesInSession() {
        return this.receivedBytesInSession;
    }

    public String getRemoteAddress() {
        return this.remoteAddress;
    }

    public String getRemoteSlotId() {
        return this.remoteSlotId;
    }

    public String getRttInMsec() {
        return this.rttInMsec;
    }

    public String getSentBitsPerSecond() {
        return this.sentBitsPerSecond;
    }

    public String getSentBytesInSession() {
        return this.sentBytesInSession;
    }

    /**
     * Each setter overwrites its field with no validation, and accepts null.
     */
    public void setConnected(String connected) {
        this.connected = connected;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    public void setIsWeak(String isWeak) {
        this.isWeak = isWeak;
    }

    public void setLocalAddress(String localAddress) {
        this.localAddress = localAddress;
    }

    public void setLocalSlotId(String localSlotId) {
        this.localSlotId = localSlotId;
    }

    public void setMaxAllowedBitsPerSecond(String maxAllowedBitsPerSecond) {
        this.maxAllowedBitsPerSecond = maxAllowedBitsPerSecond;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public void setReceivedBitsPerSecond(String receivedBitsPerSecond) {
        this.receivedBitsPerSecond = receivedBitsPerSecond;
    }

    public void setReceivedBytesInSession(String receivedBytesInSession) {
        this.receivedBytesInSession = receivedBytesInSession;
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public void setRemoteSlotId(String remoteSlotId) {
        this.remoteSlotId = remoteSlotId;
    }

    public void setRttInMsec(String rttInMsec) {
        this.rttInMsec = rttInMsec;
    }

    public void setSentBitsPerSecond(String sentBitsPerSecond) {
        this.sentBitsPerSecond = sentBitsPerSecond;
    }

    public void setSentBytesInSession(String sentBytesInSession) {
        this.sentBytesInSession = sentBytesInSession;
    }
}
