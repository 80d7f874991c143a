package com.veltazo.shadows;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
  /** The other end of the descriptor handed out by the last establish(). */
  public static ParcelFileDescriptor peer;
  public static String mode = "socketpair";

  @RealObject private VpnService.Builder realBuilder;

  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    ParcelFileDescriptor[] pair =
        "pipe".equals(mode) ? ParcelFileDescriptor.createPipe() : ParcelFileDescriptor.createSocketPair();
    peer = pair[1];
    return pair[0];
  }

  // The String overloads call InetAddress.parseNumericAddress(), which exists only in Android's libcore,
  // not in the JVM's java.net.InetAddress -> NoSuchMethodError under Robolectric. Route them to the
  // InetAddress overloads (real framework code).
  @Implementation
  protected VpnService.Builder addAddress(String address, int prefixLength) throws UnknownHostException {
    return realBuilder.addAddress(InetAddress.getByName(address), prefixLength);
  }

  @Implementation
  protected VpnService.Builder addRoute(String address, int prefixLength) throws UnknownHostException {
    return realBuilder.addRoute(InetAddress.getByName(address), prefixLength);
  }

  @Implementation
  protected VpnService.Builder addDnsServer(String address) throws UnknownHostException {
    return realBuilder.addDnsServer(InetAddress.getByName(address));
  }
}
