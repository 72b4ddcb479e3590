package com.dorsara.libsrtsender;

/**
 * SRT connection statistics; SrtSender.getSrtStats has the native sender fill it.
 */
public class CBytePerfMon {
}
