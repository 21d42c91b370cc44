package com.drasano.iap;

public final class R {
    private R() {
    }
}
