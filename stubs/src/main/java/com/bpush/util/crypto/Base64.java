// Stand-in for com.bpush.util.crypto.Base64: hands on to java.util.Base64.
package com.bpush.util.crypto;

public final class Base64 {
    private Base64() {
    }

    public static java.util.Base64.Encoder getEncoder() {
        return java.util.Base64.getEncoder();
    }
}
