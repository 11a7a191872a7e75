// Stand-in for the OpenVPN library's Utils: only the file type enum the app passes around.
package de.blinkt.openvpn.fragments;

public class Utils {
    public enum FileType {
        CA_CERTIFICATE, CLIENT_CERTIFICATE, KEYFILE, TLS_AUTH_FILE, PKCS12, CRL_FILE
    }
}
