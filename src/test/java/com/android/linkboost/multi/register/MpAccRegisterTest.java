/*
 * Checks how MpAccRegister.applyAccConfig turns an AccessPoint's weighted public addresses into
 * publicIp and publicPort, depending on the multi-operator flag saved through ActivationPrefs.
 */
package com.android.linkboost.multi.register;

import static org.junit.Assert.assertEquals;

import com.android.linkboost.multi.AccessPoint;
import com.android.linkboost.multi.ActivationPrefs;
import com.android.linkboost.multi.SlaConfig;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MpAccRegisterTest {
    /**
     * Three entries with weights 5, 3 and 1; the last one has no port.
     */
    private static final AccessPoint ACCESS_POINT = new Gson().fromJson("{\"PublicInfos\":["
            + "{\"public_addr\":\"a.example:443\",\"weight\":5},"
            + "{\"public_addr\":\"b.example:8443\",\"weight\":3},"
            + "{\"public_addr\":\"c.example\",\"weight\":1}]}", AccessPoint.class);

    @Test
    public void applyAccConfigWithAndWithoutMultiOperator() {
        ActivationPrefs.init(RuntimeEnvironment.getApplication());
        SlaConfig sla = new Gson().fromJson("{\"dynamic_threshold_config\":{}}", SlaConfig.class);

        // With the flag false, only the first entry is used, split into host a.example and port
        // 443.
        ActivationPrefs.saveState(sla, 0, false);
        MpAccRegister.applyAccConfig(ACCESS_POINT);
        assertEquals("a.example", MpAccRegister.publicIp);
        assertEquals(443, MpAccRegister.publicPort);

        // With the flag true, the result is a list of "host:weight" pairs, and the portless
        // c.example entry comes out with an empty host. publicPort ends up as 8443, the port of
        // the last entry that has one.
        ActivationPrefs.saveState(sla, 0, true);
        MpAccRegister.applyAccConfig(ACCESS_POINT);
        assertEquals("a.example:5,b.example:3,:1", MpAccRegister.publicIp);
        assertEquals(8443, MpAccRegister.publicPort);
    }
}
