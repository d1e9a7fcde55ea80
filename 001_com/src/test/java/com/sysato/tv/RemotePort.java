package com.sysato.tv;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * The remote's UDP port (8013, fixed by its protocol), held for one test across the test runs on this
 * machine: with two runs at once, both bind it and one gets the other's datagrams.
 */
public final class RemotePort extends ExternalResource {
    private FileChannel lockFile;

    @Override
    protected void before() throws IOException {
        lockFile = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "tvbox-remote-port.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        lockFile.lock();
    }

    @Override
    protected void after() {
        try {
            lockFile.close();
        } catch (IOException ignored) {
        }
    }
}
