package com.gardario.android.anywhere.routerlite.Models;

/**
 * The statistics section of the engine's status report; no member of it is read.
 */
public class StatisticsBean
{
}
