/*
 * Relays three streams of the display job into the orchestrator's matching live values. bind
 * registers one forever-observer per stream, and each observer hands values to a companion
 * function that posts them onward. Frames drop nulls. Progress and fill ratio are posted only when
 * they differ from the orchestrator's current value, which suppresses repeat posts and their log
 * lines.
 */
package app.coroutine

import com.dorlania.lipsyncher.orchestration.DisplayJob
import com.dorlania.lipsyncher.orchestration.LipSyncOrchestrator
import com.dorlania.lipsyncher.sync.LipSyncData
import com.dorlania.lipsyncher.util.LipsyncLogger

/**
 * Forwards the display job's frame, progress and queue fill updates to the orchestrator.
 */
class DisplayObserverBinder(
    private val displayJob: DisplayJob,
    private val orchestrator: LipSyncOrchestrator,
) {
    /**
     * Each call registers another set of forever-observers and none are removed here, so calling
     * it twice forwards every value twice.
     */
    fun bind() {
        val frameFunction: (LipSyncData?) -> Unit = { postLipSyncFrame(orchestrator, it) }
        displayJob.currentFrame.observeForever(ObserverFunctionAdapter<LipSyncData?>(frameFunction))

        val progressFunction: (String?) -> Unit = { postProgress(orchestrator, it) }
        displayJob.displayProgress.observeForever(ObserverFunctionAdapter<String>(progressFunction))

        val fillFunction: (Float?) -> Unit = {
            postQueueFillRatio(orchestrator, it)
        }
        displayJob.queueFillRatio.observeForever(ObserverFunctionAdapter<Float>(fillFunction))
    }

    companion object {
        private fun postLipSyncFrame(
            orchestrator: LipSyncOrchestrator,
            data: LipSyncData?,
        ) {
            // The display's initial null is not a frame; orchestrator observers get frames only.
            if (data == null) return
            orchestrator.currentLipSyncFrame.postValue(data)
            return
        }

        private fun postQueueFillRatio(
            orchestrator: LipSyncOrchestrator,
            ratio: Float?,
        ) {
            // The comparison is against the value already applied, not one still pending from
            // postValue; for example, 0.5 arriving while the current value is 0.5 is skipped. A
            // null ratio is posted when the current value is non-null.
            if (ratio != orchestrator.queueFillRatio.value) {
                LipsyncLogger.v("LipSyncOrchestrator", "📊 Queue fill ratio callback: ${ratio}")
                orchestrator.queueFillRatio.postValue(ratio)
            }
            return
        }

        private fun postProgress(
            orchestrator: LipSyncOrchestrator,
            progress: String?,
        ) {
            // Same change filter as the fill ratio: an identical progress string is neither logged
            // nor reposted.
            if (progress != orchestrator.lipSyncProgress.value) {
                LipsyncLogger.v("LipSyncOrchestrator", "📊 Progress callback: ${progress}")
                orchestrator.lipSyncProgress.postValue(progress)
            }
            return
        }
    }
}
