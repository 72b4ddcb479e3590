/*
 * Stand-in for the native SRT/RIST sender (libc++_shared, libsrt, librist, libsrtsender), which
 * can't be had here: the class loads without its libraries and its native calls return
 * (Robolectric gives instrumented native methods empty bodies). Nothing is sent.
 */
package com.dorsara.libsrtsender.stubs;

import com.dorsara.libsrtsender.SrtSender;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SrtSender.class)
public class ShadowSrtSender {

    @Implementation
    protected static void __staticInitializer__() {
        // the native libraries are not loaded
    }
}
