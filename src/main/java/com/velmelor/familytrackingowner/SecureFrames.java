package com.velmelor.familytrackingowner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SecureFrames {
    private final DataInputStream input;
    private final DataOutputStream output;
    private final byte[] sendKey;
    private final byte[] receiveKey;
    private long sent = 0;
    private long received = 0;

    public SecureFrames(
            DataInputStream input,
            DataOutputStream output,
            byte[] sharedSecret,
            byte[] passphrase,
            boolean server
    ) throws Exception {
        this.input = input;
        this.output = output;

        byte[] passphraseKey = MessageDigest.getInstance("SHA-256")
                .digest(passphrase);

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(passphraseKey, "HmacSHA256"));

        byte[] root = mac.doFinal(sharedSecret);

        // Each direction gets its own key so both sides never encrypt with the same key and counter
        sendKey = expand(root, server ? "host-to-client" : "client-to-host");
        receiveKey = expand(root, server ? "client-to-host" : "host-to-client");
    }

    private static byte[] expand(byte[] root, String direction) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(root, "HmacSHA256"));

        return mac.doFinal(("FT_SECURE_3:" + direction + "\u0001").getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] nonce(long counter) {
        return ByteBuffer.allocate(12).putInt(0).putLong(counter).array();
    }

    private static byte[] crypt(int mode, byte[] key, long counter, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce(counter)));

        cipher.updateAAD(ByteBuffer.allocate(8).putLong(counter).array());

        return cipher.doFinal(data);
    }

    public synchronized void write(byte[] data) throws Exception {
        if (data.length > 8192 || sent == Long.MAX_VALUE) throw new IOException("Invalid record");

        byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, sendKey, sent, data);

        output.writeLong(sent++);
        output.writeInt(encrypted.length);
        output.write(encrypted);
        output.flush();
    }

    public byte[] read() throws Exception {
        long sequence = input.readLong();
        int length = input.readInt();

        if (sequence != received || length < 16 || length > 8208 || received == Long.MAX_VALUE) {
            throw new IOException("Invalid record");
        }

        byte[] encrypted = new byte[length];
        input.readFully(encrypted);

        byte[] result = crypt(Cipher.DECRYPT_MODE, receiveKey, received, encrypted);

        received++;
        return result;
    }
}
