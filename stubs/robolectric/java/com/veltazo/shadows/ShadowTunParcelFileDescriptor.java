package com.veltazo.shadows;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;

/**
 * Part of the tun-device stand-in under Robolectric: detachFd() hands the tun descriptor over to
 * the tunnel engine, which then owns and closes it. The framework's version needs Android's
 * libcore; here the JVM descriptor simply forgets the number.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowTunParcelFileDescriptor extends ShadowParcelFileDescriptor {

    /**
     * No closed check here; Android's detachFd throws IllegalStateException on a closed
     * descriptor.
     */
    @Implementation
    protected int detachFd() {
        FileDescriptor descriptor = getFileDescriptor();
        int fd = ReflectionHelpers.getField(descriptor, "fd");
        ReflectionHelpers.callInstanceMethod(descriptor, "unregisterCleanup");
        ReflectionHelpers.setField(descriptor, "fd", -1);
        return fd;
    }
}
