package ae.alrolin.fast.nowvpn

import ae.alrolin.fast.nowvpn.model.VPNObject
import com.google.gson.Gson
import de.blinkt.openvpn.VpnProfile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileImportTest {
    private val host = AppHost()

    @After
    fun tearDown() = host.close()

    /** A server entry as the backend sends it, with [extra] config lines and [fields] added. */
    private fun entry(extra: String, fields: String = ""): VPNObject =
        Gson().fromJson(AppHost.server("vpn-h1", "Germany", 1194, extra).dropLast(1) + fields + "}", VPNObject::class.java)

    private fun import(vpn: VPNObject): VpnProfile? {
        // The profile is wrapped in an array so a null profile can be told apart from a callback
        // that has not run.
        var result: Array<VpnProfile?>? = null
        vpn.importToVpnProfile { result = arrayOf(it) }
        host.waitFor("import") { result != null }
        return result!![0]
    }

    @Test
    fun inlineConfigWithAuthGivesAnEmbeddedProfileWithTheEntrysCredentialsAndNames() {
        val vpn = entry(
            "<cert>\ntest-cert\n</cert>\n<key>\ntest-key\n</key>\nauth-user-pass\n",
            ""","isUsingPassword":true,"userName":"alice","password":"s3cret""""
        )
        val profile = import(vpn)!!
        // Inline blocks are kept with the "[[INLINE]]" prefix and a trailing newline; the CA block
        // comes from the entry's base config.
        assertEquals("[[INLINE]]test-ca\n", profile.mCaFilename)
        assertEquals("[[INLINE]]test-cert\n", profile.mClientCertFilename)
        assertEquals("[[INLINE]]test-key\n", profile.mClientKeyFilename)
        assertTrue(profile.mUseAuthUserPass)
        assertEquals("alice" to "s3cret", profile.mUsername to profile.mPassword)
        assertEquals(listOf("vpn-h1", "127.0.0.1", "Germany", "GE", "Germany"),
            listOf(profile.mHostName, profile.mIPv4Address, profile.mCountryName, profile.mCountryCode, profile.mName))
        // The server address is the entry's IP, not its host name, and the port is kept as a
        // string.
        assertEquals("127.0.0.1" to "1194", profile.mServerName to profile.mServerPort)

        var again: VpnProfile? = null
        vpn.importToVpnProfile { again = it }
        // A second import calls back at once, without waiting, with the same profile instance.
        assertSame(profile, again)
    }

    @Test
    fun credentialsNeedIsUsingPasswordAndOnlyAnEmbeddedCrlIsKept() {
        // Without isUsingPassword the credentials are not copied, though auth-user-pass still
        // turns on user/password auth.
        val profile = import(entry("auth-user-pass\ncrl-verify /sdcard/crl.pem\ncert /sdcard/client.crt\n", ""","userName":"alice","password":"s3cret""""))!!
        assertTrue(profile.mUseAuthUserPass)
        assertNull(profile.mUsername)
        assertNull(profile.mPassword)
        // A CRL given as a file path is dropped; the client certificate path is kept as it stands.
        assertNull(profile.mCrlFilename)
        assertEquals("/sdcard/client.crt", profile.mClientCertFilename)
        assertEquals("[[INLINE]]test-crl\n", import(entry("<crl-verify>\ntest-crl\n</crl-verify>\n"))!!.mCrlFilename)
    }

    @Test
    fun configWithoutARemoteGivesNoProfile() {
        val config = java.util.Base64.getEncoder().encodeToString("client\ndev tun\n<ca>\ntest-ca\n</ca>\n".toByteArray())
        // A config with no remote line gives a null profile.
        assertNull(import(Gson().fromJson("""{"HostName":"h2","OpenVPN_ConfigData_Base64":"$config"}""", VPNObject::class.java)))
    }

    @Test
    fun missingOrMalformedConfigDataGivesNoProfileAndLeavesImportOpen() {
        val missing = Gson().fromJson("""{"HostName":"h3"}""", VPNObject::class.java)
        assertNull(import(missing))
        // The same failing entry is imported twice: a failure does not block a later import.
        assertNull(import(missing))
        // "%%%" is not valid Base64.
        assertNull(import(Gson().fromJson("""{"HostName":"h4","OpenVPN_ConfigData_Base64":"%%%"}""", VPNObject::class.java)))
    }
}
