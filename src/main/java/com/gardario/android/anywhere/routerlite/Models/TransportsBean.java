package com.gardario.android.anywhere.routerlite.Models;

/**
 * The transports section of the engine's status report; no member of it is read.
 */
public class TransportsBean
{
}
