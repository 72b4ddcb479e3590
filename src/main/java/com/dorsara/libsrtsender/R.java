package com.dorsara.libsrtsender;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131886114;

        private string() {
        }
    }
}
