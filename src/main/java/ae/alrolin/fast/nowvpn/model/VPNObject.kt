/*
 * Describes one VPN server and turns its stored OpenVPN configuration into a VpnProfile, with
 * numeric text fields parsed on demand and given fallback values. importToVpnProfile stores the
 * callback, then either answers from the cached vpnProfile or runs doImport. doImport decodes the
 * Base64 config in the background, parses it with ConfigParser, passes the file references through
 * embedFiles and adds credentials. On the UI thread it then copies the server details onto the
 * profile and invokes the callback. The decoded text stays in profile and the parsed result in
 * vpnProfile, so later calls reuse them.
 */
package ae.alrolin.fast.nowvpn.model

import ae.alrolin.fast.nowvpn.helper.LogUtils

import android.util.Base64

import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.fragments.Utils

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.UnsupportedEncodingException

import kotlin.text.Charsets

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class VPNObject {
    var HostName = "";
    var IP: String? = null;
    var Score: String? = null;
    var Ping: String? = null;
    var CountryLong: String? = null;
    var CountryShort: String? = null;
    var Name: String? = null;
    var DateCreated: String? = null;
    var Speed: String? = null;
    var CountryId: Int = 0;
    var OpenVPN_ConfigData_Base64: String? = null;
    var isUsingPassword: Boolean = false;
    var userName: String? = null;
    var password: String? = null;
    var profile: String = ""
    @Transient
    var vpnProfile: VpnProfile? = null
    @Transient
    private var isImporting: Boolean = false

    fun getScoreInt(): Int {
        // Null or unparsable text gives 0; for example "12" gives 12 and "n/a" gives 0.
        return if (Score == null) {
            0
        } else {
            try {
                Integer.parseInt(Score!!)
            } catch (e: Exception) {
                0
            }

        }
    }

    fun getSpeedLong(): Long {
        return if (Speed == null) {
            0
        } else {
            try {
                java.lang.Long.parseLong(Speed!!)
            } catch (e: Exception) {
                0
            }

        }
    }

    fun getPingInt(): Int {
        // A null Ping throws from the !! inside the try, so null and unparsable values both fall
        // back to 1000.
        return try {
            Integer.parseInt(Ping!!)
        } catch (e: Exception) {
            1000
        }

    }

    @Transient
    private var listener: ((VpnProfile?) -> Unit)? = null;
    fun importToVpnProfile(listener: (VpnProfile?) -> Unit) {
        // This is stored before doImport can return early, so a call made while an import runs
        // replaces the callback, and the running import reports to the newest one.
        this.listener = listener

        // A finished import is reused, and the callback runs synchronously on the caller's thread,
        // unlike the UI-thread call after a fresh import.
        if (this.vpnProfile != null) {
            listener.invoke(this.vpnProfile!!)
            return
        }
        this.doImport()

    }

    private fun doImport() {
        // Guards against a second import while one runs.
        if (this.isImporting) {
            return
        }
        this.isImporting = true;

        doAsync {
            val cp = ConfigParser()


            try {
                // Decoding happens only while profile is empty, so the decoded text is kept and
                // later imports parse it directly.
                if (profile.length == 0) {
                    if (this@VPNObject.OpenVPN_ConfigData_Base64 == null) {
                        profile = ""

                    }
                    // Null data decodes as empty; malformed data is caught below.
                    val profileBytes = Base64.decode(this@VPNObject.OpenVPN_ConfigData_Base64 ?: "", Base64.DEFAULT)
                    try {
                        profile = String(profileBytes, charset("UTF-8"))
                    } catch (e: UnsupportedEncodingException) {
                        profile = ""
                    }

                }
                // If parsing throws, vpnProfile keeps its earlier value, which is null on this
                // path, and the listener later receives null.
                cp.parseConfig(profile)
                this@VPNObject.vpnProfile = cp.convertProfile()

                this@VPNObject.vpnProfile?.let {
                    this@VPNObject.embedFiles(cp, it)
                }
                // The credentials are copied only when the flag is set; otherwise the profile
                // keeps whatever the parsed config supplied.
                if (this@VPNObject.isUsingPassword ) {
                    this@VPNObject.vpnProfile?.mPassword = this@VPNObject.password
                    this@VPNObject.vpnProfile?.mUsername = this@VPNObject.userName

                }
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: ConfigParser.ConfigParseError) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }

            // This is cleared before posting to the UI thread, so a new import may start before
            // the listener has run.
            this@VPNObject.isImporting = false;

            uiThread {
                // The server details override what the parsed config set, and each assignment is
                // skipped when vpnProfile is null.
                this@VPNObject.vpnProfile?.mIPv4Address = this@VPNObject.IP
                this@VPNObject.vpnProfile?.mCountryName = this@VPNObject.CountryLong
                this@VPNObject.vpnProfile?.mCountryCode = this@VPNObject.CountryShort
                this@VPNObject.vpnProfile?.mHostName = this@VPNObject.HostName
                this@VPNObject.vpnProfile?.mName = this@VPNObject.CountryLong
                this@VPNObject.listener?.invoke(vpnProfile)


            }
        }


    }

    internal fun embedFiles(cp: ConfigParser, vp: VpnProfile) {
        LogUtils.d("startImportTask", "embedFiles")

        vp.mCaFilename = embedFile(vp.mCaFilename, Utils.FileType.CA_CERTIFICATE, false)
        vp.mClientCertFilename = embedFile(vp.mClientCertFilename, Utils.FileType.CLIENT_CERTIFICATE, false)
        vp.mClientKeyFilename = embedFile(vp.mClientKeyFilename, Utils.FileType.KEYFILE, false)
        vp.mTLSAuthFilename = embedFile(vp.mTLSAuthFilename, Utils.FileType.TLS_AUTH_FILE, false)
        vp.mPKCS12Filename = embedFile(vp.mPKCS12Filename, Utils.FileType.PKCS12, false)

        // Only the CRL passes true, so a CRL path that is not embedded becomes null, while the
        // other non-embedded paths are kept unchanged.
        vp.mCrlFilename = embedFile(vp.mCrlFilename, Utils.FileType.CRL_FILE, true)
    }

    //! Return the filename, or null when it is not embedded and onlyFindFileAndNullonNotFound is set
    private fun embedFile(filename: String?, type: Utils.FileType, onlyFindFileAndNullonNotFound: Boolean): String? {
        // A null name stays null, and embedded names pass through as they are.
        if (filename != null) {
            // Already embedded, nothing to do
            if (VpnProfile.isEmbedded(filename)) {
                LogUtils.d("startImportTask", "File name:" + filename)
                return filename
            } else {
                if (onlyFindFileAndNullonNotFound) {
                    return null
                }
            }
        }

        return filename
    }

    @Throws(IOException::class)
    private fun readBytesFromFile(file: File): ByteArray {
        val inputStream = FileInputStream(file)

        val inFileLength = file.length()
        // Files above 2 MiB (2,097,152 bytes) are rejected before the buffer is allocated.
        if (inFileLength > 2 * 1024 * 1024) {
            throw IOException("File size of file to import too large.")
        }

        val bytes = ByteArray(inFileLength.toInt())

        var readpos = 0
        var toread = bytes.size


        var r = inputStream.read(bytes, readpos, toread)

        // read may return fewer bytes than asked for, so the loop adds them up until the buffer is
        // full or read returns -1 at the end of the stream.
        while (readpos < bytes.size && r >= 0) {
            readpos += r
            toread -= r
            r = inputStream.read(bytes, readpos, toread)
        }
        inputStream.close()
        return bytes
    }


    private fun readFileContent(possibleFile: File, base64encode: Boolean): String? {
        val filedata: ByteArray

        try {
            filedata = readBytesFromFile(possibleFile)

        } catch (e: IOException) {
            return null
        }

        // Base64 is used for content that may not be valid text, and plain UTF-8 decoding
        // otherwise.
        val data = if (base64encode) {
            Base64.encodeToString(filedata, Base64.DEFAULT)
        } else {
            String(filedata, Charsets.UTF_8)
        }

        // For a file named ca.crt the result starts with [[NAME]]ca.crt[[INLINE]], followed by the
        // text or its Base64.
        return "[[NAME]]" + possibleFile.name + "[[INLINE]]" + data


    }


}
