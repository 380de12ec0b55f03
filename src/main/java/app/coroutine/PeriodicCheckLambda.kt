package app.coroutine

import com.dorlania.lipsyncher.orchestration.MessageChannelManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class PeriodicCheckLambda(private val manager: MessageChannelManager) {
    // Reports channel statistics every 5 seconds while the scope stays active.
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            // Delay comes first, so the first report appears after 5 seconds.
            delay(5000)
            manager.logStatistics()
        }
    }
}
