package com.dorlania.lipsyncher.orchestration

import android.content.Context
import android.net.Uri

/**
 * 오디오 제작 작업 설정을 위한 데이터 클래스
 */
data class AudioConfig(
    val audioSource: AudioSource,
    val videoFrameCount: Int,
    val videoFrameRate: Float
) {
    /**
     * 오디오 소스 타입 정의
     */
    sealed class AudioSource {
        /**
         * URI 파일 소스
         */
        data class UriFile(val context: Context, val uri: Uri) : AudioSource()
        
        /**
         * 외부 파일 소스
         */
        data class ExternalPath(val filePath: String) : AudioSource()
        
        /**
         * Base64 PCM16 소스
         */
        data class Base64PCM16(
            val base64Data: String,
            val sampleRate: Int = 24000,
            val channels: Int = 1,
            val sampleWidth: Int = 2
        ) : AudioSource()
        
        /**
         * StreamingPCM16 소스
         */
        data class StreamingPCM16(
            val sampleRate: Int = 24000,
            val channels: Int = 1,
            val sampleWidth: Int = 2,
            val startAfterMs: Int = 200
        ) : AudioSource()
        
        /**
         * 에셋 파일 소스
         */
        data class AssetFile(val fileName: String) : AudioSource()
    }
}
