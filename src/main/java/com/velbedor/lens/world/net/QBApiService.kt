package com.velbedor.lens.world.net

import com.velbedor.lens.world.bean.QBAgreementConfig
import com.velbedor.lens.world.bean.QBBaseResponse
import com.velbedor.lens.world.bean.QBComic
import com.velbedor.lens.world.bean.QBConfigBean
import com.velbedor.lens.world.bean.QBUpdateRequest
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface QBApiService {

    @GET("config")
    suspend fun getAgreementConfig(): QBAgreementConfig?

    @FormUrlEncoded
    @POST("style_trans")
    suspend fun getStyleTranse(@FieldMap map: Map<String, @JvmSuppressWildcards Any>): QBComic?

    @FormUrlEncoded
    @POST("selfie_anime")
    suspend fun getSelfieAnime(@FieldMap map: Map<String, @JvmSuppressWildcards Any>): QBComic?

    @FormUrlEncoded
    @POST("colourize")
    suspend fun getColourize(@FieldMap map: Map<String, @JvmSuppressWildcards Any>): QBComic?

    @FormUrlEncoded
    @POST("dehaze")
    suspend fun getDehaze(@FieldMap map: Map<String, @JvmSuppressWildcards Any>): QBComic?

    @FormUrlEncoded
    @POST("contrast_enhance")
    suspend fun getContrastEnhance(@FieldMap map: Map<String, @JvmSuppressWildcards Any>): QBComic?

    @POST("config")
    suspend fun getConfig(@Body request: QBUpdateRequest): QBConfigBean

    @FormUrlEncoded
    @POST("feedback")
    suspend fun feedback(@Field("content") content: String): QBBaseResponse
}
