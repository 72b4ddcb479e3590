/*
 * Lists three protocol choices, each carrying the text "TCP", "UDP" or "TCP/UDP".
 * RouterServiceConfiguration stores one of them as its protocol.
 */
package com.gardario.android.anywhere.routerlite.Enum;

/**
 * Enum for router protocol
 */
public enum TVURouterProtocol
{
    TVUProtocolTypeTCP("TCP"),
    TVUProtocolTypeUDP("UDP"),
    TVUProtocolTypeTCPUDP("TCP/UDP");
    
    /**
     * Public and not final, so any code can replace the text of a constant for the whole process.
     */
    public String value;

    TVURouterProtocol(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

}
