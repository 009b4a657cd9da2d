package com.jetbrains.service.util;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

public class ServiceUtil {
    /**
     * The timeout is in milliseconds. It defaults to 300 and can be changed with the system
     * property bundle.check.socket.connection.timeout.
     */
    private static final int SOCKET_CONNECTION_TIMEOUT = Integer.getInteger("bundle.check.socket.connection.timeout", 300);
   public static final  String ADDRESS_ANY_IPV4 = "0.0.0.0";


    public static  boolean isPortAvailable(String listenAddress, int port, boolean reuseAddress) {
        if (!canListenOn(listenAddress, port, reuseAddress)) {
            return false;
        }

        // A successful bind does not prove the port is free, because with reuseAddress another
        // listener may still accept connections. A wildcard address cannot be connected to, so
        // loopback is probed instead.
        if (listenAddress.equals(ADDRESS_ANY_IPV4)) {
            return !canConnectToLocalPort(port);
        }
        else {
            return !canConnectTo(listenAddress, port);
        }

    }

    /**
     * @return true if connect successfully and false otherwise
     */
    public static boolean canConnectTo(String address, int port) {
        if (SystemUtil.isWindows()) {
            return canConnectTo(address, port, SOCKET_CONNECTION_TIMEOUT);
        }
        // outside Windows, connect without a timeout
        return canConnectTo(address, port, 0);
    }

    /**
     * @return true if connect successfully and false otherwise
     */
    public static boolean canConnectToLocalPort(int port) {
        return canConnectTo("127.0.0.1", port);
    }


    /**
     * @return true if connect successfully and false otherwise
     */
    public static boolean canConnectTo(String address, int port, int timeout) {
        try (Socket sock = new Socket()) {
            //return true immediately if we can connect
            sock.connect(new InetSocketAddress(address, port), timeout);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

     /**
         * Tries to bind to the port and releases it afterwards
         * @return true if a socket successfully bound to port and false otherwise
         */
        public static  boolean canListenOn(String address, int port, boolean reuseAddress) {
            try (ServerSocket serverSocket = new ServerSocket()) {
                serverSocket.setReuseAddress(reuseAddress);
                serverSocket.bind(new InetSocketAddress(address, port));
                return true;
            } catch (Throwable e) {
                return false;
            }
        }

    /**
     * Only the first occurrence is removed, and args must be mutable.
     */
    public static boolean getAndFilterArgument(List<String> args, String arg) {
        if (args.contains(arg)) {
            args.remove(arg);
            return true;
        }
        return false;
    }
}
