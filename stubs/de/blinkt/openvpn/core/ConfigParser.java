// Stand-in for the OpenVPN library's ConfigParser: reads only the client config options the
// app needs (remote, proto, auth-user-pass and the certificate/key files) into a VpnProfile.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigParser {
    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private static final List<String> FILE_OPTIONS =
            Arrays.asList("ca", "cert", "key", "tls-auth", "pkcs12", "crl-verify");

    private String serverName;
    private String serverPort = "1194";
    private String proto;
    private String remoteProto;
    private boolean authUserPass;
    private final Map<String, String> files = new HashMap<>();

    public void parseConfig(String text) throws IOException, ConfigParseError {
        BufferedReader reader = new BufferedReader(new StringReader(text));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
                String tag = line.substring(1, line.length() - 1);
                String content = readInline(reader, tag);
                if (FILE_OPTIONS.contains(tag)) {
                    files.put(tag, VpnProfile.INLINE_TAG + content);
                }
                continue;
            }
            // Quoted arguments and escapes are not handled, unlike the library's parser, which
            // honours them.
            String[] args = line.split("\\s+");
            String option = args[0];
            if (option.equals("remote")) {
                if (args.length < 2) {
                    throw new ConfigParseError("remote needs a host");
                }
                // Later remote lines are ignored here; the library turns each one into its own
                // connection.
                if (serverName == null) {
                    serverName = args[1];
                    if (args.length > 2) {
                        serverPort = args[2];
                    }
                    if (args.length > 3) {
                        remoteProto = args[3];
                    }
                }
            } else if (option.equals("proto") && args.length > 1) {
                proto = args[1];
            } else if (option.equals("auth-user-pass")) {
                authUserPass = true;
            } else if (FILE_OPTIONS.contains(option) && args.length > 1 && !args[1].equals("[inline]")) {
                files.put(option, args[1]);
            }
        }
        if (serverName == null) {
            throw new ConfigParseError("No remote in config");
        }
    }

    public VpnProfile convertProfile() {
        VpnProfile profile = new VpnProfile();
        profile.mServerName = serverName;
        profile.mServerPort = serverPort;
        String usedProto = remoteProto != null ? remoteProto : proto;
        profile.mUseUdp = usedProto == null || usedProto.startsWith("udp");
        profile.mUseAuthUserPass = authUserPass;
        profile.mCaFilename = files.get("ca");
        profile.mClientCertFilename = files.get("cert");
        profile.mClientKeyFilename = files.get("key");
        profile.mTLSAuthFilename = files.get("tls-auth");
        profile.mPKCS12Filename = files.get("pkcs12");
        profile.mCrlFilename = files.get("crl-verify");
        return profile;
    }

    private static String readInline(BufferedReader reader, String tag) throws IOException, ConfigParseError {
        String end = "</" + tag + ">";
        StringBuilder content = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.trim().equals(end)) {
                return content.toString();
            }
            content.append(line).append('\n');
        }
        throw new ConfigParseError("Missing " + end);
    }
}
