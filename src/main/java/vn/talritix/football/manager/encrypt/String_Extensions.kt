package vn.talritix.football.manager.encrypt

fun String.encryptMsg(): String {
    if (isEmpty()) return ""
    return AES.getInstance().encrypt(this, "YOUR_AES_KEY", "YOUR_AES_IV") ?: ""
}

fun String.decryptMsg(): String {
    if (isEmpty()) return ""
    return AES.getInstance().decrypt(this, "YOUR_AES_KEY", "YOUR_AES_IV") ?: ""
}
