package com.velbedor.lens.world.bean

/** One saved result in the picture list. */
class QBMinePicBean {
    var picUrl: String? = null
}

/** One gallery picture; type 1 is a normal cell. */
data class QBChoosePicture(val url: String, val type: Int)

/** Answer of the image-effect server: the result image as Base64. */
data class QBComic(val log_id: Long?, val image: String?)

class QBUpdateRequest {
    var appSource: String? = null
    var channelName: String? = null
    var configKey: String? = null
}

/** The config value for an update check, itself a JSON string. */
data class QBConfigBean(val status: Int?, val configValue: String?)

data class QBUpdateInfoBean(
    val versionId: String?,
    val versionBody: String?,
    val downloadUrl: String?,
    val mustUpdate: Boolean?
)

data class QBAgreementConfig(val code: Int?, val data: List<QBProtocol?>?)

data class QBProtocol(val protocolType: Int?, val protocolUrl: String?)

data class QBBaseResponse(val code: Int?, val msg: String?)
