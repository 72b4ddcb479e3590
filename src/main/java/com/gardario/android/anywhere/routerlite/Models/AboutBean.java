package com.gardario.android.anywhere.routerlite.Models;

/**
 * The about section of the engine's status report; no member of it is read.
 */
public class AboutBean
{
}
