package com.peldevo.module;

public final class R {
    private R() {}
}
