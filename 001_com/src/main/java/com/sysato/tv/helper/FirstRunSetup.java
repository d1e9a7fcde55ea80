/*
 * On first launch only, clears two stored preference values to null, then flips the flag so later
 * calls skip this.
 */
package com.sysato.tv.helper;

import com.bravovio.util.PrefsUtil;

public class FirstRunSetup {
    public static void initFirstRun() {
        if (PrefsUtil.getBoolean("sysato_is_first", true)) {
            PrefsUtil.putString("sysato_domain", null);
            PrefsUtil.putString("pref_rule_prior", null);
            PrefsUtil.putBoolean("sysato_is_first", false);
        }
    }
}
