package vn.talritix.football.manager.encrypt

fun encryptMsg(text: String): String {
    if (text.isEmpty()) return ""
    // A null from AES becomes "", indistinguishable from empty input.
    return AES.getInstance().encrypt(text, "YOUR_AES_KEY", "YOUR_AES_IV") ?: ""
}

fun decryptMsg(text: String): String {
    if (text.isEmpty()) return ""
    // A null from AES likewise becomes "".
    return AES.getInstance().decrypt(text, "YOUR_AES_KEY", "YOUR_AES_IV") ?: ""
}
