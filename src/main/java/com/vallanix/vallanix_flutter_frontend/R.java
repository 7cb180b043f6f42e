package com.vallanix.vallanix_flutter_frontend;

public final class R {
    private R() {
    }
}
