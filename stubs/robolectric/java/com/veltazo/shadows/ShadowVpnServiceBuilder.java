package com.veltazo.shadows;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Stand-in for the Android tun device under Robolectric, which does not shadow
 * VpnService.Builder: establish() hands out the read end of a pipe as the tun descriptor (the
 * write end is {@link #peer}, for a run to feed packets), and the String overloads of addAddress,
 * addRoute and addDnsServer, whose parser exists only on Android, go through InetAddress.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    /** The write end of the descriptor that the last establish() handed out. */
    public static ParcelFileDescriptor peer;

    @RealObject
    private VpnService.Builder realBuilder;

    /**
     * Always a new pipe, never null, and the addresses and routes do not shape it; Android's
     * establish returns null when the app has not been prepared.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        peer = pipe[1];
        return pipe[0];
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return realBuilder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return realBuilder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return realBuilder.addDnsServer(InetAddress.getByName(address));
    }
}
