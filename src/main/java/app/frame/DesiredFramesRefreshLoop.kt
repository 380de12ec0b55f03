package app.frame

import com.dorlania.lipsyncher.buffer.RuntimeDecodeAheadCache
import kotlinx.coroutines.CoroutineScope

class DesiredFramesRefreshLoop(private val cache: RuntimeDecodeAheadCache) : suspend (CoroutineScope) -> kotlin.Unit {
    override suspend fun invoke(scope: CoroutineScope): kotlin.Unit {
        // Keeps refreshing while another refresh was requested during the previous pass
        while (true) {
            // Generation is read before the request flag is cleared, so this pass works against
            // state at least as new as the request it consumes.
            val generation: Int = synchronized(cache.stateLock) {
                cache.generation
            }
            val shouldContinue: Boolean = synchronized(cache.jobLock) {
                if (cache.running) {
                    // Clearing consumes the request; a request made during refreshDesiredFrames
                    // sets the flag again and earns one more pass.
                    cache.running = false
                    true
                } else {
                    false
                }
            }
            if (!shouldContinue) break
            cache.refreshDesiredFrames(generation)
        }
    }
}
