package games.my.mrgs.internal;

/**
 * Key buffers of the SDK. The buffers are opaque bytes of this build, not a hidden text:
 * show_encript_string gives them as key text (hex) and decodes nothing.
 */
public final class MRGSDefine {
    public static final byte[] ENCRIPT_BUFFER = {
            (byte) 0x5e, (byte) 0x13, (byte) 0xa7, (byte) 0x42, (byte) 0xc9, (byte) 0x08, (byte) 0x6d, (byte) 0xf1,
            (byte) 0x3b, (byte) 0x94, (byte) 0x27, (byte) 0xe0, (byte) 0x71, (byte) 0xbc, (byte) 0x0f, (byte) 0x86
    };
    public static final byte[] SERVER_ENCRYPT = {
            (byte) 0xd2, (byte) 0x4a, (byte) 0x19, (byte) 0x8f, (byte) 0x63, (byte) 0xb5, (byte) 0x2e, (byte) 0x07,
            (byte) 0x9c, (byte) 0x51, (byte) 0xea, (byte) 0x34, (byte) 0x7d, (byte) 0xc0, (byte) 0x18, (byte) 0xab
    };

    private MRGSDefine() {
    }

    public static String show_encript_string(byte[] buffer) {
        StringBuilder builder = new StringBuilder(buffer.length * 2);
        for (byte b : buffer) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
