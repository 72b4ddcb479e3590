package com.dorsara.libsrtsender;

/**
 * RIST sender-peer statistics; SrtSender.getRistStatsSenderPeer has the native sender fill it.
 */
public class RistStatsSenderPeer {
}
