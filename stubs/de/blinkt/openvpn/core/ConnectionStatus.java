// Stand-in for the OpenVPN library's ConnectionStatus: the connection levels the app and the
// stand-in service use.
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    LEVEL_START,
    LEVEL_WAITING_FOR_USER_INPUT,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_CONNECT_RETRY,
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED
}
